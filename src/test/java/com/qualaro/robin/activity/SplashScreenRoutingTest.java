/*
 * Follows SplashScreenActivity from its start to the next screen under Robolectric. start() builds
 * the splash with a given intent and waits for its first dialog; activate() then fetches the
 * config through ApiClient, marks it active and passes it to the splash's private handleConfig by
 * reflection, so routing proceeds as for an activated store. Tests vary the served config, the
 * credentials saved in PrefsStore, the network and the starting intent (push, link, deferred
 * link), then read the next started intent. Setup signs out and blanks the saved credentials;
 * teardown stops the StandInServer.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.waitForNextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.facebook.applinks.AppLinkData;
import com.onesignal.OneSignal;
import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/**
 * Where the start leads: maintenance, forced update and the age gate, the saved customer,
 * an opened push, a followed link.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenRoutingTest {

    @Before
    public void signedOut() {
        UserSession.logoutUser();
        // Blank email and password mean no saved customer; tests that need one write both before
        // starting the splash.
        PrefsStore.putString("CustomerEmailPrefs", "");
        PrefsStore.putString("CustomerPassword", "");
        BehindGate.signPackage();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void storeInMaintenanceGetsTheMaintenancePopupAndNoHome() throws Exception {
        // This test relies on serveChangedConfig alone and never calls StandInServer.start itself.
        BehindGate.serveChangedConfig(config -> config.put("maintenanceMode", true));

        SplashScreenActivity splash = start(new Intent(Intent.ACTION_MAIN));

        // The texts are also the assertion message, so a failure shows what was on screen.
        assertTrue(BehindGate.texts(splash).toString(),
                BehindGate.texts(splash).contains("The store is under maintenance. Please come back soon."));
        // Three seconds on the main looper is more than the two after which another test already
        // sees home started, so a delayed start would show up in the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashWithoutAConnectionLoadsTheStoreOnRetry() throws Exception {
        StandInServer.start();
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept to restore later; clearing the active network makes the
        // splash show its offline dialog instead of fetching.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later the dialog is still showing: being offline does not time out into
        // another screen.
        assertTrue(offline.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the dialog's positive button retries; seeing the inactive-store
        // text proves the config was fetched this time.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(splash, "This store is not available in the app right now.")));
    }

    @Test
    public void appOlderThanTheStoresMinimumVersionIsSentToThePlayStoreOnly() throws Exception {
        BehindGate.serveChangedConfig(config -> {
            config.getJSONObject("addonflags").put("isForceUpdate", true);
            // The test expects minVersion 2 to exceed the installed app's version, which makes the
            // forced update apply.
            config.getJSONObject("addonconfig").getJSONObject("forcedupdate").put("minVersion", 2);
        });
        SplashScreenActivity splash = start(new Intent(Intent.ACTION_MAIN));

        activate(splash);

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(splash, "Please update the app.")));
        // ok_button must start an ACTION_VIEW intent to this package's Play Store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.qualaro.phulkari", store.getDataString());
        // Nothing else follows even after three seconds: a forced update does not continue to
        // home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void ageGateEndsTheSplashOnExitAndLetsTheConfirmedCustomerIn() throws Exception {
        BehindGate.serveChangedConfig(config -> config.getJSONObject("addonflags").put("agePopupEnabled", true));
        // Clears any earlier confirmation so the age popup is shown again.
        PrefsStore.putBoolean("age_verified", false);
        SplashScreenActivity declined = start(new Intent(Intent.ACTION_MAIN));

        activate(declined);
        assertTrue(BehindGate.shows(declined, "Age verification"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the negative button posted before checking that the splash is finishing.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(declined.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No start follows the declined gate, so the customer is not let in.
        assertNull(BehindGate.nextStarted());

        // A second splash receives the same config; its positive button lets it route to
        // HomeActivity.
        SplashScreenActivity confirmed = start(new Intent(Intent.ACTION_MAIN));
        activate(confirmed);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(HomeActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
    }

    @Test
    public void savedCustomerIsSignedInAtStartAndHomeOpens() throws Exception {
        StandInServer.start();
        PrefsStore.putString("CustomerEmailPrefs", "asha@example.com");
        // The StandInServer accepts this email and password, as the assertions show; the next test
        // pairs the same email with a wrong password.
        PrefsStore.putString("CustomerPassword", "asha-pass-1");

        activate(start(new Intent(Intent.ACTION_MAIN)));

        assertEquals(HomeActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
        assertEquals("asha@example.com", UserSession.getCurrentUser().email);
    }

    @Test
    public void savedCustomerWithAStalePasswordStaysSignedOutAndHomeStillOpens() throws Exception {
        StandInServer.start();
        PrefsStore.putString("CustomerEmailPrefs", "asha@example.com");
        PrefsStore.putString("CustomerPassword", "old-password");

        activate(start(new Intent(Intent.ACTION_MAIN)));

        assertEquals(HomeActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
        // A failed auto sign-in does not block routing: home opens and the session stays empty.
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void savedCustomerOfAStoreOffShopifyIsSignedInByTheBackend() throws Exception {
        // For a WooCommerce store the saved credentials are checked by the backend, whose answer
        // carries customer id 7002.
        BehindGate.serveChangedConfig(config -> config.put("platform", "WooCommerce"));
        PrefsStore.putString("CustomerEmailPrefs", "gurpreet@example.com");
        PrefsStore.putString("CustomerPassword", "gurpreet-pass-2");

        activate(start(new Intent(Intent.ACTION_MAIN)));

        assertEquals(HomeActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
        assertEquals("7002", UserSession.getCurrentUser().id);
        assertEquals("gurpreet@example.com", UserSession.getCurrentUser().email);
    }

    @Test
    public void savedCustomerWhoseSignInOutlastsTheSplashGetsHomeOpenedOnce() throws Exception {
        BehindGate.serveChangedConfig(config -> config.put("platform", "WooCommerce"));
        PrefsStore.putString("CustomerEmailPrefs", "gurpreet@example.com");
        PrefsStore.putString("CustomerPassword", "gurpreet-pass-2");
        SplashScreenActivity splash = start(new Intent(Intent.ACTION_MAIN));
        // The active config is fetched while the server runs, then the server is stopped so its
        // port is free for the socket below.
        JSONObject config = activeStoreConfig();
        StandInServer.stop();

        // the backend takes the sign-in but has not answered when the splash time is up
        try (ServerSocket unanswered = new ServerSocket(StandInServer.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            handleConfig(splash, config);
            // Two seconds on the main looper are enough for the splash to open home without an
            // answer to the sign-in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(HomeActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        }
        // The socket has closed, so the pending sign-in ends; settle lets that play out.
        BehindGate.settle();

        // The late sign-in result must not open home a second time.
        assertNull(BehindGate.nextStarted());
    }

    @Test
    public void openedPushOpensTheProductItNames() throws Exception {
        StandInServer.start();

        // Opening the push starts an activity; that intent is replayed here, and start() points it
        // at SplashScreenActivity while keeping its extras.
        OneSignal.open(new JSONObject().put("name", "Silk Phulkari Dupatta").put("type", "product").put("value", "1005"), null);
        activate(start(BehindGate.nextStarted()));

        Intent next = waitForNextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Opens the product screen with the intent and checks that the pushed product's name
        // appears.
        BehindGate.open(next, shown -> BehindGate.shows(shown, "Silk Phulkari Dupatta"));
    }

    @Test
    public void pushWithoutATypeOpensNothing() throws Exception {
        // Without a type, opening the push starts no activity at all.
        OneSignal.open(new JSONObject().put("name", "Sale").put("value", "4001"), null);

        assertNull(BehindGate.nextStarted());
    }

    @Test
    public void storeLinkOpensTheLauncherAndItsProduct() throws Exception {
        StandInServer.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/products/bagh-phulkari-dupatta"))
                .addCategory(Intent.CATEGORY_BROWSABLE);

        // The manifest must send this browsable link to SplashScreenActivity, checked through the
        // package manager before the splash is started with it.
        ResolveInfo opener = MyApplication.getInstance().getPackageManager().resolveActivity(link, 0);
        assertEquals(SplashScreenActivity.class.getName(), opener.activityInfo.name);
        activate(start(link));

        Intent next = waitForNextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        BehindGate.open(next, shown -> BehindGate.shows(shown, "Bagh Phulkari Dupatta"));
    }

    @Test
    public void firstStartAfterAnAdInstallOpensTheProductOfItsDeferredLink() throws Exception {
        StandInServer.start();
        AppLinkData.setDeferredLink(Uri.parse("http://127.0.0.1:18080/products/bagh-phulkari-dupatta"));
        // a new process: no store config of an earlier start has been applied
        AppConstants.FACEBOOK_SDK_ENABLED = false;
        MyApplication.getInstance().onCreate();
        try {
            activate(start(new Intent(Intent.ACTION_MAIN)));
            assertEquals(ProductDetailsActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
        } finally {
            // The deferred link is static; clearing it in finally keeps it from reaching later
            // tests even when the assertion fails.
            AppLinkData.setDeferredLink(null);
        }
    }

    @Test
    public void affiliateLinkThatStartsTheAppIsLoadedOnceByHome() throws Exception {
        BehindGate.serveChangedConfig(config -> config.getJSONObject("addonflags").put("postAffiliateProEnabled", true));

        activate(start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/?a_aid=partner7"))));

        // While the splash routes, the affiliate link sits in the static currentUrl; once home
        // shows its categories it has been consumed and reset to an empty string, so it is loaded
        // only once.
        assertEquals("http://127.0.0.1:18080/?a_aid=partner7", SplashScreenActivity.currentUrl);
        BehindGate.open(waitForNextStarted(), shown -> BehindGate.shows(shown, "Shop by Category"));
        assertEquals("", SplashScreenActivity.currentUrl);
    }

    /** Starts the splash as the system does with the intent; its own fetch meets the activation gate. */
    private static SplashScreenActivity start(Intent intent) {
        // setClass replaces any component the intent had, so push and link intents start the
        // splash as well.
        intent.setClass(MyApplication.getInstance(), SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Waits for the dialog that follows the splash's own config fetch, so tests drive routing
        // only after that fetch has finished.
        assertTrue(BehindGate.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        return splash;
    }

    /**
     * Hands the splash the store config as the platform serves it for an activated store, the way
     * its fetch callback does.
     */
    private static void activate(SplashScreenActivity splash) throws Exception {
        handleConfig(splash, activeStoreConfig());
    }

    private static JSONObject activeStoreConfig() throws Exception {
        // The callback may run on another thread; the AtomicReference carries the result back and
        // waitFor blocks until it arrives. put changes the fetched object itself and returns it.
        final AtomicReference<JSONObject> config = new AtomicReference<>();
        ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                config.set(result);
            }
        });
        assertTrue(BehindGate.waitFor(() -> config.get() != null));
        return config.get().put("isActive", true);
    }

    private static void handleConfig(SplashScreenActivity splash, JSONObject config) throws Exception {
        // handleConfig is private, so it is looked up by name and parameter type and made
        // accessible; renaming it in SplashScreenActivity makes getDeclaredMethod throw
        // NoSuchMethodException, and exceptions it throws arrive wrapped in
        // InvocationTargetException.
        Method handleConfig = SplashScreenActivity.class.getDeclaredMethod("handleConfig", JSONObject.class);
        handleConfig.setAccessible(true);
        handleConfig.invoke(splash, config);
    }

}
