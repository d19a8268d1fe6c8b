package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayTest {

    @After
    public void stopServer() {
        AppConstants.STORE_PLATFORM = "Shopify";
        StandInServer.stop();
    }

    @Test
    public void orderOfAnotherPlatformIsPushedToThePaymentServiceAndPaidThroughTheChosenGateway() throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        AppConstants.STORE_PLATFORM = "StoreHippo";
        CheckoutSteps.addToCart(CheckoutSteps.line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 1, 4));

        CheckoutSteps.checkoutFromCart();
        LoginActivity login = BehindGate.openNextStarted(shown -> true);
        AccountSteps.logIn(BrowseViews.root(login), "asha@example.com", "asha-pass-1");
        assertTrue(BehindGate.waitFor(login::isFinishing));
        OrderSummaryActivity summary = BehindGate.openNextStarted(shown -> true);
        assertTrue(BehindGate.shows(summary, "12 Lawrence Road"));
        TextView pay = summary.findViewById(R.id.complete_order_button);
        assertEquals("Make Payment - ₹1899.00", pay.getText().toString());

        pay.performClick();
        assertTrue(BehindGate.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.gateway_list) != null));
        Dialog gateways = ShadowDialog.getLatestDialog();
        ListView rows = gateways.findViewById(R.id.gateway_list);
        assertEquals(2, rows.getAdapter().getCount());
        String orderId = FeatureFlags.getCurrentOrder().getOrderID();
        rows.getChildAt(0).performClick();

        Intent page = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://payments.example/pay/upi?orderid=" + orderId, page.getStringExtra("url"));
        assertEquals("UPI", page.getStringExtra("screenName"));
        BrowserActivity browser = BehindGate.open(page, shown -> true);
        WebView web = browser.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://checkout-payment-system.herokuapp.com/orders/success?orderid=" + orderId, null);

        assertTrue(browser.isFinishing());
        OrderSuccessActivity success = BehindGate.openNextStarted(shown -> true);
        assertTrue(BehindGate.shows(success, "#" + orderId));
        assertTrue(BehindGate.shows(success, "Phulkari Embroidered Kurta"));
    }
}
