package com.qualaro.robin.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import app.core.data.db.CartRepository;
import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.session.CustomerAddressApi;
import app.shop.addons.QuantityBreakConfig;

import com.qualaro.phulkari.R;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/**
 * The steps of the cart and checkout jobs: the store with its cart, the cart lines as the product
 * page stores them, the cart screen and its checkout tap, the pickers and the web pages of the checkout.
 */
public final class CheckoutSteps {

    private CheckoutSteps() {
    }

    /**
     * The stand-in store, its translations and config, loaded as the splash does, with no one
     * signed in; the flags that this config leaves unset are put back to off, as static state
     * outlives a test.
     */
    public static void loadStore() throws Exception {
        StandInServer.start();
        LanguageManager.fetchTranslations();
        BehindGate.loadConfig();
        assertTrue(BehindGate.waitFor(() -> LanguageManager.translate("static_key_checkout_button_text").length() > 0));
        FeatureFlags.refreshCartEnabled = false;
        FeatureFlags.quantityBreaksEnabled = false;
        QuantityBreakConfig.enabled = false;
        FeatureFlags.telrivelDeliveryOptionsEnabled = false;
        FeatureFlags.multiVendorCheckoutEnabled = false;
        FeatureFlags.customProductOptionsEnabled = false;
        FeatureFlags.autoApplyCouponEnabled = false;
        FeatureFlags.webAppleGooglePayEnabled = false;
        FeatureFlags.boldSubscriptionEnabled = false;
        AppConstants.IS_LIVE_VIDEO_SALE = false;
        OrderSummaryActivity.couponCode = "";
        UserSession.logoutUser();
        CartRepository.clearCart(MyApplication.getInstance().database);
    }

    /** The store loaded, with the cart's delivery area and slot pickers off: checkout goes straight on. */
    public static void loadStoreWithoutDeliveryPickers() throws Exception {
        loadStore();
        FeatureFlags.deliveryRegionEnabled = false;
        FeatureFlags.deliverySlotEnabled = false;
    }

    /** A cart line as the product page stores it: product, variant, its title, price and stock. */
    public static Product2 line(String productId, String variantId, String title, String name, float price, float retail,
                                int quantity, int stock) {
        Product2 line = new Product2();
        line.setProductID(productId);
        line.setOptionString(variantId);
        line.setOptionTitle(title);
        line.setName(name);
        line.setSellingPrice(price);
        line.setRetailPrice(retail);
        line.setQuantity(quantity);
        line.setAvailableQuantity(stock);
        line.setShippingTime("");
        return line;
    }

    public static void addToCart(Product2... lines) {
        for (Product2 line : lines) {
            assertTrue(CartRepository.addToCart(line, MyApplication.getInstance().database));
        }
    }

    /** The cart lines stored on the phone. */
    /** Table Coasters x3 bought on the product page, with quantity breaks on and the cart refresh off. */
    public static void buyThreeCoastersWithQuantityBreaks() throws Exception {
        BehindGate.loadConfig(config -> {
            config.getJSONObject("addonflags").put("quantityBreaksEnabled", true).put("refreshCartEnabled", false);
            config.getJSONObject("addonconfig").put("quantity_break", new JSONObject());
        });
        Activity page = ContentSteps.openProduct("1009");
        ((EditText) page.findViewById(R.id.quantity_edittext)).setText("3");
        page.findViewById(R.id.buy_button).performClick();
    }

    public static List<Product2> storedCart() {
        return CartRepository.getCartItems(MyApplication.getInstance().database, "");
    }

    /** The store with the cart refresh on in its config, and a cart of Anarkali L x1 and Chanderi M / Rust x2. */
    public static void loadStoreWithRefreshedKurtas() throws Exception {
        loadStore();
        BehindGate.loadConfig(config -> config.getJSONObject("addonflags").put("refreshCartEnabled", true));
        addToCart(line("1003", "20032", "L", "Mirror Work Anarkali", 3499f, 3499f, 1, 1),
                line("1002", "20023", "M / Rust", "Chanderi Straight Kurta", 2399f, 2399f, 2, 3));
    }

