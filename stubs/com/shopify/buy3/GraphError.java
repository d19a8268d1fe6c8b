// Stands in for the Shopify Buy SDK (buy3): a call that got no GraphQL response.
package com.shopify.buy3;

public class GraphError extends Exception {

    public GraphError(String message) {
        super(message);
    }
}
