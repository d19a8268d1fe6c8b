package app.network;

import app.callback.ResultCallback;

/**
 * Receives the outcome of a call: the result through onSuccess, or a message through onError.
 * As a ResultCallback it also takes CheckoutApi's single onResult, where a String is the error
 * and any other value the result.
 */
public interface ApiCallback<T> extends ResultCallback<T> {

    void onSuccess(T result);

    default void onError(String message) {
    }

    @Override
    @SuppressWarnings("unchecked")
    default void onResult(Object result) {
        if (result instanceof String) {
            onError((String) result);
        } else {
            onSuccess((T) result);
        }
    }
}
