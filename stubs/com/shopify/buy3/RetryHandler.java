// Stands in for the Shopify Buy SDK (buy3) RetryHandler: repeats a call after a growing delay while
// the response condition holds, at most maxCount times.
package com.shopify.buy3;

import java.util.concurrent.TimeUnit;

public final class RetryHandler {

    public interface Condition {
        boolean check(GraphResponse<?> response);
    }

    private final long delayMillis;
    private final float multiplier;
    private final int maxCount;
    private final Condition condition;

    private RetryHandler(Builder builder) {
        delayMillis = builder.delayMillis;
        multiplier = builder.multiplier;
        maxCount = builder.maxCount;
        condition = builder.condition;
    }

    public static Builder exponentialBackoff(long delay, TimeUnit unit, float multiplier) {
        return new Builder(unit.toMillis(delay), multiplier);
    }

    /** Delay before retry number retries + 1, or -1 when the response is to be delivered. */
    long nextDelay(int retries, GraphResponse<?> response) {
        try {
            if (retries >= maxCount || condition == null || !condition.check(response)) {
                return -1;
            }
        } catch (RuntimeException e) {
            return -1;
        }
        return (long) (delayMillis * Math.pow(multiplier, retries));
    }

    public static final class Builder {
        private final long delayMillis;
        private final float multiplier;
        private int maxCount = 1;
        private Condition condition;

        private Builder(long delayMillis, float multiplier) {
            this.delayMillis = delayMillis;
            this.multiplier = multiplier;
        }

        public Builder maxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder whenResponse(Condition condition) {
            this.condition = condition;
            return this;
        }

        public RetryHandler build() {
            return new RetryHandler(this);
        }
    }
}
