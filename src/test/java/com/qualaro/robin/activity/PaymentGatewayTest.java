/*
 * Drives a full checkout under Robolectric for a store whose platform is switched away from the
 * default. Two lines are put in the cart, the shopper logs in, and the summary's pay button opens
 * a gateway chooser. The order that the payment service received is then read back and compared
 * line by line, and the first gateway's page is followed through to the success screen. The
 * platform is a static value, so it is put back after each test.
 */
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
import app.core.model.Product2;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.phulkari.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayTest {

    @After
    public void stopServer() {
        // The test sets this static value to "StoreHippo"; restoring "Shopify" here keeps that
        // value out of later tests in the same run.
        AppConstants.STORE_PLATFORM = "Shopify";
        StandInServer.stop();
    }

    /** The order as the payment service keeps it, read as the orders screen's reorder reads it. */
    private static JSONObject pushedOrder(String orderId) {
        // The callback fills this holder from outside the test's own flow, and the wait below
        // polls it; it stays null until onSuccess stores the "order" object.
        AtomicReference<JSONObject> order = new AtomicReference<>();
        ApiClient.get(AppConstants.BASE_API_URL + "/v1/getOrdersById?appid=" + AppConstants.APP_ID + "&order_id=" + orderId,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        order.set(result.optJSONObject("order"));
                    }
                });
        // Fails here if no order arrives within BehindGate's wait, so callers never get null back.
        assertTrue(BehindGate.waitFor(() -> order.get() != null));
        return order.get();
    }

    /** The order's lines as product, sku, quantity x price. */
    private static List<String> lines(JSONObject order) throws JSONException {
        List<String> lines = new ArrayList<>();
        JSONArray items = order.getJSONArray("line_items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A line renders as, e.g., "1001 RT-K1-S 1x1899.0"; getString gives the text form of
            // numeric JSON values, so a price held as 1899.0 reads "1899.0".
            lines.add(item.getString("product_id") + " " + item.getString("sku") + " " + item.getString("quantity") + "x" + item.getString("price"));
        }
        return lines;
    }

    @Test
    public void orderOfAnotherPlatformIsPushedToThePaymentServiceAndPaidThroughTheChosenGateway() throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        // Set after the store has loaded, so the checkout below runs under this platform rather
        // than the default restored in stopServer.
        AppConstants.STORE_PLATFORM = "StoreHippo";
        Product2 kurta = CheckoutSteps.line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 1, 4);
        Product2 jutti = CheckoutSteps.line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5);
        // SKUs are set so that the pushed order's lines can be matched by SKU further down.
        kurta.setSku("RT-K1-S");
        jutti.setSku("RT-J1-38");
        CheckoutSteps.addToCart(kurta, jutti);

        CheckoutSteps.checkoutFromCart();
        // With no one logged in, checkout opens the login screen first; the order summary is
        // started only after login finishes.
        LoginActivity login = BehindGate.openNextStarted(shown -> true);
        AccountSteps.logIn(BrowseViews.root(login), "asha@example.com", "asha-pass-1");
        assertTrue(BehindGate.waitFor(login::isFinishing));
        OrderSummaryActivity summary = BehindGate.openNextStarted(shown -> true);
        assertTrue(BehindGate.shows(summary, "12 Lawrence Road"));
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // 1899 x 1 for the kurta plus 1199 x 2 for the juttis gives 4297.
        assertEquals("Make Payment - ₹4297.00", pay.getText().toString());

        pay.performClick();
        // The chooser is a dialog; the wait also requires its gateway list, so some other dialog
        // appearing first is not taken for it.
        assertTrue(BehindGate.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.gateway_list) != null));
        Dialog gateways = ShadowDialog.getLatestDialog();
        ListView rows = gateways.findViewById(R.id.gateway_list);
        assertEquals(2, rows.getAdapter().getCount());
        // By the time the chooser shows, the current order has an id that the payment service
        // already knows; pushedOrder fetches that order back by this id.
        String orderId = FeatureFlags.getCurrentOrder().getOrderID();
        JSONObject pushed = pushedOrder(orderId);
        assertEquals("4297.0", pushed.getString("total_price"));
        assertEquals("[1001 RT-K1-S 1x1899.0, 1008 RT-J1-38 2x1199.0]", lines(pushed).toString());
        // The first row is the UPI gateway: it starts BrowserActivity at the gateway URL carrying
        // the order id, with "UPI" as the screen name.
        rows.getChildAt(0).performClick();

        Intent page = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://payments.example/pay/upi?orderid=" + orderId, page.getStringExtra("url"));
        assertEquals("UPI", page.getStringExtra("screenName"));
        BrowserActivity browser = BehindGate.open(page, shown -> true);
        WebView web = browser.findViewById(R.id.webview);
        // Reporting a page start on the success URL is what the browser's WebViewClient reacts to:
        // it finishes the browser and opens the order success screen.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://checkout-payment-system.herokuapp.com/orders/success?orderid=" + orderId, null);

        assertTrue(browser.isFinishing());
        OrderSuccessActivity success = BehindGate.openNextStarted(shown -> true);
        assertTrue(BehindGate.shows(success, "#" + orderId));
        assertTrue(BehindGate.shows(success, "Phulkari Embroidered Kurta"));
    }
}
