// Stand-in for OneSignal's OSNotification under its scrambled name com.onesignal.m0: field a is
// the payload, whose field e holds the additional data.
package com.onesignal;

import org.json.JSONObject;

public class m0 {
    public Payload a = new Payload();

    m0(JSONObject additionalData) {
        a.e = additionalData;
    }

    public static class Payload {
        public JSONObject e;
    }
}