    /** The stored cart lines as variant x quantity. */
    public static List<String> storedLines() {
        List<String> lines = new ArrayList<>();
        for (Product2 line : storedCart()) {
            // The store has the cart turn its variant ids into Storefront ids (force_encode_cartitems).
            String variant = line.getOptionString();
            if (!variant.matches("\\d+")) {
                variant = new String(Base64.getDecoder().decode(variant), StandardCharsets.UTF_8).replace("gid://shopify/ProductVariant/", "");
            }
            lines.add(variant + "x" + line.getQuantity());
        }
        return lines;
    }

    /** The cart, opened with the intent of the toolbar's cart button. */
    public static ActivityController<CartActivity> openCartController() {
        ActivityController<CartActivity> cart = Robolectric.buildActivity(CartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CartActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return cart;
    }

    public static CartActivity openCart() {
        return openCartController().get();
    }

    /** The row of the cart list at that position. */
    public static View cartRow(Activity cart, int position) {
        ListView list = cart.findViewById(R.id.cartlist);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the cart's checkout button; the activity it started, null when none. */
    public static Intent checkout(Activity cart) {
        cart.findViewById(R.id.checkout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return BehindGate.nextStarted();
    }

    /** Opens the cart and taps its enabled checkout button; returns the cart screen. */
    public static CartActivity checkoutFromCart() {
        CartActivity cart = openCart();
        // as a shopper can, once the cart refresh that disables the button is done
        assertTrue(BehindGate.waitFor(() -> cart.findViewById(R.id.checkout_button).isEnabled()));
        cart.findViewById(R.id.checkout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return cart;
    }

    /** The next given weekday at least three days away. */
    public static Calendar nextWeekday(int weekday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day;
    }

    /** Taps the date field and picks the day in the date picker it opens. */
    public static void pickDate(Activity cart, int dateField, Calendar day) {
        cart.findViewById(dateField).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web engine's part for the hidden KartRocket page: a form post is kept, as a page load is. */
    public static class PostKeepingWebView extends WebView {
        public final List<String> posts = new ArrayList<>();
        public String postedUrl;

        public PostKeepingWebView(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            postedUrl = url;
            posts.add(new String(postData, StandardCharsets.UTF_8));
        }
    }

    /**
     * The KartRocket website's pages as the web engine reports them: the page loaded last, then
     * each page posted to, finished until the app starts an activity; that activity.
     */
    public static Intent finishKartRocketPages(WebViewClient client, PostKeepingWebView engine) {
        client.onPageFinished(engine, shadowOf(engine).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        for (int page = 0; page < 5 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; page++) {
            client.onPageFinished(engine, engine.postedUrl);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return BehindGate.nextStarted();
    }

    /** Saves a further address of the signed-in customer the way NewAddressActivity does. */
    public static Address saveAddress(String address1, String city, String zip) {
        Address address = new Address();
        address.setFirstName(UserSession.getCurrentUser().firstName);
        address.setLastName(UserSession.getCurrentUser().lastName);
        address.setAddress1(address1);
        address.setAddress2("");
        address.setCity(city);
        address.setState("Punjab");
        address.setCountry("India");
        address.setZipcode(zip);
        address.setPhone("9800000002");
        AtomicReference<Address> saved = new AtomicReference<>();
        CustomerAddressApi.createAddress(address, new ApiCallback<Address>() {
            @Override
            public void onSuccess(Address result) {
                UserSession.getCurrentUser().addressList.add(result);
                saved.set(result);
            }
        });
        assertTrue("address saved", BehindGate.waitFor(() -> saved.get() != null));
        return saved.get();
    }

    public static void deleteAddress(Address address) {
        AtomicBoolean done = new AtomicBoolean();
        CustomerAddressApi.deleteAddress(address.getAddressID(), new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                done.set(true);
            }
        });
        BehindGate.waitFor(done::get);
    }
}
