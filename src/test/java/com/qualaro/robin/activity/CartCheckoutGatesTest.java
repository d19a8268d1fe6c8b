package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CartActivityTest.addToCart;
import static com.qualaro.robin.activity.CartActivityTest.line;
import static com.qualaro.robin.activity.CartActivityTest.loadStore;
import static com.qualaro.robin.activity.CartActivityTest.openCart;
import static com.qualaro.robin.activity.CartActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartCheckoutGatesTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static JSONObject cartPage(String part) throws Exception {
        return AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject(part);
    }

    private static void checkout(CartActivity cart) {
        cart.findViewById(R.id.checkout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void loadStoreWithoutDeliveryOptions() throws Exception {
        loadStore();
        FeatureFlags.deliveryRegionEnabled = false;
        FeatureFlags.deliverySlotEnabled = false;
    }

    @Test
    public void checkoutClosedByTheStoreShowsItsTextAndGoesNowhere() throws Exception {
        loadStoreWithoutDeliveryOptions();
        cartPage("flags").put("checkout_disabled", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        checkout(cart);

        assertTrue(BehindGate.texts(cart).contains("Checkout is closed for now."));
        assertNull(nextStarted());
    }

    @Test
    public void orderBelowTheMinimumValueIsHeldBackUntilItIsReached() throws Exception {
        loadStoreWithoutDeliveryOptions();
        cartPage("flags").put("cartMinValuePopupEnabled", true);
        cartPage("config").put("min_order_value", 2000);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        checkout(cart);
        assertTrue(BehindGate.texts(cart).contains("Add a little more to your cart."));
        assertNull(nextStarted());

        ShadowDialog.getLatestDialog().dismiss();
        row(cart, 0).findViewById(R.id.plus_iv).performClick();
        checkout(cart);
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cart", next.getStringExtra("source"));
    }

    @Test
    public void emptyCartButtonTakesTheShopperHome() throws Exception {
        loadStoreWithoutDeliveryOptions();
        CartActivity cart = openCart();

        checkout(cart);

        Intent next = nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void withoutNetworkTheRetryDialogRepeatsTheCheckout() throws Exception {
        loadStoreWithoutDeliveryOptions();
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();
        ConnectivityManager connectivity = (ConnectivityManager) cart.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        checkout(cart);
        assertNull(nextStarted());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void termsMustBeAcceptedWhenNoDeliveryOptionIsOn() throws Exception {
        loadStoreWithoutDeliveryOptions();
        cartPage("flags").put("tc_checkbox_enabled", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();

        checkout(cart);
        assertNull(nextStarted());

        ((CheckBox) cart.findViewById(R.id.terms_conditions_check_box)).setChecked(true);
        checkout(cart);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
