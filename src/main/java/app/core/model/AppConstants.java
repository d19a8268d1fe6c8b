/*
 * Holds the app's global configuration as public static fields that screens read directly.
 * loadConstants fills the build-time group from Android resources and must run before anything
 * reads those fields. Until the store config is applied, the store-config group keeps its declared
 * defaults, mostly empty strings, false or null. Per-device choices, the listing layout and the
 * reminder counter, live in a private SharedPreferences file and are reached through the prefs
 * helper. ConfigInitializer keeps the empty-state image links apart from the main fields.
 */
package app.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.qualaro.phulkari.R;

import org.json.JSONObject;

/**
 * The store's constants and settings. What the store config carries is written by
 * StoreConfigParser.applyStoreConfig; the rest (backend, Shopify, Firebase and KartRocket hosts,
 * routes, page handles) is read from the settings resource (res/values/settings.xml) by
 * loadConstants.
 */
public class AppConstants {

    public static String BASE_API_URL;
    public static String APP_ID;
    public static String SHOPIFY_DOMAIN;
    public static String SHOPIFY_STOREFRONT_ACCESSTOKEN;
    public static String SHOPIFY_CHANNEL_ID;
    public static String LIVE_FIREBASE_API_KEY;
    public static String LIVE_FIREBASE_APPLICATION_ID;
    public static String LIVE_FIREBASE_CHAT_LINK;
    /**
     * Starts as an empty string, so a length check made before loadConstants runs gets 0 instead
     * of throwing on null.
     */
    public static String APPSFLYER_ID = "";
    public static String KR_STORE_BASE_URL;
    public static String KR_ROUTE_CART;
    public static String KR_ROUTE_CHECKOUT;
    public static String KR_ROUTE_EMPTY_CART;
    public static String BOTTOM_BAR_CART;
    public static String BOTTOM_BAR_MY_ACCOUNT;
    public static String BOTTOM_BAR_WISH_LIST;
    public static String PRIMARY_TEXT_COLOR;
    public static String SUPPORT_MAIL = "";
    public static String PACKAGE_NAME;
    public static boolean HAS_PREVIEW_MODE_ENABLED;
    public static boolean IS_CLEVERTAP_ENABLED;
    public static int SPLASH_LOADING_TIME;
    public static int MAX_CART_QUANTITY;

    public static String APP_NAME;
    public static String APP_NAME_NO_SPACE;
    public static String APP_LOGO_URL = "";
    public static String STORE_PLATFORM = "";
    public static String STORE_URL = "";
    public static String ANALYTICS = "";
    public static String ANALYTIC_KEY = "";
    public static String FACEBOOK_SDK_APPID = "";
    public static String DEFAULT_COUNTRY = "";
    public static String CUSTOM_REGISTRATION_URL;
    public static String ROUTE_WOOCOMMERCE_CART;
    public static String PRIMARY_COLOR;
    public static String TOOLBAR_COLOR;
    public static String SYSTEM_BAR_COLOR;
    public static String ACCENT_COLOR;
    public static String BADGE_COLOR;
    public static String BADGE_TEXT_COLOR;
    public static String OPTION_VALUE_COLOR;
    public static String SHARE_BUTTON_COLOR;
    public static String DISCOUNT_TEXT_COLOR;
    public static String SUB_COLLECTION_COLOR;
    public static String VENDOR_TEXT_COLOR;
    public static String BUY_BUTTON_COLOR;
    public static String TOOLBAR_CONTENT_COLOR;
    /**
     * Starts as an empty JSON object, so a lookup before any pages are set finds nothing instead
     * of throwing a NullPointerException.
     */
    public static JSONObject DEFAULT_PAGES_JSON = new JSONObject();
    public static boolean STORE_IS_ACTIVE;
    public static boolean STORE_IS_TRIAL;
    public static boolean MAINTENANCE_MODE_ON;
    public static boolean SHOULD_FORCE_UDPATE;
    public static boolean FORCE_DEFAULT_COUNTRY;
    public static boolean FACEBOOK_SDK_ENABLED;
    public static boolean APPSFLYER_ENABLED;
    public static boolean AUTO_MAPP_ENABLED_KARTROCKET;
    public static boolean URL_BASED_REGISTRATION_ENABLED;
    public static boolean PULL_TO_REFRESH_ENABLED;
    public static boolean DISABLE_SHIPPING_RATES;
    public static boolean ALTERNATE_CHECKOUT_FLOW;
    public static boolean HIDE_COUPONCODE_BOX;
    public static boolean IS_LIVE_VIDEO_SALE;
    public static boolean PRODUCT_IMG_ASPECT_FILL;
    public static float PRODUCT_IMG_ASPECT_RATIO;
    /**
     * Runtime state rather than a setting. It starts at 0 on every process start, because static
     * fields are not persisted.
     */
    public static int previousCartItemsCount;
    public static Typeface TYPEFACE_DEFAULT;
    public static Typeface TYPEFACE_BOLD;

    /**
     * Name of the private preferences file behind the display type and the notification count.
     * Renaming it leaves the stored values unreachable, so both fall back to their defaults.
     */
    private static final String PREFS = "app_constants";

