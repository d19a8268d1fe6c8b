// Stand-in for the OneSignal push SDK under its scrambled name com.onesignal.a1 (the OneSignal
// class): builder, handlers, tags and email. The state is OneSignal's, so both names are one service.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class a1 {

    /** Open handler. */
    public interface z {
        void a(o0 result);
    }

    /** Received handler. */
    public interface a0 {
        void a(m0 notification);
    }

    public interface TagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public enum b0 { None, InAppAlert, Notification }

    public static p p(Context context) {
        return new p();
    }

    /** Hands the tags kept for this device (a copy) to the handler. */
    public static void a(TagsHandler handler) {
        handler.tagsAvailable(OneSignal.getTags());
    }

    public static void a(String key, String value) {
        OneSignal.sendTag(key, value);
    }

    public static void c(JSONObject tags) {
        OneSignal.sendTags(tags);
    }

    public static void d(String key) {
        OneSignal.sendTag(key, "");
    }

    public static void g(String email) {
        OneSignal.email = email;
        Log.d("OneSignal", "email " + email);
    }

    public static class p extends OneSignal.Builder {
        public p a(z handler) {
            openedHandler = handler;
            return this;
        }

        public p a(a0 handler) {
            receivedHandlerA1 = handler;
            return this;
        }

        public p a(b0 option) {
            return this;
        }

        public void a() {
            init();
        }
    }
}
