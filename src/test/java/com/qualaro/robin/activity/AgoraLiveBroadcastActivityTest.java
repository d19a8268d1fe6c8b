/*
 * Merchant-side tests of the broadcast screen, opened from the store profile's live stream entry
 * under Robolectric. Before each test, StandInServer is started and the teststore profile is
 * opened. broadcast grants the permissions before tapping, so the broadcast screen starts at once.
 * The first test instead goes through the permission request and its result. onAir reads the
 * current live sale as the customer app asks for it, and the tests poll it to see starting turn
 * status to success and stopping turn it to failure.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.core.model.AppConstants;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** The merchant broadcasting the store's pending live sale from the preview app. */
@RunWith(RobolectricTestRunner.class)
public class AgoraLiveBroadcastActivityTest {

    /**
     * The same three permissions are granted to the app and passed back as the request result in
     * the first test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<AgoraLiveBroadcastActivity> controller;
    /**
     * Opened fresh in each Before, so each test taps its own profile screen.
     */
    private Activity profile;

    @Before
    public void openStoreProfile() throws Exception {
        StandInServer.start();
        profile = ContentSteps.openStoreProfile("teststore");
    }

    @After
    public void leave() {
        // The first test destroys its own screen, so that case is skipped here and nothing is
        // destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        StandInServer.stop();
    }

    /** Live stream on the profile, with the permissions granted, and the screen it opens. */
    private AgoraLiveBroadcastActivity broadcast() {
        // Granting first makes the tap start the broadcast screen directly, not the permission
        // request seen in the first test.
        shadowOf(MyApplication.getInstance()).grantPermissions(PERMISSIONS);
        profile.findViewById(R.id.livestream_layout).performClick();
        return open(BehindGate.nextStarted());
    }

    private AgoraLiveBroadcastActivity open(Intent intent) {
        // Replaces controller, so only the last screen opened is torn down in leave; the second
        // test destroys the first screen itself.
        controller = Robolectric.buildActivity(AgoraLiveBroadcastActivity.class, intent).setup();
        return controller.get();
    }

    /** What the store's backend serves the customers' app as the live sale on air. */
    private static JSONObject onAir() {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Each call is a fresh GET, and it waits up to ten seconds for its own answer.
        ApiClient.get(AppConstants.BASE_API_URL + "/v1/live_video/current_live?appid=teststore", new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.set(result);
            }
        });
        assertTrue(BehindGate.waitFor(() -> answer.get() != null));
        return answer.get();
    }

    @Test
    public void merchantStartsThePendingSaleChatsAsOwnerAndStoppingEndsIt() throws Exception {
        // No permissions are granted yet, so the tap asks for them.
        profile.findViewById(R.id.livestream_layout).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", BehindGate.nextStarted().getAction());
        // Code 22 is the code the profile used; it is passed back unchanged below.
        assertEquals(22, shadowOf(profile).getLastRequestedPermission().requestCode);
        shadowOf(MyApplication.getInstance()).grantPermissions(PERMISSIONS);
        // Hands the profile the granted result for all three, after which it starts the broadcast
        // screen.
        profile.onRequestPermissionsResult(22, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AgoraLiveBroadcastActivity live = open(BehindGate.nextStarted());
        // The bottom controls become visible only when the screen is ready to start.
        assertTrue(BehindGate.waitFor(() -> live.findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE));

        live.findViewById(R.id.live_btn_start).performClick();

        // onAir runs inside the poll, so each check makes a new request until the backend reports
        // the sale on air.
        assertTrue(BehindGate.waitFor(() -> "success".equals(onAir().optString("status"))));
        live.findViewById(R.id.live_btn_chat).performClick();
        ((EditText) live.findViewById(R.id.etTextMessage)).setText("Welcome to our Baisakhi sale");
        live.findViewById(R.id.imgSend).performClick();
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(live).contains("Welcome to our Baisakhi sale")));

        live.findViewById(R.id.live_btn_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(BehindGate.waitFor(live::isFinishing));
        // Destroyed after it finishes; the status check follows the destroy.
        controller.pause().stop().destroy();
        // Once stopped, the backend no longer reports the sale on air.
        assertTrue(BehindGate.waitFor(() -> "failure".equals(onAir().optString("status"))));
    }

    @Test
    public void withoutAPendingSaleTheErrorIsShownAndOkClosesTheScreen() throws Exception {
        AgoraLiveBroadcastActivity first = broadcast();
        assertTrue(BehindGate.waitFor(() -> first.findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE));
        // Starting it here uses up the one pending sale.
        first.findViewById(R.id.live_btn_start).performClick();
        assertTrue(BehindGate.waitFor(() -> "success".equals(onAir().optString("status"))));
        controller.pause().stop().destroy();

        // A second screen opened for the same store now finds no pending sale.
        AgoraLiveBroadcastActivity again = broadcast();

        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(again).contains("No live video is waiting to start")));
        // The controls stay hidden, so no start is offered.
        assertEquals(View.GONE, again.findViewById(R.id.bottom_container).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(BehindGate.waitFor(again::isFinishing));
    }
}
