package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.core.data.db.CartRepository;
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
        AppConstants.STORE_PLATFORM = "Shopify";
        StandInServer.stop();
    }

    /**
     * The payment page of an order the payment service took (id 5002, one kurta), as the gateway
     * list opens it, reaching the payment system's result page of that name.
     */
    private static Activity paymentEndsAt(String result) throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        AppConstants.STORE_PLATFORM = "WooCommerce";
        CheckoutSteps.addToCart("1001", "20011", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 1);
        Order order = new Order();
        order.setOrderedItems(CartRepository.getCartItems(MyApplication.getInstance().database, ""));
        order.setTotalPrice(1899f);
        order.setOrderID("5002");
        FeatureFlags.setCurrentOrder(order);
        BrowserActivity browser = CheckoutSteps.show(new Intent(MyApplication.getInstance(), BrowserActivity.class)
                .putExtra("url", "https://payments.example/pay/card?orderid=5002").putExtra("screenName", "Card"));
        WebView page = browser.findViewById(R.id.webview);

        shadowOf(page).getWebViewClient().onPageStarted(page,
                "https://checkout-payment-system.herokuapp.com/orders/" + result + "?orderid=5002", null);

        assertTrue(browser.isFinishing());
        return CheckoutSteps.showNext(browser);
    }

    private static void assertHomeOpenedFrom(Activity screen) {
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void paidOrderIsConfirmedWithItsNumberAndItemsAndDoneEmptiesTheCartOnTheWayHome() throws Exception {
        Activity success = paymentEndsAt("success");

        assertTrue(success instanceof OrderSuccessActivity);
        assertTrue(BehindGate.texts(success).contains("#5002"));
        assertTrue(BehindGate.texts(success).contains("Phulkari Embroidered Kurta"));
        success.findViewById(R.id.done_button).performClick();

        assertEquals(0, CheckoutSteps.cartLines());
        assertHomeOpenedFrom(success);
    }

    @Test
    public void failedPaymentGivesTheSupportAddressAndKeepsTheCart() throws Exception {
        Activity failure = paymentEndsAt("failure");

        assertTrue(failure instanceof OrderFailureActivity);
        assertTrue(BehindGate.texts(failure).contains("Your order could not be placed. For help, write to support@example.com"));
        failure.onBackPressed();

        assertHomeOpenedFrom(failure);
        assertEquals(1, CheckoutSteps.cartLines());
    }
}
