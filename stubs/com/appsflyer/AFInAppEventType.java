// Stand-in for AppsFlyer's in-app event names (not served on Maven Central).
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
    public static final String CONTENT_VIEW = "af_content_view";
    public static final String ADD_TO_CART = "af_add_to_cart";
    public static final String INITIATED_CHECKOUT = "af_initiated_checkout";
    public static final String ADD_TO_WISH_LIST = "af_add_to_wishlist";
    public static final String SEARCH = "af_search";
}
