/*
 * Writes the string an API call returns into OrderSummaryActivity's static coupon code, or an
 * empty string when the reply is empty or the call fails; the constructor ignores its activity
 * argument.
 */
package com.qualaro.robin.activity;

import app.network.ApiCallback;
import app.network.ApiClient;

class CartOrderCallback implements ApiCallback {
    CartOrderCallback(CartActivity cartActivity) {
    }

    @Override
    public void onSuccess(Object obj) {
        // The result must be a String; any other type throws ClassCastException here.
        String token = (String)obj;
        this.storeOrderToken(token);
    }

    public void storeOrderToken(String token) {
        if(token.length() > 0) {
            OrderSummaryActivity.couponCode = token;
        } else {
            OrderSummaryActivity.couponCode = "";
        }
    }

    @Override
    public void onError(String error) {
        OrderSummaryActivity.couponCode = "";
    }
}
