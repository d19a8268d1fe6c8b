/*
 * Forwards dp-to-pixel conversion and placeholder drawables to AppUtils unchanged, so product
 * views reach both through this one class.
 */
package com.qualaro.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Sizes and placeholders for product views.
 */
public class ViewUtils {

    public static int dpToPx(double dp) {
        return AppUtils.dpToPx(dp);
    }

    public static Drawable getPlaceholderDrawable(Context context, boolean hidePlaceholderColor) {
        return AppUtils.getPlaceholder(context, hidePlaceholderColor);
    }
}
