// Stand-in for Google Analytics' ecommerce ProductAction (not served on Maven Central): the action
// ("add", "detail", "checkout", "purchase") and transaction fields of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> fields = new HashMap<>();

    public ProductAction(String action) {
        fields.put("&pa", action);
    }

    private ProductAction set(String key, Object value) {
        fields.put(key, String.valueOf(value));
        return this;
    }

    public ProductAction setTransactionId(String id) {
        return set("&ti", id);
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return set("&ta", affiliation);
    }

    public ProductAction setTransactionCouponCode(String couponCode) {
        return set("&tcc", couponCode);
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return set("&tr", revenue);
    }

    public ProductAction setTransactionShipping(double shipping) {
        return set("&ts", shipping);
    }

    public ProductAction setTransactionTax(double tax) {
        return set("&tt", tax);
    }

    public ProductAction setCheckoutStep(int step) {
        return set("&cos", step);
    }

    /** Puts the action's fields into a hit. */
    public void addTo(Map<String, String> hit) {
        hit.putAll(fields);
    }
}
