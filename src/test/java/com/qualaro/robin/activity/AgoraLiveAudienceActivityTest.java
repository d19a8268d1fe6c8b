/*
 * Customer-side tests of a live sale, run under Robolectric. Before each test, StandInServer is
 * started, the store config is loaded and a customer signs in. Most tests then call goOnAir to
 * post the broadcaster's start for live 301 of teststore, and watch to open the live screen from
 * the home row. They check the product pager, the viewer record in the chat database, chat, the
 * cart, stock per colour and a push with no data. The not-on-air test skips goOnAir and so gets
 * the not-available dialog instead.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.core.model.AppConstants;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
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

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AgoraLiveAudienceActivityTest {

    /**
     * Set only by watch and torn down in leave. JUnit makes a new instance per test, so it is null
     * when a test fails before watch runs.
     */
    private ActivityController<AgoraLiveAudienceActivity> controller;

    @Before
    public void signIn() throws Exception {
        // The server must be up first: loadConfig fetches the store config from it and throws
        // IllegalStateException if nothing is applied within ten seconds.
        StandInServer.start();
        BehindGate.loadConfig();
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
    }

    @After
    public void leave() {
        if (controller != null) {
            // The screen is destroyed before the server stops, while the server can still answer
            // any calls the screen makes on closing.
            controller.pause().stop().destroy();
        }
        StandInServer.stop();
    }

    /** The broadcaster's start, as the store's backend hears it from the merchant's app. */
    private static void goOnAir() {
        // Set from the callback and polled by waitFor. It stays false unless the status is
        // "success", so an error status and no answer both fail the assert after ten seconds.
        AtomicBoolean started = new AtomicBoolean();
        // The appid and live_id here are the same teststore and 301 that the first test reads its
        // viewer record under.
        ApiClient.post(AppConstants.BASE_API_URL + "/examplecorp/live_video/start?appid=teststore&agora_uid=7&live_id=301",
                new JSONObject(), new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        started.set("success".equals(result.optString("status")));
                    }
                });
        assertTrue(BehindGate.waitFor(started::get));
    }

    /** Home, the Live sale row, and the screen it opens. */
    private AgoraLiveAudienceActivity watch() throws Exception {
        Activity home = ContentSteps.openHome("Live sale");
        BrowseViews.tap(BrowseViews.root(home), "Live sale");
        // The tap only records the start intent; nextStarted takes it and the screen is built from
        // it, created and resumed, then kept in controller for leave.
        controller = Robolectric.buildActivity(AgoraLiveAudienceActivity.class, BehindGate.nextStarted()).setup();
        return controller.get();
    }

    private static ViewPager products(Activity live) {
        return live.findViewById(R.id.vpProductData);
    }

    @Test
    public void signedInCustomerWatchesTheLiveSaleSeesItsProductsJoinsAsViewerAndChats() throws Exception {
        goOnAir();
        AgoraLiveAudienceActivity live = watch();

        // The adapter arrives only once the live products have loaded, so the count is checked
        // after this wait.
        assertTrue(BehindGate.waitFor(() -> products(live).getAdapter() != null));
        assertEquals(3, products(live).getAdapter().getCount());
        // The screen's texts are the failure message, so a failing run shows what was on screen.
        assertTrue(BehindGate.texts(live).toString(), BehindGate.texts(live).contains("Bagh Phulkari Dupatta"));
        assertTrue(BehindGate.texts(live).toString(), !BehindGate.texts(live).contains("Out of Stock"));
        // The viewer key is the decoded customer id, not the raw session id.
        String customerId = AppUtils.decodeCustomerId(UserSession.getCurrentUser().id);
        AtomicReference<Object> viewer = new AtomicReference<>();
        MyApplication.getChatDatabase().getReference().child("live_video_chats").child("teststore").child("301")
                .child("viewers").child(customerId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The value is null until the node exists, which keeps the wait below
                        // polling until the screen has written it.
                        viewer.set(snapshot.getValue());
                    }

                    // Left empty: a cancelled read leaves viewer null, and the wait fails after
                    // ten seconds.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Joining as a viewer is seen only through this database node, not on screen.
        assertTrue(BehindGate.waitFor(() -> viewer.get() != null));

        live.findViewById(R.id.live_btn_chat).performClick();
        ((EditText) live.findViewById(R.id.etTextMessage)).setText("Is the dupatta pure silk?");
        live.findViewById(R.id.imgSend).performClick();
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(live).contains("Is the dupatta pure silk?")));
    }

    @Test
    public void pushWithoutDataLeavesTheLiveSaleShowing() throws Exception {
        goOnAir();
        AgoraLiveAudienceActivity live = watch();
        assertTrue(BehindGate.waitFor(() -> products(live).getAdapter() != null));

        // The push is handed over on its own thread, joined, and then the main looper is idled so
        // anything it posted runs before the count is read.
        Thread push = new Thread(() -> OneSignal.receive(null));
        push.start();
        push.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The three products are still there after the push with null data.
        assertEquals(3, products(live).getAdapter().getCount());
    }

    @Test
    public void productAddedFromTheLiveSaleIsInTheCartAndASecondTapOpensTheCart() throws Exception {
        goOnAir();
        AgoraLiveAudienceActivity live = watch();
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(live).contains(live.getString(R.string.add_cart_button_title))));

        // Taps buy_now_text in the cell that shows the add-to-cart title. After the add, the same
        // view shows the view-in-cart title.
        BrowseViews.tapCell(BrowseViews.root(live), live.getString(R.string.add_cart_button_title), R.id.buy_now_text);
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(live).contains(live.getString(R.string.view_in_cart_button_title))));

        BrowseViews.tapCell(BrowseViews.root(live), live.getString(R.string.view_in_cart_button_title), R.id.buy_now_text);
        // The second tap starts CartActivity rather than adding again.
        assertEquals(CartActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        // The app flags the cart as reached from a live sale.
        assertTrue(AppConstants.IS_LIVE_VIDEO_SALE);
    }

    @Test
    public void outOfStockShowsOnlyWhileTheColourChosenHasNoStock() throws Exception {
        goOnAir();
        AgoraLiveAudienceActivity live = watch();
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(live).contains("Mustard")));
        // The card of one product, so the stock text is read within that card only; texts of a
        // View leaves out any dialog.
        View page = BrowseViews.cell(BrowseViews.root(live), "Silk Phulkari Dupatta", R.id.cvProductCard);

        BrowseViews.touch(page.findViewById(R.id.variants_listview), "Mustard");
        // Mustard has no stock, so the card shows Out of Stock.
        assertTrue(BehindGate.texts(page).toString(), BehindGate.texts(page).contains("Out of Stock"));
        BrowseViews.touch(page.findViewById(R.id.variants_listview), "Magenta");
        assertTrue(BehindGate.texts(page).toString(), !BehindGate.texts(page).contains("Out of Stock"));
        // With Magenta chosen the label is gone and the buy row stays visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.buy_now_linear).getVisibility());
    }

    @Test
    public void saleThatIsNotOnAirShowsNotAvailableAndOkClosesTheScreen() throws Exception {
        // goOnAir is not called here, so the backend has no sale on air.
        AgoraLiveAudienceActivity live = watch();

        // texts of an activity includes the latest showing dialog, which is where the
        // not-available message appears.
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(live).contains(live.getString(R.string.str_live_vide_sale_not_available))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(BehindGate.waitFor(live::isFinishing));
    }
}
