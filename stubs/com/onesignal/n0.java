// Stand-in for OneSignal's OSNotificationAction under its scrambled name com.onesignal.n0: a is the
// action type, b the id of the button pressed.
package com.onesignal;

public class n0 {
    public a_2 a;
    public String b;

    public enum a_2 { Opened, ActionTaken }
}
