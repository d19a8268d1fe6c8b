/*
 * Checks multi-vendor checkout. A signed-in cart with lines from two vendors opens a screen with
 * one group per vendor, and each group checks out alone. Paying for one group removes its lines
 * from the stored cart and keeps the other vendor's lines. vendorsOfTheCart builds the whole state
 * through static flags. The teardown turns multi-vendor checkout and the shipping-rates switch
 * back off before stopping the server.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.storedCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;

import com.qualaro.phulkari.R;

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
        AppConstants.DISABLE_SHIPPING_RATES = false;
        StandInServer.stop();
    }

    /**
     * Asha signed in, two kurtas of Rang Threads and a dupatta of Patiala Weaves in the cart: its
     * vendors, as its checkout opens them; the store's shipping rates on or off.
     */
    private static MultiVendorActivity vendorsOfTheCart(boolean shippingRates) throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        // The constant disables rates, so the argument is negated: true turns the shipping rates
        // on.
        AppConstants.DISABLE_SHIPPING_RATES = !shippingRates;
        FeatureFlags.nativeCheckoutEnabled = true;
        FeatureFlags.multiVendorCheckoutEnabled = true;
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        Product2 kurtas = line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 2, 4);
        kurtas.setVendor("Rang Threads");
        Product2 dupatta = line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8);
        dupatta.setVendor("Patiala Weaves");
        addToCart(kurtas, dupatta);
        CheckoutSteps.checkoutFromCart();
        return BehindGate.openNextStarted(shown -> true);
    }

    @Test
    public void eachVendorIsCheckedOutAloneAndItsPurchaseLeavesTheOtherVendorsLinesInTheCart() throws Exception {
        MultiVendorActivity vendors = vendorsOfTheCart(true);
        ListView groups = vendors.findViewById(R.id.vendorgroup_listview);
        // Two groups for two vendors. The second row holds the vendor of the dupatta.
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Sold by: Patiala Weaves", ((TextView) groups.getChildAt(1).findViewById(R.id.tvVendorName)).getText().toString());

        // Checking out that second group must bring only its own lines to the order summary.
        groups.getChildAt(1).findViewById(R.id.multivendor_checkout_button).performClick();
        OrderSummaryActivity summary = BehindGate.openNextStarted(shown -> true);
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // The dupatta alone: 2799 plus Standard shipping 50
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹2849.00")));
        assertTrue(BehindGate.shows(summary, "Bagh Phulkari Dupatta"));
        assertTrue(!BehindGate.shows(summary, "Phulkari Embroidered Kurta"));

        pay.performClick();
        Intent payment = BehindGate.nextStarted();
        BrowserActivity browser = BehindGate.open(payment, shown -> true);
        WebView page = browser.findViewById(R.id.webview);
        // A finished page whose URL is the checkout URL with "/thank_you" put before "?key" marks
        // the payment as done. That is what runs the purchase handling here.
        shadowOf(page).getWebViewClient().onPageFinished(page, payment.getStringExtra("url").replace("?key", "/thank_you?key"));

        // After the purchase, only the kurta line of product 1001 is left in the stored cart.
        assertEquals(1, storedCart().size());
        assertEquals("1001", storedCart().get(0).getProductID());
    }

    @Test
    public void vendorTotalCountsTheQuantityOfEachLine() throws Exception {
        MultiVendorActivity vendors = vendorsOfTheCart(false);
        ListView groups = vendors.findViewById(R.id.vendorgroup_listview);
        groups.getChildAt(0).findViewById(R.id.multivendor_checkout_button).performClick();
        OrderSummaryActivity summary = BehindGate.openNextStarted(shown -> true);
        // The total is read only once the checkout id is set, after the server's checkout answer
        // has arrived.
        assertTrue(BehindGate.waitFor(() -> FeatureFlags.getCurrentOrder().checkoutID != null));

        // Shipping rates are off here, so the total is the kurta line alone: 2 × 1899 = 3798,
        // which shows the line's quantity is counted.
        assertEquals("Make Payment - ₹3798.00", ((TextView) summary.findViewById(R.id.complete_order_button)).getText().toString());
    }
}
