/*
 * When the user confirms the popup, empties the cart in the cart activity's store, resets
 * notification tags, reloads the cart list and refreshes the empty-state view; cancelling does
 * nothing.
 */
package com.qualaro.robin.activity;

import app.core.data.db.CartRepository;

import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.widget.other.PopupDialogs;

class CartPopupListener implements PopupDialogs.PopupCallback {
    final CartActivity cartActivity;

    CartPopupListener(CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    public void onConfirm() {
        CartRepository.clearCart(this.cartActivity.cartStore);
        AnalyticsHelper.initNotificationTags(this.cartActivity.appContext);
        // Reloading after the clear gives refreshEmptyState an empty list to work from.
        this.cartActivity.cartItems = CartRepository.getCartItems(this.cartActivity.cartStore, "");
        this.cartActivity.refreshEmptyState();
    }

    @Override
    public void onCancel() {
    }
}
