package app.network;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;

/**
 * The cookie handler installed for the store website calls, so the cart session cookie set by one
 * request goes with the next. A null store keeps the cookies in memory.
 */
public class AcceptAllCookieHandler extends CookieManager {

    public AcceptAllCookieHandler(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }
}
