package com.qualaro.utils;

import android.content.Context;

import app.core.model.Product2;

/**
 * Cart changes made from a product list, reported to the notification tags.
 */
public class CartEvents {

    public static void productAdded(Product2 product) {
        NotificationTags.addCartItemTag(product);
    }

    public static void productRemoved(Product2 product) {
        NotificationTags.trackCartRemove(product);
    }

    public static void cartChanged(Context context) {
        NotificationTags.updateCartItemTag(context);
    }
}
