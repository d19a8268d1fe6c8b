package com.qualaro.robin.activity;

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

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        TextView pay = summary.findViewById(R.id.complete_order_button);
        // 2 x 1899, tax included, plus the first shipping rate (Standard, 50) that the summary selects
        assertTrue(pay.getText().toString(), BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - ₹3848.00")));
        assertTrue(BehindGate.texts(summary).contains("12 Lawrence Road"));

        pay.performClick();
        Intent payment = shadowOf(summary).getNextStartedActivity();
        String url = payment.getStringExtra("url");
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:18080/checkouts/[0-9a-f]+\\?key=[0-9a-f]+&locale=en"));
        assertEquals(BrowserActivity.class.getName(), payment.getComponent().getClassName());

        BrowserActivity browser = CheckoutSteps.show(payment);
        WebView page = browser.findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().containsKey("X-Shopify-Customer-Access-Token"));
        shadowOf(page).getWebViewClient().onPageFinished(page, url.replace("?key", "/thank_you?key"));
        assertEquals(0, CheckoutSteps.cartLines());
        browser.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Asha signed in, 2 x 1899 in the cart, native checkout: the order summary the cart's checkout
     * opens, with the store setting the test needs made before.
     */
    private OrderSummaryActivity summaryOfTwoKurtas(Runnable storeSetting) throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        storeSetting.run();
        FeatureFlags.nativeCheckoutEnabled = true;
        CheckoutSteps.signIn("asha@example.com", "asha-pass-1");
        CheckoutSteps.addToCart("1001", "20011", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 2);
        return CheckoutSteps.showNext(CheckoutSteps.checkoutFromCart());
    }

    private static boolean pays(OrderSummaryActivity summary, String amount) {
        TextView pay = summary.findViewById(R.id.complete_order_button);
        return BehindGate.waitFor(() -> pay.getText().toString().equals("Make Payment - " + amount));
    }

    private static void enterCoupon(OrderSummaryActivity summary, String code) {
        ((EditText) summary.findViewById(R.id.coupon_edittext)).setText(code);
        summary.findViewById(R.id.coupon_button).performClick();
    }

    @Test
    public void storedCouponIsAppliedOnceTheCheckoutExistsAndTheSameButtonRemovesIt() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> OrderSummaryActivity.couponCode = "WELCOME10");
        TextView button = summary.findViewById(R.id.coupon_button);

        // 3798 less 10% (379.80), plus Standard shipping 50
        assertTrue(pays(summary, "₹3468.20"));
        assertEquals("Remove", button.getText().toString());
        assertTrue(BehindGate.texts(summary).contains("- ₹379.80"));

        button.performClick();
        assertTrue(pays(summary, "₹3848.00"));
        assertEquals("Apply", button.getText().toString());
        assertEquals("Coupon removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeThatIsNoCouponIsTriedAsGiftCardAndOneThatIsNeitherIsRefused() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        assertTrue(pays(summary, "₹3848.00"));

        enterCoupon(summary, "NOPE-123");
        assertTrue(BehindGate.waitFor(() -> "Invalid coupon code".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(summary.findViewById(R.id.coupon_edittext).isEnabled());

        enterCoupon(summary, "GIFT-0500");
        assertTrue(pays(summary, "₹3348.00"));
        assertEquals("Coupon applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoCouponOfTheAddonConfigIsAppliedWithItsMessageAndLeavesTheBoxFree() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> {
            FeatureFlags.autoApplyCouponEnabled = true;
            try {
                FeatureFlags.addonConfigJson.put("auto_coupon", new JSONObject().put("coupon_code", "FLAT200")
                        .put("success_message", "Festive offer: 200 off"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });

        // 3798 less 200, plus Standard shipping 50
        assertTrue(pays(summary, "₹3648.00"));
        assertTrue(BehindGate.texts(summary).contains("Festive offer: 200 off"));
        assertTrue(summary.findViewById(R.id.coupon_edittext).isEnabled());
        FeatureFlags.autoApplyCouponEnabled = false;
    }

    @Test
    public void tappedShippingRateIsSetOnTheCheckoutAndPriced() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        assertTrue(pays(summary, "₹3848.00"));
        ListView rates = summary.findViewById(R.id.shipping_rates_listview);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.shipping_rates_cardview).getVisibility());
        assertEquals(2, rates.getAdapter().getCount());

        CheckoutSteps.tapRow(rates, 1);

        assertTrue(pays(summary, "₹3948.00"));
        assertTrue(((RadioButton) rates.getChildAt(1).findViewById(R.id.shipping_rate_radio)).isChecked());
        assertTrue(BehindGate.texts(summary).contains("₹150.00"));
    }

    /** Change, the address list's row, done: the summary gets the result and makes a new checkout. */
    private static void chooseAddress(OrderSummaryActivity summary, int row) throws Exception {
        String checkout = FeatureFlags.getCurrentOrder().checkoutID;
        summary.findViewById(R.id.change_address_layout).performClick();
        Intent request = shadowOf(summary).getNextStartedActivity();
        MyAddressActivity addresses = CheckoutSteps.show(request);
        ListView rows = addresses.findViewById(R.id.address_list);
        rows.getChildAt(row).findViewById(R.id.address_layout).performClick();
        addresses.findViewById(R.id.done_button).performClick();
        assertTrue(addresses.isFinishing());
        shadowOf(summary).receiveResult(request, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        assertTrue(BehindGate.waitFor(() -> !checkout.equals(FeatureFlags.getCurrentOrder().checkoutID)));
    }

    @Test
    public void addressChosenFromTheSummaryBecomesTheDeliveryAddressOfANewCheckoutAndIsShownWhole() throws Exception {
        OrderSummaryActivity summary = summaryOfTwoKurtas(() -> { });
        assertTrue(pays(summary, "₹3848.00"));
        Address office = CheckoutSteps.saveAddress("5 Mall Road", "Ludhiana", "141001");
        try {
            chooseAddress(summary, 1);
            assertTrue(pays(summary, "₹3848.00"));
            assertEquals("5 Mall Road", FeatureFlags.getCurrentOrder().getShippingAddress().getAddress1());
            assertTrue(BehindGate.texts(summary).contains("5 Mall Road"));
            assertTrue(!BehindGate.texts(summary).contains("Near Ram Bagh"));

            chooseAddress(summary, 0);
            assertTrue(BehindGate.texts(summary).contains("12 Lawrence Road"));
            assertTrue(BehindGate.texts(summary).contains("Near Ram Bagh"));
        } finally {
            CheckoutSteps.deleteAddress(office);
        }
    }

    @Test
    public void checkoutTheShopRefusesShowsItsReasonAndConfirmingClosesTheSummary() throws Exception {
        StandInServer.start();
        CheckoutSteps.shopifyStore();
        FeatureFlags.nativeCheckoutEnabled = true;
        CheckoutSteps.signIn("asha@example.com", "asha-pass-1");
        // a variant the shop no longer sells
        CheckoutSteps.addToCart("1001", "20019", "Phulkari Embroidered Kurta", "Rang Threads", 1899f, 1);
        OrderSummaryActivity summary = CheckoutSteps.showNext(CheckoutSteps.checkoutFromCart());

        assertTrue(BehindGate.waitFor(() -> BehindGate.texts(summary).contains("Variant does not exist")));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(summary.isFinishing());
    }
}
