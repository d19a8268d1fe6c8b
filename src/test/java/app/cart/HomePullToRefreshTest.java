/*
 * Robolectric tests for the swipe-to-refresh on the home page. Each test starts StandInServer and
 * loads the config itself, and stopServer stops the server after each test. serveChangedConfig
 * renames the store, so a reload shows up as a new AppConstants.APP_NAME and, in the first test,
 * as a new activity behind the controller. The offline test hides the active network, checks that
 * the pull only shows a dialog and keeps the old name, restores the network and retries from the
 * dialog. pullDown sets off a refresh by calling the layout's private listener through reflection.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;

import app.core.model.AppConstants;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.backend.StandInServer;

/** Pulling the home page down reloads the store config and rebuilds the page; offline, on retry. */
@RunWith(RobolectricTestRunner.class)
public class HomePullToRefreshTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void pullingHomeDownReloadsTheStoreConfigAndRebuildsThePage() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        ActivityController<HomeActivity> controller = ContentSteps.openHomeController("Shop by Category");
        // Only the name changes, so whether the config was fetched again can be read from
        // AppConstants.APP_NAME.
        BehindGate.serveChangedConfig(config -> config.put("name", "Rang Threads Outlet"));

        pullDown(controller.get().findViewById(R.id.swipe_refresh_layout));
        assertTrue(BehindGate.waitFor(() -> "Rang Threads Outlet".equals(AppConstants.APP_NAME)));
        // The activity is captured only after the new name has arrived, so the next wait checks
        // that the page is rebuilt as a separate instance.
        Activity first = controller.get();
        assertTrue(BehindGate.waitFor(() -> controller.get() != first));
        // The rebuilt home still shows its Shop by Category widget.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(controller.get(), "Shop by Category")));
    }

    @Test
    public void pullWithoutAConnectionReloadsOnRetry() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        ActivityController<HomeActivity> controller = ContentSteps.openHomeController("Shop by Category");
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the pull below takes the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BehindGate.serveChangedConfig(config -> config.put("name", "Rang Threads Outlet"));

        pullDown(controller.get().findViewById(R.id.swipe_refresh_layout));
        // The dialog is cast to the support AlertDialog so that its positive button can be clicked
        // later.
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        // The name from the loaded config is unchanged, so no reload happened while offline.
        assertEquals("Rang Threads", AppConstants.APP_NAME);
        // The connection is restored before the retry, so the retry sees a network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(BehindGate.waitFor(() -> "Rang Threads Outlet".equals(AppConstants.APP_NAME)));
    }

    /**
     * The user's pull: the layout's own listener is told, as SwipeRefreshLayout does once its
     * spinner animation has run (view animations do not run on this host).
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // Reads the support library's private field by name; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test using pullDown fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Puts the layout into the refreshing state it would be in when its listener fires after a
        // real pull, before the listener is called.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
