package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.session.CustomerAuth;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GuestCheckoutTest {

    @After
    public void stopServer() {
        UserSession.logoutUser();
        StandInServer.stop();
    }

    @Test
    public void guestFromTheCartsLoginGoesStraightToTheWebCheckoutOfTheCart() throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        FeatureFlags.nativeCheckoutEnabled = true;
        FeatureFlags.guestCheckoutEnabled = true;
        CheckoutSteps.addToCart("1001", "20011", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 1);

        LoginActivity login = CheckoutSteps.showNext(CheckoutSteps.checkoutFromCart());
        View guest = login.findViewById(R.id.guest_button);
        assertEquals(View.VISIBLE, guest.getVisibility());
        guest.performClick();

        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://127.0.0.1:18080/cart/20011:1,?&channel_id=1&channel=mobile_app&os=android"
                + "&note=&access_token=storefront-token&locale=en", web.getStringExtra("url"));
    }

    @Test
    public void guestsAddressNamesTheCustomerAndBecomesTheDeliveryAddressOfTheOrderSummary() throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        FeatureFlags.nativeCheckoutEnabled = true;
        CheckoutSteps.addToCart("1001", "20011", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 1);
        // The cart hands its order on and asks the signed-out shopper to log in
        CheckoutSteps.checkoutFromCart();
        // RegisterActivity's guest sign-up: no name, a generated password
        String email = "guest" + System.nanoTime() + "@example.com";
        CustomerAuth.register("", "", email, "Gq7rT2mX9k", new ApiCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession result) {
            }
        });
        assertTrue(BehindGate.waitFor(() -> UserSession.getCurrentUser() != null));

        NewAddressActivity form = CheckoutSteps.show(new Intent(MyApplication.getInstance(), NewAddressActivity.class)
                .putExtra("userDetail", "New User").putExtra("guestcheckout", true).putExtra("source", "cart"));
        TextView country = form.findViewById(R.id.country_textview);
        assertTrue(BehindGate.waitFor(() -> country.getText().length() > 0));
        type(form, R.id.first_name_edittext, "Harleen");
        type(form, R.id.last_name_edittext, "Sandhu");
        type(form, R.id.address_edittext, "9 Court Road");
        type(form, R.id.city_edittext, "Amritsar");
        type(form, R.id.state_edittext, "Punjab");
        type(form, R.id.postal_code_edittext, "143001");
        type(form, R.id.phone_edittext, "9812345678");
        form.findViewById(R.id.save_button).performClick();

        assertTrue(BehindGate.waitFor(() -> "Harleen Sandhu".equals(UserSession.getCurrentUser().name)
                && UserSession.getCurrentUser().defaultAddress != null));
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.ok_button_layout).performClick();
        OrderSummaryActivity summary = CheckoutSteps.showNext(form);
        assertTrue(BehindGate.texts(summary).contains("9 Court Road"));
        TextView pay = summary.findViewById(R.id.complete_order_button);
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹1949.00")));
    }

    private static void type(NewAddressActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }
}
