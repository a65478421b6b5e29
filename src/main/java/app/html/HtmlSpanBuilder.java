/*
 * Turns an HTML string into a styled Spanned for a TextView, with list and bullet layout drawn by
 * its own LeadingMarginSpan classes. build() parses the HTML with Jsoup and walks each top-level
 * div. A div with no lists is rendered as plain HTML, with any center children aligned. A div with
 * lists renders each li of its ol, ul and cimg lists with a numbering, circle or image span. Each
 * fragment goes through Html.fromHtml via toSpanned, and the joined result is finally linkified so
 * that URL clicks can go through the Activity held by the builder.
 */
package app.html;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.ParentApiHelper;

import app.core.AppLog;
import app.core.HtmlListHandler;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Single-use builder: the constructors fix the input and options, and build() produces a new
 * Spanned on each call.
 */
public class HtmlSpanBuilder {
    private final String html;
    /**
     * Stays null with the two constructors that take no Activity; URL clicks then fall back to the
     * default URLSpan behavior.
     */
    private Activity activity = null;
    private final boolean addSpacing;
    /**
     * Set only by the four-argument Activity constructor; otherwise it stays false.
     */
    private boolean trackClicks;
    /**
     * Set only by the drawable constructor and used only for cimg lists, together with bulletSize.
     */
    private Drawable bulletDrawable;
    private int bulletSize;

    public HtmlSpanBuilder(String html, boolean addSpacing) {
        this.html = html;
        this.addSpacing = addSpacing;
    }

