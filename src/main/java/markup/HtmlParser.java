package markup;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * An HTML string parsed with jsoup; getText gives its plain text.
 */
public final class HtmlParser {
    private final Document document;

    private HtmlParser(Document document) {
        this.document = document;
    }

    public static HtmlParser parse(String html) {
        return new HtmlParser(Jsoup.parse(html));
    }

    public CharSequence getText() {
        return document.text();
    }
}
