/*
 * Static helpers that turn shopping events into string tags passed to methods of a1. Each method
 * wraps its work in a try that prints the exception instead of rethrowing it; addWishlistTag
 * catches only JSONException. Counter events hand a1.a a callback that receives a JSONObject of
 * tags and forward it to incrementTag, while removals check that JSONObject for the key before
 * calling a1.d. Cart and wishlist summary tags are rebuilt from the local database through
 * CartRepository, so they reflect the lists as stored at the moment of the call.
 */
package com.qualaro.utils;

import android.content.Context;

import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.model.Product2;
import app.core.model.UserSession;

import com.onesignal.a1;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTags {

    public static void trackCategoryViewed(final String categoryId) {
        try {
            a1
                    .a(tags -> incrementTag("category_viewed_" + categoryId, tags));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackProductViewed(final Product2 product) {
        try {
            a1
                    .a(tags -> incrementTag("product_viewed_" + product.productID, tags));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * a1.g receives the email before any location work, so a failure reading the address still
     * leaves that call made.
     */
    public static void setUserIdentity(String userEmail) {
        try {
            a1.g(userEmail);

            JSONObject locationTags = new JSONObject();
            // Region and city are set only when getCurrentUser() is non-null, and both are
            // lower-cased; a null address, state or city throws and is caught below, which skips
            // a1.c.
            if (UserSession.getCurrentUser() != null) {
                locationTags.put("region", UserSession.getCurrentUser().defaultAddress.getState().toLowerCase());
                locationTags.put("city", UserSession.getCurrentUser().defaultAddress.getCity().toLowerCase());
                a1.c(locationTags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackOrderCompleted() {
        try {
            a1
                    .a(tags -> incrementTag("order_completed", tags));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addWishlistTag(Product2 product, Context context) {
        try {
            JSONObject tags = new JSONObject();
            // The key embeds productID and must match the one removeWishlistTag rebuilds from its
            // productId argument, or the later removal finds nothing.
            tags.put("product_added_to_wishlist_" + product.productID, product.name);
            a1.c(tags);
            updateWishlistTag(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void trackCartRemove(final Product2 product) {
        try {
            a1
                    .a(tags -> {
                        final String productKey = "product_added_to_cart_" + product.productID;
                        // Deletion happens only when the callback's JSONObject is non-null and
                        // already holds the key.
                        if (tags != null && tags.has(productKey)) {
                            a1.d(productKey);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateCartItemTag(Context context) {
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            // Only the last item in the list supplies the cart_item value; an empty list deletes
            // the tag and a null list leaves it untouched.
            List<Product2> products = CartRepository.getCartItems(databaseHelper, "");
            if (products != null) {
                if (products.size() > 0) {
                    a1.a("cart_item", products.get(products.size() - 1).name);
                } else {
                    a1.d("cart_item");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void removeWishlistTag(final String productId, final Context context) {
        try {
            a1
                    .a(tags -> {
                        final String productKey = "product_added_to_wishlist_" + productId;
                        // A null JSONObject skips both the deletion and the wishlist summary
                        // refresh.
                        if (tags != null) {
                            if (tags.has(productKey)) {
                                a1.d(productKey);
                            }
                            updateWishlistTag(context);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addCartItemTag(Product2 product) {
        try {
            final String productKey = "product_added_to_cart_" + product.productID;
            a1.a(productKey, product.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stores the tag as a counter: 1 when absent, else its current value plus one
    public static void incrementTag(String key, JSONObject object) {
        try {
            int value = 1;
            if (object != null && object.has(key)) {
                // Example: a stored "4" becomes "5"; a value that is not an integer string makes
                // parseInt throw, and the catch below returns without calling a1.a, so this method
                // stores nothing.
                value += Integer.parseInt(object.optString(key));
            }
            a1.a(key, String.valueOf(value));
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void updateWishlistTag(Context context) {
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            List products = CartRepository.getWishlistProducts(databaseHelper);
            if (products != null) {
                if (products.size() > 0) {
                    // Example: a wishlist of Mug and Cap stores "Mug and more..", a single Mug
                    // stores "Mug", and an empty list deletes the tag.
                    if (products.size() > 1) {
                        a1.a("wishlist_products", ((Product2) products.get(0)).name + " and more..");
                    } else {
                        a1.a("wishlist_products", ((Product2) products.get(0)).name);
                    }
                } else {
                    a1.d("wishlist_products");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enableSilentNotifications() {
        try {
            a1.a("CanRecieveSilentNotification", "True");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
