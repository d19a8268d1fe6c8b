// Stand-in for the Facebook SDK's set-up (facebook-core), a sign-in and app-events service that is
// not rebuilt here. As the SDK, it takes the app id from the manifest's com.facebook.sdk.ApplicationId
// meta-data and refuses to start without one.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookSdk {
    private static boolean initialized;

    public static synchronized void sdkInitialize(Context context) {
        String applicationId;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            applicationId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        if (applicationId == null || applicationId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set in the AndroidManifest.xml or set by calling FacebookSdk.setApplicationId before initializing the sdk.");
        }
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    // Nothing is started automatically on this stand-in.
    public static void fullyInitialize() {
    }
}
