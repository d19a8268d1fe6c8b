package logging.core;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Logs an error message to logcat and to the crash reporter's log.
 */
public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void log(String message) {
        Log.e(TAG, String.valueOf(message));
        try {
            Crashlytics.log(String.valueOf(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
