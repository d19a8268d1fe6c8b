package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.data.db.CartRepository;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MultiVendorActivityTest {

    @After
    public void stopServer() {
        FeatureFlags.multiVendorCheckoutEnabled = false;
        StandInServer.stop();
    }

    @Test
    public void eachVendorIsCheckedOutAloneAndItsPurchaseLeavesTheOtherVendorsLinesInTheCart() throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        FeatureFlags.nativeCheckoutEnabled = true;
        FeatureFlags.multiVendorCheckoutEnabled = true;
        CheckoutSteps.signIn("asha@example.com", "asha-pass-1");
        CheckoutSteps.addToCart("1001", "20011", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 2);
        CheckoutSteps.addToCart("1004", "20041", "Bagh Phulkari Dupatta", "Patiala Weaves", 2799f, 1);

        MultiVendorActivity vendors = CheckoutSteps.showNext(CheckoutSteps.checkoutFromCart());
        ListView groups = vendors.findViewById(R.id.vendorgroup_listview);
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Sold by: Patiala Weaves", ((TextView) groups.getChildAt(1).findViewById(R.id.tvVendorName)).getText().toString());

        groups.getChildAt(1).findViewById(R.id.multivendor_checkout_button).performClick();
        OrderSummaryActivity summary = CheckoutSteps.showNext(vendors);
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // The dupatta alone: 2799 plus Standard shipping 50
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹2849.00")));
        assertTrue(BehindGate.texts(summary).contains("Bagh Phulkari Dupatta"));
        assertTrue(!BehindGate.texts(summary).contains("Phulkari Embroidered Kurta"));

        pay.performClick();
        Intent payment = shadowOf(summary).getNextStartedActivity();
        BrowserActivity browser = CheckoutSteps.show(payment);
        WebView page = browser.findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().onPageFinished(page, payment.getStringExtra("url").replace("?key", "/thank_you?key"));

        assertEquals(1, CheckoutSteps.cartLines());
        assertEquals("1001", CartRepository.getCartItems(MyApplication.getInstance().database, "").get(0).getProductID());
    }

    @Test
    public void vendorTotalCountsTheQuantityOfEachLine() throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        FeatureFlags.nativeCheckoutEnabled = true;
        FeatureFlags.multiVendorCheckoutEnabled = true;
        AppConstants.DISABLE_SHIPPING_RATES = true;
        CheckoutSteps.signIn("asha@example.com", "asha-pass-1");
        CheckoutSteps.addToCart("1001", "20011", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 2);
        CheckoutSteps.addToCart("1004", "20041", "Bagh Phulkari Dupatta", "Patiala Weaves", 2799f, 1);
        try {
            MultiVendorActivity vendors = CheckoutSteps.showNext(CheckoutSteps.checkoutFromCart());
            ListView groups = vendors.findViewById(R.id.vendorgroup_listview);
            groups.getChildAt(0).findViewById(R.id.multivendor_checkout_button).performClick();
            OrderSummaryActivity summary = CheckoutSteps.showNext(vendors);
            assertTrue(BehindGate.waitFor(() -> FeatureFlags.getCurrentOrder().checkoutID != null));

            assertEquals("Make Payment - ₹3798.00", ((TextView) summary.findViewById(R.id.complete_order_button)).getText().toString());
        } finally {
            AppConstants.DISABLE_SHIPPING_RATES = false;
        }
    }
}
