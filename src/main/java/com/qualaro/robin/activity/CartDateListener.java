/*
 * Stores the date chosen in a date picker dialog on the cart activity as a new Calendar, which
 * keeps the current time of day, then asks that activity to load delivery slots for it.
 */
package com.qualaro.robin.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class CartDateListener implements DatePickerDialog.OnDateSetListener {
    final CartActivity cartActivity;

    CartDateListener(CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        this.cartActivity.selectedDate = Calendar.getInstance();
        this.cartActivity.selectedDate.set(Calendar.YEAR, year);
        // The picker reports the month zero-based, the same range Calendar.MONTH uses, so it is
        // set unchanged.
        this.cartActivity.selectedDate.set(Calendar.MONTH, month);
        this.cartActivity.selectedDate.set(Calendar.DAY_OF_MONTH, day);
        this.cartActivity.loadDeliverySlots(this.cartActivity.selectedDate);
    }
}
