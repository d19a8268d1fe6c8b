/*
 * Routes navigation requests (menu actions, store deep links, checkout, registration, size charts
 * and similar) to Android activities or system intents, all through static methods. openMenuItem
 * dispatches an ActionData by its type; a "url" action goes through openStoreLink, which sends
 * links that AppUtils.isAllowedDeeplink rejects to the in-app browser and hands the rest to a
 * per-platform parser. The Shopify parser can loop back into openMenuItem for paths listed in
 * FeatureFlags.deepLinkMappings. The only shared state read is the static configuration in
 * AppConstants and FeatureFlags plus the signed-in user from UserSession. A source of "Splash"
 * makes started screens replace the current task and makes openStoreLink finish the calling
 * activity.
 */
package com.qualaro.utils;

import android.support.customtabs.CustomTabsIntent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.shop.addons.AddonInitializer;
import app.shop.addons.ChatLauncher;
import app.shop.addons.CurrencyRates;
import app.core.model.ActionData;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.cart.HomeWidgetFragment;

import com.crashlytics.android.Crashlytics;
import com.qualaro.robin.activity.AgoraLiveAudienceActivity;
import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.ContactActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.MyAccountActivity;
import com.qualaro.robin.activity.MyOrdersActivity;
import com.qualaro.robin.activity.NotificationActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.RegisterActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.activity.SizeChartActivity;
import com.qualaro.robin.activity.WishlistActivity;

import java.net.URI;

/**
 * Holds no fields, so every call works only from its arguments and the static configuration
 * classes; most methods catch and print any exception, so a failed navigation leaves the user on
 * the current screen.
 */
public class NavigationHelper {

    /**
     * In app navigation logic
     *
     * @param activity
     * @param context
     * @param actionData
     * @param source
     */

