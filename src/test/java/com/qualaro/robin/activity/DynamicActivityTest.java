/*
 * Opens config-driven pages other than home in DynamicActivity. Before each test the server
 * starts, the config loads and home opens. One test follows the All Categories row of home. The
 * other asks for a page name the config lacks through a menu action and checks that the screen
 * still comes up once its progress wheel is gone.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.shows;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.qualaro.phulkari.R;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

/** A page of the store config other than home, opened from a menu action. */
@RunWith(RobolectricTestRunner.class)
public class DynamicActivityTest {

    /**
     * Set in the Before method, so both tests start their navigation from it.
     */
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        home = ContentSteps.openHome("All Categories");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void pageShowsItsTitleButtonsAndWidgets() throws Exception {
        tap(root(home), "All Categories");
        // Opening waits for Accessories, so the page's widgets have loaded before the checks
        // below.
        DynamicActivity page = BehindGate.openNextStarted(shown -> shows(shown, "Accessories"));

        assertTrue(shows(page, "Categories"));
        assertTrue(shows(page, "Kurtas"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cartButtonLayout).getVisibility());
        // assertNotEquals lets the wishlist button be either INVISIBLE or GONE.
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.wishlistButton).getVisibility());
        tap(page.findViewById(R.id.searchButton));
        assertEquals(SearchActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pageTheStoreLacksOpensEmpty() throws Exception {
        NavigationHelper.openMenuItem(home, home, ContentSteps.menuAction("page", "lookbook", "Lookbook"), "");
        // The null check makes the predicate return false instead of throwing while the wheel view
        // is absent.
        DynamicActivity page = BehindGate.openNextStarted(shown -> shown.findViewById(R.id.progress_wheel_layout) != null
                && shown.findViewById(R.id.progress_wheel_layout).getVisibility() == View.GONE);
        assertTrue(page.getWindow().getDecorView().isShown());
    }
}
