/*
 * Robolectric tests of the cart tab on home. Each test loads a store through CheckoutSteps
 * helpers, puts lines in the cart, and opens home through openCartTab, which sets a two-tab bottom
 * bar in FeatureFlags, waits for the home activity and selects the cart tab. The tests then read
 * totals from views on that activity, drive the quantity buttons, or run checkout through a web
 * view that records its posts. Each test stops the server afterwards.
 */
package app.cart;

import static com.qualaro.robin.activity.BrowseViews.confirmPopup;
import static com.qualaro.robin.activity.CheckoutSteps.addToCart;
import static com.qualaro.robin.activity.CheckoutSteps.cartRow;
import static com.qualaro.robin.activity.CheckoutSteps.line;
import static com.qualaro.robin.activity.CheckoutSteps.loadStore;
import static com.qualaro.robin.activity.CheckoutSteps.storedLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CheckoutSteps;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.PriceFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

/** The cart as the bottom bar of home shows it, when the store's config gives home a bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {

    /**
     * Runs after every test so that no server state carries into the next test.
     */
    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Builds one bottom-bar tab entry whose icon URL is derived from its page handle and whose
     * selected icon is empty.
     */
    private static JSONObject tab(String handle, String title) throws Exception {
        return new JSONObject().put("android_icon", "http://127.0.0.1:18080/images/tab-" + handle + ".png")
                .put("selected_icon", "").put("page_handle", handle).put("title", title);
    }

    /** Home with the bottom bar of the config (home and cart tabs), its cart tab chosen. */
    private static CartFragment openCartTab() throws Exception {
        // The config enables the bottom bar and gives it two tabs, home and the cart handle, so
        // home is built with two items.
        FeatureFlags.bottomBarObject = new JSONObject().put("android_enabled", true)
                .put("tabs", new JSONArray().put(tab("home", "Shop")).put(tab(AppConstants.BOTTOM_BAR_CART, "Bag")));
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        // Waits until a started activity's navigation menu has both items, i.e. until home has
        // read this bottom bar config.
        Activity home = BehindGate.openNextStarted(shown -> ((BottomNavigationView) shown.findViewById(R.id.navigation)).getMenu().size() == 2);
        BottomNavigationView tabs = home.findViewById(R.id.navigation);

        // Selecting item id 1 and then idling the main looper lets the fragment transaction run
        // before the fragments are searched.
        tabs.setSelectedItemId(1);
        shadowOf(Looper.getMainLooper()).idle();

        CartFragment cart = null;
        // The last CartFragment found is returned; if none was added, the result is null.
        for (android.support.v4.app.Fragment fragment : ((android.support.v4.app.FragmentActivity) home)
                .getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CartFragment) {
                cart = (CartFragment) fragment;
            }
        }
        return cart;
    }

    @Test
    public void cartTabChangesQuantitiesAndRemovesLines() throws Exception {
        loadStore();
        // Two lines priced 1899 and 1199, so the tab must show their sum, 3098, as a formatted
        // price.
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 2499f, 1, 4),
                line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5));

        CartFragment cart = openCartTab();

        Activity home = cart.getActivity();
        List<String> texts = BehindGate.texts(home);
        assertTrue(texts.toString(), texts.contains("Punjabi Jutti"));
        assertTrue(texts.toString(), texts.contains(PriceFormatter.formatPrice(1899f + 1199f)));
        // One plus on the first row raises that line to quantity 2; the minus on the second row,
        // once the popup is confirmed, removes that line entirely.
        cartRow(home, 0).findViewById(R.id.plus_iv).performClick();
        cartRow(home, 1).findViewById(R.id.minus_iv).performClick();
        confirmPopup();
        // Only the first line's variant is left in storage, at quantity 2, so the shown total
        // becomes 2 × 1899 = 3798.
        assertEquals("[20011x2]", storedLines().toString());
        assertTrue(BehindGate.texts(home).contains(PriceFormatter.formatPrice(2 * 1899f)));
    }

    @Test
    public void aQuantityBreakWithoutTheRefreshIsPricedAtItsTier() throws Exception {
        loadStore();
        // The coaster lines come from the helper, and the kurta line adds 2 × 2399 = 4798, so of
        // the expected 6145 the coasters account for 1347.
        CheckoutSteps.buyThreeCoastersWithQuantityBreaks();
        addToCart(line("1002", "20023", "M / Rust", "Chanderi Straight Kurta", 2399f, 2399f, 2, 3));
        Activity home = openCartTab().getActivity();

        TextView payable = home.findViewById(R.id.bottom_total_textview);
        // The payable total is polled until it reaches the tier price, since it need not be set
        // when the tab first appears.
        assertTrue(payable.getText().toString(), BehindGate.waitFor(() -> payable.getText().toString().equals("₹6145.00")));
        // The same amount is expected on the MRP total view.
        assertEquals("₹6145.00", ((TextView) home.findViewById(R.id.mrp_total_textview)).getText().toString());
    }

    @Test
    public void refreshedTabTotalsTakeThePricesOfTheLinesEncodedVariants() throws Exception {
        CheckoutSteps.loadStoreWithRefreshedKurtas();
        CartFragment cart = openCartTab();
        // Waits for the refreshed products to arrive before reading totals, so the values below
        // come from them.
        assertTrue(BehindGate.waitFor(() -> cart.availableProducts.size() > 0));

        Activity home = cart.getActivity();
        assertEquals("₹8297.00", ((TextView) home.findViewById(R.id.mrp_total_textview)).getText().toString());
        // The discount line shows zero, so the expected MRP total of 8297 is not reduced.
        assertEquals("-₹0.00", ((TextView) home.findViewById(R.id.discount_total_textview)).getText().toString());
    }

    @Test
    public void itemByItemKartRocketCheckoutCanBeStartedAgain() throws Exception {
        loadStore();
        // Switches the store platform and turns on the cart page flag for KartRocket checkout
        // before the cart is opened.
        AppConstants.STORE_PLATFORM = "KartRocket";
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("alrKRCheckout", true);
        // One line carries a variant written as a JSON fragment, and the other has no variant at
        // all.
        addToCart(line("51", "\"227\":\"15\"", "Size: M", "Cotton Kurta", 899f, 999f, 2, 9),
                line("52", "", "", "Woollen Stole", 499f, 499f, 1, 9));
        CartFragment cart = openCartTab();
        CheckoutSteps.PostKeepingWebView engine = new CheckoutSteps.PostKeepingWebView(cart.getContext());
        // Swapping in the recording web view lets the test count what checkout posts.
        cart.webView = engine;

        // Checkout runs twice on the same fragment: each round must end in BrowserActivity, and
        // the post count must reach 2 after the first round and 4 after the second.
        for (int round = 1; round <= 2; round++) {
            cart.onCheckoutClicked();
            Intent browser = CheckoutSteps.finishKartRocketPages(cart.webViewClient, engine);
            assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
            assertEquals(2 * round, engine.posts.size());
        }
    }
}
