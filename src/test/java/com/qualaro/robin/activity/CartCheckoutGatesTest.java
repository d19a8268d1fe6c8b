/*
 * Checks what holds back or lets through the cart's checkout button: checkout closed by the store,
 * a minimum order value, an empty cart, no network and an unticked terms box. Each test loads the
 * store without delivery pickers, edits cart_page flags or config in the shared default pages
 * JSON, seeds lines and opens the cart. Tests treat a null result from checkout(cart) as the cart
 * going nowhere, and otherwise check the intent it returns.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.cartRow;
import static com.qualaro.robin.activity.CheckoutSteps.checkout;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStoreWithoutDeliveryPickers;
import static com.qualaro.robin.activity.CheckoutSteps.openCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import app.core.model.AppConstants;

import com.qualaro.phulkari.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartCheckoutGatesTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Returns one part of cart_page in the shared default pages JSON; values put into it apply to
     * the cart opened afterwards in the same test.
     */
    private static JSONObject cartPage(String part) throws Exception {
        return AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject(part);
    }

    @Test
    public void checkoutClosedByTheStoreShowsItsTextAndGoesNowhere() throws Exception {
        loadStoreWithoutDeliveryPickers();
        cartPage("flags").put("checkout_disabled", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, "Checkout is closed for now."));
    }

    @Test
    public void orderBelowTheMinimumValueIsHeldBackUntilItIsReached() throws Exception {
        loadStoreWithoutDeliveryPickers();
        cartPage("flags").put("cartMinValuePopupEnabled", true);
        // One jutti at 1199 is below the 2000 minimum; after plus makes it 2 x 1199 = 2398,
        // checkout goes to LoginActivity with source "cart".
        cartPage("config").put("min_order_value", 2000);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, "Add a little more to your cart."));

        // The minimum-value popup is dismissed first, so the plus button below can be reached.
        ShadowDialog.getLatestDialog().dismiss();
        cartRow(cart, 0).findViewById(R.id.plus_iv).performClick();
        Intent next = checkout(cart);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cart", next.getStringExtra("source"));
    }

    @Test
    public void emptyCartButtonTakesTheShopperHome() throws Exception {
        loadStoreWithoutDeliveryPickers();
        CartActivity cart = openCart();

        // No lines were added, so the checkout button leads home instead.
        Intent next = checkout(cart);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Masking checks that FLAG_ACTIVITY_CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void withoutNetworkTheRetryDialogRepeatsTheCheckout() throws Exception {
        loadStoreWithoutDeliveryPickers();
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();
        ConnectivityManager connectivity = (ConnectivityManager) cart.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before retrying.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertNull(checkout(cart));

        // The network is restored before retry is tapped; idling the main looper runs the repeated
        // checkout, which then starts login.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }

    @Test
    public void termsMustBeAcceptedWhenNoDeliveryOptionIsOn() throws Exception {
        loadStoreWithoutDeliveryPickers();
        // With the terms box on, checkout is held back until the box is ticked, and then it leads
        // to login.
        cartPage("flags").put("tc_checkbox_enabled", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        assertNull(checkout(cart));
        assertTrue(BehindGate.shows(cart, "Please accept the terms and conditions to check out."));

        ((CheckBox) cart.findViewById(R.id.terms_conditions_check_box)).setChecked(true);
        assertEquals(LoginActivity.class.getName(), checkout(cart).getComponent().getClassName());
    }
}
