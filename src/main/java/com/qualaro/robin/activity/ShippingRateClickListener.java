/*
 * Selects a shipping rate from a list when the user taps one. The owner gives access to the order
 * summary screen, which updates the adapter highlight, shows a progress popup and applies the
 * chosen rate.
 */
package com.qualaro.robin.activity;

import android.view.View;
import android.widget.AdapterView;

import com.qualaro.phulkari.R;

class ShippingRateClickListener implements AdapterView.OnItemClickListener {

    final OrderSummaryActivity.ShippingRateOwner owner;

    ShippingRateClickListener(OrderSummaryActivity.ShippingRateOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored for -1 or for a row beyond the current order's rate list, so
        // selectShippingRate only gets valid indexes.
        if (position != -1 && this.owner.orderSummary.currentOrder.shippingRates.size() > position) {
            this.owner.orderSummary.shippingRatesAdapter.setSelectedPosition(position);
            this.owner.orderSummary.showProgress(this.owner.orderSummary.getResources().getString(R.string.popup_title_updateshipping_charges));
            this.owner.orderSummary.selectShippingRate(position);
        }
    }
}
