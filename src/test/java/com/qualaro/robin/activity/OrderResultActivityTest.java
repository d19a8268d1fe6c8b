/*
 * Checks the pages a card payment ends on. paymentEndsAt builds the cart and the current order,
 * then opens the browser on a payment URL. It calls the web client's onPageStarted with the
 * payment system's result URL, as a redirect would, and the browser must finish and hand over the
 * result page it starts. The success page empties the cart when done is pressed, while the failure
 * page keeps it. Both lead home with FLAG_ACTIVITY_CLEAR_TOP set.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderResultActivityTest {

    @After
    public void stopServer() {
        // STORE_PLATFORM is static and paymentEndsAt changes it, so it is set back after each
        // test.
        AppConstants.STORE_PLATFORM = "Shopify";
        StandInServer.stop();
    }

    /**
     * The payment page of an order the payment service took (id 5002, one kurta), as the gateway
     * list opens it, reaching the payment system's result page of that name.
     */
    private static Activity paymentEndsAt(String result) throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        AppConstants.STORE_PLATFORM = "WooCommerce";
        CheckoutSteps.addToCart(CheckoutSteps.line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 1, 4));
        Order order = new Order();
        order.setOrderedItems(CheckoutSteps.storedCart());
        order.setTotalPrice(1899f);
        // The same id appears in both URLs and is checked as the order number on the success page.
        order.setOrderID("5002");
        FeatureFlags.setCurrentOrder(order);
        BrowserActivity browser = BehindGate.open(new Intent(MyApplication.getInstance(), BrowserActivity.class)
                .putExtra("url", "https://payments.example/pay/card?orderid=5002").putExtra("screenName", "Card"), shown -> true);
        WebView page = browser.findViewById(R.id.webview);

        // Calling the client directly simulates the redirect; the result path segment picks the
        // success or the failure page.
        shadowOf(page).getWebViewClient().onPageStarted(page,
                "https://checkout-payment-system.herokuapp.com/orders/" + result + "?orderid=5002", null);

        assertTrue(browser.isFinishing());
        return BehindGate.openNextStarted(shown -> true);
    }

    private static void assertHomeOpened() {
        Intent home = BehindGate.nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home must come with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing home are
        // cleared.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void paidOrderIsConfirmedWithItsNumberAndItemsAndDoneEmptiesTheCartOnTheWayHome() throws Exception {
        Activity success = paymentEndsAt("success");

        assertTrue(success instanceof OrderSuccessActivity);
        assertTrue(BehindGate.shows(success, "#5002"));
        assertTrue(BehindGate.shows(success, "Phulkari Embroidered Kurta"));
        success.findViewById(R.id.done_button).performClick();

        assertEquals(0, CheckoutSteps.storedCart().size());
        assertHomeOpened();
    }

    @Test
    public void failedPaymentGivesTheSupportAddressAndKeepsTheCart() throws Exception {
        Activity failure = paymentEndsAt("failure");

        assertTrue(failure instanceof OrderFailureActivity);
        assertTrue(BehindGate.shows(failure, "Your order could not be placed. For help, write to support@example.com"));
        failure.onBackPressed();

        assertHomeOpened();
        // A failed payment leaves the single cart line in place.
        assertEquals(1, CheckoutSteps.storedCart().size());
    }
}
