/*
 * Converts an HTML string, possibly split into sections by a <br_div> marker, into a Spanned with
 * bulleted and numbered lists, centered blocks and clickable plain URLs. build splits the input,
 * hands each section to parseBlock and joins the results with double line breaks. parseBlock walks
 * top-level divs: plain ones go to appendCenteredBlocks, while list divs have each li wrapped in
 * NumberedMarginSpan or BulletMarginSpan with blankLineScale gaps between items. Each section's
 * result passes through linkifyUrls. Errors are logged per section, so a failing section
 * contributes no text while the others still appear.
 */
package app.html;

import app.ui.HistoryMenuHelper;
import app.ui.ParentApiHelper;
import app.ui.AppUtils;
import app.ui.AppUtils2;

import app.core.AppLog;
import app.core.HtmlListHandler;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SimpleHtmlFormatter {

    private final String html;
    /**
     * Scale of the blank line between list items; 0 disables the gap.
     */
    private final float blankLineScale;
    /**
     * When true, a tapped URL first calls HistoryMenuHelper.startLoading.
     */
    private boolean trackClicks;
    /**
     * When set, tapped URLs open in a custom tab; while null, URLSpan's own handling runs.
     */
    private Activity activity = null;

    public SimpleHtmlFormatter(String html, float blankLineScale) {
        this.html = html;
        this.blankLineScale = blankLineScale;
    }

    /**
     * Platform HTML conversion chosen by API level, with an HtmlListHandler tag handler and no
     * image getter.
     */
    private Spanned toSpanned(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new HtmlListHandler(null))
                : Html.fromHtml(html, null, new HtmlListHandler(null));
    }

    /**
     * Appends a small line break scaled by RelativeSizeSpan; only a scale of exactly 0 skips it,
     * so a negative value still reaches the span.
     */
    private void appendBlankLine(SpannableStringBuilder ssb, float scale) {
        if (scale == 0) return;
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
     * Adds a click span over each http, https or rtsp URL, where a URL runs until the next
     * whitespace, so trailing punctuation is part of it. Only spans are added and no text changes,
     * so each match can be applied as soon as it is found.
     */
    private Spannable linkifyUrls(Spanned spanned) {
        Spannable spannable = new SpannableString(spanned);
        try {
            Pattern urlPattern = Pattern.compile("((http|https|rtsp):\\/\\/\\S*)");
            Matcher matcher = urlPattern.matcher(spannable);
            while (matcher.find()) {
                // The matched text serves both as the URLSpan's URL and as the custom-tab target.
                final String url = spannable.toString().substring(matcher.start(), matcher.end());
                ClickableSpan clickableSpan = new URLSpan(url) {
                    @Override
                    public void onClick(View widget) {
                        if (trackClicks) {
                            HistoryMenuHelper.startLoading(activity, widget);
                        }
                        // Without an activity the tap falls back to URLSpan's own onClick, which
                        // starts a VIEW intent for the URL.
                        if(activity != null) {
                            ParentApiHelper.openInCustomTab(activity, url);
                        } else {
                            super.onClick(widget);
                        }
                    }
                };
                spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return spannable;
    }

    /**
     * Returns the list's color attribute, mapping the empty string Jsoup gives for a missing
     * attribute to null.
     */
    private String getListColor(Elements e) {
        String color= null;
        try {
            color = e.attr("color");
            if(color != null && color.equals("")){
                return null;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        } return color;
    }

    /**
     * Formats one section. Without a div, the whole section is converted and linkified. Otherwise
     * only top-level divs contribute: a div with no ol or ul at any depth becomes plain or
     * centered text, while a list div is rendered only through its lists, numbered ones first.
     * Returns null when an exception reaches this catch, such as an unparsable list color.
     */
    private Spanned parseBlock(String block) {
        try {
            int leftMargin = AppUtils.dipToPx(8);
            int indentPx = AppUtils.dipToPx(10);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            Elements divs = Jsoup.parse(block).getElementsByTag("div");
            if (divs.size() == 0) {
                Spanned spanned = toSpanned(block);
                return linkifyUrls(spanned);
            }
            for (Element div : divs) {
                // A nested div is already covered by its outer div.
                if (div.parents().is("div")) {
                    continue;
                }
                Elements ul = div.getElementsByTag("ul");
                Elements ol = div.getElementsByTag("ol");
                if (ul.size() == 0 && ol.size() == 0) {
                    appendCenteredBlocks(div, ssb);
                } else {
                    for (Element a : ol) {
                        String olColor = getListColor(new Elements(a));
                        Elements items = a.getElementsByTag("li");
                        int N = items.size();
                        for (int z = 0; z < N; z++) {
                            String item = items.get(z).html();
                            int number = z + 1;
                            // Items other than the last end in a break, so each is its own
                            // paragraph for its margin span and no break follows the list.
                            if (number < N) {
                                item = item + "<br>";
                            }
                            Spanned itemSpanned = toSpanned(item);
                            SpannableString bulletSpan = new SpannableString(itemSpanned);
                            // leftMargin positions the bold number, and indentPx adds to the
                            // margin before the item text.
                            NumberedMarginSpan numberedMarginSpan = new NumberedMarginSpan(leftMargin, indentPx, number, true, olColor);
                            bulletSpan.setSpan(numberedMarginSpan, 0, itemSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.append(bulletSpan);
                            if(number < N) {
                                appendBlankLine(ssb, blankLineScale);
                            }
                        }
                    }
                    for (Element a : ul) {
                        String ulColor = getListColor(new Elements(a));
                        Elements items = a.getElementsByTag("li");
                        int N = items.size();
                        for (int z = 0; z < N; z++) {
                            String item = items.get(z).html();
                            int number = z + 1;
                            if (number < N) {
                                item = item + "<br>";
                            }
                            Spanned itemSpanned = toSpanned(item);
                            SpannableString bulletSpan = new SpannableString(itemSpanned);
                            // Each bullet has radius 4 and the ul's color.
                            BulletMarginSpan bulletMarginSpan = new BulletMarginSpan(leftMargin, ulColor, 4);
                            bulletSpan.setSpan(bulletMarginSpan, 0, itemSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.append(bulletSpan);
                            if(number < N) {
                                appendBlankLine(ssb, blankLineScale);
                            }
                        }
                    }
                }
            }
            return linkifyUrls(ssb);

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Adds a gap scaled by the div's brHeight when it parses above zero; a value of 2 doubles the
     * small blank line.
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
     * Without center elements, the div's inner HTML is appended left-aligned with a closing break.
     * Otherwise only each center element's content is appended, as its own center-aligned
     * paragraph, and the div's other text is left out. The brHeight gap follows in both cases.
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
            for (Element c : center) {
                String divHtml = c.html();
                String withBr = divHtml + "<br>";
                Spanned spanned = toSpanned(withBr);
                SpannableStringBuilder ssb2 = new SpannableStringBuilder(spanned);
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
     * Splits on the literal <br_div> marker and joins the formatted sections with an empty line
     * between them, none after the last; "A<br_div>B" yields A, a double break, then B.
     * String.split drops trailing empty sections, and a null section still gets its separator.
     */
    public Spanned build() {
        try {
            SpannableStringBuilder result = new SpannableStringBuilder();
            String[] blocks = html.split("<br_div>");
            int len = blocks.length;
            for (int z = 0; z < len; z++) {
                Spanned segment = parseBlock(blocks[z]);
                if (segment != null) {
                    result.append(segment);
                }
                if(z < len-1) {
                    String newLine = "<br><br>";
                    result.append(toSpanned(newLine));
                }
            }
            return new SpannableString(result);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Draws a filled dot on the line where an unordered item starts, in the ul's color or else the
     * paint's own.
     */
    public static class BulletMarginSpan implements LeadingMarginSpan {
        private final int indent;
        private final int color;
        private final int radius;
        public final int gap = 3;
        private Path dotPath = null;

        public BulletMarginSpan(int indent, String color, int radius) {
            this.indent = indent;
            // A null color is stored as 0, meaning keep the paint's color; an unparsable string
            // throws from Color.parseColor.
            this.color = color == null ? 0 : Color.parseColor(color);
            this.radius = radius == 0 ? 3 : radius;
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end,
                                      boolean first, Layout layout) {
            try {
                x = x + indent / 2;
                Spanned spanned = (Spanned) text;
                // Only the span's starting line gets a dot, so wrapped lines of an item stay
                // blank.
                int st = spanned.getSpanStart(this);
                if (st == start) {
                    Paint.Style style = paint.getStyle();
                    int oldcolor = paint.getColor();
                    if (color != 0) {
                        paint.setColor(color);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    // The dot is centered halfway between line top and bottom, one radius into the
                    // margin; hardware canvases reuse a path of 1.2 times the radius built once,
                    // software canvases draw a circle of the radius.
                    if (canvas.isHardwareAccelerated()) {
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
            // Dot diameter plus 1.3 times the indent; radius 4 and indent 16 px give 28 after
            // truncation.
            return (int) ((radius * 2) + (indent * 1.3));
        }
    }

    /**
     * Draws the item number and a period in the margin of an ordered item's first line.
     */
    public static class NumberedMarginSpan implements LeadingMarginSpan {
        private final int startIndex;
        private final int indent;
        private final int number;
        private final boolean bold;
        private final int color;

        public NumberedMarginSpan(int startIndex, int indent, int number, boolean bold, String color) {
            this.startIndex = startIndex;
            this.indent = indent;
            this.number = number;
            this.bold = bold;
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
                    // Half the width of "4." is subtracted for every number, so all numbers start
                    // at the same x and longer ones reach further toward the text.
                    float textWidth = paint.measureText("4.");
                    float marginWithoutNumber = (x + startIndex * dir - textWidth / 2f);
                    canvas.drawText(number + ".", marginWithoutNumber, bottom - paint.descent() - 1, paint);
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

}
