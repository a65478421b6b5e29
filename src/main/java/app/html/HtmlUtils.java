/*
 * Converts an HTML string to a Spanned through HtmlSpanBuilder with a true flag.
 */
package app.html;

import android.text.Spanned;

public class HtmlUtils {

    public static Spanned fromHtml(final String html) {
        return new HtmlSpanBuilder(html, true).build();
    }
}
