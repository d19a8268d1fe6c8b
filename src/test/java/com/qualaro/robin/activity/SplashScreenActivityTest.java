/*
 * Checks how SplashScreenActivity handles the store config it fetches: an inactive store shows a
 * popup and starts nothing, a config missing optional sections still applies with defaults, and a
 * fetch that fails ends the splash with a toast. The StandInServer is stopped after each test; the
 * last test never starts it.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void storeThatIsNotActivatedGetsTheInactivePopupAndNoHome() throws Exception {
        StandInServer.start();
        BehindGate.signPackage();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        // The popup is awaited before reading texts, since the fetch completes after setup
        // returns.
        assertTrue(BehindGate.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertTrue(BehindGate.texts(splash).contains("This store is not available in the app right now."));
        // No activity was started, so the inactive store does not go on to home.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void storeConfigWithoutAddOnFlagsOrACartPageStillApplies() throws Exception {
        StandInServer.start();

        BehindGate.loadConfig(config -> {
            // Removes addonflags entirely and only the cart_page entry of default-pages; applying
            // must still succeed and leave the values asserted below.
            config.remove("addonflags");
            config.getJSONObject("default-pages").remove("cart_page");
        });

        assertTrue(FeatureFlags.shopifyMobileSalesChannelEnabled);
        assertEquals("cart", AppConstants.ROUTE_WOOCOMMERCE_CART);
    }

    @Test
    public void storeConfigThatCannotBeFetchedEndsTheSplashWithTheInvalidStoreError() {
        // The server is not started here, so the config fetch has nothing to reach; that failure
        // is what the test covers.
        BehindGate.signPackage();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertTrue(BehindGate.waitFor(splash::isFinishing));
        assertEquals(splash.getString(R.string.enter_valid_storeid_message), ShadowToast.getTextOfLatestToast());
    }
}
