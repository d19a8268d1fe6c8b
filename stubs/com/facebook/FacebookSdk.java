// Stand-in for the Facebook SDK's set-up (facebook-core), a sign-in and app-events service that is
// not rebuilt here.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static boolean initialized;

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    // Nothing is started automatically on this stand-in.
    public static void fullyInitialize() {
    }
}
