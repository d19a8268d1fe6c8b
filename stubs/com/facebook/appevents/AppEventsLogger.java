// Stand-in for the Facebook SDK's AppEventsLogger (facebook-core), an app-events service not
// rebuilt here: events are written to the log under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "activate");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(null);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.d("AppEventsLogger", applicationId + " purchase " + purchaseAmount + " " + currency + " " + text(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.d("AppEventsLogger", applicationId + " " + eventName + " " + valueToSum + " " + text(parameters));
    }

    private static String text(Bundle parameters) {
        StringBuilder text = new StringBuilder();
        // A null Bundle throws NullPointerException here, while the SDK's logEvent and logPurchase
        // accept null parameters.
        for (String key : parameters.keySet()) text.append(key).append('=').append(parameters.get(key)).append(' ');
        return text.toString().trim();
    }
}
