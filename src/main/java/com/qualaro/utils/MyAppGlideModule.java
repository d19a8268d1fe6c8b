/*
 * Glide application module that keeps Glide's default options by only calling the superclass
 * applyOptions.
 */
package com.qualaro.utils;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
     }
}
