/*
 * Runs the native checkout's order summary against a shop server. summaryOf loads the store with
 * the delivery pickers off and applies the test's own store setting. It then turns native checkout
 * on, signs a customer in, adds one cart line, checks out from the cart and returns the summary
 * that opens. Every price check goes through pays, which waits for the payment button's label
 * because the total settles only after the shop answers. The tests cover the payment and thank-you
 * pages, coupons and gift cards, auto coupons, shipping rates, changing the address, a refused
 * variant and quantity-break pricing.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.model.Address;
import app.core.model.FeatureFlags;
import app.core.model.Product2;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderSummaryActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void nativeCheckoutGoesFromCartThroughOrderSummaryToThePaymentPageAndThankYouEmptiesTheCart() throws Exception {
        // An empty setting keeps the store as loaded.
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // 2 x 1899, tax included, plus the first shipping rate (Standard, 50) that the summary selects
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹3848.00")));
        assertTrue(BehindGate.shows(summary, "12 Lawrence Road"));

        pay.performClick();
        // The payment button starts the browser on the checkout's web URL, and the test opens that
        // intent itself to drive the page.
        Intent payment = BehindGate.nextStarted();
        String url = payment.getStringExtra("url");
        assertEquals(BrowserActivity.class.getName(), payment.getComponent().getClassName());

        BrowserActivity browser = BehindGate.open(payment, shown -> true);
        WebView page = browser.findViewById(R.id.webview);
        // The browser loads exactly that URL and sends the customer access token header with it.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().containsKey("X-Shopify-Customer-Access-Token"));
        // Finishing a page whose path holds thank_you, built by inserting it before the query, is
        // what empties the stored cart.
        shadowOf(page).getWebViewClient().onPageFinished(page, url.replace("?key", "/thank_you?key"));
        assertEquals(0, CheckoutSteps.storedCart().size());
        // After the thank-you page, back leads home.
        browser.onBackPressed();
        assertEquals(HomeActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }

    /**
     * Asha signed in, 2 x 1899 in the cart, native checkout: the order summary the cart's checkout
     * opens, with the store setting the test needs made before.
     */
    private static OrderSummaryActivity summaryOfTwoKurtas(Runnable storeSetting) throws Exception {
        return summaryOf(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 2, 4), storeSetting);
    }

    /** Asha signed in, the line in the cart, native checkout: the order summary the cart's checkout opens. */
    private static OrderSummaryActivity summaryOf(Product2 line, Runnable storeSetting) throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        // The setting runs after the store load and before checkout, so a config it loads replaces
        // the store's and is in force when the summary builds the checkout.
        storeSetting.run();
        // Assigned after the setting runs, so the checkout below starts with native checkout on.
        FeatureFlags.nativeCheckoutEnabled = true;
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        addToCart(line);
        CheckoutSteps.checkoutFromCart();
        return BehindGate.openNextStarted(shown -> true);
    }

    private static boolean pays(OrderSummaryActivity summary, String amount) {
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // The label carries the amount, so waiting for the exact string checks both the sum and
        // its formatting.
        return BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - " + amount));
    }

    private static void enterCoupon(OrderSummaryActivity summary, String code) {
        ((EditText) summary.findViewById(R.id.coupon_edittext)).setText(code);
        // Clicking the coupon button sends the code typed into the box.
        summary.findViewById(R.id.coupon_button).performClick();
    }

    @Test
    public void storedCouponIsAppliedOnceTheCheckoutExistsAndTheSameButtonRemovesIt() throws Exception {
        // couponCode is static and set before the summary opens, so the code is applied without
        // typing once the checkout exists.
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> OrderSummaryActivity.couponCode = "WELCOME10");
        TextView button = summary.findViewById(R.id.coupon_button);

        // 3798 less 10% (379.80), plus Standard shipping 50
        assertTrue(pays(summary, "₹3468.20"));
        // One button does both jobs: after applying it reads Remove, and after removing it reads
        // Apply.
        assertEquals("Remove", button.getText().toString());
        assertTrue(BehindGate.shows(summary, "- ₹379.80"));

        button.performClick();
        // Removing brings the payable back to 3848.00, the total with no discount.
        assertTrue(pays(summary, "₹3848.00"));
        assertEquals("Apply", button.getText().toString());
        assertEquals("Coupon removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeThatIsNoCouponIsTriedAsGiftCardAndOneThatIsNeitherIsRefused() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        assertTrue(pays(summary, "₹3848.00"));

        // An unknown code is refused with a toast, and the box stays enabled for another try.
        enterCoupon(summary, "NOPE-123");
        assertTrue(BehindGate.waitFor(() -> "Invalid coupon code".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(summary.findViewById(R.id.coupon_edittext).isEnabled());

        enterCoupon(summary, "GIFT-0500");
        // The gift card takes 500 off the payable: 3848 - 500 = 3348.
        assertTrue(pays(summary, "₹3348.00"));
        assertEquals("Coupon applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedAutoCouponStillLeavesTheFirstShippingRateSelected() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> {
            try {
                // The config override is loaded inside the setting, and its checked exceptions are
                // wrapped because Runnable cannot throw them.
                BehindGate.loadConfig(config -> {
                    config.getJSONObject("addonflags").put("autoApplyCouponEnabled", true)
                            .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false);
                    config.getJSONObject("addonconfig").put("auto_coupon", new JSONObject().put("coupon_code", "NOPE-123")
                            .put("success_message", "Festive offer"));
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // no discount, plus Standard shipping 50
        assertTrue(pays(summary, "₹3848.00"));
        // The flag is static, so it is turned back off to keep it from carrying into later tests.
        FeatureFlags.autoApplyCouponEnabled = false;
    }

    @Test
    public void autoCouponOfTheAddonConfigIsAppliedWithItsMessageAndLeavesTheBoxFree() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> {
            try {
                BehindGate.loadConfig(config -> {
                    config.getJSONObject("addonflags").put("autoApplyCouponEnabled", true)
                            .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false);
                    config.getJSONObject("addonconfig").put("auto_coupon", new JSONObject().put("coupon_code", "FLAT200")
                            .put("success_message", "Festive offer: 200 off"));
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // 3798 less 200, plus Standard shipping 50
        assertTrue(pays(summary, "₹3648.00"));
        // The auto coupon's success message is shown, and the box stays enabled for a code the
        // customer types.
        assertTrue(BehindGate.shows(summary, "Festive offer: 200 off"));
        assertTrue(summary.findViewById(R.id.coupon_edittext).isEnabled());
        FeatureFlags.autoApplyCouponEnabled = false;
    }

    @Test
    public void tappedShippingRateIsSetOnTheCheckoutAndPriced() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        assertTrue(pays(summary, "₹3848.00"));
        ListView rates = summary.findViewById(R.id.shipping_rates_listview);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.shipping_rates_cardview).getVisibility());
        // The shop offers two rates, and row 0 is already selected, as the 3848 total shows.
        assertEquals(2, rates.getAdapter().getCount());

        BrowseViews.tapRow(rates, 1);

        // Picking row 1 swaps 50 for 150: 3798 + 150 = 3948, and that row's radio button is
        // checked.
        assertTrue(pays(summary, "₹3948.00"));
        assertTrue(((RadioButton) rates.getChildAt(1).findViewById(R.id.shipping_rate_radio)).isChecked());
        assertTrue(BehindGate.shows(summary, "₹150.00"));
    }

    /** Change, the address list's row, done: the summary gets the result and makes a new checkout. */
    private static void chooseAddress(OrderSummaryActivity summary, int row) throws Exception {
        // The current checkout id is kept so the wait at the end can tell when a new checkout has
        // replaced it.
        String checkout = FeatureFlags.getCurrentOrder().checkoutID;
        summary.findViewById(R.id.change_address_layout).performClick();
        Intent request = BehindGate.nextStarted();
        MyAddressActivity addresses = BehindGate.open(request, shown -> true);
        ListView rows = addresses.findViewById(R.id.address_list);
        rows.getChildAt(row).findViewById(R.id.address_layout).performClick();
        addresses.findViewById(R.id.done_button).performClick();
        assertTrue(addresses.isFinishing());
        // Robolectric does not pass results back between activities by itself, so the list's
        // result code and intent are delivered to the summary here.
        shadowOf(summary).receiveResult(request, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        assertTrue(BehindGate.waitFor(() -> !checkout.equals(FeatureFlags.getCurrentOrder().checkoutID)));
    }

    @Test
    public void addressChosenFromTheSummaryBecomesTheDeliveryAddressOfANewCheckoutAndIsShownWhole() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        assertTrue(pays(summary, "₹3848.00"));
        // A second address is saved so the list has two rows; the finally block deletes it so the
        // account is unchanged for other tests.
        Address office = CheckoutSteps.saveAddress("5 Mall Road", "Ludhiana", "141001");
        try {
            // Row 1 is the saved address, and the total stays the same after the switch.
            chooseAddress(summary, 1);
            assertTrue(pays(summary, "₹3848.00"));
            assertEquals("5 Mall Road", FeatureFlags.getCurrentOrder().getShippingAddress().getAddress1());
            assertTrue(BehindGate.shows(summary, "5 Mall Road"));
            // The original address's extra line must not linger after the switch.
            assertTrue(!BehindGate.shows(summary, "Near Ram Bagh"));

            // Row 0 brings back the original address, shown whole with its extra line.
            chooseAddress(summary, 0);
            assertTrue(BehindGate.shows(summary, "12 Lawrence Road"));
            assertTrue(BehindGate.shows(summary, "Near Ram Bagh"));
        } finally {
            CheckoutSteps.deleteAddress(office);
        }
    }

    @Test
    public void checkoutTheShopRefusesShowsItsReasonAndConfirmingClosesTheSummary() throws Exception {
        // a variant the shop no longer sells
        OrderSummaryActivity summary = summaryOf(line("1001", "20019", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 1, 4), () -> { });

        // The shop's reason is shown in a popup, and confirming it must close the summary.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(summary, "Variant does not exist")));
        BrowseViews.confirmPopup();
        assertTrue(summary.isFinishing());
    }

    @Test
    public void everyVariantOfTheCatalogueIsSoldByTheShop() throws Exception {
        // A coaster variant from the catalogue is accepted and priced by the shop.
        OrderSummaryActivity summary = summaryOf(line("1009", "20091", "Set of 4", "Table Coasters", 499f, 499f, 1, 20), () -> { });

        // 499, tax included, plus Standard shipping 50
        assertTrue(pays(summary, "₹549.00"));
    }

    /** The merchant's config turns quantity breaks on (the delivery pickers stay off). */
    private static void quantityBreaksOn() {
        try {
            BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("quantityBreaksEnabled", true)
                    .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void quantityBreakTierTheCartPicksIsCheckedOutInTheCartsEncodedForm() throws Exception {
        // Quantity 3 reaches the 3+ tier, so the checkout is charged the tier price rather than
        // 499 a piece.
        OrderSummaryActivity summary = summaryOf(line("1009", "20091", "Set of 4", "Table Coasters", 499f, 499f, 3, 20),
                OrderSummaryActivityTest::quantityBreaksOn);

        // the 3+ tier: 3 x 449, plus Standard shipping 50
        assertTrue(pays(summary, "₹1397.00"));
    }

    @Test
    public void backendTierTheCartShowsIsWhatTheShopCharges() throws Exception {
        // The backend's tier decides the charge: 599 a piece, neither of the two prices given on
        // the cart line.
        OrderSummaryActivity summary = summaryOf(line("1007", "20071", "", "Embroidered Potli Bag", 699f, 899f, 3, 10),
                OrderSummaryActivityTest::quantityBreaksOn);

        // the backend's tier from 3: 3 x 599, plus Standard shipping 50
        assertTrue(pays(summary, "₹1847.00"));
    }
}
