/*
 * Lets Html parsing render ul, ol and li tags and resolve img sources to drawable resources.
 * handleTag keeps a stack with one list span per open list; at each opening li the top list marks
 * the item start, and at the closing li it wraps the item text in indent spans sized by the
 * nesting depth, which is the stack size. Items of an ordered list get a running number typed into
 * the text.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

import app.ui.AppUtils;

public class HtmlListHandler implements Html.TagHandler, Html.ImageGetter { // TagHandler, 需要实现 handler "ol", "ul" tags
    /**
     * Base for one list; its own instance is attached to the text as a zero-length marker at each
     * item start and removed when the item ends.
     */
    private static abstract class ListItemSpan {
        protected abstract Object[] createSpans(Editable editable, int level);

        public void startItem(Editable editable) {
            // Starts every item on a new line, unless the text is empty or already ends with one.
            if (editable.length() > 0 && editable.charAt(editable.length() - 1) != '\n') {
                editable.append("\n");
            }

            int point = editable.length();
            // SPAN_MARK_MARK keeps the zero-length marker at the item start while the item text is
            // appended after it.
            editable.setSpan(this, point, point, Spannable.SPAN_MARK_MARK);
        }

        public final void finishItem(Editable editable, int index) {
            if (editable.length() > 0 && editable.charAt(editable.length() - 1) != '\n') {
                editable.append("\n");
            }

            Object[] arr_Span = createSpans(editable, index);

            int point = editable.length();
            // The marker's start is the item's first character; if it equals the current end the
            // item was empty and gets no spans.
            ListItemSpan listItemSpan = findLastSpan(editable);
            int markerPosition = editable.getSpanStart(listItemSpan);
            editable.removeSpan(listItemSpan);

            if (markerPosition == point) {
                return;
            }

            // Each span covers the item from its marker to the end, including the trailing
            // newline.
            for (Object span : arr_Span) {
                editable.setSpan(span, markerPosition, point, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private ListItemSpan findLastSpan(Spanned spannable) {
            ListItemSpan[] spans = spannable.getSpans(0, spannable.length(), ListItemSpan.class);

            if (spans.length == 0) {
                return null;
            }

            return spans[spans.length - 1];
        }
    }

    private static class UnorderedListSpan extends ListItemSpan {
        @Override
        protected Object[] createSpans(Editable editable, int index) {
            int bulletMargin = 10;

            // The text indent is 20 per level below the top: depth 1 gives 0, depth 2 gives 20,
            // depth 3 gives 40. The bullet gap starts at 10, is reduced from depth 2 by the
            // leading margin of the shared static bulletSpan, and from depth 3 by a further 20 per
            // extra level.
            if (index > 1) {
                bulletMargin -= bulletSpan.getLeadingMargin(true);

                if (index > 2) {
                    bulletMargin -= 20 * (index - 2);
                }
            }

            LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(20 * (index - 1));

            BulletSpan bulletSpan = new BulletSpan(bulletMargin);

            return new Object[]{leadingMarginSpan, bulletSpan};
        }
    }

    private static class OrderedListSpan extends ListItemSpan {
        private int number;

        public OrderedListSpan() {
            this(1);
        }

        public OrderedListSpan(int start) {
            super();
            number = start;
        }

        @Override
        protected Object[] createSpans(Editable editable, int index) {
            // Traced: depth 1 gives 0, depth 2 gives 20, depth 3 gives 40 - 20 = 20, depth 4 gives
            // 60 - 40 = 20, so all nested numbered items share a 20 indent.
            int margin = 20 * (index - 1);

            if (index > 2) {
                margin = margin - 20 * (index - 2);
            }

            LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(margin);

            return new Object[]{leadingMarginSpan};
        }

        @Override
        public void startItem(Editable editable) {
            super.startItem(editable);

            // The number is typed right after the marker, so it falls inside the item's span
            // range; each new ol counts from 1 again because handleTag pushes a fresh span.
            editable.append(Integer.toString(number++)).append(". ");
        }
    }

    private static final BulletSpan bulletSpan = new BulletSpan(10);
    private final Stack<ListItemSpan> listStack = new Stack<>();
    private final Context context;

    public HtmlListHandler(Context context) { // Html 类的调用需要有 Context
        this.context = context; // context 里设置着资源目录
    }

    @Override
    @SuppressLint("DiscouragedApi")
    public Drawable getDrawable(String src) { // ImageGetter, 需要实现 getDrawable method, 看到这里能看出 html 中的 img 标签的属性 src 里设置的都是资源名
        try {
            Resources resources = context.getResources();

            // The src value is used as a drawable resource name, looked up in the app package and
            // then in the platform package; no match in either returns null.
            int resId = resources.getIdentifier(src, "drawable", context.getPackageName());
            if (resId == 0) {
                resId = resources.getIdentifier(src, "drawable", "android");
            }

            if (resId == 0) {
                return null;
            }

            Drawable drawable = AppUtils.loadDrawable(context, resId);
            // Sets bounds to the intrinsic size so the image keeps its natural dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            return drawable;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "mth-1000", e);
        }

        return null;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable editable, XMLReader reader) { // 需要实现 handleTag method
        if ("ul".equalsIgnoreCase(tag)) {
            if (opening) {
                listStack.push(new UnorderedListSpan());
            } else {
                listStack.pop();
            }
        } else if ("ol".equalsIgnoreCase(tag)) {
            if (opening) {
                listStack.push(new OrderedListSpan());
            } else {
                listStack.pop();
            }
        } else if ("li".equalsIgnoreCase(tag)) {
            // An li must sit inside a ul or ol, since peek reads the innermost open list; the
            // stack size at the closing li is the depth used for indentation.
            if (opening) {
                listStack.peek().startItem(editable);
            } else {
                listStack.peek().finishItem(editable, listStack.size());
            }
        }
    }
}
