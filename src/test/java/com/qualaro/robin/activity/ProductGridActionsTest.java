/*
 * Checks the quick cart and wishlist controls on product cells on the home page. Before each test
 * the server starts, the config loads and home opens. Each tap finds the named product's cell,
 * clicks one of its controls and then drains the main looper, so toasts, the cart badge and stored
 * lines have caught up before the assertions.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** The quick cart and wishlist actions of the product cells in the home grid and lists. */
@RunWith(RobolectricTestRunner.class)
public class ProductGridActionsTest {

    /**
     * The home screen opened before each test; every tap and badge read goes through it.
     */
    private Activity home;

    @Before
    public void openHome() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        home = ContentSteps.openHome();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Taps the control with this id in the cell of the product named. */
    private void tap(String product, int control) {
        BrowseViews.cell(BrowseViews.root(home), product, R.id.parent).findViewById(control).performClick();
        // Runs the work the click queued on the main thread, so the toast and badge are current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String badge() {
        // The cart count shown on the home toolbar.
        return ((TextView) home.findViewById(R.id.badgeValueView)).getText().toString();
    }

    @Test
    public void plusOnAHomeGridCellPutsTheProductInTheCartAndTheCountGoesUpAndDownToRemovalAndStopsAtTheStock() {
        // The first tap on the trigger adds one unit and brings up the plus and minus controls
        // checked next.
        tap("Punjabi Jutti", R.id.plus_minus_trigger_layout);
        assertEquals("Product has been added to your Cart", ShadowToast.getTextOfLatestToast());
        assertEquals("1", badge());

        assertTrue(BrowseViews.cell(BrowseViews.root(home), "Punjabi Jutti", R.id.parent).findViewById(R.id.plus_container).isShown());
        tap("Punjabi Jutti", R.id.plus_container);
        assertEquals("You have 2 units of this product", ShadowToast.getTextOfLatestToast());
        tap("Punjabi Jutti", R.id.minus_container);
        assertEquals("You have 1 units of this product", ShadowToast.getTextOfLatestToast());
        // Minus at one unit removes the line, and the badge goes back to 0.
        tap("Punjabi Jutti", R.id.minus_container);
        assertEquals("Product is removed from cart", ShadowToast.getTextOfLatestToast());
        assertEquals("0", badge());

        // This dupatta is not added; a limited-stock message shows instead and the badge stays at
        // 0.
        tap("Chiffon Embroidered Dupatta", R.id.plus_minus_trigger_layout);
        assertEquals("Limited stock available. Please use our search for more products", ShadowToast.getTextOfLatestToast());
        assertEquals("0", badge());

        tap("Mirror Work Anarkali", R.id.plus_minus_trigger_layout);
        // The cell adds variant 20031 of the anarkali.
        assertEquals("[20031x1]", CheckoutSteps.storedLines().toString());
    }

    @Test
    public void plusOnAHomeListCellPutsTheProductInTheCart() {
        tap("Bagh Phulkari Dupatta", R.id.plus_minus_trigger_layout);

        assertEquals("Product has been added to your Cart", ShadowToast.getTextOfLatestToast());
        assertEquals("1", badge());
    }

    @Test
    public void heartOnAGridCellTogglesTheWishlist() throws Exception {
        tap("Mirror Work Anarkali", R.id.quick_wish_layout);
        assertEquals("Added to wishlist", ShadowToast.getTextOfLatestToast());
        // The wishlist screen lists the product just hearted.
        home.findViewById(R.id.wishlistButton).performClick();
        Activity wishlist = BehindGate.openNextStarted();
        assertTrue(BehindGate.shows(wishlist, "Mirror Work Anarkali"));

        tap("Mirror Work Anarkali", R.id.quick_wish_layout);
        assertEquals("Removed from wishlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plusOnACellStopsAtTheStockOfTheVariantItAdds() {
        tap("Mirror Work Anarkali", R.id.plus_minus_trigger_layout);
        tap("Mirror Work Anarkali", R.id.plus_container);
        tap("Mirror Work Anarkali", R.id.plus_container);

        // Three plus taps leave two units: the count stops at the stock of variant 20031.
        assertEquals("[20031x2]", CheckoutSteps.storedLines().toString());
    }
}
