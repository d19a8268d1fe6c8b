// Stand-in for Google Analytics' ecommerce Product (not served on Maven Central): the product
// fields of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> fields = new HashMap<>();

    private Product set(String key, Object value) {
        fields.put(key, String.valueOf(value));
        return this;
    }

    public Product setId(String id) {
        return set("id", id);
    }

    public Product setName(String name) {
        return set("nm", name);
    }

    public Product setCategory(String category) {
        return set("ca", category);
    }

    public Product setBrand(String brand) {
        return set("br", brand);
    }

    public Product setVariant(String variant) {
        return set("va", variant);
    }

    public Product setCouponCode(String couponCode) {
        return set("cc", couponCode);
    }

    public Product setPrice(double price) {
        return set("pr", price);
    }

    public Product setQuantity(int quantity) {
        return set("qt", quantity);
    }

    public Product setPosition(int position) {
        return set("ps", position);
    }

    /** Puts the fields into a hit, each key behind the prefix (such as "&pr1"). */
    public void addTo(Map<String, String> hit, String prefix) {
        for (Map.Entry<String, String> e : fields.entrySet()) hit.put(prefix + e.getKey(), e.getValue());
    }
}
