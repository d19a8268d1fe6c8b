// Stand-in for Firebase's FirebaseApp (firebase-common, not served on Maven Central): a registry of
// named apps, each with its options.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    /** The default app; an existing one is returned as it is. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        FirebaseApp app = apps.get(DEFAULT_NAME);
        if (app == null) {
            app = new FirebaseApp(DEFAULT_NAME, new FirebaseOptions.Builder().build());
            apps.put(DEFAULT_NAME, app);
        }
        return app;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(name, options);
        apps.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }
}
