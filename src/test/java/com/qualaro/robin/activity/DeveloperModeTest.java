/*
 * Runs the preview build from the splash screen to the preview screen and counts taps on its
 * hidden frame. The Before method turns the preview flag on, forgets any remembered store and
 * stores developer mode as off. The After method turns the flag off again, because it is a static
 * field later tests share, and stops the server this test starts itself.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;

import com.qualaro.phulkari.R;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** In the preview build, every fifth tap on the hidden frame toggles developer mode. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {

    @Before
    public void previewBuild() {
        AppConstants.HAS_PREVIEW_MODE_ENABLED = true;
        // Without an APP_ID the splash leads to the preview screen instead of a store.
        PrefsStore.remove("APP_ID");
        PrefsStore.putBoolean("developer_mode_enabled", false);
    }

    @After
    public void stopServer() {
        AppConstants.HAS_PREVIEW_MODE_ENABLED = false;
        StandInServer.stop();
    }

    @Test
    public void fiveTapsSwitchDeveloperModeOnAndTheCartOffersToClearItself() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The predicate accepts the preview screen as soon as it opens.
        Activity preview = BehindGate.openNextStarted(shown -> true);
        View frame = preview.findViewById(R.id.hidden_frame);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rlQrCodeLayout).getVisibility());

        for (int tap = 0; tap < 4; tap++) {
            frame.performClick();
        }
        // Four taps leave the mode off, which shows the toggle happens on the fifth tap and not
        // earlier.
        assertFalse(PrefsStore.getBoolean("developer_mode_enabled"));
        frame.performClick();

        assertEquals("Developer mode enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.linearlayout_searchbar).getVisibility());
        // Developer mode swaps the QR layout for the search bar.
        assertEquals(View.GONE, preview.findViewById(R.id.rlQrCodeLayout).getVisibility());

        // The config is loaded only now, so the cart page can be opened from a menu action.
        BehindGate.loadConfig();
        NavigationHelper.openMenuItem(preview, preview, ContentSteps.menuAction("page", "cart", "Cart"), "Drawer");
        Activity cartScreen = BehindGate.openNextStarted(shown -> true);
        // With developer mode on, the cart shows its clear-cart control.
        assertEquals(View.VISIBLE, cartScreen.findViewById(R.id.clear_cart_view).getVisibility());

        // Taps six to ten make the next count of five, which switches the mode back off and brings
        // the QR layout back.
        for (int tap = 0; tap < 5; tap++) {
            frame.performClick();
        }
        assertEquals("Developer mode disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rlQrCodeLayout).getVisibility());
        assertFalse(PrefsStore.getBoolean("developer_mode_enabled"));
    }
}
