/*
 * Tests web checkout through the store's cart permalink, with native checkout off and the mobile
 * sales channel on. storeWithWebCheckout sets those flags after loading and stores two lines;
 * checkout then yields a BrowserActivity intent whose URL lists each variant and quantity plus
 * channel, note, token and locale parameters. stopServer clears the static coupon code and
 * custom-options flag that the tests here set.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.checkout;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.openCart;
import static com.qualaro.robin.activity.CheckoutSteps.storedCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.network.ApiCallback;
import app.session.StoreSession;

import com.qualaro.phulkari.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartWebCheckoutTest {

    @After
    public void stopServer() {
        // Cleared because one test sets the static code directly, and it would otherwise reach
        // later permalinks.
        OrderSummaryActivity.couponCode = "";
        FeatureFlags.customProductOptionsEnabled = false;
        StandInServer.stop();
    }

    private static void storeWithWebCheckout() throws Exception {
        CheckoutSteps.loadStoreWithoutDeliveryPickers();
        FeatureFlags.nativeCheckoutEnabled = false;
        FeatureFlags.shopifyMobileSalesChannelEnabled = true;
        // Variant 20011 x2 and 20041 x1 become the "20011:2,20041:1," part of the permalink.
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 1899f, 2, 4),
                line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8));
    }

    @Test
    public void cartOpensTheStoresCartPermalinkAndItsThankYouPageEmptiesTheCart() throws Exception {
        storeWithWebCheckout();

        Intent web = checkout(openCart());

        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        // Each line is written as variant:quantity followed by a comma, the last one too; the note
        // stays empty with notes off.
        assertEquals("https://127.0.0.1:18080/cart/20011:2,20041:1,?&channel_id=1&channel=mobile_app&os=android"
                + "&note=&access_token=storefront-token&locale=en", web.getStringExtra("url"));
        assertEquals("Checkout", web.getStringExtra("screenName"));
        BrowserActivity browser = BehindGate.open(web, shown -> true);
        WebView page = browser.findViewById(R.id.webview);
        assertEquals(web.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());

        // Finishing the thank-you page in the browser empties the phone's cart.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://127.0.0.1:18080/1/checkouts/c1/thank_you");
        assertEquals(0, storedCart().size());
    }

    @Test
    public void orderNoteAndTheStoredRewardCodeGoOnThePermalink() throws Exception {
        storeWithWebCheckout();
        FeatureFlags.orderNotesEnabled = true;
        // Set directly, as a redemption in the cart would leave it.
        OrderSummaryActivity.couponCode = "CREDIT-3F9A";
        CartActivity cart = openCart();

        ((EditText) cart.findViewById(R.id.add_comments_edit)).setText("Gift wrap");

        String url = checkout(cart).getStringExtra("url");
        // The note's space is URL-encoded as %20, and the stored code follows as the discount
        // parameter.
        assertTrue(url, url.contains("&note=Gift%20wrap&discount=CREDIT-3F9A&"));
    }

    @Test
    public void customProductOptionsReplaceTheStoreWebsiteCartBeforeTheCheckoutOpens() throws Exception {
        storeWithWebCheckout();
        FeatureFlags.customProductOptionsEnabled = true;
        Product2 engraved = line("1008", "20081", "37", "Punjabi Jutti", 1199f, 1199f, 1, 5);
        engraved.customAttributes = new JSONObject().put("Initials", "AV");
        addToCart(engraved);

        CheckoutSteps.checkoutFromCart();

        BehindGate.waitForNextStarted();
        AtomicReference<JSONObject> webCart = new AtomicReference<>();
        StoreSession.fetchCart(false, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                webCart.set(result);
            }
        });
        assertTrue(BehindGate.waitFor(() -> webCart.get() != null));
        JSONArray items = webCart.get().getJSONArray("items");
        // Three distinct variants reach the website cart, and item_count 4 is the quantities 2 + 1
        // + 1.
        assertEquals(3, items.length());
        assertEquals(4, webCart.get().getInt("item_count"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            // Only the engraved variant 20081 carries properties; the other two have an empty
            // object.
            assertEquals(line.getString("variant_id").equals("20081") ? "{\"Initials\":\"AV\"}" : "{}",
                    line.getJSONObject("properties").toString());
        }
    }
}
