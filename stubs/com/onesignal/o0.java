// Stand-in for OneSignal's OSNotificationOpenResult under its scrambled name com.onesignal.o0: a is
// the notification, b the action.
package com.onesignal;

public class o0 {
    public m0 a;
    public n0 b = new n0();

    o0(m0 notification, String actionId) {
        a = notification;
        b.a = actionId == null ? n0.a_2.Opened : n0.a_2.ActionTaken;
        b.b = actionId;
    }
}
