// Stands in for the Shopify Buy SDK (buy3) GraphClient: the Storefront API client of one shop. Its
// calls go to the in-memory stand-in shop (StorefrontService), which checks the access token.
package com.shopify.buy3;

import android.content.Context;

import java.io.File;

public final class GraphClient {

    private final String shopDomain;
    private final String accessToken;

    private GraphClient(String shopDomain, String accessToken) {
        this.shopDomain = shopDomain;
        this.accessToken = accessToken;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public GraphCall<Storefront.QueryRoot> queryGraph(Storefront.QueryRootQuery query) {
        return new GraphCall<>(() -> StorefrontService.SHOP.query(shopDomain, accessToken, query));
    }

    public GraphCall<Storefront.Mutation> mutateGraph(Storefront.MutationQuery query) {
        return new GraphCall<>(() -> StorefrontService.SHOP.mutate(shopDomain, accessToken, query));
    }

    public static final class Builder {
        private String shopDomain;
        private String accessToken;

        public Builder shopDomain(String shopDomain) {
            this.shopDomain = shopDomain;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /** No HTTP layer in the stand-in: the cache settings are accepted and not applied. */
        public Builder httpCache(File directory, long maxSize) {
            return this;
        }

        public Builder defaultHttpCachePolicy(HttpCachePolicy policy) {
            return this;
        }

        public GraphClient build() {
            return new GraphClient(shopDomain, accessToken);
        }
    }
}