    /**
     * Converts one HTML fragment with the same list tag handler on every API level, using the
     * flags overload from API 24 (N).
     */
    private Spanned toSpanned(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, 0, null, new HtmlListHandler(null));
        }
        return Html.fromHtml(text, null, new HtmlListHandler(null));
    }

    /**
     * Appends one blank line whose height is scaled by fontScale; for example, 0.5 gives a break
     * half the size of small text.
     */
    private void appendSpacer(SpannableStringBuilder sb, float fontScale) {
        if (fontScale <= 0) {
            return;
        }
        try {
            SpannableString heightSpannableString = new SpannableString(toSpanned("<small><br></small>"));
            // INCLUSIVE_EXCLUSIVE lets the size span grow over text typed at its start but not its
            // end.
            heightSpannableString.setSpan(new RelativeSizeSpan(fontScale), 0, heightSpannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(heightSpannableString);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Copies the input so URLSpans can be added without touching the caller's Spanned, then wraps
     * every match in a clickable span.
     */
    private Spannable linkifyUrls(final Spanned html) {
        SpannableString ss = new SpannableString(html);
        try {
            Pattern urlPattern = Pattern.compile("((http|https|rtsp):\\/\\/\\S*)");
            Matcher matcher = urlPattern.matcher(ss);
            while (matcher.find()) {
                final String url = ss.toString().substring(matcher.start(), matcher.end());
                ss.setSpan(new URLSpan(url) {
                    @Override
                    public void onClick(View v) {
                        // Loading is started before the URL opens. With no activity, the link opens
                        // as a plain URLSpan.
                        if (HtmlSpanBuilder.this.trackClicks) {
                            HistoryMenuHelper.startLoading(HtmlSpanBuilder.this.activity, v);
                        }
                        if (HtmlSpanBuilder.this.activity != null) {
                            ParentApiHelper.openInCustomTab(HtmlSpanBuilder.this.activity, url);
                        } else {
                            super.onClick(v);
                        }
                    }
                }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return ss;
    }

    /**
     * Reads the div's brHeight attribute; a parse exception is logged and gives 0, which callers
     * treat as "use the 0.5 default".
     */
    private float getBrHeight(Element listElement) {
        try {
            return AppUtils2.parseFloatOrDefault(listElement.attr("brHeight"));
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    /**
     * Callers pass one list at a time, so each list gets its own color.
     * An empty string becomes null, which makes the spans use the paint color.
     */
    private String getColor(Elements listElement) {
        try {
            String color = listElement.attr("color");
            if (color != null && color.equals("")) {
                color = null;
            }
            return color;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Returns the li's fontSize attribute in dip, or 0 when it is absent or fails to parse, which
     * means no size span is added.
     */
    private int getFontSize(Element listElement) {
        try {
            String f = listElement.attr("fontSize");
            return f == null || f.equals("") ? 0 : AppUtils2.parseIntOrDefault(f);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * Adds a spacer after a div only when brHeight parses to a value above 0.
     */
    private void appendBrSpacing(Element item, SpannableStringBuilder sb) {
        try {
            String brHeight = item.attr("brHeight");
            if (brHeight != null && !brHeight.equals("")) {
                float h = AppUtils2.parseFloatOrDefault(brHeight);
                if (h > 0) {
                    appendSpacer(sb, h);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Without center tags the whole div HTML goes in, followed by a break. With them, only each
     * center element's content is appended, each centered on its own line.
     */
    private void appendDiv(Element item, SpannableStringBuilder sb) {
        try {
            Elements centerElements = item.getElementsByTag("center");
            if (centerElements.size() == 0) {
                sb.append(toSpanned(item.html() + "<br>"));
                this.appendBrSpacing(item, sb);
            } else {
                for (Element center : centerElements) {
                    Spanned text = toSpanned(center.html() + "<br>");
                    SpannableStringBuilder sb1 = new SpannableStringBuilder(text);
                    // The alignment span covers the trailing break too, so the centered block ends
                    // its own paragraph.
                    sb1.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                            text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(sb1);
                }
                this.appendBrSpacing(item, sb);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns the styled text, or null if any step throws, for example Color.parseColor on an
     * unknown list color, so callers must handle null.
     */
    public Spanned build() {
        try {
            // Pixel values depend on screen density: gap sets the bullet and number margins, and
            // indent is added only for numbered lists.
            int gap = AppUtils.dipToPx(8);
            int indent = AppUtils.dipToPx(10);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            Elements divs = Jsoup.parse(html).getElementsByTag("div");
            // Input without any div is converted as a whole and still gets its URLs linkified.
            if (divs.size() == 0) {
                return linkifyUrls(toSpanned(html));
            }
            for (Element item : divs) {
                // A nested div is already covered by its outer div.
                if (item.parents().is("div")) {
                    continue;
                }
                Elements unorderedLists = item.getElementsByTag("ul");
                Elements orderedLists = item.getElementsByTag("ol");
                Elements imgLists = item.getElementsByTag("cimg");
                int idx;
                // Only the li items of the div's lists are rendered here; other content directly
                // in a list-bearing div is not appended.
                if (unorderedLists.size() == 0 && orderedLists.size() == 0 && imgLists.size() == 0) {
                    appendDiv(item, sb);
                } else {
                    // One spacing value per div is shared by all its lists; 0 falls back to a 0.5
                    // spacer scale below.
                    float brHeight = this.getBrHeight(item);
                    // All ordered lists come first, then unordered, then cimg lists, so output
                    // follows list type, not document order.
                    for (Element listElement : orderedLists) {

                        String color = this.getColor(new Elements(listElement));
                        Elements children = listElement.getElementsByTag("li");

                        int size = children.size();

                        for (idx = 0; idx < size; idx++) {
                            String item1 = children.get(idx).html();
                            int num = idx + 1;
                            // Only non-last items get a break, so three items give "a<br>",
                            // "b<br>" and "c" and leave no trailing empty line.
                            if (num < size) {
                                item1 += "<br>";
                            }

                            Spanned text = toSpanned(item1);
                            SpannableString listItem = new SpannableString(text);
                            // Numbers restart at 1 for each ol, and they are always drawn bold in
                            // that list's color.
                            listItem.setSpan(new OrderedListSpan(gap, indent, num, true, color),
                                    0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.append(listItem);
                            // The spacer goes only between items, never after the last one.
                            if (this.addSpacing && num < size) {
                                this.appendSpacer(sb, brHeight > 0 ? brHeight : 0.5F);
                            }
                        }
                    }
                    for (Element listElement : unorderedLists) {

                        String color = this.getColor(new Elements(listElement));
                        Elements children = listElement.getElementsByTag("li");
                        int size = children.size();

                        for (idx = 0; idx < size; idx++) {
                            String item1 = children.get(idx).html();
                            int num = idx + 1;
                            if (num < size) {
                                item1 += "<br>";
                            }

                            Spanned text = toSpanned(item1);
                            SpannableString listItem = new SpannableString(text);
                            listItem.setSpan(new BulletMarginSpan(gap, color, 4), 0, text.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.append(listItem);
                            // The end is taken before any spacer is appended, so itemEnd -
                            // text.length() is exactly the item's start and the size span skips
                            // the spacer.
                            int itemEnd = sb.length();

                            if (this.addSpacing && num < size) {
                                this.appendSpacer(sb, brHeight > 0 ? brHeight : 0.5F);
                            }

                            int fontSize = getFontSize(children.get(idx));
                            if (fontSize > 0 ) {
                                // The true flag makes fontSize a dip value. Ordered items never
                                // get this size span.
                                sb.setSpan(new AbsoluteSizeSpan(fontSize, true), itemEnd - text.length(), itemEnd,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    for (Element listElement : imgLists) {
                        Elements children = listElement.getElementsByTag("li");
                        int size = children.size();

                        for (idx = 0; idx < size; idx++) {
                            String item1 = children.get(idx).html();
                            int num = idx + 1;
                            if (num < size) {
                                item1 += "<br>";
                            }

                            Spanned text = toSpanned(item1);
                            SpannableString listItem = new SpannableString(text);
                            // Every item shares the same drawable instance and size.
                            listItem.setSpan(new ImageBulletSpan(gap, this.bulletSize, bulletDrawable), 0,
                                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.append(listItem);
                            int itemEnd = sb.length();
                            if (this.addSpacing && num < size) {
                                this.appendSpacer(sb, brHeight > 0 ? brHeight : 0.5F);
                            }

                            int fontSize = getFontSize(children.get(idx));
                            if (fontSize > 0 ) {
                                sb.setSpan(new AbsoluteSizeSpan(fontSize, true), itemEnd - text.length(), itemEnd,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
            // Linkifying runs once over the whole output, so URLs inside list items and divs
            // become clickable too.
            return linkifyUrls(sb);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Draws a filled circle in the leading margin on the first line of each span.
     */
    public static class BulletMarginSpan implements LeadingMarginSpan {
        private final int margin;
        public final int spacing = 3;
        private final int bulletColor;
        private final int radius;
        private Path circlePath = null;

        public BulletMarginSpan(int margin, String color, int radius) {
            this.margin = margin;
            // 0 means no override, so the bullet keeps the Paint's current color.
            this.bulletColor = color != null ? Color.parseColor(color) : 0;
            // A radius of 0 falls back to 3 px.
            this.radius = (radius == 0 ? 3 : radius);
        }

        /**
         * The margin is the circle diameter plus 1.3 times the gap; with radius 4 and gap 16 that
         * is (int)(8 + 20.8) = 28.
         */
        @Override
        public int getLeadingMargin(boolean first) {
            return (int) (this.radius * 2 + this.margin * 1.3);
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
            try {
                // The circle is shifted half the gap into the margin.
                x += this.margin / 2;
                Spanned spanned = (Spanned) text;
                // Draws only for the layout line where this span starts, so wrapped lines of an
                // item get no extra bullet.
                if (spanned.getSpanStart(this) == start) {
                    Paint.Style style = p.getStyle();
                    int oldcolor = p.getColor();
                    if (bulletColor != 0) {
                        p.setColor(bulletColor);
                    }
                    p.setStyle(Paint.Style.FILL);
                    if (c.isHardwareAccelerated()) {
                        // The path is built once per span, centered on the origin, and reused by
                        // translating the canvas to each bullet's position.
                        if (this.circlePath == null) {
                            this.circlePath = new Path();
                            this.circlePath.addCircle(0.0f, 0.0f, this.radius * 1.2f, Path.Direction.CW);
                        }
                        c.save();
                        // The center sits one radius from x in the text direction and halfway
                        // between the line's top and bottom.
                        c.translate(x + dir * radius, (top + bottom) / 2.0f);
                        c.drawPath(this.circlePath, p);
                        c.restore();
                    } else {
                        c.drawCircle(x + dir * radius, (top + bottom) / 2.0f, this.radius, p);
                    }
                    // The shared Paint is restored so the text drawn after the margin keeps its
                    // own color and style.
                    p.setColor(oldcolor);
                    p.setStyle(style);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * URL clicks open through this Activity.
     */
    public HtmlSpanBuilder(Activity activity, String html, boolean addSpacing) {
        this.html = html;
        this.activity = activity;
        this.addSpacing = addSpacing;
    }

    /**
     * With trackClicks true, a URL click also starts the loading call before the link opens.
     */
    public HtmlSpanBuilder(Activity activity, String html, boolean addSpacing, boolean trackClicks) {
        this.html = html;
        this.activity = activity;
        this.addSpacing = addSpacing;
        this.trackClicks = trackClicks;
    }

    /**
     * Needed for cimg lists, since only this constructor sets the drawable and its size; the
     * Activity stays null.
     */
    public HtmlSpanBuilder(String html, Drawable bulletDrawable, int bulletSize, boolean addSpacing) {
        this.html = html;
        this.addSpacing = addSpacing;
        this.bulletDrawable = bulletDrawable;
        this.bulletSize = bulletSize;
    }

    /**
     * Draws "n." in the leading margin of the first line of a numbered item.
     */
    public static class OrderedListSpan implements LeadingMarginSpan {
        private final int gap;
        private final int indent;
        private final int number;
        private final boolean bold;
        private final int numberColor;

        public OrderedListSpan(int gap, int indent, int number, boolean bold, String numberColor) {
            this.gap = gap;
            this.indent = indent;
            this.number = number;
            this.bold = bold;
            // As with bullets, 0 keeps the Paint's color.
            this.numberColor = numberColor != null ? Color.parseColor(numberColor) : 0;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // The fixed margin is gap plus indent; with 16 and 20 px, every numbered item's text
            // starts 36 px in.
            return this.gap + this.indent;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
            // The first flag marks a paragraph's first line, so wrapped lines stay unnumbered.
            if (first) {
                try {

                    Paint.Style style = p.getStyle();
                    float textSize = p.getTextSize();
                    Typeface face = p.getTypeface();
                    int textColor = p.getColor();
                    p.setStyle(Paint.Style.FILL);

                    float measureText;
                    if (this.bold) {
                        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                    }
                    if (this.numberColor != 0) {
                        p.setColor(this.numberColor);
                    }

                    // The width of "4." is used as the reference for every number, so all numbers
                    // are centered at the same spot whatever their digit count.
                    measureText = p.measureText("4.");
                    // The baseline sits 1 px above the line's bottom minus the font descent,
                    // aligning the number with the item's last text line.
                    c.drawText(this.number + ".", x + this.gap * dir - (measureText / 2), bottom - p.descent() - 1, p);
                    // Restores every Paint setting it changed, because the same Paint then draws
                    // the item text.
                    p.setTextSize(textSize);
                    p.setColor(textColor);
                    p.setTypeface(face);
                    p.setStyle(style);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Draws the given drawable in the leading margin on the first line of each span.
     */
    public static class ImageBulletSpan implements LeadingMarginSpan {
        private final int margin;
        private final Drawable image;
        private final int size;

        public ImageBulletSpan(int margin, int size, Drawable image) {
            this.margin = margin;
            this.image = image;
            this.size = size;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Here size counts as pixels: size 12 with gap 16 gives (int)(24 + 20.8) = 44.
            return (int) (this.size * 2 + this.margin * 1.3);
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
            try {
                int imgX = x + this.margin / 2;

                Spanned spanned = (Spanned) text;
                if (spanned.getSpanStart(this) == start) {
                    // Drawing treats size as dip and converts it to pixels, with the image's top
                    // left at the line top.
                    int sizePx = AppUtils.dipToPx(this.size);
                    this.image.setBounds(imgX, top, imgX + sizePx, top + sizePx);
                    this.image.draw(c);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
