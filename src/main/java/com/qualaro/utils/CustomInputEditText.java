/*
 * Text input field that can change its maximum length at runtime without dropping its other input
 * filters. setMaxLength either replaces an existing length filter in place or adds a new one to
 * the end.
 */
package com.qualaro.utils;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

public class CustomInputEditText extends TextInputEditText {

    public CustomInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomInputEditText(Context context) {
        super(context);
    }

    public void setMaxLength(int maxLength) {
        InputFilter[] FilterArray;
        boolean isFound = false;
        InputFilter filter = new InputFilter.LengthFilter(maxLength);
        InputFilter[] filters = this.getFilters();
        if (filters != null) {
            // Only the first LengthFilter is replaced. setFilters has to be called again, because
            // changing the array alone does not reapply the filters.
            for (int x = 0; x < filters.length; x++) {
                if (filters[x] instanceof InputFilter.LengthFilter) {
                    // Find and update the pre-existing length filter
                    filters[x] = filter;
                    this.setFilters(filters);
                    isFound = true;
                    break;
                }
            }
            // With no length filter present, the array grows by one. For example, [AllCaps]
            // becomes [AllCaps, LengthFilter(10)] for a maximum length of 10.
            if (!isFound) {
                FilterArray = new InputFilter[filters.length + 1];
                System.arraycopy(filters, 0, FilterArray, 0, filters.length);
                FilterArray[filters.length] = filter;
                this.setFilters(FilterArray);
            }
        } else {
            this.setFilters(new InputFilter[]{filter});
        }
    }
}
