// Stand-in for the Intercom messenger SDK (not served on Maven Central): what the app sends is
// written to the log under the tag "Intercom".
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static final Intercom client = new Intercom();

    public enum Visibility { GONE, VISIBLE }

    public static void initialize(Application application, String apiKey, String appId) {
        Log.d("Intercom", "initialize " + appId);
    }

    public static Intercom client() {
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        Log.d("Intercom", "launcher " + visibility);
    }

    public void registerIdentifiedUser(Registration registration) {
        Log.d("Intercom", "user " + registration.getEmail());
    }

    public void logEvent(String eventName, Map<String, ?> metaData) {
        Log.d("Intercom", "event " + eventName + " " + metaData);
    }

    // No push message reaches this stand-in.
    public void handlePushMessage() {
    }

    public void logout() {
        Log.d("Intercom", "logout");
    }
}
