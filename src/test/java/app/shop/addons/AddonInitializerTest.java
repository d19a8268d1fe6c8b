/*
 * Robolectric tests for the loyalty rewards page, opened from the drawer menu and from a store
 * link. storeWithRewards loads the config with the add-on's switch, page URL and two scripts, and
 * adds two entries to the Account group of the drawer. With the switch on, both entries open
 * HTMLActivity on PAGE. pageSays sends console messages that the page would log, and these drive
 * the hand-off: finishing the page evaluates the load script, the loaded message runs the inject
 * script and shows the page, and the closed message finishes the activity. With the switch off,
 * the reward entry opens nothing and the link falls back to HomeActivity.
 */
package app.shop.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import app.core.model.UserSession;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.AccountSteps;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.HTMLActivity;
import com.qualaro.robin.activity.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.backend.StandInServer;

/** The loyalty rewards add-on's page, from the menu and from a store link. */
@RunWith(RobolectricTestRunner.class)
public class AddonInitializerTest {

    /**
     * The rewards URL, given both to the config and to the assertions on the loaded URL and
     * console source.
     */
    private static final String PAGE = "http://127.0.0.1:18080/pages/rewards";

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The store's config with the add-on's page, its switch as given, and menu entries that lead to it. */
    private static void storeWithRewards(boolean switchedOn) throws Exception {
        BehindGate.loadConfig(config -> {
            config.getJSONObject("addonflags").put("rewardEnabled", switchedOn);
            // The load script ends by logging vjr_webview_loaded, the message pageSays later sends
            // to move the page on.
            config.getJSONObject("addonconfig").put("reward", new JSONObject().put("url", PAGE)
                    .put("after_load_js", "window.loadRewards();window.webkit.messageHandlers.logging.postMessage('vjr_webview_loaded');")
                    .put("after_inject_js", "window.showPoints();"));
            JSONArray drawer = config.getJSONObject("pages").getJSONObject("home-drawer").getJSONArray("addons");
            // Stays null when the drawer has no Account group, and the put below then throws
            // inside loadConfig.
            JSONArray menu = null;
            for (int i = 0; i < drawer.length(); i++) {
                if (drawer.getJSONObject(i).getString("name").equals("Account")) {
                    menu = drawer.getJSONObject(i).getJSONArray("data");
                }
            }
            menu.put(new JSONObject().put("name", "Rewards").put("type", "reward").put("value", "rewards"));
            // A plain URL entry whose query holds st_intent=earn; with the switch on, it opens the
            // rewards page as well.
            menu.put(new JSONObject().put("name", "Earn points").put("type", "url").put("value", "http://127.0.0.1:18080/?st_intent=earn"));
        });
    }

    private static void pageSays(WebView page, String message) {
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, PAGE, 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void opensTheRewardsPageAsTheSignedInCustomer() throws Exception {
        storeWithRewards(true);
        // Signed in so that a customer access token exists to be sent as a header.
        AccountSteps.signIn("asha@example.com", "asha-pass-1");

        Activity rewards = AccountSteps.openFromMenu("Rewards");

        assertTrue(rewards instanceof HTMLActivity);
        WebView page = rewards.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // The page request carries the signed-in customer's access token as a header.
        assertEquals(UserSession.getCurrentUser().accessToken, shadow.getLastAdditionalHttpHeaders().get("X-Shopify-Customer-Access-Token"));
        assertEquals(View.GONE, rewards.findViewById(R.id.toolbar).getVisibility());
        // The page stays invisible until the loaded message arrives.
        assertEquals(View.INVISIBLE, page.getVisibility());

        shadow.getWebViewClient().onPageFinished(page, PAGE);
        // Finishing the page evaluates the load script; the expected text is the configured
        // after_load_js without its logging call.
        assertEquals("window.loadRewards();", shadow.getLastEvaluatedJavascript());
        // The loaded message makes the page run the inject script and become visible.
        pageSays(page, "vjr_webview_loaded");
        assertEquals("window.showPoints();", shadow.getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, page.getVisibility());

        // The closed message finishes the activity.
        pageSays(page, "vjr_webview_closed");
        assertTrue(rewards.isFinishing());
    }

    @Test
    public void aStoreLinkWithTheRewardIntentOpensThePage() throws Exception {
        storeWithRewards(true);
        // Signed out, to show that the link opens the page without a customer.
        AccountSteps.signOut();

        Activity rewards = AccountSteps.openFromMenu("Earn points");

        assertTrue(rewards instanceof HTMLActivity);
        assertEquals(PAGE, shadowOf((WebView) rewards.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void withTheAddOnSwitchedOffNeitherOpensIt() throws Exception {
        storeWithRewards(false);
        AccountSteps.signOut();

        // openFromMenu gives null here, so the Rewards entry started no activity.
        assertNull(AccountSteps.openFromMenu("Rewards"));
        Activity linked = AccountSteps.openFromMenu("Earn points");
        // The link still opens an activity, but it is HomeActivity instead of the rewards page.
        assertTrue(linked instanceof HomeActivity);
        assertFalse(linked instanceof HTMLActivity);
    }
}
