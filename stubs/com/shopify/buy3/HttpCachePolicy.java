// Stands in for the Shopify Buy SDK (buy3) HTTP cache policy. The stand-in has no HTTP layer, so
// every call reaches the in-memory shop; the policy is accepted by the builder and not applied.
package com.shopify.buy3;

import java.util.concurrent.TimeUnit;

public final class HttpCachePolicy {

    public static final HttpCachePolicy CACHE_FIRST = new HttpCachePolicy();

    private HttpCachePolicy() {
    }

    public HttpCachePolicy expireAfter(long timeout, TimeUnit unit) {
        return this;
    }
}
