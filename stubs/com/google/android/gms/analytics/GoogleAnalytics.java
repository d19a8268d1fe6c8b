// Stand-in for Google Analytics for Android (play-services-analytics, whose classes are not served
// on Maven Central): trackers write their hits to the log under the tag "GoogleAnalytics".
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    // Hits are written out as they are sent, so none wait here.
    public void dispatchLocalHits() {
        Log.d("GoogleAnalytics", "dispatch");
    }
}
