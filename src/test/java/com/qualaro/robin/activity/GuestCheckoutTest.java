/*
 * Checks guest checkout for a store with native and guest checkout enabled and one kurta in the
 * cart, where checking out while signed out opens the login screen. One test takes the guest
 * button straight to the web checkout of the cart. The other signs up a guest without a name,
 * fills the address form and follows it into the order summary. The After method logs the user out
 * and stops the server, so one test's session does not carry into the next.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.type;
import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.model.FeatureFlags;
import app.core.model.UserSession;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GuestCheckoutTest {

    @After
    public void stopServer() {
        UserSession.logoutUser();
        StandInServer.stop();
    }

    /**
     * The store with native checkout and guest checkout (as its config serves them) and one kurta in
     * the cart, whose checkout asks the signed-out shopper to log in.
     */
    private static LoginActivity loginOfTheCartsCheckout() throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        // Assigned after the store loads, so this value holds whatever the loaded config set.
        FeatureFlags.nativeCheckoutEnabled = true;
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 1, 4));
        CheckoutSteps.checkoutFromCart();
        // The predicate accepts the login screen as soon as it opens.
        return BehindGate.openNextStarted(shown -> true);
    }

    @Test
    public void guestFromTheCartsLoginGoesStraightToTheWebCheckoutOfTheCart() throws Exception {
        LoginActivity login = loginOfTheCartsCheckout();
        View guest = login.findViewById(R.id.guest_button);
        // The guest button must be visible, or clicking it would prove nothing.
        assertEquals(View.VISIBLE, guest.getVisibility());
        guest.performClick();

        Intent web = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        // The cart path lists variant:quantity pairs, here 20011:1 from the single kurta line. The
        // channel, OS, an empty note, the storefront token and the locale follow it.
        assertEquals("https://127.0.0.1:18080/cart/20011:1,?&channel_id=1&channel=mobile_app&os=android"
                + "&note=&access_token=storefront-token&locale=en", web.getStringExtra("url"));
    }

    @Test
    public void guestsAddressNamesTheCustomerAndBecomesTheDeliveryAddressOfTheOrderSummary() throws Exception {
        loginOfTheCartsCheckout();
        // RegisterActivity's guest sign-up: no name
        AccountSteps.signUpNew("", "");

        // The address form is opened with the guest flags directly. It is used only once the
        // country field is filled, so typing lands on a ready form.
        NewAddressActivity form = BehindGate.open(new Intent(MyApplication.getInstance(), NewAddressActivity.class)
                .putExtra("userDetail", "New User").putExtra("guestcheckout", true).putExtra("source", "cart"),
                shown -> ((TextView) shown.findViewById(R.id.country_textview)).getText().length() > 0);
        type(root(form), R.id.first_name_edittext, "Harleen");
        type(root(form), R.id.last_name_edittext, "Sandhu");
        type(root(form), R.id.address_edittext, "9 Court Road");
        type(root(form), R.id.city_edittext, "Amritsar");
        type(root(form), R.id.state_edittext, "Punjab");
        type(root(form), R.id.postal_code_edittext, "143001");
        type(root(form), R.id.phone_edittext, "9812345678");
        form.findViewById(R.id.save_button).performClick();

        // Saving names the customer from the first and last name fields and sets the address as
        // default. Both are awaited because saving goes through the backend.
        assertTrue(BehindGate.waitFor(() -> "Harleen Sandhu".equals(UserSession.getCurrentUser().name)
                && UserSession.getCurrentUser().defaultAddress != null));
        // A popup follows saving and must be confirmed before the order summary starts.
        BrowseViews.confirmPopup();
        OrderSummaryActivity summary = BehindGate.openNextStarted(shown -> true);
        // The summary's delivery address is the one just typed.
        assertTrue(BehindGate.shows(summary, "9 Court Road"));
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // The button label is awaited because it changes after the summary opens. The 1949.00
        // total is 50 more than the kurta's 1899, an amount the summary adds.
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹1949.00")));
    }
}
