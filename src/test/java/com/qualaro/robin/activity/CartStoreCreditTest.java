/*
 * Checks redeeming store credit from the cart for a signed-in customer holding 250 points. The
 * sign-in helper loads the store with delivery pickers off and waits for the reward balance;
 * redeem ticks or clears the cart's checkbox and waits for the checkout button; pointsLeft reloads
 * the balance from the backend. The discount code a redemption yields is kept in the static
 * OrderSummaryActivity.couponCode, which the checkout URL and the order summary then use.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.checkout;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStoreWithoutDeliveryPickers;
import static com.qualaro.robin.activity.CheckoutSteps.openCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.network.ApiClient;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PriceFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartStoreCreditTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Asha signs in as the login screen signs her in, her store credit loaded with it. */
    private static void signInAsha() throws Exception {
        loadStoreWithoutDeliveryPickers();
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        // The reward balance arrives after sign-in, so the cart is opened only once it is there
        // and the credit checkbox can show.
        assertTrue(BehindGate.waitFor(() -> UserSession.getCurrentUser().currentRewardPoints != null));
    }

    private static void redeem(CartActivity cart, boolean checked) {
        ((CheckBox) cart.findViewById(R.id.check_box)).setChecked(checked);
        // The wait's result is not asserted here, so a button that stays disabled fails at the
        // caller's next check instead.
        BehindGate.waitFor(() -> cart.findViewById(R.id.checkout_button).isEnabled());
    }

    private static float pointsLeft() {
        // Clearing the cached balance first makes the wait see the value fetched by syncRewards
        // rather than the old one.
        UserSession.getCurrentUser().currentRewardPoints = null;
        ApiClient.syncRewards();
        assertTrue(BehindGate.waitFor(() -> UserSession.getCurrentUser().currentRewardPoints != null));
        return UserSession.getCurrentUser().currentRewardPoints;
    }

    @Test
    public void storeCreditTickedInTheCartGoesToCheckoutAsADiscountCode() throws Exception {
        signInAsha();
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.checkbox_rewards).getVisibility());
        // All 250 points fit under the 1199 cart, so the wording offers all of them.
        assertTrue(BehindGate.shows(cart, "Use all " + PriceFormatter.formatPriceRoundedDown(250f) + " points of store credit"));

        redeem(cart, true);
        String code = OrderSummaryActivity.couponCode;
        assertTrue(code, code.startsWith("CREDIT-"));
        // Redeeming the full 250 leaves 0 on the backend.
        assertEquals(0f, pointsLeft(), 0f);

        checkout(cart);
        assertTrue(FeatureFlags.getCurrentOrder().shopifyWebCheckoutURL.contains("&discount=" + code));

        redeem(cart, false);
        // Clearing the box removes the code, leaving the static field empty.
        assertEquals("", OrderSummaryActivity.couponCode);
    }

    @Test
    public void creditRedeemedIsCappedAtTheCartTotal() throws Exception {
        signInAsha();
        addToCart(line("1007", "20071", "Default Title", "Embroidered Potli Bag", 200f, 200f, 1, 3));
        CartActivity cart = openCart();
        // A 200 cart caps the offer at 200 of the 250 points, and 250 less 200 leaves the 50
        // checked below.
        assertTrue(BehindGate.shows(cart, "Use " + PriceFormatter.formatPriceRoundedDown(200f) + " of your "
                + PriceFormatter.formatPriceRoundedDown(250f) + " points of store credit"));

        redeem(cart, true);

        assertTrue(OrderSummaryActivity.couponCode.startsWith("CREDIT-"));
        assertEquals(50f, pointsLeft(), 0f);
    }

    @Test
    public void creditTheStoreRefusesLeavesNoDiscountCode() throws Exception {
        signInAsha();
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();
        redeem(cart, true);
        redeem(cart, false);

        redeem(cart, true);

        assertEquals("", OrderSummaryActivity.couponCode);
        assertTrue(cart.findViewById(R.id.checkout_button).isEnabled());
    }

    @Test
    public void storeCreditCodeComesOffTheOrderSummaryTotal() throws Exception {
        signInAsha();
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));
        CartActivity cart = openCart();
        redeem(cart, true);

        OrderSummaryActivity summary = BehindGate.open(checkout(cart), shown -> true);

        // 1199 less 250 of store credit, plus Standard shipping 50
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // The total is polled because the summary fills its pay button only after loading.
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹999.00")));
    }
}
