/*
 * Applies the date picked in a DatePickerDialog to a date option row. It shows the date, restyles
 * the date field as chosen, fills the given OptionValue with the date text and reports it through
 * the adapter's valueListener. ProductOptionAdapter builds one of these per tap on a date field
 * and passes the drawable that is already that field's background, so the changes here restyle
 * that same object.
 */
package com.qualaro.widget.horizontalview;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.DatePicker;

import app.core.model.AppConstants;
import app.core.model.OptionValue;
import app.core.model.ProductOption;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    final ProductOptionAdapter adapter;
    final GradientDrawable background;
    final OptionValue optionValue;
    final ProductOption option;
    final ProductOptionAdapter.ViewHolder holder;
    /**
     * The adapter passes the same holder here and as holder, so both dateText references point at
     * one view.
     */
    final ProductOptionAdapter.ViewHolder dateHolder;
    final int position;

    DatePickerListener(
            ProductOptionAdapter adapter, ProductOptionAdapter.ViewHolder holder, GradientDrawable background, ProductOptionAdapter.ViewHolder dateHolder, OptionValue optionValue, ProductOption option, int position
    ) {
        this.adapter = adapter;
        this.holder = holder;
        this.background = background;
        this.dateHolder = dateHolder;
        this.optionValue = optionValue;
        this.option = option;
        this.position = position;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months start at 0, so month index 0 is shown as 1.
        holder.dateText.setText(dayOfMonth + " / " + (month + 1) + " / " + year);
        background.setStroke(AppUtils.dpToPx(1.0), Color.parseColor(AppConstants.OPTION_VALUE_COLOR));
        String optionValuecolor = String.format("%08x", Color.parseColor(AppConstants.OPTION_VALUE_COLOR));
        // Forces full opacity. "%08x" gives eight hex digits with alpha first, so 0x80aabbcc
        // becomes "80aabbcc" and the result is "#ffaabbcc".
        String replacedhexcolor = "#ff" + optionValuecolor.substring(2, optionValuecolor.length());
        background.setColor(Color.parseColor(replacedhexcolor));
        dateHolder.dateText.setBackground(background);
        dateHolder.dateText.setTextColor(adapter.context.getResources().getColor(R.color.white));
        dateHolder.dateText.setTypeface(AppConstants.TYPEFACE_BOLD);
        // Stored on the adapter without spaces, then used as the value's name and as both of its
        // ids.
        adapter.selectedDateText = dayOfMonth + "/" + (month + 1) + "/" + year;
        optionValue.setName(adapter.selectedDateText);
        optionValue.setOptionValueId(adapter.selectedDateText);
        optionValue.setProductOptionValueId(adapter.selectedDateText);
        optionValue.setIsStockAvailable(true);

        // The pick is reported through onValueDeselected, the same call the adapter's grid and
        // automatic selection paths make.
        adapter.valueListener.onValueDeselected(option, optionValue, position);
    }
}
