// Stand-in for Google Analytics' Tracker (not served on Maven Central): each hit is written to the
// log under the tag "GoogleAnalytics" with the tracking id and the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    // Screens are sent only by the app's own calls here.
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) hit.put("&cd", screenName);
        Log.d("GoogleAnalytics", "hit " + hit);
    }
}
