/*
 * Splash screen that gathers the launch inputs, which are intent data, a Facebook deferred app
 * link or notification extras, then fetches the store configuration and routes the user. onCreate
 * records those inputs and calls initialize, which either opens a preview screen or starts the
 * splash timer, fetches translations and the config, and creates the database. The config reply
 * reaches handleConfig, which checks store validity, maintenance, forced update and the age check
 * in turn before loginAndContinue. The fields splashDelayElapsed, sessionReady and navigated are
 * shared between the timer, the login replies and navigateNext, so that navigation waits for both
 * the delay and the session and runs once.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.shop.addons.AgeVerifier;
import app.shop.addons.CurrencyRates;
import app.core.model.ActionData;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.core.data.db.DatabaseHelper;
import app.core.data.prefs.PrefsStore;
import app.session.CustomerAuth;
import app.session.StoreSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;

import com.facebook.applinks.AppLinkData;
import com.squareup.picasso.Callback;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.gridview.ProductGridAdapter;
import com.qualaro.widget.other.PopupDialogs;

import io.branch.referral.Branch;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Implements RetryCallback so the retry action of the no-internet dialog runs initialize again.
 */
public class SplashScreenActivity extends AppCompatActivity implements AppUtils.RetryCallback {
    /**
     * Static, so it keeps the last launch URI string across instances; it is only written when the
     * intent carries data.
     */
    public static String currentUrl = "";
    private String notificationUrl;
    private String notificationName;
    private String notificationType;
    private String notificationValue;

    /**
     * Set in onCreate only when there is no intent data but a "name" extra is present.
     */
    private boolean fromNotification = false;
    /**
     * Set in loginAndContinue before any login request goes out; the splash timer reads it.
     */
    private boolean sessionReady = false;
    /**
     * Set by the splash timer, or at once when SPLASH_LOADING_TIME is zero or less.
     */
    private boolean splashDelayElapsed = false;
    /**
     * Set by navigateNext. The splash timer and navigateNext check it so neither navigates a second
     * time after another path already has.
     */
    private boolean navigated = false;
    /**
     * Raw intent data; it is also what a Branch session is started with.
     */
    private Uri launchUri;
    /**
     * The link navigateNext routes; it comes from the intent data, a Facebook deferred link or a
     * Branch referral, and null sends the user home or to the notification target.
     */
    private URI deepLinkUri;
    /**
     * Written only by the Facebook deferred-link lookup.
     */
    private URI deferredDeepLinkUri;
    /**
     * Set to this in onCreate before loadBackgroundImage, which reads the window manager through
     * it.
     */
    private Activity activity;
    /**
     * Filled from the Branch "$og_title" parameter and passed along when a store link is opened.
     */
    private String deepLinkTitle = "";

    /**
     * Without a connection, shows the no-internet dialog, whose retry comes back here through
     * onRetry.
     */
    private void initialize() {
        if (AppUtils.hasNetworkConnection(this)) {
            // The extra defaults to true, so the preview opens in preview mode unless the caller
            // passes preview=false.
            boolean showPreview = getIntent().getBooleanExtra("preview", true);

            if (AppConstants.HAS_PREVIEW_MODE_ENABLED && showPreview) {
                Intent previewIntent = new Intent(this, PreviewActivity.class);
                // Clearing the task removes the splash so back does not return to it.
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(previewIntent);
            } else {
                // A zero or negative time marks the delay as over, so navigateNext can run as soon
                // as loginAndContinue calls it.
                if (AppConstants.SPLASH_LOADING_TIME > 0) {
                    startSplashDelay();
                } else {
                    splashDelayElapsed = true;
                }

                LanguageManager.fetchTranslations();

                // The config loads asynchronously; on success handleConfig decides the route, then
                // the global placeholder image is fetched.
                ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        handleConfig(result);
                        loadPlaceholderImage();
                    }
                    @Override
                    public void onError(String message) {
                        showInvalidStoreError();
                    }
                });

