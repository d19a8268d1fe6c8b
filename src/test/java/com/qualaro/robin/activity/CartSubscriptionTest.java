/*
 * Covers cart lines that carry a subscription frequency as the custom attribute "frequency_num",
 * and their checkout on the store website. Lines are either stored with the attribute directly or
 * bought through the product page's subscription picker; checkout then starts BrowserActivity on
 * STORE_URL plus "/cart". The last test reads the website cart back through StoreSession.fetchCart
 * and matches its token against the browser's cart cookie. The subscription flag is static, so
 * stopServer turns it off.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.checkoutFromCart;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStore;
import static com.qualaro.robin.activity.CheckoutSteps.loadStoreWithoutDeliveryPickers;
import static com.qualaro.robin.activity.CheckoutSteps.storedCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.network.ApiCallback;
import app.session.StoreSession;

import com.qualaro.phulkari.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartSubscriptionTest {

    @After
    public void stopServer() {
        // Reset here because the static flag outlives the test, and tests below set it straight
        // after loadStore, which does not keep it on.
        FeatureFlags.boldSubscriptionEnabled = false;
        StandInServer.stop();
    }

    @Test
    public void cartWithASubscriptionLineChecksOutOnTheStoreWebsite() throws Exception {
        loadStoreWithoutDeliveryPickers();
        // Set after loading, since loadStore puts this flag back to off.
        FeatureFlags.boldSubscriptionEnabled = true;
        Product2 subscribed = line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8);
        subscribed.customAttributes = new JSONObject().put("frequency_num", "1");
        // One subscribed line is enough to send the whole cart, its plain second line included, to
        // the website's cart page.
        addToCart(subscribed, line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5));

        checkoutFromCart();

        Intent next = BehindGate.waitForNextStarted();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppConstants.STORE_URL + "/cart", next.getStringExtra("url"));
    }

    @Test
    public void aSubscriptionBoughtOnTheProductPageChecksOutOnTheStoreWebsite() throws Exception {
        loadStore();
        // The config turns subscriptions on and both delivery pickers off, so checkoutFromCart
        // needs no area, date or slot.
        BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("boldSubscriptionEnabled", true)
                .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false));
        ProductDetailsActivity page = ContentSteps.openProduct("1004");

        BrowseViews.withText(page.findViewById(R.id.bold_subscription_layout), "Subscribe").performClick();
        BrowseViews.withText(page.findViewById(R.id.bold_subscription_layout), "Every 3 months").performClick();
        page.findViewById(R.id.buy_button).performClick();

        assertEquals(CartActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        // "Every 3 months" is stored on the cart line as frequency_num "3".
        assertEquals("3", storedCart().get(0).customAttributes.getString("frequency_num"));
        checkoutFromCart();
        assertEquals(AppConstants.STORE_URL + "/cart", BehindGate.waitForNextStarted().getStringExtra("url"));
    }

    @Test
    public void aOneTimePurchaseAfterAFrequencyCarriesNoFrequency() throws Exception {
        loadStore();
        BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("boldSubscriptionEnabled", true)
                .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false));
        ProductDetailsActivity page = ContentSteps.openProduct("1004");
        View bold = page.findViewById(R.id.bold_subscription_layout);

        BrowseViews.withText(bold, "Subscribe").performClick();
        BrowseViews.withText(bold, "Every 3 months").performClick();
        // Going back to one-time after choosing a frequency drops the attributes altogether: the
        // stored line has null, not an empty object.
        BrowseViews.withText(bold, "One-time purchase").performClick();
        page.findViewById(R.id.buy_button).performClick();

        assertEquals(CartActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        assertNull(storedCart().get(0).customAttributes);
    }

    @Test
    public void theSubscriptionCheckoutFillsTheWebsiteCartAndOpensItsCartPageInThatSession() throws Exception {
        loadStoreWithoutDeliveryPickers();
        FeatureFlags.boldSubscriptionEnabled = true;
        Product2 subscribed = line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8);
        subscribed.customAttributes = new JSONObject().put("frequency_num", "3");
        addToCart(subscribed);

        checkoutFromCart();
        BrowserActivity browser = BehindGate.open(BehindGate.waitForNextStarted(), shown -> true);

        AtomicReference<JSONObject> webCart = new AtomicReference<>();
        StoreSession.fetchCart(false, (ApiCallback<JSONObject>) webCart::set);
        assertTrue(BehindGate.waitFor(() -> webCart.get() != null));
        // The first website-cart item's properties hold exactly the line's frequency attribute.
        assertEquals("{\"frequency_num\":\"3\"}",
                webCart.get().getJSONArray("items").getJSONObject(0).getJSONObject("properties").toString());
        String cartPage = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(AppConstants.STORE_URL + "/cart", cartPage);
        // The browser's cookie for the cart page carries the website cart's token, tying the
        // opened page to the cart just filled.
        assertEquals("cart_session=" + webCart.get().getString("token"), CookieManager.getInstance().getCookie(cartPage));
    }
}
