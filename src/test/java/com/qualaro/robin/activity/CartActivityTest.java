/*
 * Checks the cart screen: listed lines and totals, the plus and minus buttons, removing a line
 * through the confirm popup, clearing the cart, refreshing against the store, quantity-break tiers
 * and the terms box. There is no @Before, so each test loads the store and seeds lines through
 * CheckoutSteps itself, then opens the cart. Totals are compared with PriceFormatter output, and
 * lines are compared with storedLines(), printed as variant id x quantity. The server is stopped
 * after each test.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BrowseViews.confirmPopup;
import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.cartRow;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStore;
import static com.qualaro.robin.activity.CheckoutSteps.openCart;
import static com.qualaro.robin.activity.CheckoutSteps.storedLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.shop.addons.QuantityBreakConfig;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void cartFromTheToolbarChangesQuantitiesAndRemovesLines() throws Exception {
        loadStore();
        // In line, the fifth argument is the price that totals use and the seventh is the
        // quantity, as the total below confirms: the kurta is 1899 x 1 and the jutti is 1199 x 2.
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 2499f, 1, 4),
                line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5));
        Activity home = ContentSteps.openHome("Shop by Category");

        home.findViewById(R.id.cartButton).performClick();
        Activity cart = BehindGate.openNextStarted(shown -> true);

        assertTrue(cart instanceof CartActivity);
        List<String> texts = BehindGate.texts(cart);
        assertTrue(texts.toString(), texts.contains("Phulkari Embroidered Kurta"));
        assertTrue(texts.toString(), texts.contains("Punjabi Jutti"));
        // The payable total is the sum of price times quantity, 1899 + 2 x 1199 = 4297.
        assertTrue(texts.toString(), texts.contains(PriceFormatter.formatPrice(1899f + 2 * 1199f)));

        // Plus on row 0 takes the kurta from 1 to 2 and minus on row 1 takes the jutti from 2 to
        // 1, so the total becomes 2 x 1899 + 1199 = 4997.
        cartRow(cart, 0).findViewById(R.id.plus_iv).performClick();
        cartRow(cart, 1).findViewById(R.id.minus_iv).performClick();
        assertEquals("[20011x2, 20082x1]", storedLines().toString());
        assertTrue(BehindGate.texts(cart).contains(PriceFormatter.formatPrice(2 * 1899f + 1199f)));

        // Minus on a line at quantity 1 asks before removing it; confirming drops the jutti,
        // leaving 2 x 1899 = 3798.
        cartRow(cart, 1).findViewById(R.id.minus_iv).performClick();
        confirmPopup();
        assertEquals("[20011x2]", storedLines().toString());
        texts = BehindGate.texts(cart);
        assertTrue(texts.toString(), !texts.contains("Punjabi Jutti"));
        assertTrue(texts.toString(), texts.contains(PriceFormatter.formatPrice(2 * 1899f)));
    }

    @Test
    public void rowsActOnTheirOwnLineAfterAnEarlierLineIsRemoved() throws Exception {
        loadStore();
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 2499f, 1, 4),
                line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5),
                line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8));
        CartActivity cart = openCart();

        // Removing row 0 shifts the jutti to row 0 and the dupatta to row 1; each plus must then
        // act on the line now shown in that row, giving 20082x2 and 20041x2.
        cartRow(cart, 0).findViewById(R.id.minus_iv).performClick();
        confirmPopup();
        cartRow(cart, 0).findViewById(R.id.plus_iv).performClick();
        cartRow(cart, 1).findViewById(R.id.plus_iv).performClick();

        assertEquals("[20082x2, 20041x2]", storedLines().toString());
    }

    @Test
    public void clearCartEmptiesTheCartAfterConfirming() throws Exception {
        loadStore();
        // Sets empty_cart in the shared default pages JSON before the cart opens, which brings up
        // the clear-cart prompt and button.
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("empty_cart", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5));
        CartActivity cart = openCart();

        assertTrue(BehindGate.texts(cart).contains("Clear your cart?"));
        cart.findViewById(R.id.empty_cart_button).performClick();
        confirmPopup();

        assertEquals("[]", storedLines().toString());
        assertTrue(BehindGate.texts(cart).contains("Your cart is empty"));
        // Once the cart is empty, the checkout button reads start_shopping_button_title instead.
        assertEquals(cart.getString(R.string.start_shopping_button_title),
                ((Button) cart.findViewById(R.id.checkout_button)).getText().toString());
    }

    @Test
    public void refreshDropsLinesOutOfStockAndLowersPricesToTheStores() throws Exception {
        loadStore();
        // With refresh on, the kurta seeded at 2099 is expected to drop to the store's 1899, and
        // the dupatta is expected to be removed.
        FeatureFlags.refreshCartEnabled = true;
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 2099f, 2499f, 1, 4),
                line("1006", "20061", "Default Title", "Chiffon Embroidered Dupatta", 1299f, 1299f, 1, 3));
        CartActivity cart = openCart();

        // Refreshing finishes after the screen opens, so the test waits for the dupatta to
        // disappear before checking the stored lines and the price.
        assertTrue(BehindGate.waitFor(() -> !BehindGate.texts(cart).contains("Chiffon Embroidered Dupatta")));
        assertEquals("[20011x1]", storedLines().toString());
        assertTrue(BehindGate.texts(cart).contains(PriceFormatter.formatPrice(1899f)));
    }

    @Test
    public void refreshedTotalsTakeThePricesOfTheLinesEncodedVariants() throws Exception {
        CheckoutSteps.loadStoreWithRefreshedKurtas();
        CartActivity cart = openCart();
        // Totals are read only after refreshedItems is filled, since they must reflect the
        // refreshed variant prices.
        assertTrue(BehindGate.waitFor(() -> cart.refreshedItems.size() > 0));

        assertEquals("₹8297.00", ((TextView) cart.findViewById(R.id.mrp_total_textview)).getText().toString());
        assertEquals("-₹0.00", ((TextView) cart.findViewById(R.id.discount_total_textview)).getText().toString());
    }

    @Test
    public void aRefreshedTierOfTheBackendHoldsFromItsQuantityUp() throws Exception {
        loadStore();
        // Here refresh is switched on through addonflags in the loaded config instead of the
        // static flag.
        BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("refreshCartEnabled", true));
        addToCart(line("1007", "20071", "", "Embroidered Potli Bag", 699f, 899f, 3, 10));
        CartActivity cart = openCart();
        TextView payable = cart.findViewById(R.id.bottom_total_textview);
        // Three bags at 699 would be 2097; the expected 1797 is 3 x 599, the tier price the
        // refresh applies at this quantity.
        assertTrue(payable.getText().toString(), BehindGate.waitFor(() -> payable.getText().toString().equals("₹1797.00")));

        cartRow(cart, 0).findViewById(R.id.minus_iv).performClick();
        // Dropping to 2 falls below the tier, so the price goes back to 2 x 699 = 1398.
        assertEquals("₹1398.00", payable.getText().toString());
    }

    @Test
    public void quantityBreakTierIsSavedWithTheLine() throws Exception {
        loadStore();
        FeatureFlags.refreshCartEnabled = true;
        FeatureFlags.quantityBreaksEnabled = true;
        QuantityBreakConfig.enabled = true;
        addToCart(line("1009", "20091", "Set of 4", "Table Coasters", 499f, 499f, 2, 20));
        CartActivity cart = openCart();
        // Waits until checkout is enabled and the refresh has filled refreshedItems, so the plus
        // acts on refreshed lines.
        assertTrue(BehindGate.waitFor(() -> cart.findViewById(R.id.checkout_button).isEnabled() && cart.refreshedItems.size() > 0));

        cartRow(cart, 0).findViewById(R.id.plus_iv).performClick();

        assertTrue(BehindGate.texts(cart).contains(PriceFormatter.formatPrice(3 * 449f)));
        // Going from 2 to 3 reaches the tier: the total becomes 3 x 449, and the stored line
        // changes to variant 20092 at quantity 3.
        assertEquals("[20092x3]", storedLines().toString());
    }

    @Test
    public void termsBoxShowsTheStoresTermsBesideIt() throws Exception {
        loadStore();
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("tc_checkbox_enabled", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        assertTrue(cart.findViewById(R.id.terms_conditions_check_box).isShown());
        ShadowWebView.LoadDataWithBaseURL terms = shadowOf((WebView) cart.findViewById(R.id.terms_webview)).getLastLoadDataWithBaseURL();
        // The terms web view must have been loaded with data holding the store's terms text.
        assertTrue(terms != null && terms.data.contains("terms and conditions"));
    }
}
