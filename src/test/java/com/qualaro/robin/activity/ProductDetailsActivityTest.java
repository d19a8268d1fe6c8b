package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CheckoutSteps.storedCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.shop.addons.QuantityBreakConfig;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
        // Static switches that the quantity-break tests turn on; cleared so that later tests price
        // without tiers.
        FeatureFlags.quantityBreaksEnabled = false;
        FeatureFlags.refreshCartEnabled = false;
        QuantityBreakConfig.enabled = false;
    }

    @Test
    public void choosingOptionsShowsTheirVariant() throws Exception {
        // Product 1002 opens on its first variant: size S, colour Indigo, ₹2299.00, SKU
        // RT-K2-S-IN.
        Activity page = ContentSteps.openProduct("1002");

        List<String> texts = BehindGate.texts(page);
        assertTrue(texts.toString(), texts.contains("Chanderi Straight Kurta"));
        assertTrue(texts.toString(), texts.contains("Amritsar Looms"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Size*:", "S", "M", "L", "Colour*:", "Indigo", "Rust")));
        assertTrue(texts.toString(), texts.contains("₹2299.00"));
        assertTrue(texts.toString(), texts.contains("RT-K2-S-IN"));

        // M then Rust selects the M/Rust variant, which costs ₹2399.00 and has SKU RT-K2-M-RU.
        tapOption(page, "M");
        tapOption(page, "Rust");

        texts = BehindGate.texts(page);
        assertTrue(texts.toString(), texts.contains("₹2399.00"));
        assertTrue(texts.toString(), texts.contains("RT-K2-M-RU"));

        // The full description opens HTMLActivity with the product's HTML in the "html" extra.
        page.findViewById(R.id.view_full_description_layout).performClick();
        Intent description = BehindGate.nextStarted();
        assertEquals(HTMLActivity.class.getName(), description.getComponent().getClassName());
        assertTrue(description.getStringExtra("html").contains("<p>Light Chanderi kurta with hand-stitched neckline.</p>"));
    }

    @Test
    public void buyAddsTheChosenVariantAndOpensTheCart() throws Exception {
        Activity page = ContentSteps.openProduct("1002");
        tapOption(page, "M");
        tapOption(page, "Rust");
        ((EditText) page.findViewById(R.id.quantity_edittext)).setText("2");

        page.findViewById(R.id.buy_button).performClick();

        Activity cart = BehindGate.openNextStarted();
        assertTrue(cart instanceof CartActivity);
        // 2 units x ₹2399 = ₹4798.00.
        assertEquals("₹4798.00", ((TextView) cart.findViewById(R.id.bottom_total_textview)).getText().toString());
        List<Product2> lines = storedCart();
        assertEquals(1, lines.size());
        // Stored lines read as variant id x quantity, so this is variant 20023 (M/Rust) at two
        // units.
        assertEquals("[20023x2]", CheckoutSteps.storedLines().toString());
        assertEquals(2399f, lines.get(0).getSellingPrice(), 0.001f);
        // After the add, the same button turns into a link to the cart.
        assertTrue(BehindGate.waitFor(() -> buyLabel(page).equals("View in Cart")));

        // A second tap only opens the cart: the cart still has one line, still at two units.
        page.findViewById(R.id.buy_button).performClick();
        assertEquals(CartActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
        assertEquals(1, storedCart().size());
        assertEquals(2, storedCart().get(0).getQuantity().intValue());
    }

    @Test
    public void aQuantityBreakBoughtOnThePageReachesTheCartAtItsTier() throws Exception {
        // Turns on quantity breaks and cart refresh, with an empty quantity_break section in the
        // addon config.
        BehindGate.loadConfig(config -> {
            config.getJSONObject("addonflags").put("quantityBreaksEnabled", true).put("refreshCartEnabled", true);
            config.getJSONObject("addonconfig").put("quantity_break", new JSONObject());
        });
        Activity page = ContentSteps.openProduct("1009");
        // Product 1009 shows its tier offer on the page.
        assertTrue(BehindGate.texts(page).toString(), BehindGate.shows(page, "Buy 3 or more"));

        ((EditText) page.findViewById(R.id.quantity_edittext)).setText("3");
        page.findViewById(R.id.buy_button).performClick();

        Activity cart = BehindGate.openNextStarted();
        TextView payable = cart.findViewById(R.id.bottom_total_textview);
        // Three units at the tier price of ₹449 come to ₹1347.00; the wait allows for the cart
        // total to be worked out after the cart opens.
        assertTrue(payable.getText().toString(), BehindGate.waitFor(() -> payable.getText().toString().equals("₹1347.00")));
    }

    @Test
    public void aQuantityBreakWithoutTheRefreshIsPricedInTheCartFromItsQuantityUp() throws Exception {
        // This time the cart is priced without the refresh flag that the test above turns on.
        CheckoutSteps.buyThreeCoastersWithQuantityBreaks();

        Activity cart = BehindGate.openNextStarted();
        TextView payable = cart.findViewById(R.id.bottom_total_textview);
        assertTrue(payable.getText().toString(), BehindGate.waitFor(() -> payable.getText().toString().equals("₹1347.00")));
        // Dropping to two units falls below the three-unit tier, so each unit is back at ₹499:
        // ₹998.00, with a zero discount.
        CheckoutSteps.cartRow(cart, 0).findViewById(R.id.minus_iv).performClick();
        assertEquals("₹998.00", payable.getText().toString());
        assertEquals("-₹0.00", ((TextView) cart.findViewById(R.id.discount_total_textview)).getText().toString());
        assertEquals("[20091x2]", CheckoutSteps.storedLines().toString());
    }

    @Test
    public void aCombinationWithoutVariantIsSoldOut() throws Exception {
        Activity page = ContentSteps.openProduct("1002");
        // Only the colour changes, so size S stays; S with Rust has no variant.
        tapOption(page, "Rust");

        assertTrue(BehindGate.waitFor(() -> buyLabel(page).equals("Sold Out")));
        // Buying a combination that does not exist adds nothing.
        page.findViewById(R.id.buy_button).performClick();
        assertEquals(0, storedCart().size());
    }

    @Test
    public void theQuantityTypedIsHeldToTheStockOfTheVariant() throws Exception {
        Activity page = ContentSteps.openProduct("1002");
        EditText quantity = page.findViewById(R.id.quantity_edittext);

        // Five is cut to 2, the stock of the first variant, 20021, as soon as it is typed.
        quantity.setText("5");
        assertEquals("2", quantity.getText().toString());
        page.findViewById(R.id.buy_button).performClick();

        assertEquals(1, storedCart().size());
        assertEquals("20021", storedCart().get(0).optionString);
        assertEquals(2, storedCart().get(0).getQuantity().intValue());
    }

    @Test
    public void aQuantityTypedOnASoldOutSizeIsHeldAtItsStock() throws Exception {
        Activity page = ContentSteps.openProduct("1001");
        tapOption(page, "M");
        EditText quantity = page.findViewById(R.id.quantity_edittext);

        // Size M of product 1001 has no stock, so any typed quantity becomes 0.
        quantity.setText("3");
        assertEquals("0", quantity.getText().toString());
    }

    @Test
    public void plusAndMinusChangeTheCartLineAndRemoveItAtZero() throws Exception {
        Activity page = ContentSteps.openProduct("1004");
        View plus = page.findViewById(R.id.plus_container);
        View minus = page.findViewById(R.id.minus_container);

        // The first plus adds a line and says so; later pluses report the count instead.
        plus.performClick();
        assertEquals("Product has been added to your Cart", ShadowToast.getTextOfLatestToast());
        plus.performClick();
        assertEquals("You have 2 units of this product", ShadowToast.getTextOfLatestToast());
        assertEquals(2, storedCart().get(0).getQuantity().intValue());

        minus.performClick();
        assertEquals(1, storedCart().get(0).getQuantity().intValue());
        // Minus at one unit removes the line entirely rather than leaving it at zero.
        minus.performClick();
        assertEquals("Product is removed from cart", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) page.findViewById(R.id.quantity_textview)).getText().toString());
        assertEquals(0, storedCart().size());
    }

    @Test
    public void anOutOfStockSizeTakesAStockAlertInsteadOfTheCart() throws Exception {
        Activity page = ContentSteps.openProduct("1001");
        View alertBox = page.findViewById(R.id.notify_frame_layout);
        // The alert box stays hidden while the chosen size is in stock.
        assertEquals(View.GONE, alertBox.getVisibility());

        tapOption(page, "M");
        assertTrue(BehindGate.waitFor(() -> buyLabel(page).equals("Out of Stock")));
        page.findViewById(R.id.buy_button).performClick();
        assertEquals(0, storedCart().size());
        assertEquals(View.VISIBLE, alertBox.getVisibility());

        ((EditText) page.findViewById(R.id.notify_email_edittext)).setText("meera.example.com");
        page.findViewById(R.id.email_button).performClick();
        BehindGate.settle();
        assertTrue(BehindGate.texts(page).toString(), !BehindGate.shows(page, "Please wait…"));

        ((EditText) page.findViewById(R.id.notify_email_edittext)).setText("asha@example.com");
        page.findViewById(R.id.email_button).performClick();
        assertTrue(BehindGate.waitFor(() -> "We will email you when it is back in stock.".equals(ShadowToast.getTextOfLatestToast())));
        BehindGate.settle();
        assertTrue(BehindGate.texts(page).toString(), !BehindGate.shows(page, "Please wait…"));
        // The same address a second time gets the server's already-listed reply rather than a
        // second sign-up.
        page.findViewById(R.id.email_button).performClick();
        assertTrue(BehindGate.waitFor(() -> "You are already on the list for this item.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aPincodeIsCheckedSavedAndCheckedAgainOnTheNextProduct() throws Exception {
        Activity page = ContentSteps.openProduct("1001");
        ((EditText) page.findViewById(R.id.pincode_edittext)).setText("143001");
        page.findViewById(R.id.check_button).performClick();

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(page, "Cash on delivery available")));
        assertTrue(BehindGate.texts(page).toString(), startsWith(BehindGate.texts(page), "Delivery to Amritsar City by "));
        assertEquals("143001", ((TextView) page.findViewById(R.id.pincode_textview)).getText().toString());
        assertEquals("143001", AppUtils.getPincode(page));

        // The next product checks the saved pincode by itself, with no tap on Check.
        Activity next = ContentSteps.openProduct("1006");
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(next, "Out of stock")));
        assertTrue(BehindGate.shows(next, "Cash on delivery available"));
    }

    @Test
    public void aPincodeOutsideTheDeliveryAreasIsRefused() throws Exception {
        Activity page = ContentSteps.openProduct("1001");
        ((EditText) page.findViewById(R.id.pincode_edittext)).setText("110001");
        page.findViewById(R.id.check_button).performClick();

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(page, "Please enter a valid pincode")));
        assertEquals("", AppUtils.getPincode(page));
    }

    @Test
    public void aProductOpenedByItsLinkChecksThePincodeForThatProduct() throws Exception {
        // The store link leads to the product page for Punjabi Jutti.
        ContentSteps.followStoreLink(AppConstants.STORE_URL + "/products/punjabi-jutti", "");
        Activity page = BehindGate.openNextStarted();
        assertTrue(BehindGate.shows(page, "Punjabi Jutti"));

        ((EditText) page.findViewById(R.id.pincode_edittext)).setText("144001");
        page.findViewById(R.id.check_button).performClick();

        // For this product, 144001 gets "not available", so the check is run for the product that
        // the link opened.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(page, "Cash on delivery not available")));
    }

    @Test
    public void theSizeChartOfAnOptionOpensTheStoresChartOfTheProduct() throws Exception {
        JSONObject productPage = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("product-page");
        // Changes the shared default page config in place, enabling a size chart for the option
        // named "Size".
        productPage.getJSONObject("flags").put("sizechart_enabled", true);
        productPage.getJSONObject("widgets").put("sizechart", new JSONObject().put("size", "Size"));
        Activity page = ContentSteps.openProduct("1001");

        BrowseViews.withText(page.findViewById(R.id.variants_listview), "Size chart").performClick();
        Activity chart = BehindGate.openNextStarted();

        assertTrue(chart instanceof SizeChartActivity);
        WebView web = chart.findViewById(R.id.sizechart_view);
        // The chart's web view loads the size chart endpoint for this app id and product id.
        assertEquals(AppConstants.BASE_API_URL + "/v0.7/sizechart?appid=teststore&productid=1001",
                shadowOf(web).getLastLoadedUrl());
    }

    private static String buyLabel(Activity page) {
        // The buy button's label, which changes to "View in Cart", "Sold Out" or "Out of Stock".
        return ((TextView) page.findViewById(R.id.add_cart_textview)).getText().toString();
    }

    /**
     * True when any shown text starts with the prefix; used where the text ends with a date.
     */
    private static boolean startsWith(List<String> texts, String prefix) {
        for (String text : texts) {
            if (text.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A tap on the option value shown with this text, as a finger gives it to the value list. */
    private static void tapOption(Activity page, String value) {
        // Sent as a touch on the value list rather than a click on the value.
        BrowseViews.touch(page.findViewById(R.id.variants_listview), value);
    }
}
