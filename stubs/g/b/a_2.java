// Stand-in for the HTML-to-text parser (jsoup) under its shrunk-build name: hands on to jsoup 1.11.3.
package g.b;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class a_2 {

    private final Document document;

    private a_2(Document document) {
        this.document = document;
    }

    /** Jsoup.parse */
    public static a_2 a(String html) {
        return new a_2(Jsoup.parse(html));
    }

    /** text */
    public String x() {
        return document.text();
    }
}
