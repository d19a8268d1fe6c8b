// Stand-in for the localization library's application delegate (not served on Maven Central;
// shrunk-build name): keeps the chosen and the default language and puts it on contexts.
package c.a.a.c;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class c_2 {

    private static final String PREFS = "localization";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_DEFAULT = "default_language";

    public c_2(Application application) {
    }

    /** attachBaseContext: the base context in the app's language */
    public Context a(Context base) {
        applyLanguage(base);
        return base;
    }

    /** getApplicationContext: the application context in the app's language */
    public Context b(Context applicationContext) {
        applyLanguage(applicationContext);
        return applicationContext;
    }

    /** onConfigurationChanged: puts the app's language back over the new configuration */
    public void c(Context context) {
        applyLanguage(context);
    }

    /** The chosen language, else the default one, else the system's. */
    public static Locale getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String language = prefs.getString(KEY_LANGUAGE, prefs.getString(KEY_DEFAULT, null));
        return language == null ? Locale.getDefault() : new Locale(language);
    }

    public static void setLanguage(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static void setDefaultLanguage(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEFAULT, language).apply();
    }

    /** Sets the language on the context's resources and as the default locale. */
    public static void applyLanguage(Context context) {
        Locale locale = getLanguage(context);
        Resources resources = context.getResources();
        if (!locale.equals(resources.getConfiguration().locale)) {
            Locale.setDefault(locale);
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
