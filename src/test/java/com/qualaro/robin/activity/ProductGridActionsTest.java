package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** The quick cart and wishlist actions of the product cells in the home grid and lists. */
@RunWith(RobolectricTestRunner.class)
public class ProductGridActionsTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static Activity home() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        return BehindGate.openNextStarted();
    }

    /** Taps the control with this id in the cell of the product named. */
    private static void tap(Activity activity, String product, int control) {
        Taps.cell(activity.getWindow().getDecorView(), product, R.id.parent).findViewById(control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String badge(Activity activity) {
        return ((TextView) activity.findViewById(R.id.badgeValueView)).getText().toString();
    }

    @Test
    public void plusOnAHomeGridCellPutsTheProductInTheCart() throws Exception {
        Activity home = home();

        tap(home, "Punjabi Jutti", R.id.plus_minus_trigger_layout);

        assertEquals("Product has been added to your Cart", ShadowToast.getTextOfLatestToast());
        assertEquals("1", badge(home));
    }

    @Test
    public void countGoesUpAndDownToRemovalAndStopsAtTheStock() throws Exception {
        Activity home = home();
        tap(home, "Punjabi Jutti", R.id.plus_minus_trigger_layout);

        tap(home, "Punjabi Jutti", R.id.plus_container);
        assertEquals("You have 2 units of this product", ShadowToast.getTextOfLatestToast());
        tap(home, "Punjabi Jutti", R.id.minus_container);
        assertEquals("You have 1 units of this product", ShadowToast.getTextOfLatestToast());
        tap(home, "Punjabi Jutti", R.id.minus_container);
        assertEquals("Product is removed from cart", ShadowToast.getTextOfLatestToast());
        assertEquals("0", badge(home));

        tap(home, "Chiffon Embroidered Dupatta", R.id.plus_minus_trigger_layout);
        assertEquals("Limited stock available. Please use our search for more products", ShadowToast.getTextOfLatestToast());
        assertEquals("0", badge(home));
    }

    @Test
    public void plusOnAHomeListCellPutsTheProductInTheCart() throws Exception {
        Activity home = home();

        tap(home, "Bagh Phulkari Dupatta", R.id.plus_minus_trigger_layout);

        assertEquals("Product has been added to your Cart", ShadowToast.getTextOfLatestToast());
        assertEquals("1", badge(home));
    }

    @Test
    public void heartOnAGridCellTogglesTheWishlist() throws Exception {
        Activity home = home();

        tap(home, "Mirror Work Anarkali", R.id.quick_wish_layout);
        assertEquals("Added to wishlist", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.wishlistButton).performClick();
        Activity wishlist = BehindGate.openNextStarted();
        assertTrue(BehindGate.texts(wishlist).contains("Mirror Work Anarkali"));

        tap(home, "Mirror Work Anarkali", R.id.quick_wish_layout);
        assertEquals("Removed from wishlist", ShadowToast.getTextOfLatestToast());
    }
}
