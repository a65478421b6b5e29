/*
 * Turns an HTML string into an Android Spanned with list markers, centered blocks, spacing and
 * tappable bracket links. build parses the HTML with Jsoup and walks only top-level div elements.
 * Plain divs go through appendCenteredBlocks. Divs holding ol, ul or cimg have each li converted
 * with Html.fromHtml and wrapped in ActivityNumberedSpan, ActivityBulletSpan or ImageMarginSpan,
 * with scaled blank lines between items. The assembled text then passes once through
 * linkifyBracketUrls, which rewrites [url=...]label[/url] markup into ClickableSpans. Helpers
 * catch and log their own exceptions, so a failure there drops a fragment, while a failure
 * reaching build's own catch makes it return null.
 */
package app.html;

import app.ui.HistoryMenuHelper;
import app.ui.ParentApiHelper;
import app.ui.AppUtils;
import app.ui.AppUtils2;

import app.core.AppLog;
import app.core.HtmlListHandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds the HTML and options for one conversion; the constructor does no work, so each call to
 * build parses the whole string again.
 */
public class ActivityHtmlFormatter {

    private final Activity activity;
    private final String html;
    /**
     * When true, a scaled blank line is inserted between consecutive list items; the static
     * fromHtml always sets it.
     */
    private final boolean showSpacing;
    /**
     * Drawable handed to every ImageMarginSpan created for cimg items.
     */
    private Drawable image;
    /**
     * Marker size handed to ImageMarginSpan, which converts it from dip to pixels when drawing.
     */
    private int imageIndent;
    /**
     * When true, a tapped bracket link first calls HistoryMenuHelper.startLoading with the
     * activity and the tapped view.
     */
    private boolean clickable;

    public ActivityHtmlFormatter(Activity activity, String html, boolean showSpacing) {
        this.html = html;
        this.activity = activity;
        this.showSpacing = showSpacing;
    }

