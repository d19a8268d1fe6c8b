// Stands in for the Shopify Buy SDK (buy3): the data and GraphQL errors of one Storefront API answer.
package com.shopify.buy3;

import java.util.List;

public final class GraphResponse<T> {

    private final T data;
    private final List<Error> errors;

    GraphResponse(T data, List<Error> errors) {
        this.data = data;
        this.errors = errors;
    }

    public T data() {
        return data;
    }

    public List<Error> errors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** One GraphQL error of the answer. */
    public static final class Error {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }
}
