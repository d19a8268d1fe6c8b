/*
 * Handles the gift-card retry that CouponApplyCallback starts once a discount code is refused.
 * Success ends the same way as a discount success, in onCouponApplied. Failure marks the coupon
 * refused on the main thread, runs any rate selection deferred while the request was out, and
 * shows a toast only for a typed code.
 */
package com.qualaro.robin.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.core.model.Order;
import app.network.ApiCallback;
import com.qualaro.phulkari.R;

class CouponApplyErrorCallback implements ApiCallback<Order> {
    final CouponApplyCallback couponCallback;
    final String errorMessage;
    CouponApplyErrorCallback(CouponApplyCallback _parent, String errorMessage)
    {
        this.couponCallback = _parent;
        this.errorMessage = errorMessage;
    }

    @Override
    public void onSuccess(Order result) {
        couponCallback.activity.onCouponApplied(result, couponCallback.autoApply);
    }

    @Override
    public void onError(String gcErrorMessage) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        boolean autoApply = couponCallback.autoApply;
        mainHandler.post(() -> {
            couponCallback.activity.couponRefused = true;
            couponCallback.activity.selectPendingShippingRate();
            if (autoApply) {
                return;
            }
            // The gift card's own error only picks the message. Any other error shows the discount
            // error kept from the first try.
            if (gcErrorMessage.equals("invalid_coupon"))
                Toast.makeText(couponCallback.activity, couponCallback.activity.getResources().getString(R.string.invalid_coupon_message), Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(couponCallback.activity, this.errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
        // This dismiss is posted after the UI block above, so on the main looper it runs after it.
        couponCallback.activity.dismissProgressDialogOnMain();
    }
}
