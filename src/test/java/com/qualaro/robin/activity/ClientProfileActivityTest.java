/*
 * Drives the merchant's store profile screen of the preview app under Robolectric, with a local
 * backend started before each test and stopped after it. Each test opens the profile through
 * ContentSteps.openStoreProfile, which clears the cached ClientProfileActivity.store, records the
 * app id under APP_ID and opens the screen with it. The test then clicks a row and checks the
 * intent started, the stored APP_ID, or what the customer's notification screen later lists. The
 * outcomes rest on the backend's data for the app ids teststore and closedstore.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.data.prefs.PrefsStore;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClientProfileActivityTest {

    @Before
    public void startServer() throws Exception {
        // Every test gets its own server run. The After method stops it even when a test fails, so
        // the next test can start it again.
        StandInServer.start();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void rememberedStoreShowsItsDetailsAndOpenAppStartsTheStoreAppPastThePicker() throws Exception {
        // openStoreProfile also stores teststore as APP_ID, which makes it the remembered store.
        Activity profile = ContentSteps.openStoreProfile("teststore");

        List<String> texts = BehindGate.texts(profile);
        // The full list of texts is the failure message, so a miss shows what the screen did
        // render. All five details must be present together.
        assertTrue(texts.toString(), texts.contains("Rang Threads") && texts.contains("Phulkari and hand-embroidered wear from Amritsar")
                && texts.contains("Harleen Sandhu") && texts.contains("owner@rangthreads.example") && texts.contains("http://127.0.0.1:18080"));

        // Open app must start the splash screen directly rather than the store picker.
        profile.findViewById(R.id.openapp_layout).performClick();
        Intent app = BehindGate.nextStarted();
        assertEquals(SplashScreenActivity.class.getName(), app.getComponent().getClassName());
        // The extra is read with a default of true, so this fails both when preview is true and
        // when the extra is missing.
        assertFalse(app.getBooleanExtra("preview", true));
    }

    @Test
    public void storeTheDirectoryNoLongerHasIsForgottenAndThePickerOpens() throws Exception {
        Activity profile = ContentSteps.openStoreProfile("closedstore");

        // A store the backend no longer serves makes the profile finish at once instead of staying
        // open.
        assertTrue(profile.isFinishing());
        assertEquals(PreviewActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        // The empty default means a removed key and a key set to empty both pass as forgotten.
        assertEquals("", PrefsStore.getString("APP_ID", ""));
    }

    @Test
    public void logOutAfterConfirmingForgetsTheStoreAndReturnsToThePicker() throws Exception {
        Activity profile = ContentSteps.openStoreProfile("teststore");

        profile.findViewById(R.id.log_out_linear).performClick();
        // Log out first shows a confirmation. Nothing is forgotten until its positive button is
        // clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Checked through waitFor, as the profile may finish only after work the click sets off.
        assertTrue(BehindGate.waitFor(profile::isFinishing));
        assertEquals(PreviewActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        assertEquals("", PrefsStore.getString("APP_ID", ""));
    }

    @Test
    public void pushSentFromTheProfileReachesTheCustomersNotificationsWithItsTitleAndMessage() throws Exception {
        Activity profile = ContentSteps.openStoreProfile("teststore");

        profile.findViewById(R.id.pushnotification_layout).performClick();
        // The push form is the latest dialog the click showed, and its three fields are filled
        // before Send.
        Dialog push = ShadowDialog.getLatestDialog();
        ((EditText) push.findViewById(R.id.etTitle)).setText("Diwali sale");
        ((EditText) push.findViewById(R.id.etMessage)).setText("20% off all dupattas");
        ((EditText) push.findViewById(R.id.etUrl)).setText("http://127.0.0.1:18080/collections/dupattas");
        push.findViewById(R.id.tvSend).performClick();

        // Send closes the form straight away, while the confirmation toast is awaited separately.
        assertFalse(push.isShowing());
        assertTrue(BehindGate.waitFor(() -> "Notification sent".equals(ShadowToast.getTextOfLatestToast())));
        // The customer's notification screen is opened fresh, so the pushed item must have gone
        // through the backend. Its first row must carry the title and message just sent.
        Activity notifications = BehindGate.open(new Intent(MyApplication.getInstance(), NotificationActivity.class));
        ListView list = notifications.findViewById(R.id.notif_list);
        assertTrue(BehindGate.waitFor(() -> list.getChildCount() > 0));
        assertEquals("Diwali sale", ((TextView) list.getChildAt(0).findViewById(R.id.notification_title)).getText().toString());
        assertEquals("20% off all dupattas", ((TextView) list.getChildAt(0).findViewById(R.id.notification_message)).getText().toString());
    }
}
