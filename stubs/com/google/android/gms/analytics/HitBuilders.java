// Stand-in for Google Analytics' HitBuilders (not served on Maven Central): builds the parameter
// map of a screen view or event hit, with products, impressions and the product action.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();
        private final List<Product> products = new ArrayList<>();
        private final Map<String, List<Product>> impressions = new LinkedHashMap<>();
        private ProductAction productAction;

        /**
         * Here set is package-private, so app code cannot call it, while the library's
         * HitBuilder.set is public.
         */
        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            products.add(product);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addImpression(Product product, String impressionList) {
            if (!impressions.containsKey(impressionList)) impressions.put(impressionList, new ArrayList<>());
            impressions.get(impressionList).add(product);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            productAction = action;
            return (T) this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(params);
            for (int i = 0; i < products.size(); i++) products.get(i).addTo(hit, "&pr" + (i + 1));
            int list = 1;
            for (Map.Entry<String, List<Product>> e : impressions.entrySet()) {
                hit.put("&il" + list + "nm", e.getKey());
                for (int i = 0; i < e.getValue().size(); i++) e.getValue().get(i).addTo(hit, "&il" + list + "pi" + (i + 1));
                list++;
            }
            if (productAction != null) productAction.addTo(hit);
            return hit;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
