/*
 * Drives the app through store screens under Robolectric and checks two records of each action:
 * the JSON read back through a1.a, and the analytics data the server returns for this app. Before
 * each test StandInServer is started and BehindGate loads the config, and the server is stopped
 * after each test. open follows a store link and returns the activity that link started, so later
 * clicks act on that screen. Counts that may not be updated right away are polled with
 * BehindGate.waitFor, and its true result is asserted.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import app.core.model.AppConstants;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.onesignal.a1;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowseViews;
import com.qualaro.robin.activity.CheckoutSteps;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** What the app records for the store's analytics and for push targeting. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    /**
     * Runs before every test, so each one starts with a running server and a freshly loaded
     * config.
     */
    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    /**
     * JUnit runs this even after a failed test, so every test begins with its own server start.
     */
    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static JSONObject tags() {
        // Holds whatever the callback handed to a1.a receives; get is read right after the call,
        // so only a value set before a1.a returns is seen.
        AtomicReference<JSONObject> tags = new AtomicReference<>();
        a1.a(tags::set);
        return tags.get();
    }

    private static JSONObject storeAnalytics() {
        AtomicReference<JSONObject> data = new AtomicReference<>();
        // Asks the server for every analytics figure of this app id and keeps only the "data"
        // object of the reply.
        ApiClient.get(AppConstants.BASE_API_URL + "/v4/analytics/fetchAll?appid=" + AppConstants.APP_ID, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                data.set(result.optJSONObject("data"));
            }
        });
        // The reply comes through a callback, so it is awaited; a reply without a "data" object
        // leaves null, and the wait then fails.
        assertTrue(BehindGate.waitFor(() -> data.get() != null));
        return data.get();
    }

    private static Activity open(String link, String title) throws Exception {
        ContentSteps.followStoreLink(link, title);
        // Accepts only a started screen that shows the link's title, so the activity returned is
        // the one the link led to.
        return BehindGate.openNextStarted(shown -> BehindGate.shows(shown, title));
    }

    @Test
    public void visitedCollectionIsRecordedForTheStoreAndCountedInThePushTags() throws Exception {
        // a1.d is called with the tag key before any visit; the counter is then expected to read
        // "1" after one visit and "2" after the second.
        a1.d("category_viewed_4002");

        // The collection link must land on the search results screen.
        assertTrue(open("http://127.0.0.1:18080/collections/dupattas", "Phulkari Dupattas") instanceof SearchResultsActivity);
        assertTrue(BehindGate.waitFor(() -> "1".equals(tags().optString("category_viewed_4002"))));
        // A second visit to the same collection must raise the count from 1 to 2, so repeat visits
        // are counted rather than merged.
        open("http://127.0.0.1:18080/collections/dupattas", "Phulkari Dupattas");
        assertTrue(BehindGate.waitFor(() -> "2".equals(tags().optString("category_viewed_4002"))));

        // The server is expected to list this collection first, with handle "dupattas" and a count
        // of 2, one for each visit above.
        JSONObject visited = storeAnalytics().getJSONArray("most_visited_products").getJSONObject(0);
        assertEquals("dupattas", visited.getString("handle"));
        assertEquals(2, visited.getInt("handle_doc_count"));
    }

    @Test
    public void wishlistChangesReachThePushTagsAndTheStoresFavourites() throws Exception {
        a1.d("wishlist_products");
        Activity silk = open("http://127.0.0.1:18080/products/silk-phulkari-dupatta", "Silk Phulkari Dupatta");
        Activity bagh = open("http://127.0.0.1:18080/products/bagh-phulkari-dupatta", "Bagh Phulkari Dupatta");
        assertTrue(silk instanceof ProductDetailsActivity);

        // Wishing both products makes the wishlist tag name the first one and add " and more..".
        silk.findViewById(R.id.wish_button).performClick();
        bagh.findViewById(R.id.wish_button).performClick();

        assertEquals("Silk Phulkari Dupatta", tags().optString("product_added_to_wishlist_1005"));
        assertEquals("Silk Phulkari Dupatta and more..", tags().optString("wishlist_products"));
        // Polled until the server counts both favourites.
        assertTrue(BehindGate.waitFor(() -> storeAnalytics().optJSONArray("most_favorite_product").length() == 2));

        // A second click on the same button takes silk back off: its own key goes, and the
        // wishlist tag falls back to the one remaining name with no suffix.
        silk.findViewById(R.id.wish_button).performClick();

        assertFalse(tags().has("product_added_to_wishlist_1005"));
        assertEquals("Bagh Phulkari Dupatta", tags().optString("wishlist_products"));
    }

    @Test
    public void cartAdditionsAndRemovalsReachThePushTagsAndTheStoresCartCounts() throws Exception {
        a1.d("product_viewed_1004");
        Activity bagh = open("http://127.0.0.1:18080/products/bagh-phulkari-dupatta", "Bagh Phulkari Dupatta");
        assertTrue(BehindGate.waitFor(() -> "1".equals(tags().optString("product_viewed_1004"))));

        // The buy click adds the product to the cart and starts the cart screen, which is opened
        // below.
        bagh.findViewById(R.id.buy_button).performClick();

        assertEquals("Bagh Phulkari Dupatta", tags().optString("product_added_to_cart_1004"));
        // Polled until the server holds one cart product; its "key" is the product name, not an
        // id.
        assertTrue(BehindGate.waitFor(() -> storeAnalytics().optJSONArray("most_added_cart_products").length() == 1));
        assertEquals("Bagh Phulkari Dupatta", storeAnalytics().getJSONArray("most_added_cart_products").getJSONObject(0).getString("key"));

        Activity cart = BehindGate.openNextStarted(shown -> true);
        // Minus on the only cart row brings up a popup; once confirmPopup accepts it, the
        // product's cart tag must be gone.
        CheckoutSteps.cartRow(cart, 0).findViewById(R.id.minus_iv).performClick();
        BrowseViews.confirmPopup();

        assertFalse(tags().has("product_added_to_cart_1004"));
    }

    @Test
    public void placedOrderIsLoggedToFacebookAsAPurchaseInTheStoresCurrency() throws Exception {
        // With these three add-on flags off, checkout leads to a browser screen holding a web
        // view, which is read below.
        BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("nativeCheckoutProcessEnabled", false)
                .put("deliveryRegionEnabled", false).put("deliverySlotEnabled", false));
        open("http://127.0.0.1:18080/products/bagh-phulkari-dupatta", "Bagh Phulkari Dupatta").findViewById(R.id.buy_button).performClick();
        Activity browser = BehindGate.open(CheckoutSteps.checkout(BehindGate.openNextStarted(shown -> true)), shown -> true);
        WebView page = browser.findViewById(R.id.webview);

        // Calls the page client's onPageFinished directly with a thank-you URL, so no page is
        // loaded; the log must then show a purchase of 2799.0 in INR.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://127.0.0.1:18080/1/checkouts/c1/thank_you");
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(log -> log.msg.contains(" purchase 2799.0 INR ")));
    }
}
