/*
 * Application subclass that starts the app's SDKs once per process and holds shared clients.
 * onCreate stores the singleton, then loads AppConstants before any code that reads its fields.
 * After that it registers the push-notification open and receive handlers and starts the
 * analytics, crash, Intercom, Branch and Facebook SDKs. The static getters create the secondary
 * Firebase chat database and the Shopify GraphClient on first use and cache them. These getters
 * depend on getInstance, so they only work after onCreate has run. A tapped push payload that
 * carries a name restarts the app at SplashScreenActivity with name, type and value extras.
 */
package com.qualaro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import c.a.a.c.c_2;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.data.db.DatabaseHelper;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.a1;
import com.onesignal.m0;
import com.onesignal.n0;
import com.onesignal.o0;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.HttpCachePolicy;
import com.qualaro.robin.activity.SplashScreenActivity;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyApplication extends android.support.multidex.MultiDexApplication {

    private static MyApplication instance;
    public static FirebaseAnalytics firebaseAnalytics;
    public DatabaseHelper database;
    public AppEventsLogger appEventsLogger;
    private String intercomApiKey = "YOUR_INTERCOM_API_KEY";
    private String intercomAppId = "YOUR_INTERCOM_APP_ID";
    private Tracker tracker;
    private Tracker autoTracker;
    private static GoogleAnalytics googleAnalytics;
    private static FirebaseDatabase chatDatabase;
    private static GraphClient shopifyClient;
    c_2 contextHelper = new c_2(this);

    /**
     * Builds a second FirebaseApp named "secondary" on first call and caches the database from it.
     * The cache matters because initializing the same app name twice throws. Persistence is
     * enabled before the instance is returned, as Firebase requires this before any other use of
     * the database.
     */
    public static FirebaseDatabase getChatDatabase() {
        if (chatDatabase == null) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(AppConstants.LIVE_FIREBASE_APPLICATION_ID)
                    .setApiKey(AppConstants.LIVE_FIREBASE_API_KEY)
                    .setDatabaseUrl(AppConstants.LIVE_FIREBASE_CHAT_LINK)
                    .build();
            FirebaseApp.initializeApp(MyApplication.getInstance(), options, "secondary");
            FirebaseApp secondary = FirebaseApp.getInstance("secondary");
            chatDatabase = FirebaseDatabase.getInstance(secondary);
            chatDatabase.setPersistenceEnabled(true);
        }
        return chatDatabase;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static GraphClient getShopifyClient() {
        if (shopifyClient != null)
            return shopifyClient;
        // The client caches responses in an "http" folder under the cache directory, up to 10 *
        // 1024 * 1024 = 10485760 bytes. The default policy serves cached data first, and cached
        // entries expire after 5 minutes.
        shopifyClient = GraphClient.builder(MyApplication.getInstance().getApplicationContext())
                .shopDomain(AppConstants.SHOPIFY_DOMAIN)
                .accessToken(AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN)
                .httpCache(new File(MyApplication.getInstance().getApplicationContext().getCacheDir(), "/http"), 10 * 1024 * 1024)
                .defaultHttpCachePolicy(HttpCachePolicy.CACHE_FIRST.expireAfter(5, TimeUnit.MINUTES))
                .build();
        return shopifyClient;
    }

    /**
     * Returns null until onCreate has set googleAnalytics and while ANALYTIC_KEY is empty. Once
     * created, the same tracker is reused.
     */
    public synchronized Tracker getTracker() {
        if (this.tracker == null && googleAnalytics != null && AppConstants.ANALYTIC_KEY.length() > 0) {
            this.tracker = googleAnalytics.newTracker(AppConstants.ANALYTIC_KEY);
        }
        return this.tracker;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(this.contextHelper.a(base));
    }

    /**
     * Every caller here, including FacebookSdk and getShopifyClient, gets the context that
     * contextHelper returns, not the raw framework context.
     */
    public Context getApplicationContext() {
        return this.contextHelper.b(super.getApplicationContext());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.contextHelper.c(this);
    }

    public void onCreate() {
        super.onCreate();
        // The handler is installed first, so a crash later in startup is still logged to
        // Crashlytics before the process exits.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleUncaughtException(thread, throwable));
        // Must be set before any call that goes through getInstance.
        instance = this;
        // Any exception skips all later steps. If that happens, googleAnalytics stays null and
        // both tracker getters return null.
        try {
            AppConstants.loadConstants(this);

            a1.p builder = a1.p(this);
            builder.a(new NotificationOpenHandler());
            builder.a(new OneSignalReceivedHandler());
            builder.a(a1.b0.Notification);
            builder.a(true);
            builder.a();
            AnalyticsHelper.init(this, this);
            Fabric.with(this, new Crashlytics());
            if (AppConstants.HAS_PREVIEW_MODE_ENABLED) {
                Intercom.initialize(instance, this.intercomApiKey, this.intercomAppId);
            }
            if (FeatureFlags.branchSDKEnabled) {
                Branch.getAutoInstance(this);
            }
            if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
                FacebookSdk.sdkInitialize(getApplicationContext());
                AppEventsLogger.activateApp(this);
            }
            // These are assigned last, after every SDK above has started without throwing.
            googleAnalytics = GoogleAnalytics.getInstance(this);
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTerminate() {
        super.onTerminate();
    }

    public synchronized Tracker getAutoTracker() {
        // Follows the same rules as getTracker but keeps a separate tracker that records activity
        // views automatically.
        if (this.autoTracker != null || googleAnalytics == null || AppConstants.ANALYTIC_KEY.length() <= 0) {
            return this.autoTracker;
        }
        this.autoTracker = googleAnalytics.newTracker(AppConstants.ANALYTIC_KEY);
        this.autoTracker.enableAutoActivityTracking(true);
        return this.autoTracker;
    }

    class NotificationOpenHandler implements a1.z {

        public void a(o0 result) {
            n0.a_2 actionType = result.b.a;
            JSONObject data = result.a.a.e;
            if (actionType == n0.a_2.ActionTaken) {
                Log.i("OneSignalExample", "Button pressed with id: " + result.b.b);
            }
            try {
                // JSONObject.getString throws when a key is missing. A payload without name, type
                // or value therefore ends in the catch block and nothing is launched.
                if (data != null && data.getString("name") != null && data.getString("name").length() > 0) {
                    Intent i = new Intent(MyApplication.this, SplashScreenActivity.class);
                    i.putExtra("name", data.getString("name"));
                    i.putExtra("type", data.getString("type"));
                    i.putExtra("value", data.getString("value"));
                    // A new-task flag is needed because the launch comes from the Application
                    // context, not from an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.this.startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class OneSignalReceivedHandler implements a1.a0 {

        public void a(m0 notification) {
            JSONObject data = notification.a.e;
        }
    }

    /**
     * Logs the throwable to Crashlytics and prints it, then ends the process with exit status 1.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        Crashlytics.logException(e);
        e.printStackTrace();
        System.exit(1);

    }
}
