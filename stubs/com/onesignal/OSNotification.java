// Stand-in for OneSignal's OSNotification (real names): a received push and its payload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    public Payload payload = new Payload();

    OSNotification(JSONObject additionalData) {
        payload.additionalData = additionalData;
    }

    public static class Payload {
        public JSONObject additionalData;
    }
}
