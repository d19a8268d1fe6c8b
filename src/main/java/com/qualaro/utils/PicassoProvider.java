/*
 * Builds one Picasso lazily, caches it in a static field and registers it as Picasso's global
 * singleton on first use.
 */
package com.qualaro.utils;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Executors;

public class PicassoProvider {

    private static Picasso instance = null;

    public static Picasso getPicasso(final Context context) {
        if (instance != null) {
            return instance;
        } else {
            final Picasso.Builder builder = new Picasso.Builder(context);
            // Integer.MAX_VALUE sets the downloader's cache size, and the single-thread executor
            // runs image loads one at a time.
            builder.downloader(new OkHttp3Downloader(context, Integer.MAX_VALUE));
            Picasso built = builder.executor(Executors.newSingleThreadExecutor()).build();
            instance = built;
            instance.setIndicatorsEnabled(false);
            instance.setLoggingEnabled(false);
            // Picasso allows setSingletonInstance only once; the cached field makes later calls
            // return above before reaching it.
            Picasso.setSingletonInstance(built);
            return built;
        }
    }
}