                // An IOException while creating the database is only logged; startup continues.
                try {
                    MyApplication.getInstance().database = new DatabaseHelper(this);
                    MyApplication.getInstance().database.createDatabase();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Half the display width in pixels is kept for the product grid, e.g. a 1080
                    // px wide display gives 540.
                    ProductGridAdapter.screenWidth = size.x / 2;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppUtils.showNoInternetDialog(SplashScreenActivity.this, this, "");
        }
    }

    /**
     * Returns true only when a blocking update popup was shown, which stops handleConfig; the
     * minimum version comes from the "forcedupdate" entry of the addon config. For example, an
     * installed versionCode of 12 against a minVersion of 15 shows the popup and returns true. A
     * missing key throws JSONException, which is logged, and the method returns false so startup
     * goes on.
     */
    private boolean checkForcedUpdate() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;

            if (AppConstants.SHOULD_FORCE_UDPATE && !AppConstants.HAS_PREVIEW_MODE_ENABLED) {
                int requiredVersion = FeatureFlags.addonConfigJson.getJSONObject("forcedupdate").getInt("minVersion");

                if (currentVersion < requiredVersion) {
                    PopupDialogs popup = new PopupDialogs();
                    popup.showBasicPopup(SplashScreenActivity.this,
                            getResources().getString(R.string.popup_title_message),
                            FeatureFlags.addonConfigJson.getJSONObject("forcedupdate").getString("message")
                    );
                    popup.setCallback(new PopupDialogs.PopupCallback() {
                        @Override
                        public void onConfirm() {
                            // Confirming opens the store listing page for this package.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + AppConstants.PACKAGE_NAME));
                            startActivity(intent);
                        }
                        @Override
                        public void onCancel() { }
                    });
                    popup.setPopupListener(new SplashScreenCallback(this));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Waits a fixed 2000 ms on the calling thread's looper; if the session is not ready yet, the
     * later navigateNext call from loginAndContinue does the navigation.
     */
    private void startSplashDelay() {
        new Handler().postDelayed(() -> {
            splashDelayElapsed = true;
            if (!navigated && sessionReady) {
                navigateNext();
            }
        }, 2000);
    }

    /**
     * Prepares languages and currency rates, then logs the customer in where native checkout needs
     * it; every branch ends in navigateNext, whether login succeeds or not.
     */
    private void loginAndContinue() {
        try {
            // Languages are set up for both the application context and this activity context.
            LanguageManager.initLanguages(getApplicationContext());
            LanguageManager.initLanguages(this);
            CurrencyRates.load();
            // Set before the login request, so if the timer fires while the request is pending it
            // navigates first, and the login reply's navigateNext then returns early.
            sessionReady = true;

            // Without native checkout no login is attempted.
            if (!FeatureFlags.nativeCheckoutEnabled) {
                navigateNext();
                return;
            }

            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                CustomerAuth.autoLogin(new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        navigateNext();
                        // The customer is logged into the store session after navigation has been
                        // requested.
                        StoreSession.loginCustomer(SplashScreenActivity.this);
                    }
                    @Override
                    public void onError(String message) {
                        navigateNext();
                    }
                });
            } else {
                try {
                    JSONObject authBody = new JSONObject();

                    try {
                        String email = PrefsStore.getString("CustomerEmailPrefs");
                        String password = PrefsStore.getString("CustomerPassword");

                        // With no stored email or password there is nothing to send, so the user
                        // moves on unauthenticated.
                        if (email.length() == 0 || password.length() == 0) {
                            navigateNext();
                            return;
                        }

                        authBody.put("email", email);
                        authBody.put("password", password);
                        authBody.put("appid", AppConstants.APP_ID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ApiClient.post(AppConstants.BASE_API_URL + "/v1/login", authBody, new ApiCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                // A failure to set up the current user is logged, and navigation
                                // still goes ahead.
                                UserSession.initCurrentUserForLogin(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            navigateNext();
                        }
                        @Override
                        public void onError(String message) {
                            navigateNext();
                        }
                    });
                } catch (Exception e) {
                    // If sending the request throws, the user is still moved on.
                    try {
                        e.printStackTrace();
                        navigateNext();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the configured placeholder into an ImageView that is never shown, only so Picasso
     * downloads it; on success the drawable is stored in FeatureFlags.globalPlaceholder. An empty
     * URL skips the load.
     */
    private void loadPlaceholderImage() {
        try {
            ImageView placeholderView = new ImageView(this);
            String placeholderUrl = FeatureFlags.globalPlaceholderURL;
            if (placeholderUrl.length() > 0) {
                PicassoProvider.getPicasso(this).load(placeholderUrl)
                        .placeholder(R.color.p_transparent)
                        .into(placeholderView, new Callback() {
                            @Override
                            public void onSuccess() {
                                FeatureFlags.globalPlaceholder = placeholderView.getDrawable();
                            }
                            @Override
                            public void onError(Exception e) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void navigateNext() {
        // Too early; the splash timer calls this again once the delay ends, because sessionReady
        // is already true. Once navigated, a late login reply opens nothing more.
        if (!splashDelayElapsed || navigated) return;
        navigated = true;
        LanguageManager.applySelectedLanguage(this);
        try {
            // && binds tighter than ||, so this branch is taken whenever deepLinkUri is null,
            // whatever the other fields hold; e.g. a notification launch with no intent data gives
            // a null deepLinkUri and lands here.
            if (launchUri == null && notificationUrl == null && deferredDeepLinkUri == null || deepLinkUri == null) {
                // Rebuilds the menu action from the notification extras and opens it, then closes
                // the splash.
                if (fromNotification) {
                    ActionData action = new ActionData();
                    action.setName(notificationName);
                    action.setType(notificationType);
                    action.setValue(notificationValue);
                    NavigationHelper.openMenuItem(this, this, action, "Notification");
                    SplashScreenActivity.this.finish();
                } else {
                    NavigationHelper.openHome(this, false);
                }
            } else {
                // Branch links are resolved by the Branch session, other links open directly
                if (deepLinkUri.getHost().contains("app.link") ||
                        deepLinkUri.getHost().contains("test-app.link")) {
                    // The Branch session resolves the link later; HomeActivity is opened with the
                    // same data on a cleared task.
                    initBranchSession(launchUri);
                    Intent homeIntent = new Intent(SplashScreenActivity.this, HomeActivity.class);
                    homeIntent.setData(launchUri);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                } else {
                    NavigationHelper.openStoreLink(deepLinkUri, this, this, "Deeplink", deepLinkTitle);
                    SplashScreenActivity.this.finish();
                    deepLinkUri = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only loads when the background view is visible; it is resized to the display size, and
     * onlyScaleDown keeps smaller images from being enlarged.
     */
    private void loadBackgroundImage() {
        try {
            ImageView bgImageView = findViewById(R.id.bg_splash_imageview);
            if (bgImageView.getVisibility() == View.VISIBLE) {
                DisplayMetrics metrics = new DisplayMetrics();
                // Relies on the activity field, which onCreate sets just before calling this
                // method.
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                PicassoProvider.getPicasso(SplashScreenActivity.this).load(R.drawable.bg_splash)
                        .resize(metrics.widthPixels, metrics.heightPixels)
                        .onlyScaleDown()
                        .into(bgImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown after 200 ms, with translated title and message, or the string resources when no
     * translation exists.
     */
    private void showMaintenancePopup() {
        new Handler().postDelayed(() -> {
            PopupDialogs popup = new PopupDialogs();
            popup.showBasicPopupAndFinish(
                    SplashScreenActivity.this,
                    LanguageManager.translateOrDefault("popup_key_message",
                            getResources().getString(R.string.popup_title_message)),
                    LanguageManager.translateOrDefault("popup_key_maintenance_msg",
                            getResources().getString(R.string.maintanence_message)),
                    true
            );
        }, 200);
    }

    /**
     * Reports an invalid store, reopens the preview screen in preview mode, and closes the splash
     * in either case.
     */
    private void showInvalidStoreError() {
        Toast.makeText(this,
                getResources().getString(R.string.enter_valid_storeid_message),
                Toast.LENGTH_LONG).show();
        if (AppConstants.HAS_PREVIEW_MODE_ENABLED) {
            Intent previewIntent = new Intent(this, PreviewActivity.class);
            startActivity(previewIntent);
        }
        SplashScreenActivity.this.finish();
    }

    /**
     * Same delayed popup as maintenance but with an empty title and the inactive-store message.
     */
    private void showInactivePopup() {
        new Handler().postDelayed(() -> {
            PopupDialogs popup = new PopupDialogs();
            popup.showBasicPopupAndFinish(
                    SplashScreenActivity.this,
                    "",
                    LanguageManager.translateOrDefault("popup_key_inactive_msg",
                            getResources().getString(R.string.maintanence_message)),
                    true
            );
        }, 200);
    }

    @Override
    public void onBackPressed() {
        SplashScreenActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        activity = this;
        loadBackgroundImage();
        FrameLayout parentLayout = findViewById(R.id.parent_layout);
        // Alpha 0 makes the layout's foreground overlay fully transparent.
        parentLayout.getForeground().setAlpha(0);

        if (!AppConstants.HAS_PREVIEW_MODE_ENABLED) {
            // The key hash is printed only outside preview mode.
            AppUtils.printKeyHash(this);
        }

        launchUri = this.getIntent().getData();

        if (AppConstants.FACEBOOK_SDK_ENABLED) {
            // The deferred link arrives asynchronously and is used only when the app was not
            // opened with data; it takes effect only if it arrives before navigateNext routes.
            AppLinkData.fetchDeferredAppLinkData(this, appLinkData -> {
                if (launchUri == null && appLinkData != null) {
                    try {
                        deferredDeepLinkUri = new URI(appLinkData.getTargetUri().toString());
                        deepLinkUri = new URI(appLinkData.getTargetUri().toString());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Notification extras; the "name" extra decides whether this is treated as a notification
        // launch.
        notificationUrl = getIntent().getStringExtra("url");
        notificationName = getIntent().getStringExtra("name");
        notificationType = getIntent().getStringExtra("type");
        notificationValue = getIntent().getStringExtra("value");

        // Intent data takes priority over notification extras; if parsing fails, deepLinkUri stays
        // null and the home or notification route is used.
        if (launchUri != null) {
            currentUrl = launchUri.toString();
            deepLinkUri = null;
            try {
                deepLinkUri = new URI(currentUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (notificationName != null) {
            deepLinkUri = null;
            try {
                fromNotification = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called last, so every launch input is recorded before the config request can lead to
        // navigation.
        initialize();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the stored intent is replaced, so the next onStart starts Branch with the new data;
        // launchUri and the notification fields keep their values.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On every start with Branch enabled, a Branch session is started from the current intent
     * data.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (FeatureFlags.branchSDKEnabled) {
                initBranchSession(this.getIntent().getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes on the config reply. An unparsable config gives the invalid-store error; an inactive
     * store or maintenance gives a popup; a forced update stops here; otherwise the age check, if
     * enabled and due, runs before loginAndContinue.
     */
    private void handleConfig(JSONObject result) {
        if (StoreConfigParser.applyStoreConfig(result, this)) {
            if (AppConstants.STORE_IS_ACTIVE && !AppConstants.MAINTENANCE_MODE_ON) {
                if (!checkForcedUpdate()) {
                    // Declining the age check closes the app screen; confirming continues to
                    // login. The return keeps loginAndContinue from also running immediately.
                    if (FeatureFlags.agePopupEnabled && AgeVerifier.shouldShow()) {
                        final AgeVerifier ageVerifier = AgeVerifier.create(this, this);
                        ageVerifier.setListener(new AgeVerifier.AgeVerifierListener() {
                            @Override
                            public void onDeclined() {
                                SplashScreenActivity.this.finish();
                            }
                            @Override
                            public void onConfirmed() {
                                SplashScreenActivity.this.loginAndContinue();
                            }
                        });
                        ageVerifier.show();
                        return;
                    }
                    loginAndContinue();
                }
            } else {
                if (AppConstants.MAINTENANCE_MODE_ON) {
                    showMaintenancePopup();
                } else {
                    showInactivePopup();
                }
            }
        } else {
            showInvalidStoreError();
        }
    }

    /**
     * The callback acts only when there is no error and a Branch link was clicked. It prefers
     * "app_url" over "$canonical_url"; with neither, deepLinkUri keeps its earlier value.
     */
    private void initBranchSession(Uri uri) {
        try {
            Branch.getInstance(getApplicationContext())
                    .initSession((referringParams, error) -> {
                        try {
                            if (error == null && referringParams.getBoolean("+clicked_branch_link")) {
                                if (referringParams.has("app_url")) {
                                    deepLinkUri = new URI(referringParams.getString("app_url"));
                                } else if (referringParams.has("$canonical_url")) {
                                    deepLinkUri = new URI(referringParams.getString("$canonical_url"));
                                }
                                // org.json getString throws when "$og_title" is missing; the catch
                                // then skips opening the link.
                                deepLinkTitle = referringParams.getString("$og_title");
                                // Once the session is ready the link is opened straight away;
                                // before that, deepLinkUri stays set for navigateNext to route.
                                if (sessionReady) {
                                    NavigationHelper.openStoreLink(deepLinkUri, this, this, "Deeplink", deepLinkTitle);
                                    deepLinkUri = null;
                                    SplashScreenActivity.this.finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, uri, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRetry(String requestCode) {
        this.initialize();
    }
}
