package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WishlistActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The product page, shown once its details are in; the heart then acts on that product. */
    private static Activity productPage(String productId, String vendor) throws Exception {
        Intent intent = new Intent(MyApplication.getInstance(), ProductDetailsActivity.class);
        intent.putExtra("productID", productId);
        Activity page = BehindGate.open(intent);
        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(page).contains(vendor)));
        return page;
    }

    @Test
    public void heartOnAProductPageSavesItAndTheWishlistShowsAndOpensIt() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        productPage("1004", "Patiala Weaves").findViewById(R.id.wish_button).performClick();
        assertEquals("Added to wishlist", ShadowToast.getTextOfLatestToast());
        productPage("1008", "Amritsar Looms").findViewById(R.id.wish_button).performClick();

        Activity wishlist = BehindGate.open(new Intent(MyApplication.getInstance(), WishlistActivity.class));
        List<String> shown = BehindGate.texts(wishlist);
        assertTrue(shown.toString(), shown.contains("Bagh Phulkari Dupatta") && shown.contains("Punjabi Jutti"));

        GridView grid = wishlist.findViewById(R.id.favlist);
        int position = shown.indexOf("Bagh Phulkari Dupatta") < shown.indexOf("Punjabi Jutti") ? 0 : 1;
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1004", opened.getStringExtra("productID"));
    }

    @Test
    public void heartTappedAgainTakesItOutAndTheEmptyWishlistLeadsHome() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Activity page = productPage("1004", "Patiala Weaves");
        page.findViewById(R.id.wish_button).performClick();
        page.findViewById(R.id.wish_button).performClick();
        assertEquals("Removed from wishlist", ShadowToast.getTextOfLatestToast());

        Activity wishlist = BehindGate.open(new Intent(MyApplication.getInstance(), WishlistActivity.class));
        List<String> shown = BehindGate.texts(wishlist);
        assertTrue(shown.toString(), shown.contains("Your wishlist is empty") && !shown.contains("Bagh Phulkari Dupatta"));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Taps.text(wishlist.getWindow().getDecorView(), "Start Shopping").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
