package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        // This static store carries over between tests; clearing it keeps an earlier test's
        // profile from showing.
        ClientProfileActivity.store = null;
    }

    @After
    public void stopServer() {
        // Static flag turned on by the splash test; put back so other tests start the normal way.
        AppConstants.HAS_PREVIEW_MODE_ENABLED = false;
        StandInServer.stop();
    }

    /** The picker as the splash of a preview build opens it (the store build declares it too). */
    private static Activity openPicker() throws Exception {
        // Opens the picker directly, without going through the splash screen.
        return BehindGate.open(new Intent(MyApplication.getInstance(), PreviewActivity.class));
    }

    /** Taps Scan and hands back what the camera read. */
    private static void scan(Activity picker, String code) {
        picker.findViewById(R.id.tvScanQrCode).performClick();
        // Tapping Scan starts a scanner activity; its intent is answered with RESULT_OK and a
        // "SCAN_RESULT" extra, the way a scanner app hands back the code it read.
        Intent scanner = shadowOf(picker).getNextStartedActivity();
        shadowOf(picker).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void storeQrCodeWithItsPasscodeOpensTheStoreProfileAndTheStoreIsRemembered() throws Exception {
        // Only with this flag on does the splash start the picker, checked just below.
        AppConstants.HAS_PREVIEW_MODE_ENABLED = true;
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Activity picker = BehindGate.openNextStarted();
        assertTrue(picker instanceof PreviewActivity);

        // App id "teststore" before the "%", passcode "4827" after it; the server accepts this
        // pair.
        scan(picker, "teststore%4827");

        // The passcode check goes to the server, so the profile's start shows up only after a
        // wait.
        assertTrue(BehindGate.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null));
        Intent opened = BehindGate.nextStarted();
        // Cleared again so the profile screen loads the scanned store itself.
        ClientProfileActivity.store = null;
        // Waits until the store's name is on screen before handing back the activity.
        Activity profile = BehindGate.open(opened, shown -> BehindGate.shows(shown, "Rang Threads"));
        assertTrue(profile instanceof ClientProfileActivity);
        List<String> texts = BehindGate.texts(profile);
        assertTrue(texts.toString(), texts.contains("Rang Threads") && texts.contains("owner@rangthreads.example"));
        // An accepted scan switches the app id in memory and also saves it under "APP_ID".
        assertEquals("teststore", AppConstants.APP_ID);
        assertEquals("teststore", PrefsStore.getString("APP_ID", ""));
    }

    @Test
    public void qrCodeWithAWrongPasscodeOrWithoutOneIsRefused() throws Exception {
        Activity picker = openPicker();

        scan(picker, "teststore%1234");
        assertTrue(BehindGate.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(picker.getString(R.string.str_invalid_qr), ShadowToast.getTextOfLatestToast());

        // After reset the latest toast is null, so the next assertion can only pass if the second
        // scan shows a toast of its own.
        ShadowToast.reset();
        scan(picker, "teststore");
        // Asserted with no wait: a code without a "%" is refused while the scan result is handled.
        assertEquals(picker.getString(R.string.str_invalid_qr), ShadowToast.getTextOfLatestToast());

        // Neither refused code starts a screen or saves an app id.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals("", PrefsStore.getString("APP_ID", ""));
    }

    @Test
    public void developerModeSearchListsStoresByNameAndOpensTheChosenOne() throws Exception {
        Activity picker = openPicker();
        // Five taps on the hidden frame unlock the developer search bar tapped next.
        for (int tap = 0; tap < 5; tap++) {
            picker.findViewById(R.id.hidden_frame).performClick();
        }
        picker.findViewById(R.id.linearlayout_searchbar).performClick();

        ((EditText) picker.findViewById(R.id.search_edit_txt)).setText("rang");
        ListView found = picker.findViewById(R.id.srch_list);
        // Typing runs the search; the wait lasts until exactly one store matches "rang".
        assertTrue(BehindGate.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1));
        // Each row reads as name, server address in brackets, " - ", then app id.
        assertEquals("Rang Threads (http://127.0.0.1:18080) - teststore", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);

        Intent profile = BehindGate.nextStarted();
        assertEquals(ClientProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("teststore", profile.getStringExtra("appid"));
        assertEquals("teststore", PrefsStore.getString("APP_ID", ""));
        // Choosing a store saves its app id, opens its profile and closes the picker.
        assertTrue(picker.isFinishing());
    }
}
