/*
 * Gathers the app's global switches and shared runtime state as static fields, with no
 * synchronisation. Each field is false, null or its declared default until the store config is
 * applied or a screen writes it. Public fields are read and written directly. The private ones go
 * through static accessors, which store and return references exactly as given. Values last only
 * as long as the process, since nothing here persists them.
 */
package app.core.model;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's feature switches and shared state, set from the store config
 * (StoreConfigParser.applyStoreConfig) and by the screens.
 */
public class FeatureFlags {

    public static boolean abandonedCartEnabled;
    public static boolean agePopupEnabled;
    public static boolean autoApplyCouponEnabled;
    public static boolean autoSelectOptionValues;
    public static boolean bactToStockFlagEnabled;
    public static boolean blogEnabled;
    public static boolean boldSubscriptionEnabled;
    public static boolean branchSDKEnabled;
    public static boolean browserDeeplinkEnabled;
    public static boolean chatEnabled;
    public static boolean christmasEnabled;
    public static boolean cleverTapEnabled;
    public static boolean crossSellEnabled;
    public static boolean currency_comma_enabled;
    public static boolean customProductOptionsEnabled;
    public static boolean deliveryRegionEnabled;
    public static boolean deliverySlotEnabled;
    public static boolean developerModeEnabled;
    public static boolean fbLoginEnabled;
    public static boolean firebaseAnalyticsEnabled;
    public static boolean flitsEnabled;
    public static boolean googleLoginEnabled;
    public static boolean guestCheckoutEnabled;
    public static boolean hideOutOfStockOptions;
    public static boolean hideOutOfStockProducts;
    public static boolean imageSearchEnabled;
    public static boolean krMobileSalesChannelEnabled;
    public static boolean loyaltyRewardEnabled;
    public static boolean multiCurrencyEnabled;
    public static boolean multiLanguageEnabled;
    public static boolean multiVendorCheckoutEnabled;
    public static boolean nativeCheckoutEnabled;
    public static boolean orderNotesEnabled;
    public static boolean postAffiliateProEnabled;
    public static boolean productReviewsEnabled;
    public static boolean productVideoEnabled;
    public static boolean productWishlistFlagEnabled;
    public static boolean quantityBreaksEnabled;
    public static boolean rateUsEnabled;
    public static boolean refreshCartEnabled;
    public static boolean relatedProductsEnabled;
    public static boolean rememberChosenFilters;
    public static boolean reorderEnabled;
    public static boolean rewardifyFlagEnabled;
    public static boolean shareCollectionEnabled;
    public static boolean shopifyMobileSalesChannelEnabled;
    public static boolean showLineItemCount;
    public static boolean showLineItemPriceInCart;
    public static boolean sortFilterEnabled;
    public static boolean suggestionsEnabled;
    public static boolean telrivelDeliveryOptionsEnabled;
    public static boolean textZipcodeEnabled;
    public static boolean viaEnabled;
    public static boolean webAppleGooglePayEnabled;

    public static int currencyDecimalPlaces = -1;
    /**
     * Starts empty, never null, so it can be concatenated or compared before any config sets it.
     */
    public static String currencyCode = "";
    public static String customPageJavascript;
    public static String defaultLanguage;
    public static String globalPlaceholderURL = "";
    public static String google_client_id;
    public static String invalidDeeplinkKeywords = "";
    public static String postAffiliateProAppTrackingLink;
    public static Drawable globalPlaceholder;
    /**
     * Starts as an empty object, so lookups made before the config is applied find nothing instead
     * of throwing.
     */
    public static JSONObject addonConfigJson = new JSONObject();
    public static JSONObject bottomBarObject;
    /**
     * Starts empty, so a search for a deep-link mapping finds no match until mappings are added.
     */
    public static List<ActionData> deepLinkMappings = new ArrayList<>();
    /**
     * Unlike relatedProducts it has no initial list; it is null until assigned, so readers must
     * check for null.
     */
    public static List<Product2> cartProducts;
    public static List<Product2> relatedProducts = new ArrayList<>();

    /**
     * Starts empty. setCategories replaces it by reference, so later changes to the caller's list
     * show here too.
     */
    private static List<Category> categories = new ArrayList<>();
    private static Order currentOrder;
    private static JSONObject pagesJSONObject;
    /**
     * Both formats start as empty strings, never null, so joining them around an amount before
     * they are set yields only the amount: "" + "12.50" + "" gives "12.50".
     */
    private static String priceFormat = "";
    private static String rPriceFormat = "";
    private static Product2 selectedProduct;

    public static boolean isCurrencyCommaEnabled() {
        // Returns the public field, so a write made directly to currency_comma_enabled shows up
        // here.
        return currency_comma_enabled;
    }

    public static List<Category> getCategories() {
        return categories;
    }

    public static void setCategories(List<Category> categories) {
        FeatureFlags.categories = categories;
    }

    /**
     * The order being checked out; OrderSession.getCurrentOrder returns the same one.
     */
    public static Order getCurrentOrder() {
        return currentOrder;
    }

    public static void setCurrentOrder(Order order) {
        // Stores the reference as given; passing null clears the current order.
        currentOrder = order;
    }

    public static JSONObject getPagesJSONObject() {
        return pagesJSONObject;
    }

    public static void setPagesJSONObject(JSONObject pages) {
        // No default object is created, so getPagesJSONObject returns null until this is called.
        pagesJSONObject = pages;
    }

    /**
     * The currency prefix (or a template holding {{amount}}).
     */
    public static String getPriceFormat() {
        return priceFormat;
    }

    public static void setPriceFormat(String format) {
        priceFormat = format;
    }

    /**
     * The currency suffix.
     */
    public static String getrPriceFormat() {
        return rPriceFormat;
    }

    public static void setrPriceFormat(String format) {
        rPriceFormat = format;
    }

    public static Product2 getSelectedProduct() {
        return selectedProduct;
    }

    /**
     * One product is held for the whole process; setting another replaces it for every reader.
     */
    public static void setSelectedProduct(Product2 product) {
        selectedProduct = product;
    }
}
