// Stand-in for Firebase Analytics (not served on Maven Central): events and screens are written to
// the log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Any event name is logged as given; the real method checks event names and drops invalid
     * ones.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event " + name);
        if (params != null) {
            for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.d("FirebaseAnalytics", text.toString());
    }

    /**
     * Any thread works here; the real method must be called on the main thread.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d("FirebaseAnalytics", "screen " + screenName + " " + screenClassOverride);
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
        public static final String QUANTITY = "quantity";
        public static final String PRICE = "price";
    }

    public static class Event {
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
        public static final String LOGIN = "login";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String VIEW_ITEM = "view_item";
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
    }
}
