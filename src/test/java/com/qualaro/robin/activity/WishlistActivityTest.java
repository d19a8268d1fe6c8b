/*
 * Checks the wishlist end to end: the heart button on a product page adds or removes the product,
 * WishlistActivity lists what was saved, and tapping an entry or the empty state's button starts
 * the next screen. Setup starts the StandInServer and loads the store config before each test, and
 * teardown stops the server.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WishlistActivityTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void heartOnAProductPageSavesItAndTheWishlistShowsAndOpensIt() throws Exception {
        ContentSteps.openProduct("1004").findViewById(R.id.wish_button).performClick();
        assertEquals("Added to wishlist", ShadowToast.getTextOfLatestToast());
        // Products 1004 and 1008 are saved one after the other; the wishlist must then list both
        // names.
        ContentSteps.openProduct("1008").findViewById(R.id.wish_button).performClick();

        Activity wishlist = BehindGate.open(new Intent(MyApplication.getInstance(), WishlistActivity.class));
        List<String> shown = BehindGate.texts(wishlist);
        assertTrue(shown.toString(), shown.contains("Bagh Phulkari Dupatta") && shown.contains("Punjabi Jutti"));

        // Clears the activities started so far, so nextStarted returns the one the tap starts
        // rather than an earlier screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        BrowseViews.tap(BrowseViews.root(wishlist), "Bagh Phulkari Dupatta");
        Intent opened = BehindGate.nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The product screen learns which product from the productID extra, here the tapped
        // entry's 1004.
        assertEquals("1004", opened.getStringExtra("productID"));
    }

    @Test
    public void heartTappedAgainTakesItOutAndTheEmptyWishlistLeadsHome() throws Exception {
        Activity page = ContentSteps.openProduct("1004");
        page.findViewById(R.id.wish_button).performClick();
        // The second tap on the same heart undoes the first, leaving the wishlist empty.
        page.findViewById(R.id.wish_button).performClick();
        assertEquals("Removed from wishlist", ShadowToast.getTextOfLatestToast());

        Activity wishlist = BehindGate.open(new Intent(MyApplication.getInstance(), WishlistActivity.class));
        List<String> shown = BehindGate.texts(wishlist);
        assertTrue(shown.toString(), shown.contains("Your wishlist is empty") && !shown.contains("Bagh Phulkari Dupatta"));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With no entries, the Start Shopping button leads to HomeActivity.
        BrowseViews.withText(BrowseViews.root(wishlist), "Start Shopping").performClick();
        Intent next = BehindGate.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
