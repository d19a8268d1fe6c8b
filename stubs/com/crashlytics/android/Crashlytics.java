// Stand-in for Crashlytics (not served on Maven Central): reports are written to the log under the
// tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.d("Crashlytics", String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception", throwable);
    }
}