    /**
     * Picks the platform parser overload by API level: from Android N it passes
     * FROM_HTML_MODE_LEGACY, before that the older form; both get no image getter and a fresh
     * HtmlListHandler as tag handler.
     */
    private Spanned toSpanned(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new HtmlListHandler(null))
                : Html.fromHtml(html, null, new HtmlListHandler(null));
    }

    /**
     * Appends one small line break whose height RelativeSizeSpan scales, so 0.5 gives a gap about
     * half a small line tall; a zero or negative scale appends nothing.
     */
    private void appendBlankLine(SpannableStringBuilder ssb, float scale) {
        if (scale <= 0) return;
        try {
            String smallBlankLine = "<small><br></small>";
            SpannableString span = new SpannableString(toSpanned(smallBlankLine));
            RelativeSizeSpan scaling = new RelativeSizeSpan(scale);
            span.setSpan(scaling, 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.append(span);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * One bracket-link match: its span in the text before editing, its target, the optional action
     * name and value, and the label that replaces the markup.
     */
    private static class LinkInfo {
        int start, end;
        String text, url, action, actionValue;

        public LinkInfo(int start, int end, String url, String action, String actionValue, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
            this.url = url;
            this.action = action;
            this.actionValue = actionValue;
        }
    }
    /**
     * Replaces each [url=TARGET name=value]label[/url] construct with just its label and makes
     * that label clickable. Group 1 is the target, which stops at whitespace or ']'; groups 2 and
     * 3 are an optional action name and value; group 4 is the label, which can't contain '['. For
     * example "[url=U openIntent=true]Go[/url]" becomes "Go", linked to U with action openIntent
     * and value true. An exception is printed and the builder is returned as edited so far.
     */
    private Spannable linkifyBracketUrls(Spanned spanned) {
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        try {
            Pattern pattern = Pattern.compile("\\[url=([^\\s\\]]+)(?:\\s+([^=]+)=([^]]+))?]([^\\[]+)\\[/url]");
            Matcher matcher = pattern.matcher(builder);
            List<LinkInfo> linksToModify = new ArrayList<>();

            // All matches are collected before any edit, because changing the builder while the
            // matcher scans it would shift the positions it reports.
            while (matcher.find()) {
                String url = matcher.group(1);
                String action = matcher.group(2), actionValue = matcher.group(3);
                String text = matcher.group(4);
                if (text == null) continue;
                linksToModify.add(new LinkInfo(matcher.start(), matcher.end(), url, action, actionValue, text));
            }

            // Edits run from the last match back to the first: each replacement shortens the text,
            // and going backwards leaves the stored positions of earlier matches valid. With
            // matches at 0..30 and 40..70, replacing 40..70 first leaves 0..30 untouched.
            for (int i = linksToModify.size() - 1; i >= 0; i--) {
                LinkInfo linkInfo = linksToModify.get(i);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // This runs before the activity check, so the loading call happens even
                        // when activity is null.
                        if (clickable) {
                            HistoryMenuHelper.startLoading(activity, widget);
                        }
                        if (activity != null) {
                            // Markup without an action part opens in a custom tab.
                            if(linkInfo.action == null) {
                                ParentApiHelper.openInCustomTab(activity, linkInfo.url);
                                return;
                            }
                            // Any action name other than openIntent goes to the default branch and
                            // opens in a custom tab.
                            switch (linkInfo.action) {
                                case "openIntent":
                                    // Only the exact value "true" starts the direct intent; any
                                    // other value, or none, falls to the default branch.
                                    boolean isIntentAction = linkInfo.actionValue != null && linkInfo.actionValue.equals("true");
                                    if (isIntentAction) {
                                        // A browsable VIEW intent for the target, with component
                                        // and selector cleared so the system resolves it only by
                                        // its data URI; if no app handles it, the exception is
                                        // logged and nothing opens.
                                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkInfo.url));
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setComponent(null);
                                        intent.setSelector(null);
                                        try {
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            AppLog.logException(e);
                                        }
                                        break;
                                    }
                                    // otherwise falls through and opens the link normally

                                default:
                                    ParentApiHelper.openInCustomTab(activity, linkInfo.url);
                            }
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Only the underline is set and super is not called, so the label keeps
                        // its surrounding text color instead of the theme's link color.
                        ds.setUnderlineText(true);
                    }

                };

                // Replace the text and apply the span
                builder.replace(
                        linkInfo.start,
                        linkInfo.end,
                        linkInfo.text
                );
                // The span covers just the label now sitting at the match start; a 40-character
                // match at 10 with label "Go" gets a span over 10..12.
                builder.setSpan(clickableSpan, linkInfo.start, linkInfo.start + linkInfo.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return builder;
    }



    /**
     * Reads the div's brHeight attribute as the gap scale between list items; an exception is
     * logged and gives 0, and build turns any value not above 0 into 0.5.
     */
    private float getBrHeight(Element div) {
        try {
            return AppUtils2.parseFloatOrDefault(div.attr("brHeight"));
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    /**
     * Reads the list element's color attribute; Jsoup returns an empty string when it is absent,
     * and that becomes null so the marker keeps the paint's own color.
     */
    private String getListColor(Elements e) {
        String color = null;
        try {
            color = e.attr("color");
            if (color != null && color.equals("")) {
                return null;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return color;
    }
    /**
     * Same lookup for a single li; a non-null result is wrapped as a font tag around that item's
     * HTML.
     */
    private String getColor(Element e) {
        String color = null;
        try {
            color = e.attr("color");
            if (color != null && color.equals("")) {
                return null;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return color;
    }
    /**
     * Reads the li's fontSize attribute as an integer; an absent, empty or failing value gives 0,
     * which build treats as no size override.
     */
    private int getFontSize(Element e) {
        try {
            String fontSizeStr = e.attr("fontSize");
            if (fontSizeStr != null && ! fontSizeStr.equals("")) {
                return AppUtils2.parseIntOrDefault(fontSizeStr);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return 0;
    }

    /**
     * Entry point that always enables item spacing; it returns null when build fails.
     */
    public static Spanned fromHtml(Activity activity, String html) {
        return new ActivityHtmlFormatter(activity, html, true).build();
    }

    /**
     * Adds a gap only when brHeight is present and parses above zero; brHeight="1.5" adds a gap
     * one and a half small lines tall.
     */
    private void appendBrHeight(Element div, SpannableStringBuilder ssb){
        try {
            String customBrHeight = div.attr("brHeight");
            if (customBrHeight != null && ! customBrHeight.equals("")) {
                float brHeight = AppUtils2.parseFloatOrDefault(customBrHeight);
                if(brHeight > 0) {
                    appendBlankLine(ssb, brHeight);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Without any center element, the div's whole inner HTML is appended as one left-aligned block
     * ending in a break. With center elements, only their contents are appended, each as its own
     * center-aligned paragraph, so other text in the div is left out. Either way the div's
     * brHeight gap follows.
     */
    private void appendCenteredBlocks(Element div, SpannableStringBuilder ssb) {
        try {
            Elements center = div.getElementsByTag("center");
            if(center.size() == 0){
                String text = div.html();
                String html = text + "<br>";
                ssb.append(toSpanned(html));
                appendBrHeight(div, ssb);
                return;
            }
            for (Element e : center) {
                String divHtml = e.html();
                String withBr = divHtml + "<br>";
                Spanned spanned = toSpanned(withBr);
                SpannableStringBuilder ssb2 = new SpannableStringBuilder(spanned);
                // The appended <br> closes the paragraph, so the next block starts on a new line
                // with its own alignment.
                AlignmentSpan centerAlignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                ssb2.setSpan(centerAlignSpan, 0, spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(ssb2);
            }
            appendBrHeight(div, ssb);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns the formatted text, or null when an exception reaches this catch, for example an
     * unparsable list color thrown by Color.parseColor in a span constructor. Only top-level divs
     * contribute, so text outside every div is dropped unless the input has no div at all; then
     * the whole string is converted and linkified directly.
     */
    public Spanned build() {
        try {
            // Pixel sizes: leftMargin places the list markers, and indentPx adds to the numbered
            // item margin.
            int leftMargin = AppUtils.dipToPx(8);
            int indentPx = AppUtils.dipToPx(10);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            Elements divs = Jsoup.parse(html).getElementsByTag("div");
            if (divs.size() == 0) {
                Spanned spanned = toSpanned(html);
                return linkifyBracketUrls(spanned);
            }
            for (Element div : divs) {
                // A nested div is already covered by its outer div.
                if (div.parents().is("div")) {
                    continue;
                }
                Elements ul = div.getElementsByTag("ul");
                Elements ol = div.getElementsByTag("ol");
                Elements cimg = div.getElementsByTag("cimg");
                // A div with no list tags at any depth is plain or centered text. Otherwise the
                // div is rendered only through its lists, always in the order ol, ul, cimg
                // whatever their order in the markup, and its other text is not appended.
                if (ul.size() == 0 && ol.size() == 0 && cimg.size() == 0) {
                    appendCenteredBlocks(div, ssb);
                } else {
                    float brHeight = getBrHeight(div);
                    // getElementsByTag searches all descendants, so an ol anywhere inside the div
                    // is handled here.
                    for (Element a : ol) {
                        String olColor = getListColor(new Elements(a));
                        Elements items = a.getElementsByTag("li");
                        int N = items.size();
                        for (int z = 0; z < N; z++) {
                            String item = items.get(z).html();
                            String color = getColor(items.get(z));
                            if(color != null){
                                item = "<font color="+color+">" + item + "</font>";
                            }
                            int number = z + 1;
                            // Every item but the last ends in a break, so each item is its own
                            // paragraph for its margin span and the list adds no break after its
                            // end; of three items, 1 and 2 end in a break and 3 does not.
                            if (number < N) {
                                item = item + "<br>";
                            }
                            Spanned itemSpanned = toSpanned(item);
                            SpannableString bulletSpan = new SpannableString(itemSpanned);
                            // Bold number offset by leftMargin, in the ol's color when one is set.
                            ActivityNumberedSpan span = new ActivityNumberedSpan(leftMargin, indentPx, number, true, olColor);
                            bulletSpan.setSpan(span, 0, itemSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.append(bulletSpan);
                            // Gaps go only between items: the div's brHeight when above 0, else a
                            // 0.5 scale.
                            if(showSpacing) {
                                if (number < N) {
                                    appendBlankLine(ssb, brHeight > 0 ? brHeight : 0.5f);
                                }
                            }
                        }
                    }
                    String ulColor = null;
                    for (Element a : ul) {
                        ulColor = getListColor(new Elements(a));
                        Elements items = a.getElementsByTag("li");
                        int N = items.size();
                        for (int z = 0; z < N; z++) {
                            String item = items.get(z).html();
                            String color = getColor(items.get(z));
                            if(color != null){
                                item = "<font color="+color+">" + item + "</font>";
                            }
                            int number = z + 1;
                            if (number < N) {
                                item = item + "<br>";
                            }
                            Spanned itemSpanned = toSpanned(item);
                            SpannableString bulletSpan = new SpannableString(itemSpanned);
                            // Each bullet has radius 4 and the ul's color.
                            ActivityBulletSpan bulletMarginSpan = new ActivityBulletSpan(leftMargin, ulColor, 4);
                            bulletSpan.setSpan(bulletMarginSpan, 0, itemSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.append(bulletSpan);
                            // itemEnd is taken before the blank line is appended, so the size span
                            // below covers exactly the item text; with ssb at length 20 and a
                            // 6-character item, itemEnd is 26 and the span covers 20..26.
                            int itemEnd = ssb.length();
                            if(showSpacing) {
                                if (number < N) {
                                    appendBlankLine(ssb, brHeight > 0 ? brHeight : 0.5f);
                                }
                            }
                            // A positive fontSize becomes an absolute size in dip units over the
                            // item text.
                            int fs = getFontSize(items.get(z));
                            if(fs > 0) {
                                ssb.setSpan(new AbsoluteSizeSpan(fs, true), itemEnd - itemSpanned.length(), itemEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    // cimg blocks are handled like lists: their li children become items with an
                    // image marker instead of a dot or number.
                    for (Element a : cimg) {
                        Elements items = a.getElementsByTag("li");
                        int N = items.size();
                        for (int z = 0; z < N; z++) {
                            String item = items.get(z).html();
                            String color = getColor(items.get(z));
                            if(color != null){
                                item = "<font color="+color+">" + item + "</font>";
                            }
                            int number = z + 1;
                            if (number < N) {
                                item = item + "<br>";
                            }
                            Spanned itemSpanned = toSpanned(item);
                            SpannableString bulletSpan = new SpannableString(itemSpanned);
                            // Every cimg item shares the same image field and size.
                            ImageMarginSpan bulletMarginSpan = new ImageMarginSpan(leftMargin, imageIndent, image);
                            bulletSpan.setSpan(bulletMarginSpan, 0, itemSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.append(bulletSpan);
                            int itemEnd = ssb.length();
                            if(showSpacing) {
                                if (number < N) {
                                    appendBlankLine(ssb, brHeight > 0 ? brHeight : 0.5f);
                                }
                            }
                            int fs = getFontSize(items.get(z));
                            if(fs > 0) {
                                ssb.setSpan(new AbsoluteSizeSpan(fs, true), itemEnd - itemSpanned.length(), itemEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
            // Bracket links are resolved once over the whole assembled text, after all spans are
            // in place.
            return linkifyBracketUrls(ssb);

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Draws a filled dot in the leading margin on the line where an unordered item starts.
     */
    public static class ActivityBulletSpan implements LeadingMarginSpan {
        private final int indent;
        private final int color;
        private final int radius;
        public final int gap = 3;
        private Path dotPath = null;

        public ActivityBulletSpan(int indent, String color, int radius) {
            this.indent = indent;
            // A null color is stored as 0, which drawLeadingMargin reads as keep the paint's
            // color; an unparsable string throws from Color.parseColor.
            this.color = color == null ? 0 : Color.parseColor(color);
            // A radius of 0 is replaced by 3 pixels.
            this.radius = radius == 0 ? 3 : radius;
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end,
                                      boolean first, Layout layout) {
            try {
                // The dot starts half the indent inside the margin.
                x = x + indent / 2;
                Spanned spanned = (Spanned) text;
                // Only the line where this span begins gets a dot; wrapped lines of the same item
                // draw nothing.
                int st = spanned.getSpanStart(this);
                if (st == start) {
                    // The shared paint's style and color are saved here and restored below,
                    // because the same Paint draws the text that follows.
                    Paint.Style style = paint.getStyle();
                    int oldcolor = paint.getColor();
                    if (color != 0) {
                        paint.setColor(color);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    // Both branches center the dot halfway between the line's top and bottom,
                    // offset by one radius in the layout direction; hardware canvases draw a
                    // cached path of 1.2 times the radius, software canvases a plain circle of the
                    // radius.
                    if (canvas.isHardwareAccelerated()) {
                        // The path is built once per span and reused for every later draw.
                        if (dotPath == null) {
                            dotPath = new Path();
                            dotPath.addCircle(0.0f, 0.0f, 1.2f * radius, Path.Direction.CW);
                        }
                        canvas.save();
                        canvas.translate(x + dir * radius, (float) (top + bottom) / 2.0f);
                        canvas.drawPath(dotPath, paint);
                        canvas.restore();
                    } else {
                        canvas.drawCircle(x + dir * radius, (float) (top + bottom) / 2.0f, radius, paint);
                    }
                    paint.setColor(oldcolor);
                    paint.setStyle(style);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Margin width is the dot diameter plus 1.3 times the indent; radius 4 and indent 16
            // px give 8 + 20.8, truncated to 28.
            return (int) ((radius * 2) + (indent * 1.3));
        }
    }

    /**
     * Draws the item number and a period in the leading margin of an ordered item's first line.
     */
    public static class ActivityNumberedSpan implements LeadingMarginSpan {
        private final int startIndex;
        private final int indent;
        private final int number;
        private final boolean bold;
        private final int color;

        public ActivityNumberedSpan(int startIndex, int indent, int number, boolean bold, String color) {
            this.startIndex = startIndex;
            this.indent = indent;
            this.number = number;
            this.bold = bold;
            // Same null-to-0 color rule as the bullet span.
            this.color = color == null ? 0 : Color.parseColor(color);
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end,
                                      boolean first, Layout layout) {
            try {
                // first is true only for a paragraph's first line, so wrapped lines get no number.
                if (first) {
                    Paint.Style style = paint.getStyle();
                    float textSize = paint.getTextSize();
                    paint.setStyle(Paint.Style.FILL);
                    Typeface oldTypeface = paint.getTypeface();
                    int oldColor = paint.getColor();
                    if (bold) {
                        Typeface typeFace = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                        paint.setTypeface(typeFace);
                    }
                    if (color != 0) {
                        paint.setColor(color);
                    }
                    // The width of "4." is a fixed reference, so every number starts at the same
                    // x: startIndex past x in the layout direction, moved back by half that width;
                    // wider numbers such as "12." reach further toward the text.
                    float textWidth = paint.measureText("4.");
                    float marginWithoutNumber = (x + startIndex * dir - textWidth / 2f);
                    canvas.drawText(number + ".", marginWithoutNumber, bottom - paint.descent() - 1, paint);
                    // Size, color, typeface and style are restored because the same Paint draws
                    // the following text.
                    paint.setTextSize(textSize);
                    paint.setColor(oldColor);
                    paint.setTypeface(oldTypeface);
                    paint.setStyle(style);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Margin is the marker offset plus the indent; 16 and 20 px give 36.
            return startIndex + indent;
        }
    }

    /**
     * Draws a drawable as the list marker in the leading margin where an item starts.
     */
    public static class ImageMarginSpan implements LeadingMarginSpan {
        private final int indent;
        private final Drawable drawable;
        private final int size;

        public ImageMarginSpan(int indent, int size, Drawable drawable) {
            this.indent = indent;
            this.drawable = drawable;
            this.size = size;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Same width formula as the bullet span with size in place of the radius; size 10 and
            // indent 16 px give 20 + 20.8, truncated to 40.
            return (int) ((size * 2) + (indent * 1.3));
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint,
                                      int x, int dir,
                                      int baseline, int topY,
                                      int bottomY, CharSequence text,
                                      int start, int end,
                                      boolean first, Layout layout) {
            try {
                // Calculate the position to draw the image
                int newX = x + (indent / 2);
                Spanned spanned = (Spanned) text;
                int st = spanned.getSpanStart(this);

                // Only the line where the span starts gets the image, drawn as a square whose side
                // is size converted from dip; its left edge is half the indent past x and its top
                // is the fourth int argument, which LeadingMarginSpan passes as the line's top.
                if (st == start) {
                    int sz = AppUtils.dipToPx(size);
                    // Set the drawable bounds for the image
                    drawable.setBounds(newX, baseline, newX + sz, baseline + sz);
                    // Draw the image on the canvas
                    drawable.draw(canvas);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