    public static void openMenuItem(Activity activity, Context context, ActionData actionData, String source) {
        // Any exception in the dispatch, including a NullPointerException from a null type or
        // value, is printed and reported to Crashlytics instead of reaching the caller.
        try {
            // Types are matched case-sensitively except "oUrl" and "eUrl"; an unknown type, or
            // "chat"/"reward" while their feature flag is off, matches no branch and nothing is
            // opened.
            if (actionData.getType().equals("category")) {

                // The action name serves as both the category string and the toolbar title, while
                // the value carries the category id.
                Intent intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("categoryString", actionData.getName());
                intent.putExtra("toolbarTitle", actionData.getName());
                intent.putExtra("categoryId", actionData.getValue());

                context.startActivity(intent);

            } else if (actionData.getType().equals("vendor")) {

                // Opens the same results screen as a category, but filtered by the vendor held in
                // the action value.
                Intent intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("toolbarTitle", actionData.getName());
                intent.putExtra("vendor", actionData.getValue());

                context.startActivity(intent);

            } else if (actionData.getType().equals("product")) {

                Intent intent = new Intent(context, ProductDetailsActivity.class);
                // The source tag is forwarded so the product screen receives where it was opened
                // from.
                intent.putExtra("productID", actionData.getValue());
                intent.putExtra("source", source);

                context.startActivity(intent);
            }
            else if(actionData.getType().equals("live_video")){
                // Live video needs a signed-in user; otherwise the login screen is shown and the
                // video is not opened afterwards by this code.
                if (UserSession.getCurrentUser() != null) {
                    Intent liveIntent = new Intent(context, AgoraLiveAudienceActivity.class);
                    liveIntent.putExtra("value",actionData.getValue());
                    context.startActivity(liveIntent);

                }else {
                    Intent loginActivity = new Intent(context, LoginActivity.class);
                    loginActivity.putExtra("source", "");
                    context.startActivity(loginActivity);
                }
            }
            else if (actionData.getType().equalsIgnoreCase("oUrl")) {

                // Custom tabs are used only when one of the three Chrome packages is installed;
                // with none, the link goes to whatever app handles ACTION_VIEW.
                if (AppUtils.isPackageInstalled(context, "com.android.chrome") ||
                        AppUtils.isPackageInstalled(context, "com.chrome.dev") ||
                        AppUtils.isPackageInstalled(context, "com.chrome.beta")) {
                    // Chrome custom tab bound to the installed Chrome variant
                    CustomTabsIntent customTabIntent = new CustomTabsIntent.Builder().build();
                    // When several Chrome variants are installed, stable wins over dev, and dev
                    // over beta, because the first matching check sets the package.
                    if (AppUtils.isPackageInstalled(context, "com.android.chrome"))
                        customTabIntent.intent.setPackage("com.android.chrome");
                    else if (AppUtils.isPackageInstalled(context, "com.chrome.dev"))
                        customTabIntent.intent.setPackage("com.chrome.dev");
                    else if (AppUtils.isPackageInstalled(context, "com.chrome.beta"))
                        customTabIntent.intent.setPackage("com.chrome.beta");

                    // launchUrl needs the Activity argument rather than the Context, so this
                    // branch depends on a non-null activity.
                    customTabIntent.launchUrl(activity, Uri.parse(actionData.getValue()));
                }
                else
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionData.getValue())));
            }
            else if (actionData.getType().equalsIgnoreCase("eUrl")) {
                openExternalUrl(actionData.getValue(), context);

            } else if (actionData.getType().equals("url")) {

                // Store links go through the deep-link pipeline with source "Home"; this keeps
                // openStoreLink from finishing the activity and from falling back to openHome on
                // an unsupported platform.
                openStoreLink(URI.create(actionData.getValue()), context, activity, "Home", actionData.getName());

            } else if (actionData.getType().equals("shareapp")) {

                // Builds a plain-text share message with the Play Store listing for
                // AppConstants.PACKAGE_NAME and lets the user pick the target app from a chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String text = "Hey! Check out this app, " + AppConstants.APP_NAME + " . You can download it from here: https://play.google.com/store/apps/details?id=" + AppConstants.PACKAGE_NAME;
                share.putExtra(Intent.EXTRA_SUBJECT, "Inviting you to use" + AppConstants.APP_NAME);
                share.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(share, "Share via"));

            } else if (actionData.getType().equals("page")) {

                Intent intent;
                // Page values are compared ignoring case, and several aliases map to one screen,
                // such as "contact us", "contact" and "contactus".
                if (actionData.getValue().equalsIgnoreCase("cart")) {
                    intent = new Intent(context, CartActivity.class);
                    context.startActivity(intent);
                } else if (actionData.getValue().equalsIgnoreCase("wishlist")) {
                    intent = new Intent(context, WishlistActivity.class);
                    context.startActivity(intent);
                }
                else if (actionData.getValue().equalsIgnoreCase("multi_language") && FeatureFlags.multiLanguageEnabled) {
                  return;
                }
                else if (actionData.getValue().equalsIgnoreCase("multi_currency") && FeatureFlags.multiCurrencyEnabled){
                   // With the multi-currency flag off, "multi_currency" skips this branch and
                   // reaches the final else, so it opens as a DynamicActivity page named
                   // "multi_currency"; "multi_language" with its flag off takes the same route.
                   CurrencyRates.show(context, activity);
                }
                else if (actionData.getValue().equalsIgnoreCase("notifications") || actionData.getValue().equalsIgnoreCase("notification")) {

                    intent = new Intent(context, NotificationActivity.class);
                    context.startActivity(intent);

                } else if (actionData.getValue().equalsIgnoreCase("contact us") || actionData.getValue().equalsIgnoreCase("contact")
                        || actionData.getValue().equalsIgnoreCase("contactus")) {

                    intent = new Intent(context, ContactActivity.class);
                    context.startActivity(intent);
                } else if (actionData.getValue().equalsIgnoreCase("myaccount") || actionData.getValue().equalsIgnoreCase("account") ||
                        actionData.getValue().equalsIgnoreCase("my account")) {
                    // The account screen needs a session; without one the login screen opens with
                    // source "account", unlike the orders branch, which passes an empty source.
                    if (UserSession.getCurrentUser() != null) {
                        intent = new Intent(context, MyAccountActivity.class);
                        context.startActivity(intent);
                    } else {
                        intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("source", "account");
                        context.startActivity(intent);
                    }
                } else if (actionData.getValue().equalsIgnoreCase("myorders") || actionData.getValue().equalsIgnoreCase("orders")) {

                    if (UserSession.getCurrentUser() != null) {
                        intent = new Intent(context, MyOrdersActivity.class);
                        context.startActivity(intent);
                    } else {
                        intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("source", "");
                        context.startActivity(intent);
                    }
                } else if (actionData.getValue().equalsIgnoreCase("blog") || actionData.getValue().equalsIgnoreCase("blogs")) {

                    intent = new Intent(context, BlogListActivity.class);
                    context.startActivity(intent);

                } else {

                    // Any page value not listed above is treated as the name of a server-defined
                    // page and passed to DynamicActivity under "page".
                    intent = new Intent(context, DynamicActivity.class);
                    intent.putExtra("page", actionData.getValue());
                    context.startActivity(intent);
                }


            } else if (actionData.getType().equals("mail")) {

                sendMail(context, actionData.getValue(), actionData.getValue());

            } else if (actionData.getType().equals("rateus")) {

                // Opens the app's own Play Store listing, built from the package name, with
                // whatever app handles the link.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppConstants.PACKAGE_NAME)));

            } else if (actionData.getType().equals("chat") && FeatureFlags.chatEnabled) {

                // Chat and reward actions run only when their feature flags are set; the flag
                // check is part of the branch condition, so a disabled flag falls through to no
                // action.
                ChatLauncher.launch(context, activity);

            } else if (actionData.getType().equals("reward") && FeatureFlags.loyaltyRewardEnabled) {

                AddonInitializer.initialize(context);

            }


        } catch (Exception e) {
            // Printing and Crashlytics reporting happen only here; the other methods just print.
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }

    /**
     * Opens product details activity
     *
     * @param context
     * @param productId
     * @param source
     */

    public static void openProductDetails(Context context, String productId, String source) {
        // Uses the same extras as the "product" branch of openMenuItem, but failures are only
        // printed, not reported to Crashlytics.
        try {
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtra("productID", productId);
            intent.putExtra("source", source);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Method for handling shopify deeplinks
     *
     * @param uri
     * @param title
     * @param context
     * @param source
     * @param activity
     */
    private static void handleShopifyLink(URI uri, String title, Context context, String source, Activity activity) {

        try {
            // The intent stays null in branches that dispatch elsewhere or find nothing usable,
            // and the final check then skips launching.
            Intent intent = null;

            // If rebuilding the URI fails, the inner catch keeps the original relative uri and
            // parsing continues with it.
            try {
                // A relative link such as "/products/red-shirt" has neither scheme nor host. It
                // gets STORE_URL prefixed so the host check below can match it.
                if (uri.getHost() == null && uri.getScheme() == null) {
                    String str = uri.toString();
                    if (str.startsWith("/")) {
                        uri = new URI(AppConstants.STORE_URL + uri.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String path = uri.getPath();
            boolean isAltLink = AppConstants.STORE_URL != null && AppConstants.STORE_URL.replace("www.", "").contains(uri.getHost().toString().replace("www.", ""));
            // Non-store links open in the in-app browser and return at once, so the Splash task
            // flags below are never applied to them.
            if (!isAltLink) {
                intent = new Intent(context, BrowserActivity.class);
                try {
                    intent.putExtra("url", uri.toURL().toString());
                    intent.putExtra("screenName", title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                context.startActivity(intent);
                return;

            } else {

                // Removes the "/://open" fragment from the path before the path checks that
                // follow.
                path = path.replaceAll("/://open", "");

                if (path.contains("/products/")) {
                    String handle = "";
                    try {
                        // The handle is everything after "products/"; for example,
                        // "/products/red-shirt" gives "red-shirt".
                        handle = path.split("products/")[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("product_handle", handle);
                    intent.putExtra("toolbarTitle", title);


                } else if (path.contains("/collections/vendors")) {
                    String vendor = "";

                    if (uri.getQuery() != null) {
                        // For the query "q=Acme+Co&sort=x", splitting on "q=" gives ["",
                        // "Acme+Co&sort=x"]; splitting element 1 on "&" gives ["Acme+Co",
                        // "sort=x"], element 0 is copied into slot 1, and the plus signs become
                        // spaces, giving "Acme Co".
                        String[] queryDetails = uri.getQuery().split("q=");
                        if (queryDetails.length > 1) {
                            String[] vendorDetails = queryDetails;
                            if (vendorDetails[1].contains("&")) {
                                vendorDetails = vendorDetails[1].split("&");
                                vendorDetails[1] = vendorDetails[0];
                            }
                            if (vendorDetails[1].contains("+")) {
                                vendorDetails[1] = vendorDetails[1].replace("+", " ");
                            }
                            vendor = vendorDetails[1];
                        }
                        // An empty vendor, or a vendors link with no query at all, leaves intent
                        // null, so nothing is opened.
                        if (vendor.length() > 0) {
                            intent = new Intent(context, SearchResultsActivity.class);
                            intent.putExtra("vendor", vendor);
                            intent.putExtra("toolbarTitle", vendor);
                        }
                    }

                } else if (path.contains("/collections/")) {
                    String link = "";

                    if (uri.getQuery() != null) {
                        // The collection key comes from the "q=" value when present, otherwise
                        // from the path text after "collections/"; for example,
                        // "/collections/summer" gives "summer".
                        String[] queryDetails = uri.getQuery().split("q=");
                        if (queryDetails.length > 1) {
                            if (queryDetails[1].contains("+")) {
                                queryDetails[1] = queryDetails[1].replace("+", " ");
                            }
                            link = queryDetails[1];
                        } else {
                            String[] searchDetails = path.split("collections/");
                            link = searchDetails[1];
                        }
                    } else {
                        String[] collectionDetails = path.split("collections/");
                        if (collectionDetails.length > 1)
                            link = collectionDetails[1];
                    }
                    // When no collection key can be found, the link opens as a web page, with the
                    // title used both as screen name and toolbar title.
                    if (link.length() == 0) {
                        intent = new Intent(context, BrowserActivity.class);
                        try {
                            intent.putExtra("url", uri.toURL().toString());
                            intent.putExtra("screenName", title);
                            intent.putExtra("toolbarTitle", title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        intent = new Intent(context, SearchResultsActivity.class);
                        // Links coming from the splash screen carry no toolbar title, so the
                        // results screen falls back to whatever default it uses.
                        if (!source.equals("Splash"))
                            intent.putExtra("toolbarTitle", title);

                        intent.putExtra("handle", link);
                    }


                } else if (path.contains("/blogs/") && FeatureFlags.blogEnabled) {

                    intent = new Intent(context, BlogListActivity.class);
                    // For "/blogs/news/my-post" the remainder "news/my-post" splits into two parts
                    // and "my-post" becomes the article handle; for "/blogs/news" the whole
                    // remainder "news" becomes the blog handle.
                    String[] blogDetails = path.split("/blogs/");
                    String blog = blogDetails[1];
                    String[] blogInParts = blog.split("/");

                    if (blogInParts.length > 1) {
                        intent.putExtra("article_handle", blogInParts[1]);
                    } else {
                        intent.putExtra("blog_handle", blog);
                    }

                    if (!source.equals("Splash"))
                        intent.putExtra("toolbarTitle", title);

                } else if (path.contains("/search")) {

                    if (uri.getQuery() != null) {
                        // The search term is pulled from the query just like the vendor above: for
                        // "q=red+shoes&page=2" the keyword becomes "red shoes"; an empty term, or
                        // no query, opens nothing.
                        String[] queryDetails = uri.getQuery().split("q=");
                        String searchQuery = "";
                        if (queryDetails.length > 1) {
                            String[] searchDetails = queryDetails;
                            if (searchDetails[1].contains("&")) {
                                searchDetails = searchDetails[1].split("&");
                                searchDetails[1] = searchDetails[0];
                            }
                            if (searchDetails[1].contains("+")) {
                                searchDetails[1] = searchDetails[1].replace("+", " ");
                            }
                            searchQuery = searchDetails[1];

                        }
                        if (searchQuery.length() > 0)
                        {
                            intent = new Intent(context, SearchResultsActivity.class);
                            intent.putExtra("keyword", searchQuery);
                            intent.putExtra("toolbarTitle", searchQuery);
                        }
                    }
                } else if (path.contains("about") || path.contains("contact") || path.contains("cart") ||
                        path.contains("wishlist")) {

                    // These paths are resolved through the configured mappings: the first mapping
                    // whose path equals the link path exactly is re-dispatched through
                    // openMenuItem as a Splash action, and intent stays null here.
                    if (FeatureFlags.deepLinkMappings != null) {
                        for (ActionData item : FeatureFlags.deepLinkMappings) {
                            if (item.getPath().equals(path)) {
                                openMenuItem(activity, context, item, "Splash");
                                break;
                            }
                        }
                    }
                } else if (path.length() > 1) {
                    // Any other store path longer than "/" opens as a web page inside the app.
                    intent = new Intent(context, BrowserActivity.class);
                    try {
                        intent.putExtra("url", uri.toURL().toString());
                        intent.putExtra("screenName", title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // A root-path link whose query contains "st_intent" or "smile-" starts the
                        // loyalty add-on instead of the home screen, but only while the loyalty
                        // flag is on.
                        if (path.equals("/") && uri.getQuery() != null &&
                                (uri.getQuery().contains("st_intent") || uri.getQuery().contains("smile-")) && FeatureFlags.loyaltyRewardEnabled) {
                            AddonInitializer.initialize(context);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A root or empty path with no special query lands on the home screen.
                    intent = new Intent(context, HomeActivity.class);

                }

            }


            // From the splash screen, NEW_TASK plus CLEAR_TASK makes the target screen the root of
            // a fresh task instead of stacking it on the splash.
            if (source.equals("Splash") && intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Business logic for handling external deeplinks
     *
     * @param url
     * @param context
     * @param activity
     * @param source
     * @param title
     */

    public static void openStoreLink(URI url, Context context, Activity activity, String source, String title) {

        // Links that the allow-list rejects skip platform parsing entirely and open in the in-app
        // browser, with the source passed along.
        if (!AppUtils.isAllowedDeeplink(url.toString())) {
            openInBrowser(url, title, context, source);
        } else {
            // The platform name is matched exactly; any other platform, or a null-safe mismatch,
            // falls to the home fallback.
            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                handleShopifyLink(url, title, context, source, activity);

            } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
                openKartRocketLink(url, title, context, source, activity);

            } else if (!source.equalsIgnoreCase("home")) {
                openHome(context, false);
            }
        }

        // A splash caller is finished after every path above, including the browser path, so back
        // navigation does not return to the splash screen.
        if (source.equals("Splash")) {
            activity.finish();
        }

    }

    /**
     * Register activity Opening logic
     *
     * @param context
     * @param clearTask
     * @param isGuestCheckout
     * @param source
     */

    public static void openRegister(Context context, Boolean clearTask, Boolean isGuestCheckout, String source) {
        try {
            // With URL-based registration on, the configured registration URL opens in the in-app
            // browser and the guest-checkout and clearTask arguments are not used; a malformed URL
            // throws URISyntaxException, which is caught below.
            if (AppConstants.URL_BASED_REGISTRATION_ENABLED) {
                URI uri = new URI(AppConstants.CUSTOM_REGISTRATION_URL);
                openInBrowser(uri, "", context, source);

            } else {
                Intent intent = new Intent(context, RegisterActivity.class);
                if (clearTask) {
                    // setFlags replaces any flags already on the intent with CLEAR_TOP alone, so
                    // an existing register screen lower in the stack is reused and the screens
                    // above it are closed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                intent.putExtra("guestcheckout", isGuestCheckout);
                intent.putExtra("source", source);
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Opens external URL's using device default apps
     *
     * @param url
     * @param context
     */

    public static void openExternalUrl(String url, Context context) {
        try {
            // Any app that handles ACTION_VIEW for the URI may open it; if none exists, the
            // resulting exception is only printed.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens webview activity
     *
     * @param url
     * @param title
     * @param context
     * @param source
     */

    private static void openInBrowser(URI url, String title, Context context, String source) {
        try {
            Intent intent = new Intent(context, BrowserActivity.class);
            // Unlike the browser intents built in handleShopifyLink, this one also passes the
            // source, so the browser screen can tell where it was opened from.
            intent.putExtra("url", url.toString());
            intent.putExtra("screenName", title);
            intent.putExtra("source", source);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles open my account activity from the app
     *
     * @param activity
     * @param context
     */

    public static void openMyAccount(Activity activity, Context context) {
        try {
            // Builds a synthetic "page"/"account" action so the account request reuses the login
            // check in openMenuItem.
            ActionData actionData = new ActionData();
            actionData.setName("My Account");
            actionData.setType("page");
            actionData.setValue("account");

            openMenuItem(activity, context, actionData, "");

        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Handles open home activity from the app
     *
     * @param context
     * @param clearTask
     */

    public static void openHome(Context context, Boolean clearTask) {

        Intent intent = new Intent(context, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK always discards the current task, so home becomes the only
        // screen; CLEAR_TOP is added only when clearTask is true.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (clearTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Opens a chooser to send a mail to the given address
     *
     * @param context
     * @param email
     * @param subject
     */

    public static void sendMail(Context context, String email, String subject) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped; the
            // chooser lets the user pick the mail app.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles kart rocket Deep links
     *
     * @param url
     * @param title
     * @param context
     * @param source
     * @param activity
     */

    public static void openKartRocketLink(URI url, String title, Context context, String source, Activity activity) {

        try {
            String host = url.getAuthority();
            // The link counts as the store's when either the store URL contains the authority or
            // the authority contains the store URL, both compared in lower case; a null authority
            // throws here and is caught below without opening anything.
            if (!AppConstants.STORE_URL.toLowerCase().contains(host.toLowerCase()) &&
                    !host.toLowerCase().contains(AppConstants.STORE_URL.toLowerCase())) {

                openInBrowser(url, title, context, source);
            } else {
                String path = url.getPath();
                // For "/collections/shoes" the split gives ["", "collections", "shoes"], and the
                // last element "shoes" becomes the handle; "/" splits to an empty array and opens
                // home.
                String[] paths = path.split("/");

                if (paths.length > 1) {
                    String handle = paths[paths.length - 1];

                    Log.d("path", paths[paths.length - 1]);
                    Intent intent = new Intent(context, SearchResultsActivity.class);

                    intent.putExtra("handle", handle);
                    intent.putExtra("toolbarTitle", title);
                    // The results screen replaces the whole task whatever the source, unlike the
                    // Shopify path, which does this only for Splash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    openHome(context, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Opens the size chart of a product
     *
     * @param context
     * @param product
     */
    public static void openSizeChart(Context context, Product2 product) {
        try {
            // An image value longer than 2 characters is treated as the chart URL. Otherwise the
            // chart is fetched from the API by app and product id.
            if (product.getSizechartImage().length() > 2) {
                Intent intent = new Intent(context, SizeChartActivity.class);
                intent.putExtra("sizeChartUrl", product.getSizechartImage());
                context.startActivity(intent);
            } else {
                // Both branches open the same screen and differ only in the URL: here it is built
                // from the API base with the app id and product id as query parameters.
                Intent intent = new Intent(context, SizeChartActivity.class);
                intent.putExtra("sizeChartUrl", AppConstants.BASE_API_URL + "/v0.7/sizechart?appid=" + AppConstants.APP_ID + "&productid=" + product.getProductID());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Shopify checkout
     *
     * @param orderObj
     * @param context
     * @param isLiveSale
     */


    public static void openCheckout(Order orderObj, Context context, boolean isLiveSale) {
        try {

            // Product names are joined with ", " for the checkout screen; a failure while reading
            // items is printed and checkout still opens with whatever names were collected.
            StringBuilder productNames = new StringBuilder();
            try {
                for (Product2 item : orderObj.orderedItems) {
                    productNames.append(item.getName() + ", ");
                }
                // The trailing separator is cut off: two items "A" and "B" give "A, B, " (length
                // 6), which is trimmed to "A, B"; with no items the length stays 0 and nothing is
                // cut.
                if (productNames.length() > 1) {
                    productNames.setLength(productNames.length() - 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, BrowserActivity.class);
            // The checkout page is the order's web checkout URL, opened in the in-app browser
            // together with the product list, total price and live-sale marker.
            intent.putExtra("url", orderObj.shopifyWebCheckoutURL);
            intent.putExtra("products", productNames.toString());
            intent.putExtra("totalPrice", orderObj.totalPrice.toString());
            intent.putExtra("screenName", "Checkout");
            intent.putExtra("isLiveSale", isLiveSale);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Shows the language dialog when the item is the multi-language page
     *
     * @param activity
     * @param context
     * @param item
     * @param screenName
     * @param fragment
     */
    public static void openLanguageItem(Activity activity, Context context, ActionData item, String screenName, HomeWidgetFragment fragment) {
            // Only a "multi_language" item with the flag enabled shows the language dialog; any
            // other item, or a disabled flag, does nothing.
            if (item.getValue().equalsIgnoreCase("multi_language") && FeatureFlags.multiLanguageEnabled) {
                LanguageManager.showLanguageDialog(context, activity, fragment);
        }
    }


}
