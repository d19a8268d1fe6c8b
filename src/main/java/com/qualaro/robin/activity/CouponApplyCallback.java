/*
 * Receives the answer to a discount-code request from OrderSummaryActivity. Success passes the new
 * order and the auto-apply flag to onCouponApplied, and failure retries the same code as a gift
 * card.
 */
package com.qualaro.robin.activity;

import app.core.model.Order;
import app.network.ApiCallback;
import app.session.CheckoutApi;

class CouponApplyCallback implements ApiCallback<Order> {

    final OrderSummaryActivity activity;
    final boolean autoApply;
    final String couponCode;
    CouponApplyCallback(OrderSummaryActivity _parent, boolean autoApply, String couponCode)
    {
        this.activity = _parent;
        this.autoApply = autoApply;
        this.couponCode = couponCode;
    }
    @Override
    public void onSuccess(Order result) {
        activity.onCouponApplied(result, autoApply);
    }

    @Override
    public void onError(String errorMessage) {
            // The discount error travels along, to be shown if the gift-card retry fails too.
            CheckoutApi.applyGiftCard(couponCode, activity.currentOrder, new CouponApplyErrorCallback(this,errorMessage));
    }
}
