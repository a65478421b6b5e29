/*
 * Builds an HTML fragment from colored messages: either one formatted item as plain text, or an
 * unordered list inside a div carrying a brHeight attribute. Entries that are null or have null
 * text are left out, and any exception is logged and the method returns null.
 */
package app.html;

import app.core.AppLog;
import app.text.ColoredMessage;

import java.util.List;

public class HtmlListBuilder {

    private final List<ColoredMessage> items;
    private final boolean singleLine;
    private final float brHeight;

    public HtmlListBuilder(List<ColoredMessage> items, float brHeight, boolean singleLine) {
        this.items = items;
        this.singleLine = singleLine;
        // Zero is replaced by 0.1, so the attribute never reads 0; for example 0 gives
        // brHeight="0.1" and 1.5 gives "1.5".
        this.brHeight = brHeight == 0 ? 0.1f : brHeight;
    }

    private String formatItem(ColoredMessage coloredMessage) {
        // The color is inserted unquoted, exactly as it prints.
        return coloredMessage.color != null
                ? "<font color=" + coloredMessage.color + ">" + coloredMessage.text + "</font>"
                : coloredMessage.text;
    }

    private String openList() {
        return "<div " + "brHeight=\"" + brHeight + "\"><ul>";
    }

    public String toHtml() {
        String result = null;
        try {
            // Null or empty input yields null, not an empty string.
            if (items == null || items.isEmpty()) return result;

            // A single item is returned as plain text, without list markup
            if (singleLine && items.size() == 1) {
                ColoredMessage first = items.get(0);
                if (first == null || first.text == null) return result;
                result = formatItem(first);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(openList());
                for (final ColoredMessage coloredMessage : items) {
                    // If every entry is skipped, the empty list markup is still returned.
                    if (coloredMessage == null || coloredMessage.text == null) continue;
                    stringBuilder.append("<li>" + formatItem(coloredMessage) + "</li>");
                }
                stringBuilder.append(closeList());
                result = stringBuilder.toString();
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return result;
    }

    private String closeList() {
        return "</ul></div>";
    }
}
