package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.checkout;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStore;
import static com.qualaro.robin.activity.CheckoutSteps.loadStoreWithoutDeliveryPickers;
import static com.qualaro.robin.activity.CheckoutSteps.openCart;
import static com.qualaro.robin.activity.CheckoutSteps.storedCart;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;

import com.qualaro.phulkari.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartSubscriptionTest {

    @After
    public void stopServer() {
        FeatureFlags.boldSubscriptionEnabled = false;
        StandInServer.stop();
    }

    @Test
    public void cartWithASubscriptionLineChecksOutOnTheStoreWebsite() throws Exception {
        loadStoreWithoutDeliveryPickers();
        FeatureFlags.boldSubscriptionEnabled = true;
        Product2 subscribed = line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8);
        subscribed.customAttributes = new JSONObject().put("frequency_num", "1");
        addToCart(subscribed, line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5));

        Intent next = checkout(openCart());

        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppConstants.STORE_URL + "/cart/20041:1,20082:2", next.getStringExtra("url"));
    }

    @Test
    public void aSubscriptionBoughtOnTheProductPageChecksOutOnTheStoreWebsite() throws Exception {
        loadStore();
        BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("boldSubscriptionEnabled", true)
                .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false));
        ProductDetailsActivity page = ContentSteps.openProduct("1004");

        BrowseViews.withText(page.findViewById(R.id.bold_subscription_layout), "Subscribe").performClick();
        BrowseViews.withText(page.findViewById(R.id.bold_subscription_layout), "Every 3 months").performClick();
        page.findViewById(R.id.buy_button).performClick();

        assertEquals(CartActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        assertEquals("3", storedCart().get(0).customAttributes.getString("frequency_num"));
        Intent next = checkout(openCart());
        assertEquals(AppConstants.STORE_URL + "/cart/20041:1", next.getStringExtra("url"));
    }
}