    /**
     * Reads the settings that no store config carries. Called first in MyApplication.onCreate.
     */
    public static void loadConstants(Context context) {
        // Each lookup throws Resources.NotFoundException if its id is absent, so every setting
        // read here must be defined in the resources.
        Resources res = context.getResources();
        BASE_API_URL = res.getString(R.string.setting_base_api_url);
        APP_ID = res.getString(R.string.setting_app_id);
        SHOPIFY_DOMAIN = res.getString(R.string.setting_shopify_domain);
        SHOPIFY_STOREFRONT_ACCESSTOKEN = res.getString(R.string.setting_shopify_storefront_accesstoken);
        SHOPIFY_CHANNEL_ID = res.getString(R.string.setting_shopify_channel_id);
        LIVE_FIREBASE_API_KEY = res.getString(R.string.setting_live_firebase_api_key);
        LIVE_FIREBASE_APPLICATION_ID = res.getString(R.string.setting_live_firebase_application_id);
        LIVE_FIREBASE_CHAT_LINK = res.getString(R.string.setting_live_firebase_chat_link);
        APPSFLYER_ID = res.getString(R.string.setting_appsflyer_id);
        FACEBOOK_SDK_APPID = res.getString(R.string.setting_facebook_app_id);
        // Derived rather than read: the flag is true exactly when an app id was configured. An
        // empty id string has length 0 and gives false.
        FACEBOOK_SDK_ENABLED = FACEBOOK_SDK_APPID.length() > 0;
        KR_STORE_BASE_URL = res.getString(R.string.setting_kr_store_base_url);
        KR_ROUTE_CART = res.getString(R.string.setting_kr_route_cart);
        KR_ROUTE_CHECKOUT = res.getString(R.string.setting_kr_route_checkout);
        KR_ROUTE_EMPTY_CART = res.getString(R.string.setting_kr_route_empty_cart);
        BOTTOM_BAR_CART = res.getString(R.string.setting_bottom_bar_cart);
        BOTTOM_BAR_MY_ACCOUNT = res.getString(R.string.setting_bottom_bar_my_account);
        BOTTOM_BAR_WISH_LIST = res.getString(R.string.setting_bottom_bar_wish_list);
        PRIMARY_TEXT_COLOR = res.getString(R.string.setting_primary_text_color);
        SUPPORT_MAIL = res.getString(R.string.setting_support_mail);
        HAS_PREVIEW_MODE_ENABLED = res.getBoolean(R.bool.setting_has_preview_mode_enabled);
        IS_CLEVERTAP_ENABLED = res.getBoolean(R.bool.setting_is_clevertap_enabled);
        // Read with getInteger, so both settings must be declared as integer resources.
        SPLASH_LOADING_TIME = res.getInteger(R.integer.setting_splash_loading_time);
        MAX_CART_QUANTITY = res.getInteger(R.integer.setting_max_cart_quantity);
        // Taken from the running context rather than from resources, so it always matches the
        // installed package.
        PACKAGE_NAME = context.getPackageName();
    }

    /**
     * The typefaces of the store's text: the system ones.
     */
    public static void initFonts(JSONObject storeConfig, Context context) {
        // Both typefaces are set to the platform defaults, whatever the arguments hold.
        TYPEFACE_DEFAULT = Typeface.DEFAULT;
        TYPEFACE_BOLD = Typeface.DEFAULT_BOLD;
    }

    /**
     * Layout of product listings: 1 for columns, 0 for a single column. Kept across launches.
     */
    public static int getDisplayType(Context context) {
        // Falls back to 1 when nothing has been stored, so a first launch shows the column layout.
        return prefs(context).getInt("display_type", 1);
    }

    public static void setDisplayType(Context context, int displayType) {
        // apply() writes to disk in the background but updates the in-memory copy at once, so a
        // getDisplayType call made right after already sees the new value.
        prefs(context).edit().putInt("display_type", displayType).apply();
    }

    /**
     * How many abandoned-cart reminder runs have been counted.
     */
    public static int getNotificationCount(Context context) {
        // Defaults to 0 when no count has been stored yet.
        return prefs(context).getInt("notification_count", 0);
    }

    public static void setNotificationCount(Context context, int count) {
        prefs(context).edit().putInt("notification_count", count).apply();
    }

    /**
     * 1 when the store has abandoned-cart reminders on.
     */
    public static int getNotificationFlag(Context context) {
        // Not kept in preferences: it is recomputed on each call from
        // FeatureFlags.abandonedCartEnabled, so it follows the store config that was applied last.
        return FeatureFlags.abandonedCartEnabled ? 1 : 0;
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE makes the file readable only by this app, and Android returns the same
        // cached instance for the same name on repeated calls.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Images of the empty cart, notification and wishlist screens, from the store config's
     * empty_cart_url, empty_notif_url and empty_wishlist_url.
     */
    public static class ConfigInitializer {

        /**
         * Each link stays empty until init runs, so a screen shown before the store config arrives
         * gets an empty string rather than null.
         */
        public static String EMPTY_CART_URL = "";
        public static String EMPTY_NOTIF_URL = "";
        public static String EMPTY_WISHLIST_URL = "";

        /**
         * optString returns an empty string for a missing key, so an absent image leaves its field
         * empty rather than null. A null storeConfig throws a NullPointerException.
         */
        public static void init(JSONObject storeConfig) {
            EMPTY_CART_URL = storeConfig.optString("empty_cart_url");
            EMPTY_NOTIF_URL = storeConfig.optString("empty_notif_url");
            EMPTY_WISHLIST_URL = storeConfig.optString("empty_wishlist_url");
        }
    }
}
