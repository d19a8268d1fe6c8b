// Stands in for the Shopify Buy SDK (buy3) GraphCall: runs one Storefront query or mutation against
// the stand-in shop (StorefrontService) and answers on the main thread, or on the given Handler.
package com.shopify.buy3;

import android.os.Handler;
import android.os.Looper;

public final class GraphCall<T> {

    public interface Callback<T> {
        void onResponse(GraphResponse<T> response);

        void onFailure(GraphError error);
    }

    interface Operation<T> {
        GraphResponse<T> run() throws GraphError;
    }

    private final Operation<T> operation;

    GraphCall(Operation<T> operation) {
        this.operation = operation;
    }

    public GraphCall<T> enqueue(Callback<T> callback) {
        return enqueue(callback, null, null);
    }

    public GraphCall<T> enqueue(Callback<T> callback, Handler handler, RetryHandler retryHandler) {
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        target.post(() -> attempt(callback, target, retryHandler, 0));
        return this;
    }

    private void attempt(Callback<T> callback, Handler handler, RetryHandler retryHandler, int retries) {
        GraphResponse<T> response;
        try {
            response = operation.run();
        } catch (GraphError error) {
            callback.onFailure(error);
            return;
        }
        long delay = retryHandler == null ? -1 : retryHandler.nextDelay(retries, response);
        if (delay < 0) {
            callback.onResponse(response);
        } else {
            handler.postDelayed(() -> attempt(callback, handler, retryHandler, retries + 1), delay);
        }
    }
}
