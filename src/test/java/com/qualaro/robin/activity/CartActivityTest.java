package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.core.data.db.CartRepository;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.shop.addons.QuantityBreakConfig;

import com.qualaro.phulkari.R;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.PriceFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * The stand-in store, its translations and config, loaded as the splash does; the flags that
     * this config leaves unset are put back to off, as static state outlives a test.
     */
    public static void loadStore() throws Exception {
        StandInServer.start();
        LanguageManager.fetchTranslations();
        BehindGate.loadConfig();
        assertTrue(BehindGate.waitFor(() -> LanguageManager.translate("static_key_checkout_button_text").length() > 0));
        FeatureFlags.refreshCartEnabled = false;
        FeatureFlags.quantityBreaksEnabled = false;
        QuantityBreakConfig.enabled = false;
        OrderSummaryActivity.couponCode = "";
        UserSession.logoutUser();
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
        line.setOriginalSellingPrice(price);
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

    public static List<String> storedLines() {
        List<String> lines = new ArrayList<>();
        for (Product2 line : CartRepository.getCartItems(MyApplication.getInstance().database, "")) {
            // The store has the cart turn its variant ids into Storefront ids (force_encode_cartitems).
            String variant = line.getOptionString();
            if (!variant.matches("\\d+")) {
                variant = new String(java.util.Base64.getDecoder().decode(variant)).replace("gid://shopify/ProductVariant/", "");
            }
            lines.add(variant + "x" + line.getQuantity());
        }
        return lines;
    }

    /** Starts the activity the app asked for last, then runs the main looper until it is ready. */
    public static Activity startNext(BooleanSupplier ready) throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        assertTrue(BehindGate.waitFor(ready));
        return activity;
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

    public static View row(Activity cart, int position) {
        ListView list = cart.findViewById(R.id.cartlist);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void confirmPopup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cartFromTheToolbarChangesQuantitiesAndRemovesLines() throws Exception {
        loadStore();
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 2499f, 1, 4),
                line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5));
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        Activity home = startNext(() -> true);

        home.findViewById(R.id.cartButton).performClick();
        Activity cart = startNext(() -> true);

        assertTrue(cart instanceof CartActivity);
        List<String> texts = BehindGate.texts(cart);
        assertTrue(texts.toString(), texts.contains("Phulkari Embroidered Kurta"));
        assertTrue(texts.toString(), texts.contains("Punjabi Jutti"));
        assertTrue(texts.toString(), texts.contains(PriceFormatter.formatPrice(1899f + 2 * 1199f)));

        row(cart, 0).findViewById(R.id.plus_iv).performClick();
        row(cart, 1).findViewById(R.id.minus_iv).performClick();
        assertEquals("[20011x2, 20082x1]", storedLines().toString());
        assertTrue(BehindGate.texts(cart).contains(PriceFormatter.formatPrice(2 * 1899f + 1199f)));

        row(cart, 1).findViewById(R.id.minus_iv).performClick();
        confirmPopup();
        assertEquals("[20011x2]", storedLines().toString());
        texts = BehindGate.texts(cart);
        assertTrue(texts.toString(), !texts.contains("Punjabi Jutti"));
        assertTrue(texts.toString(), texts.contains(PriceFormatter.formatPrice(2 * 1899f)));
    }

    @Test
    public void rowsActOnTheirOwnLineAfterAnEarlierLineIsRemoved() throws Exception {
        loadStore();
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 1899f, 2499f, 1, 4),
                line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 1, 5),
                line("1004", "20041", "Default Title", "Bagh Phulkari Dupatta", 2799f, 2799f, 1, 8));
        CartActivity cart = openCart();

        row(cart, 0).findViewById(R.id.minus_iv).performClick();
        confirmPopup();
        row(cart, 0).findViewById(R.id.plus_iv).performClick();
        row(cart, 1).findViewById(R.id.plus_iv).performClick();

        assertEquals("[20082x2, 20041x2]", storedLines().toString());
    }

    @Test
    public void clearCartEmptiesTheCartAfterConfirming() throws Exception {
        loadStore();
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("empty_cart", true);
        addToCart(line("1008", "20082", "38", "Punjabi Jutti", 1199f, 1199f, 2, 5));
        CartActivity cart = openCart();

        assertTrue(BehindGate.texts(cart).contains("Clear your cart?"));
        cart.findViewById(R.id.empty_cart_button).performClick();
        confirmPopup();

        assertEquals("[]", storedLines().toString());
        assertTrue(BehindGate.texts(cart).contains("Your cart is empty"));
        assertEquals(cart.getString(R.string.start_shopping_button_title),
                ((Button) cart.findViewById(R.id.checkout_button)).getText().toString());
    }

    @Test
    public void refreshDropsLinesOutOfStockAndLowersPricesToTheStores() throws Exception {
        loadStore();
        FeatureFlags.refreshCartEnabled = true;
        // The fresh prices are matched to the lines by their plain variant ids.
        AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").put("force_encode_cartitems", false);
        addToCart(line("1001", "20011", "S", "Phulkari Embroidered Kurta", 2099f, 2499f, 1, 4),
                line("1006", "20061", "Default Title", "Chiffon Embroidered Dupatta", 1299f, 1299f, 1, 3));
        CartActivity cart = openCart();

        assertTrue(BehindGate.waitFor(() -> !BehindGate.texts(cart).contains("Chiffon Embroidered Dupatta")));
        assertEquals("[20011x1]", storedLines().toString());
        assertTrue(BehindGate.texts(cart).contains(PriceFormatter.formatPrice(1899f)));
    }

    @Test
    public void quantityBreakTierIsSavedWithTheLine() throws Exception {
        loadStore();
        FeatureFlags.refreshCartEnabled = true;
        FeatureFlags.quantityBreaksEnabled = true;
        QuantityBreakConfig.enabled = true;
        addToCart(line("1009", "20091", "Set of 4", "Table Coasters", 499f, 499f, 2, 20));
        CartActivity cart = openCart();
        assertTrue(BehindGate.waitFor(() -> cart.findViewById(R.id.checkout_button).isEnabled() && cart.refreshedItems.size() > 0));

        row(cart, 0).findViewById(R.id.plus_iv).performClick();

        assertTrue(BehindGate.texts(cart).contains(PriceFormatter.formatPrice(3 * 449f)));
        assertEquals("[20092x3]", storedLines().toString());
    }
}
