package app.core.data.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualaro.utils.MyApplication;

/**
 * Saved settings (login, language, currency, preview app id, developer mode) in the app's default
 * SharedPreferences file.
 */
public class PrefsStore {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    /**
     * Returns "" for a key that was never written.
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
