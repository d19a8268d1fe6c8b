// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal, real names), not served on Maven
// Central. One push service for both name sets (this class and the scrambled a1): the builder
// given to init() holds the handlers, tags and the user's email are kept in memory.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class OneSignal {
    static final Map<String, String> tags = new TreeMap<>();
    static String email;
    static Builder current;

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Received handler of the scrambled name set. */
    public interface a0 {
        void a(m0 notification);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** The device gets a push carrying additionalData: the received handler of the last init gets it. */
    public static void receive(JSONObject additionalData) {
        Builder b = current;
        if (b == null) return;
        if (b.receivedHandler != null) b.receivedHandler.notificationReceived(new OSNotification(additionalData));
        if (b.receivedHandlerA0 != null) b.receivedHandlerA0.a(new m0(additionalData));
        if (b.receivedHandlerA1 != null) b.receivedHandlerA1.a(new m0(additionalData));
    }

    /** The user opens a push (actionId: the button pressed, null for the body): the open handler gets it. */
    public static void open(JSONObject additionalData, String actionId) {
        Builder b = current;
        if (b != null && b.openedHandler != null) b.openedHandler.a(new o0(new m0(additionalData), actionId));
    }

    static void sendTags(JSONObject values) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sendTag(key, values.optString(key));
        }
    }

    static synchronized void sendTag(String key, String value) {
        // An empty value deletes the tag.
        if (value == null || value.isEmpty()) tags.remove(key);
        else tags.put(key, value);
        Log.d("OneSignal", "tag " + key + "=" + value);
    }

    static synchronized JSONObject getTags() {
        return new JSONObject(tags);
    }

    public static class Builder {
        NotificationReceivedHandler receivedHandler;
        a0 receivedHandlerA0;
        a1.a0 receivedHandlerA1;
        a1.z openedHandler;

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder a(a0 handler) {
            receivedHandlerA0 = handler;
            return this;
        }

        // Pushes in the foreground are shown like any other on this stand-in device.
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        // Unsubscribing when notifications are disabled: nothing to do on this stand-in device.
        public Builder a(boolean unsubscribeWhenNotificationsAreDisabled) {
            return this;
        }

        public void init() {
            current = this;
        }
    }
}
