package app.network;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The cookie handler installed for the store website calls, so the cart session cookie set by one
 * request goes with the next, and goes to the WebView's cookies too, so pages the browser opens are
 * in that session. A null store keeps the cookies in memory.
 */
public class AcceptAllCookieHandler extends CookieManager {

    public AcceptAllCookieHandler(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    android.webkit.CookieManager.getInstance().setCookie(uri.toString(), cookie);
                }
            }
        }
    }
}
