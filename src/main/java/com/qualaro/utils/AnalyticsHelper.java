/*
 * Sends shop and app events to several analytics libraries (Flurry or Google Analytics, Facebook
 * app events, AppsFlyer and Firebase) and to the app's own NotificationTags and AnalyticsTracker.
 * init has to run first: it stores the context in appContext, loads the chosen provider name and
 * key from the "Analytics" SharedPreferences into AppConstants, and starts the providers that are
 * switched on. Each public track method then checks the AppConstants and FeatureFlags switches
 * separately for each provider and calls a private sender for each enabled one. Every private
 * sender has its own try and only prints the stack trace, so one provider failing does not stop
 * the next one.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.core.model.Order;
import app.core.model.Product2;

public class AnalyticsHelper {
    /**
     * Context set by init and later used to create the Firebase instance and the Facebook loggers.
     * Until init runs it is null, so getFirebaseAnalytics and getFacebookLogger depend on init
     * having been called first.
     */
    private static Context appContext;

    //Initialise Analytics
    public static void init(Context context, Application application) {
        try {
            appContext = context;
            // The provider name and key are copied into static AppConstants fields. Every track
            // method below reads those fields, so the choice made here holds for the whole process
            // until init runs again.
            SharedPreferences preferences = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            AppConstants.ANALYTICS = preferences.getString("Analytics", "");
            AppConstants.ANALYTIC_KEY = preferences.getString("AnalyticId", "");

            // When no AnalyticId is stored, neither Flurry nor Google Analytics is started.
            // Facebook and AppsFlyer below are still set up, because they have their own switches.
            if (AppConstants.ANALYTIC_KEY.length() > 0) {
                if (AppConstants.ANALYTICS.equals("flurry")) {
                    try {
                        // This has its own try, so a failing Flurry build is printed and init
                        // still goes on to set up Facebook and AppsFlyer.
                        new FlurryAgent.Builder()
                                .withListener(() -> {
                                    Log.d("Flurry", "Agent started");
                                })
                                .withLogEnabled(true)
                                .withCaptureUncaughtExceptions(true)
                                .withContinueSessionMillis(10)
                                .withLogLevel(Log.VERBOSE)
                                .build(context, AppConstants.ANALYTIC_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (AppConstants.ANALYTICS.equals("google")) {
                    // The returned tracker is discarded; only the getTracker call itself is made
                    // here, before any screen or event hit needs it.
                    MyApplication.getInstance().getTracker();
                }
            }

            // This runs only if the flag is already true, and initFacebook then overwrites the
            // flag with the SDK's initialised state. That can switch Facebook events off for every
            // later track call.
            if (AppConstants.FACEBOOK_SDK_ENABLED) {
                initFacebook(AppConstants.FACEBOOK_SDK_APPID);
            }

            // This call is made for every provider choice; initAppsFlyer checks the AppsFlyer flag
            // and ID itself.
            initAppsFlyer(application);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the Firebase instance lazily from appContext and caches it in the shared
     * MyApplication field. synchronized stops two threads from both seeing null and creating it
     * twice. The firebase* senders read that field directly, so they only work after this method
     * or some other code has filled it.
     */
    public static synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (MyApplication.firebaseAnalytics == null) {
            MyApplication.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
        return MyApplication.firebaseAnalytics;
    }

    /**
     * track on user Login
     */
    public static void logLogin(Context context) {
        try {
            // The user identity is tagged only when a session user exists; a missing user skips
            // tagging but still sends the login events.
            if (UserSession.getCurrentUser() != null)
                NotificationTags.setUserIdentity(UserSession.getCurrentUser().email);

            // AppsFlyer events need both a non-empty ID and the enabled flag, the same pair
            // initAppsFlyer checks before starting the library.
            if (AppConstants.APPSFLYER_ID.length() > 0 && AppConstants.APPSFLYER_ENABLED) {
                appsflyerLogin(context);
            }

            if (FeatureFlags.firebaseAnalyticsEnabled) {
                // firebaseLogin reads MyApplication.firebaseAnalytics directly. If the field is
                // still null, the call throws inside firebaseLogin and the login event is dropped.
                firebaseLogin(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Track Purchase Event **/
    public static void trackPurchase(Order order, Context context) {
        // A null order returns before anything is sent, including the NotificationTags and
        // AnalyticsTracker calls at the end.
        if (order == null) {
            return;
        }
        try {
            // Google Analytics is used only when it is the stored provider and a key exists;
            // googlePurchase checks the key again.
            if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                googlePurchase(order);
            }
            if (AppConstants.FACEBOOK_SDK_ENABLED) {
                // The arguments are evaluated here, outside facebookEventFull's own try. A null
                // totalPrice or orderedItems throws into the outer catch and skips AppsFlyer,
                // Firebase and the two calls at the end. The purchase path gives the store's
                // currency code to Currency.getInstance.
                facebookEventFull("fb_mobile_purchase", "Order", order.randomOrderID, order.randomOrderID, FeatureFlags.currencyCode, order.totalPrice.floatValue(), order.orderedItems.size(), false);
            }

            /*** AppFlyer Event ***/
            if (AppConstants.APPSFLYER_ID.length() > 0 && AppConstants.APPSFLYER_ENABLED) {
                appsflyerPurchase(order, context);
            }

            if (FeatureFlags.firebaseAnalyticsEnabled) {
                firebasePurchase(order, context);
            }

            // These two calls run only when no exception escaped the provider calls above, because
            // they share the same outer try.
            NotificationTags.trackOrderCompleted();
            AnalyticsTracker.sendOrderPlaced(order, "orders");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Track  Event ***/
    public static void trackEvent(String category, JSONObject trackObj, Context context) {

        try {

            /*** Flurry Event ***/
            if (AppConstants.ANALYTICS.equals("flurry") && AppConstants.ANALYTIC_KEY.length() > 0) {
                // Flurry and Google are chained with else-if because AppConstants.ANALYTICS holds
                // a single provider name. Firebase and AppsFlyer below are checked on their own
                // and can fire alongside either one.
                flurryEvent(category, trackObj);
            } else if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                googleTrackEvent(category, trackObj);
            }

            /*** Firebase Event ***/
            if (FeatureFlags.firebaseAnalyticsEnabled) {
                // The category becomes the Firebase event name, and every key of trackObj is
                // copied as a string parameter.
                logFirebaseEvent(category, trackObj);
            }

            /*** AppFlyer Event ***/
            if (AppConstants.APPSFLYER_ID.length() > 0 && AppConstants.APPSFLYER_ENABLED) {
                // AppsFlyer reacts only to the few category names appsflyerEvent recognises; any
                // other category sends nothing there.
                appsflyerEvent(category, trackObj, context);
            }

            /*** CleverTap Event ***/
            if (AppConstants.IS_CLEVERTAP_ENABLED) {
                boolean cleverTapEnabled = FeatureFlags.cleverTapEnabled;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Track Product View Event **/
    public static void trackProductView(Product2 product, String pageName, Context context) {
        try {
            // NotificationTags is told about the view before any provider check, so it is updated
            // even when every analytics switch is off.
            NotificationTags.trackProductViewed(product);

            if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                googleProductDetail(product, pageName);
            }
            if (AppConstants.FACEBOOK_SDK_ENABLED) {
                // sellingPrice is narrowed to float and then widened to the double valueToSum, so
                // the amount Facebook gets can carry float rounding digits; for example 0.1f
                // arrives as 0.10000000149011612.
                facebookEvent("fb_mobile_content_view", "Product", product.name, product.productID, FeatureFlags.currencyCode, product.sellingPrice.floatValue());
            }
            /*** AppFlyer Event ***/
            if (AppConstants.APPSFLYER_ID.length() > 0 && AppConstants.APPSFLYER_ENABLED) {
                appsflyerViewContent(product, context);
            }

            if (FeatureFlags.firebaseAnalyticsEnabled) {
                firebaseViewItem(product, context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Track Add To cart Event
    public static void trackAddToCart(Product2 product, String pageName, Context context) {

        try {
            // Both of these calls come before the null check below, so they also receive a null
            // product.
            NotificationTags.addCartItemTag(product);
            AnalyticsTracker.sendAddToCartProduct(product);

            // On a null product all provider senders are skipped, because each of them
            // dereferences the product's fields.
            if (product == null) {
                return;
            }
            if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                googleAddToCartImpression(product, pageName);
            }
            if (AppConstants.FACEBOOK_SDK_ENABLED) {
                facebookEvent("fb_mobile_add_to_cart", "Product", product.name, product.productID, FeatureFlags.currencyCode, product.sellingPrice.floatValue());
            }
            /*** AppFlyer Event ***/
            if (AppConstants.APPSFLYER_ID.length() > 0 && AppConstants.APPSFLYER_ENABLED) {
                appsflyerAddToCart(product, context);
            }

            if (FeatureFlags.firebaseAnalyticsEnabled) {
                firebaseAddToCart(product, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Track Item Removed From cart
    public static void trackCartRemove(Product2 cproduct) {
        try {
            // NotificationTags gets the product even when it is null; the null check after it
            // guards only the Google hit.
            NotificationTags.trackCartRemove(cproduct);
            if (cproduct == null) {
                return;
            }
            if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                // Among the providers, only Google Analytics is told about a cart removal.
                googleCartView(cproduct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initNotificationTags(Context context) {
        // Refreshes the cart tags from stored state; it is separate from init and can be called on
        // its own.
        NotificationTags.updateCartItemTag(context);
    }

    /**Track  CheckOut Event **/
    public static void trackCheckout(Order order, int step, Context context) {
        if (order == null) {
            return;
        }

        try {
            if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                // Google gets a checkout hit for every step number. Facebook, AppsFlyer and
                // Firebase fire only on step 1, so a call with step 2 sends just the Google hit
                // and the AnalyticsTracker call below.
                googleCheckoutStep(order, step);
            }
            if (step == 1) {
                if (AppConstants.FACEBOOK_SDK_ENABLED) {
                    facebookEvent("fb_mobile_initiated_checkout", "Order", order.randomOrderID, order.randomOrderID, FeatureFlags.currencyCode, order.totalPrice.floatValue());
                }
                /*** AppFlyer Event ***/
                if (AppConstants.APPSFLYER_ID.length() > 0 && AppConstants.APPSFLYER_ENABLED) {
                    appsflyerInitiatedCheckout(order, context);
                }

                if (FeatureFlags.firebaseAnalyticsEnabled) {
                    firebaseBeginCheckout(order, context);
                }
            }
            // This runs for every step, not only step 1, each time with the "checkoutClick" label.
            AnalyticsTracker.sendOrderPlaced(order, "checkoutClick");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Track  Screen  **/
    public static void trackScreen(String screenName, Activity activity) {
        try {
            if (AppConstants.ANALYTICS.equals("google") && AppConstants.ANALYTIC_KEY.length() > 0) {
                // Google screen views need no activity, so they are sent even when activity is
                // null.
                googleScreenView(screenName);
            }
            if (activity != null) {
                // Firebase needs the activity for setCurrentScreen, so a null activity skips only
                // the Firebase part.
                if (FeatureFlags.firebaseAnalyticsEnabled) {
                    setCurrentScreen(screenName, activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initFacebook(String appId) {
        try {
            // A logger tied to the given app ID is created only when the ID is non-empty and the
            // SDK is already initialised; otherwise getFacebookLogger later falls back to a logger
            // without an explicit ID.
            if (appId.length() > 0 && FacebookSdk.isInitialized()) {
                MyApplication.getInstance().appEventsLogger = AppEventsLogger.newLogger(appContext, appId);
            }
            // The enable flag is reset from the SDK state every time, so an uninitialised SDK
            // switches all Facebook events off.
            AppConstants.FACEBOOK_SDK_ENABLED = FacebookSdk.isInitialized();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static AppEventsLogger getFacebookLogger() {
        // The logger is cached on the MyApplication instance, so the ID-specific logger made by
        // initFacebook takes precedence if it exists. If not, the first call here creates a
        // default logger from appContext.
        if (MyApplication.getInstance().appEventsLogger == null) {
            MyApplication.getInstance().appEventsLogger = AppEventsLogger.newLogger(appContext);
        }
        return MyApplication.getInstance().appEventsLogger;
    }

    private static void facebookEvent(String eventName, String contentType, String content, String contentId, String currency, double valueToSum) {
        try {
            // Passes -1 items and no payment info. For "fb_mobile_initiated_checkout" those
            // defaults go into the bundle as fb_num_items -1 and fb_payment_info_available 0; for
            // other event names they are ignored.
            facebookEventFull(eventName, contentType, content, contentId, currency, valueToSum, -1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void facebookEventFull(String eventName, String contentType, String content, String contentId, String currency, double valueToSum, int numItems, boolean paymentInfoAvailable) {
        try {
            Bundle parameters = new Bundle();

            parameters.putString("fb_content_type", contentType);
            parameters.putString("fb_content", content);
            parameters.putString("fb_content_id", contentId);
            parameters.putString("fb_currency", currency);

            // Only checkout and purchase events get the item count and payment flag; content view
            // and add-to-cart events carry just the four content and currency strings.
            if (eventName.equals("fb_mobile_initiated_checkout")) {
                parameters.putInt("fb_num_items", numItems);
                parameters.putInt("fb_payment_info_available", paymentInfoAvailable ? 1 : 0);
            } else if (eventName.equals("fb_mobile_purchase")) {
                parameters.putInt("fb_num_items", numItems);
                parameters.putInt("fb_payment_info_available", paymentInfoAvailable ? 1 : 0);
                // Purchases go through logPurchase, and the return stops them from also being
                // logged by logEvent. Currency.getInstance throws for a null or unknown currency
                // code; the catch below takes that, and no purchase event is sent.
                getFacebookLogger().logPurchase(
                        BigDecimal.valueOf(valueToSum),
                        Currency.getInstance(currency),
                        parameters
                );
                return;
            }

            // For every non-purchase event, valueToSum is passed as the event's value next to the
            // parameter bundle.
            getFacebookLogger().logEvent(eventName, valueToSum, parameters);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initAppsFlyer(Application application) {
        try {
            // Both the enabled flag and a non-empty ID are needed. Otherwise the library is never
            // started, although the AppsFlyer senders are gated on the same two checks.
            if (AppConstants.APPSFLYER_ENABLED) {
                if (AppConstants.APPSFLYER_ID.length() > 0) {
                    // All four overrides have empty bodies, so nothing the library reports through
                    // this listener reaches this class.
                    AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                        @Override
                        public void b(Map<String, String> map) {
                        }

                        @Override
                        public void b(String s) {
                        }

                        @Override
                        public void a(Map<String, String> map) {
                        }

                        @Override
                        public void a(String s) {
                        }
                    };

                    // init is called with the ID and listener before startTracking; the later
                    // trackEvent calls rely on both having run.
                    AppsFlyerLib.getInstance().init(AppConstants.APPSFLYER_ID, conversionDataListener, application.getApplicationContext());
                    AppsFlyerLib.getInstance().startTracking(application);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appsflyerLogin(Context context) {
        try {
            HashMap<String, Object> eventValues = new HashMap<String, Object>();
            // The login event is sent with an empty value map; only the event name carries
            // information.
            AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appsflyerPurchase(Order order, Context context) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, order.randomOrderID);
            // The order total is sent both as price and as revenue.
            eventValue.put(AFInAppEventParameterName.PRICE, order.getTotalPrice());
            eventValue.put(AFInAppEventParameterName.REVENUE, order.getTotalPrice());
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appsflyerViewContent(Product2 cproduct, Context context) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, cproduct.getProductID());
            eventValue.put(AFInAppEventParameterName.QUANTITY, cproduct.getQuantity());
            eventValue.put(AFInAppEventParameterName.PRICE, cproduct.getSellingPrice());
            // The product name is placed in the content-type slot, and the quantity and price are
            // passed as whatever the getters return.
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, cproduct.getName());
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.CONTENT_VIEW, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appsflyerAddToCart(Product2 cproduct, Context context) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, cproduct.getProductID());
            eventValue.put(AFInAppEventParameterName.QUANTITY, cproduct.getQuantity());
            eventValue.put(AFInAppEventParameterName.PRICE, cproduct.getSellingPrice());
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, cproduct.getName());
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.ADD_TO_CART, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appsflyerInitiatedCheckout(Order order, Context context) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, order.randomOrderID);
            eventValue.put(AFInAppEventParameterName.PRICE, order.getTotalPrice());
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.INITIATED_CHECKOUT, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appsflyerEvent(String eventName, JSONObject trackObj, Context context) {
        try {
            Map<String, Object> eventValue = null;
            if (eventName.equalsIgnoreCase("Added To Wishlist")) {
                eventValue = new HashMap<>();
                // JSONObject.getString throws when a key is missing, so a trackObj without
                // productId, Name, quantity or price sends no AppsFlyer event for this category.
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, trackObj.getString("productId"));
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, trackObj.getString("Name"));
                eventValue.put(AFInAppEventParameterName.QUANTITY, trackObj.getString("quantity"));
                eventValue.put(AFInAppEventParameterName.PRICE, trackObj.getString("price"));
                AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.ADD_TO_WISH_LIST, eventValue);
            } else if (eventName.equalsIgnoreCase("Removed From Wishlist")) {
                eventValue = new HashMap<>();
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, trackObj.getString("productId"));
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, trackObj.getString("Name"));
                eventValue.put(AFInAppEventParameterName.QUANTITY, trackObj.getString("quantity"));
                eventValue.put(AFInAppEventParameterName.PRICE, trackObj.getString("price"));
                AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.ADD_TO_WISH_LIST, eventValue);
            } else if (eventName.equalsIgnoreCase("Product Search")) {
                // For a product search, trackObj's "Name" is taken as the search string.
                eventValue = new HashMap<>();
                eventValue.put(AFInAppEventParameterName.SEARCH_STRING, trackObj.getString("Name"));
                AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.SEARCH, eventValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void flurryEvent(String category, JSONObject trackObj) {
        try {
            Map<String, String> evtMap = new HashMap<>();
            Iterator<String> iterator = trackObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A key whose value getString cannot return is still added, with a null value, so
                // the map keeps every key of trackObj.
                String value = null;
                try {
                    value = trackObj.getString(key);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                evtMap.put(key, value);
            }

            // The third argument true makes this a timed Flurry event.
            FlurryAgent.logEvent(category, evtMap, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googleAddToCartImpression(Product2 cproduct, String pageName) {
        try {
            // The category is set to an empty string and the position is fixed at 1. The quantity
            // comes from the product's own field, unlike googleProductDetail.
            Product prd = new Product().setId(cproduct.productID)
                    .setName(cproduct.name)
                    .setCategory("")
                    .setQuantity(cproduct.quantity)
                    .setPrice(cproduct.sellingPrice.floatValue())
                    .setBrand(cproduct.vendor)
                    .setVariant(cproduct.optionTitle)
                    .setPosition(1);
            // The "add" action, together with the impression on the pageName list, makes this
            // screen view record an add-to-cart.
            ProductAction productAction = new ProductAction("add");

            HitBuilders.HitBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .addImpression(prd, pageName)
                    .addProduct(prd)
                    .setProductAction(productAction);

            Tracker tracker = MyApplication.getInstance().getAutoTracker();
            // The screen name set here stays on the shared auto tracker, so later hits on that
            // tracker also carry "product" until something else sets a name.
            tracker.setScreenName("product");
            tracker.send(screenViewBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googleProductDetail(Product2 cproduct, String pageName) {
        try {
            Product prd = new Product().setId(cproduct.productID)
                    .setName(cproduct.name)
                    .setCategory("")
                    .setPrice(cproduct.sellingPrice.floatValue())
                    .setBrand(cproduct.vendor)
                    .setVariant(cproduct.optionTitle)
                    .setPosition(1);
            // The "detail" action marks a product-detail view; unlike the add-to-cart hit, no
            // quantity is set.
            ProductAction productAction = new ProductAction("detail");

            HitBuilders.HitBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .addImpression(prd, pageName)
                    .addProduct(prd)
                    .setProductAction(productAction);

            Tracker tracker = MyApplication.getInstance().getAutoTracker();
            tracker.setScreenName("product");
            tracker.send(screenViewBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googleCartView(Product2 cproduct) {
        try {
            Product prd = new Product().setId(cproduct.productID)
                    .setName(cproduct.name)
                    .setCategory("")
                    .setQuantity(cproduct.quantity)
                    .setPrice(cproduct.sellingPrice.floatValue())
                    .setBrand(cproduct.vendor)
                    .setVariant(cproduct.optionTitle)
                    .setPosition(1);
            // The hit is built like the add-to-cart one, with the same "add" action, but with the
            // fixed "Cart" impression list and screen name "cart".
            ProductAction productAction = new ProductAction("add");

            HitBuilders.HitBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .addImpression(prd, "Cart")
                    .addProduct(prd)
                    .setProductAction(productAction);

            Tracker tracker = MyApplication.getInstance().getAutoTracker();
            tracker.setScreenName("cart");
            tracker.send(screenViewBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googleCheckoutStep(Order order, int step) {
        try {
            Product prd;
            // Revenue, shipping and tax are read from the order's own fields. A null shippingRate
            // or tax throws before any hit is built, so nothing is sent for that step.
            ProductAction productAction = new ProductAction("checkout")
                    .setTransactionId(order.randomOrderID)
                    .setTransactionRevenue(order.totalPrice.floatValue())
                    .setTransactionShipping(order.shippingRate.floatValue())
                    .setTransactionTax(order.tax.floatValue())
                    .setCheckoutStep(step);

            HitBuilders.HitBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(productAction);


            // Each ordered item becomes one product line with its own category string, price and
            // quantity. An order with three items sends three product lines in a single hit.
            for (Product2 p : order.orderedItems) {
                prd = new Product()
                        .setId(p.getProductID())
                        .setName(p.getName())
                        .setCategory(p.getCategoryParamString())
                        .setBrand(p.getVendor())
                        .setVariant(p.getOptionTitle())
                        .setPrice(p.getSellingPrice().floatValue())
                        .setQuantity(p.getQuantity());

                screenViewBuilder.addProduct(prd);
            }


            Tracker tracker = MyApplication.getInstance().getAutoTracker();
            tracker.setScreenName("checkoutStep");
            tracker.send(screenViewBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googleScreenView(String scrName) {
        try {
            // Screen views use the plain tracker from getTracker, while the ecommerce hits above
            // use getAutoTracker.
            Tracker tracker = MyApplication.getInstance().getTracker();
            tracker.setScreenName(scrName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            // dispatchLocalHits asks Google Analytics to send the queued hits now instead of
            // waiting for its next scheduled dispatch.
            GoogleAnalytics.getInstance(MyApplication.getInstance().getApplicationContext()).dispatchLocalHits();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googlePurchase(Order order) {
        try {
            // This repeats the caller's key check, so the method sends nothing without a key even
            // when called from elsewhere.
            if (AppConstants.ANALYTIC_KEY.length() == 0) {
                return;
            }

            Product prd;
            // The affiliation is the store platform constant; tax, shipping and the coupon code
            // are fixed rather than taken from the order.
            ProductAction productAction = new ProductAction("purchase")
                    .setTransactionId(order.randomOrderID)
                    .setTransactionAffiliation(AppConstants.STORE_PLATFORM)
                    .setTransactionRevenue(order.getTotalPrice().floatValue())
                    .setTransactionTax(0.0)
                    .setTransactionShipping(0.0)
                    .setTransactionCouponCode("");

            HitBuilders.HitBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(productAction);

            // Each item adds a product line with the item's ID, name, brand, variant and quantity,
            // and getTotalPrice() in the price field.
            for (Product2 p : order.getOrderedItems()) {
                prd = new Product();
                prd.setId(p.getProductID())
                        .setName(p.getName())
                        .setCategory("")
                        .setBrand(p.getVendor())
                        .setVariant(p.getOptionTitle())
                        .setPrice(order.getTotalPrice().floatValue())
                        .setCouponCode("")
                        .setQuantity(p.getQuantity());

                screenViewBuilder.addProduct(prd);
            }

            Tracker tracker = MyApplication.getInstance().getAutoTracker();
            tracker.setScreenName("transaction");
            tracker.send(screenViewBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void googleTrackEvent(String category, JSONObject trackObj) {
        try {
            if (AppConstants.ANALYTIC_KEY.length() == 0)
                return;

            Tracker tracker = MyApplication.getInstance().getTracker();
            // A null tracker returns early instead of throwing into the catch below.
            if (tracker == null) {
                return;
            }

            // category is used both as the category and as the label, and trackObj's "Name"
            // becomes the action. A trackObj without "Name" throws here, and neither hit is sent.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category).setLabel(category)
                    .setAction(trackObj.getString("Name")).build());

            // After the event, the screen name is reset and a plain screen view hit is sent on the
            // same tracker.
            tracker.setScreenName("");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**** Firebase Events ******/
    //Firebase Custom event
    public static void logFirebaseEvent(String category, JSONObject trackObj) {
        try {

            // Every key of trackObj is copied as a string. A key whose value cannot be read as a
            // string is still added with the initial default, so the bundle always has the same
            // keys as trackObj.
            Bundle param = new Bundle();
            Iterator<String> iterator = trackObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = "";
                try {
                    value = trackObj.getString(key);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                param.putString(key, value);
            }
            getFirebaseAnalytics().logEvent(category, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The second try is independent of the first, so a failed generic log does not block the
        // wishlist events below. A category of "add_to_wishlist" therefore produces two Firebase
        // events: the generic copy and the standard wishlist event.
        try {
            // The category match ignores case, and each field is read with getString, so a missing
            // productId, Name, quantity or price drops only this standard wishlist event.
            if (category.equalsIgnoreCase("add_to_wishlist")) {
                Bundle param = new Bundle();
                param.putString(FirebaseAnalytics.Param.ITEM_ID, trackObj.getString("productId"));
                param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, trackObj.getString("Name"));
                param.putString(FirebaseAnalytics.Param.QUANTITY, trackObj.getString("quantity"));
                param.putString(FirebaseAnalytics.Param.PRICE, trackObj.getString("price"));
                MyApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, param);
            } else if (category.equalsIgnoreCase("REMOVE_FROM_WISHLIST")) {
                Bundle param = new Bundle();
                param.putString(FirebaseAnalytics.Param.ITEM_ID, trackObj.getString("productId"));
                param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, trackObj.getString("Name"));
                param.putString(FirebaseAnalytics.Param.QUANTITY, trackObj.getString("quantity"));
                param.putString(FirebaseAnalytics.Param.PRICE, trackObj.getString("price"));
                MyApplication.firebaseAnalytics.logEvent("REMOVE_FROM_WISHLIST", param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void firebaseLogin(Context context) {
        try {
            Bundle param = new Bundle();
            // The login event is sent with an empty bundle.
            MyApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void firebasePurchase(Order order, Context context) {
        try {
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_ID, order.randomOrderID);
            // putFloat unboxes getTotalPrice(), so a null total throws here and the purchase event
            // is not sent.
            param.putFloat(FirebaseAnalytics.Param.PRICE, order.getTotalPrice());
            MyApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void firebaseViewItem(Product2 cproduct, Context context) {
        try {
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_ID, cproduct.getProductID());
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, cproduct.getName());
            // Quantity is turned into text by string concatenation, and price is formatted by
            // PriceFormatter, so both reach Firebase as strings.
            param.putString(FirebaseAnalytics.Param.QUANTITY, cproduct.getQuantity() + "");
            param.putString(FirebaseAnalytics.Param.PRICE, PriceFormatter.formatPrice(cproduct.getSellingPrice()));
            MyApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void firebaseAddToCart(Product2 cproduct, Context context) {
        try {
            Bundle param = new Bundle();
            // These parameters are built the same way as in firebaseViewItem; only the event name
            // differs.
            param.putString(FirebaseAnalytics.Param.ITEM_ID, cproduct.getProductID());
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, cproduct.getName());
            param.putString(FirebaseAnalytics.Param.QUANTITY, cproduct.getQuantity() + "");
            param.putString(FirebaseAnalytics.Param.PRICE, PriceFormatter.formatPrice(cproduct.getSellingPrice()));
            MyApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void firebaseBeginCheckout(Order order, Context context) {
        try {
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_ID, order.randomOrderID);
            // The begin-checkout event carries only the order ID and total, and is reached only
            // for checkout step 1.
            param.putFloat(FirebaseAnalytics.Param.PRICE, order.getTotalPrice());
            MyApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setCurrentScreen(String screenName, Activity activity) {
        try {
            // The activity's simple class name is passed as the screen class, next to the caller's
            // screen name.
            MyApplication.firebaseAnalytics.setCurrentScreen(activity, screenName, activity.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
