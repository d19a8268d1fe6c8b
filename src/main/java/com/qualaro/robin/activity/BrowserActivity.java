/*
 * Hosts store web pages (account, checkout, payment) in a WebView, loading the URL from the
 * launching intent with an optional customer token header or a POST body. The two client classes
 * route each navigation: non-http links go to external handlers, store product links go to native
 * screens, and order result or account URLs send the user to native screens. A second WebView is
 * laid over the main one for pages that open a new window, and most actions target it while it
 * exists. Pages whose URL matches a configured rule are covered by a progress overlay until the
 * configured CSS and JS have been injected. The pageLoaded and skipPageFinish flags are shared
 * between the navigation callbacks, and onCreate must assign the views and context before
 * initWebView reads them.
 */
package com.qualaro.robin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.core.model.Product2;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.data.db.DatabaseHelper;
import app.core.data.db.CartRepository;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.NavigationHelper;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.util.EncodingUtils;

/**
 * Implements the retry callback so the no-internet dialog shown by initWebView can call onRetry,
 * which runs initWebView again.
 */
public class BrowserActivity extends AppCompatActivity implements AppUtils.RetryCallback {

    // ===== Views =====
    private WebView webView;
    /**
     * Set by onCreateWindow and cleared by closePopupWebView. While it is non-null, it receives
     * CSS and JS injection, back navigation and pause/resume calls, and showWebView reveals it
     * instead of the main view.
     */
    private WebView popupWebView;
    /**
     * Thin progress bar driven by onProgressChanged, and kept hidden whenever the full overlay is
     * visible.
     */
    private ProgressBar progressBar;
    /**
     * Full overlay shown by updateLoadingState for rule-matching URLs. It hides the page until
     * showWebView runs after CSS injection.
     */
    private FrameLayout progressWheelLayout;
    /**
     * Holds the main WebView; popup WebViews are added to it on top and removed from it again.
     */
    private FrameLayout webContainer;

    // ===== Data =====
    private DatabaseHelper tracker;
    /**
     * Assigned in onCreate before initWebView, which uses it for the geolocation database path and
     * permission checks.
     */
    private Context context;
    /**
     * The launching intent; initWebView reads url, screenName, the flags, source and post_data
     * from its extras.
     */
    private Intent intent;

    // ===== Config / State =====
    private String customCss = "";
    /**
     * Read from the add-on config; an empty value makes injectCustomJs do nothing.
     */
    private String customJs = "";
    /**
     * Substrings split from the comma-separated "rules" config, with no trimming. An empty array
     * matches no URL, but an empty rules string splits to one empty string, which every URL
     * contains.
     */
    private String[] rules = {};
    /**
     * Read from the intent in initWebView. An empty value makes onPageFinished use the page title
     * as the toolbar title.
     */
    private String screenName;
    /**
     * Reset to false on every page start and on every navigation the WebView loads itself. It
     * becomes true only in an onPageFinished that is not being skipped.
     */
    private boolean pageLoaded = false;
    /**
     * Set when the page navigates to a non-store host before the current page finished. The next
     * onPageFinished then skips order handling and injection and clears the flag, so only one
     * finish is skipped.
     */
    private boolean skipPageFinish = false;
    /**
     * When true, initWebView posts post_data to the URL instead of loading it with the extra
     * headers.
     */
    private Boolean shouldPostUrl = false;
    /**
     * When true, isProductUrl never treats a link on the non-Shopify platform as a native
     * deeplink.
     */
    private Boolean stopDeeplink;
    /**
     * Set after a Shopify thank-you page. onBackPressed then leaves for home or the live-audience
     * screen instead of doing a normal back.
     */
    private boolean returnToHome = false;
    /**
     * Set when a Shopify login or register page finishes loading. The next account page (start or
     * finish) clears it and opens home.
     */
    private boolean awaitingAccount = false;
    /**
     * Host of STORE_URL, parsed in onCreate; navigations whose host contains it stay in the
     * WebView. It stays null if the parse fails.
     */
    private String storeHost;
    /**
     * From the intent; when true, a completed checkout tracks the purchase but leaves the local
     * cart as it is.
     */
    private boolean isLiveSale = false;

    // ===== File Chooser =====
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Consumed and cleared by the pre-Lollipop branch of onActivityResult for request code 1.
     */
    private ValueCallback<Uri> uploadMessage;

    // ===== Permissions =====
    private boolean locationPermissionDenied = false;
    /**
     * Saved with geoCallback while a location permission request is pending, so
     * onRequestPermissionsResult can answer the right origin.
     */
    private String geoOrigin;
    private GeolocationPermissions.Callback geoCallback;
    /**
     * The activity itself, kept for permission calls made from inside the anonymous chrome client.
     */
    private Activity hostActivity;


    /**
     * One instance is given to the main WebView and one to each popup. Both work on the same
     * activity fields, so the load flags are shared between them.
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // An empty screenName means no fixed title was supplied, so the loaded page's own
                // title is shown.
                if (screenName.length() == 0) {
                    AppUtils.setToolbarTitle(BrowserActivity.this, view.getTitle());
                }
                // With skipPageFinish false, this sets pageLoaded and the next branch handles the
                // page. With it true, pageLoaded stays false and the else branch clears the flag.
                if (!skipPageFinish) pageLoaded = true;
                if (pageLoaded && !skipPageFinish) {
                    handleOrderUrl(url);
                    // For a rule-matching URL the JS is injected first and then the CSS, whose
                    // callback reveals the page. Any other URL is revealed at once.
                    if (matchesCustomRule(url)) {
                        injectCustomJs();
                        injectCustomCss();
                    } else {
                        showWebView();
                    }
                } else {
                    skipPageFinish = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The checks run in order and several can act on one URL. updateLoadingState still runs
         * after the page has been stopped or the user has been redirected.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                pageLoaded = false;
                // The storefront root, with or without a trailing slash, is replaced by the native
                // home screen.
                if (url.equals(AppConstants.STORE_URL) || url.equals(AppConstants.STORE_URL + "/")) {
                    webView.stopLoading();
                    openHome();
                }
                // The checkout-home route of the other platform opens home without stopping the
                // load.
                if (AppConstants.STORE_PLATFORM.equals("KartRocket") && url.contains("index.php?route=checkout/home")) {
                    openHome();
                }
                // Both account URL forms are accepted because STORE_URL may or may not end in a
                // slash. It only fires after a login or register page has set awaitingAccount.
                if (AppConstants.STORE_PLATFORM.equals("Shopify") &&
                        (url.equals(AppConstants.STORE_URL + "/account") || url.equals(AppConstants.STORE_URL + "account")) &&
                        awaitingAccount) {
                    webView.stopLoading();
                    awaitingAccount = false;
                    openHome();
                }
                // On platforms other than Shopify, the payment service's success or failure order
                // URL closes this screen and opens the matching native result screen.
                if (!AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    if (url.contains("https://checkout-payment-system.herokuapp.com/orders/success")) {
                        webView.stopLoading();
                        finish();
                        Intent i = new Intent(BrowserActivity.this, OrderSuccessActivity.class);
                        startActivity(i);
                    } else if (url.contains("https://checkout-payment-system.herokuapp.com/orders/failure")) {
                        webView.stopLoading();
                        finish();
                        Intent i2 = new Intent(BrowserActivity.this, OrderFailureActivity.class);
                        startActivity(i2);
                    }
                }
                updateLoadingState(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps the primary SSL error to a message. Both dialog buttons cancel the handler, so the
         * page with the certificate error is not loaded.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            final AlertDialog dialog = builder.create();
            String message;
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                default:
                    message = "SSL Certificate error.";
                    break;
            }
            message += " The page cannot be loaded.";
            dialog.setTitle("SSL Certificate Error");
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, which) -> handler.cancel());
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialogInterface, which) -> handler.cancel());
            dialog.show();
        }

        /**
         * Returning true keeps the WebView from loading the URL. Checks run in order: non-http
         * scheme, native product link, store or shopify.com host, then any other host.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The WebView stays on its current page, so that page is treated as loaded.
                if (isNonHttpUrl(url)) {
                    NavigationHelper.openExternalUrl(url, BrowserActivity.this);
                    pageLoaded = true;
                    return true;
                }
                if (isProductUrl(url)) {
                    NavigationHelper.openStoreLink(new URI(url), context, BrowserActivity.this, "", "");
                    return true;
                }
                String host = Uri.parse(url).getHost();
                // A URL with no host makes requireNonNull throw. The catch then lets the WebView
                // load the URL.
                if (Objects.requireNonNull(host).contains("shopify.com") || host.contains(storeHost)) {
                    // Reaching the store host from a popup removes the popup and shows the main
                    // WebView again.
                    if (popupWebView != null) {
                        popupWebView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webContainer.removeView(popupWebView);
                        popupWebView = null;
                    }
                    pageLoaded = false;
                    return false;
                } else {
                    // Leaving for a foreign host (for example a payment page) before the current
                    // page finished marks that pending finish to be skipped.
                    if (!pageLoaded) skipPageFinish = true;
                    pageLoaded = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Called only for finished pages that are not skipped. The Shopify login/register pages
         * arm awaitingAccount, and a later account page sends the user home. The other platform's
         * checkout-success route clears the cart unless this is a live sale, then tracks the
         * purchase. A Shopify thank-you page updates the cart the same way and also sets
         * returnToHome, even during a live sale.
         */
        private void handleOrderUrl(String url) {
            try {
                if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    if (url.contains("/account/login") || url.contains("/account/register")) {
                        awaitingAccount = true;
                    } else if (url.contains("/account") && awaitingAccount) {
                        awaitingAccount = false;
                        openHome();
                    }
                }
                if (url.contains("index.php?route=checkout/success")) {
                    try {
                        if (!isLiveSale) {
                            CartRepository.clearCart(tracker);
                        }
                        AnalyticsHelper.trackPurchase(FeatureFlags.getCurrentOrder(), BrowserActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (url.contains("thank_you") && url.contains("checkout") && AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    try {
                        if (FeatureFlags.multiVendorCheckoutEnabled) {
                            // With multi-vendor checkout, only the items of the current order
                            // leave the cart; the cart tag is refreshed once per removed item.
                            for (Product2 product : FeatureFlags.getCurrentOrder().orderedItems) {
                                CartRepository.removeItem(product);
                                NotificationTags.trackCartRemove(product);
                                NotificationTags.updateCartItemTag(BrowserActivity.this.context);
                            }
                        } else if (!isLiveSale) {
                            CartRepository.clearCart(tracker);
                        }
                        returnToHome = true;
                        AnalyticsHelper.trackPurchase(FeatureFlags.getCurrentOrder(), BrowserActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Handles popup windows, progress, and file choosing. initWebView subclasses it anonymously to
     * add geolocation for the main WebView; popups get this plain class.
     */
    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            closePopupWebView();
        }

        /**
         * Decides using the opener's current URL, not the new window's target. For http pages it
         * builds a popup WebView with the same clients and hands it back through the
         * WebViewTransport message, which makes WebView load the new window into it. Returns true
         * in every path.
         */
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            try {
                String url = "";
                if (view != null) url = view.getUrl();
                if (isNonHttpUrl(url)) {
                    NavigationHelper.openExternalUrl(url, BrowserActivity.this);
                } else {
                    popupWebView = new WebView(context);
                    popupWebView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    popupWebView.setVerticalScrollBarEnabled(false);
                    popupWebView.setHorizontalScrollBarEnabled(false);
                    popupWebView.getSettings().setJavaScriptEnabled(true);
                    popupWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    popupWebView.getSettings().setAllowFileAccess(true);
                    popupWebView.getSettings().setAllowContentAccess(true);
                    popupWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    popupWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    popupWebView.getSettings().setDomStorageEnabled(true);
                    popupWebView.getSettings().setSupportMultipleWindows(true);
                    popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        popupWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        popupWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    popupWebView.setWebChromeClient(new BrowserChromeClient());
                    popupWebView.setWebViewClient(new BrowserWebViewClient());
                    popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    webContainer.addView(popupWebView);
                    // sendToTarget must follow setWebView; the WebView then loads the requested
                    // window into popupWebView.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(popupWebView);
                    resultMsg.sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // While the overlay is up, the bar stays hidden. Otherwise, at progress 40 the bar
            // shows 40 and at 100 it hides.
            if (progressWheelLayout.getVisibility() == View.GONE) {
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Keeps only one pending chooser callback. Any older one is answered with null first, so
         * the page is not left waiting on it.
         */
        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            if (BrowserActivity.this.filePathCallback != null) {
                BrowserActivity.this.filePathCallback.onReceiveValue(null);
                BrowserActivity.this.filePathCallback = null;
            }
            BrowserActivity.this.filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                // The chosen files return through onActivityResult under REQUEST_SELECT_FILE.
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                // With no app able to pick files, the callback is dropped and false tells the
                // WebView no chooser was shown.
                BrowserActivity.this.filePathCallback = null;
                Toast.makeText(BrowserActivity.this, getResources().getString(R.string.cannot_open_file_text), Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }
    }

    /**
     * Views, the database helper, context, hostActivity and intent are assigned before
     * initWebView, which depends on them. screenName is still unread here, so initWebView sets up
     * the toolbar again after reading it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.webview);
        webContainer = findViewById(R.id.web_container);
        progressWheelLayout = findViewById(R.id.progress_wheel_layout);

        tracker = new DatabaseHelper(this);
        progressBar = findViewById(R.id.progress_bar);
        context = this;
        hostActivity = this;
        intent = getIntent();
        try {
            storeHost = new URI(AppConstants.STORE_URL).getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUtils.setupToolbarWithTitle(this, screenName);

        initWebView();
    }

    /**
     * Request code that ties onShowFileChooser to the Lollipop branch of onActivityResult.
     */
    private static final int REQUEST_SELECT_FILE = 100;

/**
 * On Lollipop and later, parseResult turns the result into a Uri array, which is null when the
 * picker was cancelled. The callback is cleared afterwards so the next chooser starts fresh.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code to handle the response from the file picker
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (requestCode == REQUEST_SELECT_FILE) {
            if (filePathCallback == null) return;
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    } else {
        if (requestCode == 1) {
            if (uploadMessage == null) return;
            // A cancelled pick or a missing intent hands null to the callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else
            Toast.makeText(this, getResources().getString(R.string.upload_image_failed_text), Toast.LENGTH_LONG).show();
    }
}

    /**
     * After a Shopify thank-you page, back goes to the live-audience screen when that sale flag is
     * set, and otherwise replaces this screen with HomeActivity. Any failure falls back to the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (returnToHome) {
            if (AppConstants.IS_LIVE_VIDEO_SALE) {
                openLiveAudience();
            } else {
                try {
                    finish();
                    Intent homeIntent = new Intent(this, HomeActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Consumes the back key. An open popup goes back in its own history or closes; otherwise the
     * main history is used. When the history is empty, the user goes to the live-audience screen
     * or the activity finishes. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (popupWebView == null) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else if (AppConstants.IS_LIVE_VIDEO_SALE) {
                                openLiveAudience();
                            } else finish();
                        } else goBackOrClosePopup();
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * pauseTimers is global to all WebViews in the process, so pausing it here also stops popup
     * timers. The reflective call repeats onPause on the main view.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            webView.onPause();
            invokeWebViewPause();
            webView.pauseTimers();
            if (popupWebView != null) {
                popupWebView.onPause();
                popupWebView.pauseTimers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1001 matches the location request made in initWebView. A denial stops further requests for
     * this activity instance. The saved callback is answered with retain false, so the grant is
     * not remembered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                checkGpsEnabled();
            } else {
                locationPermissionDenied = true; // Do not ask again in this session
            }
            if (geoCallback != null) {
                geoCallback.invoke(geoOrigin, granted, false);
            }
        }
    }

    /**
     * Mirrors onPause, resuming both WebViews and the global timers.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Browser Page", this);
        try {
            webView.onResume();
            webView.resumeTimers();
            if (popupWebView != null) {
                popupWebView.onResume();
                popupWebView.resumeTimers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the global live-sale flag first, so later back presses do not route here again.
     */
    private void openLiveAudience() {
        AppConstants.IS_LIVE_VIDEO_SALE = false;
        finish();
        Intent intent = new Intent(this, AgoraLiveAudienceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Hides both loading indicators and reveals the popup if one exists, otherwise the main
     * WebView.
     */
    private void showWebView() {
        progressWheelLayout.setVisibility(View.GONE);
        if (progressBar.isShown()) progressBar.setVisibility(View.GONE);
        if (popupWebView != null) popupWebView.setVisibility(View.VISIBLE);
        else webView.setVisibility(View.VISIBLE);
    }

    /**
     * custom_css and rules are required and custom_js is optional. If "webview" lacks custom_css,
     * getString throws before rules is assigned, so rules stays empty and no URL matches.
     */
    private void loadAddonConfig() {
        try {
            if (FeatureFlags.addonConfigJson.has("webview")) {
                customCss = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("custom_css");
                if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("custom_js"))
                    customJs = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("custom_js");
                rules = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("rules").split(",");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a network connection, only the no-internet dialog is shown; its retry reaches
     * onRetry and runs this method again. Otherwise it reads the extras and config, configures the
     * WebView, and loads the URL.
     */
    private void initWebView() {
        if (AppUtils.hasNetworkConnection(this)) {
            String url = intent.getStringExtra("url");
            String source = "";
            try {
                screenName = intent.getStringExtra("screenName");
                stopDeeplink = intent.getBooleanExtra("stopDeeplink", false);
                shouldPostUrl = intent.getBooleanExtra("should_post_url", false);
                isLiveSale = intent.getBooleanExtra("isLiveSale", false);
                source = intent.getStringExtra("source");
                // A missing source becomes empty, so the later equals check cannot throw.
                if (source == null) source = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadAddonConfig();
            CookieManager.getInstance().setAcceptCookie(true);
            webView.getSettings().setJavaScriptEnabled(true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            String ua = webView.getSettings().getUserAgentString();
            // replaceAll removes every "wv" in the user agent, so "; wv)" becomes "; )".
            webView.getSettings().setUserAgentString(ua.replaceAll("wv", ""));
            webView.getSettings().setSavePassword(false);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setWebViewClient(new BrowserWebViewClient());
            webView.setWebChromeClient(new BrowserChromeClient());
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath());

            // This replaces the chrome client set just above with a subclass that adds geolocation
            // prompts. Popups created later still get the plain BrowserChromeClient.
            webView.setWebChromeClient(new BrowserChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            callback.invoke(origin, true, false);
                            checkGpsEnabled();
                        } else if (!locationPermissionDenied && ContextCompat.checkSelfPermission(hostActivity,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            geoOrigin = origin;
                            geoCallback = callback;
                            ActivityCompat.requestPermissions(
                                    hostActivity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1001);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Runs before the load, so a rule-matching start URL is covered from the first frame.
            updateLoadingState(url);
            Map<String, String> extraHeaders = new HashMap<>();
            try {
                // Adds the logged-in customer's token on Shopify, except for a checkout URL that
                // arrived from a Deeplink source. Example: source "Deeplink" with "/checkouts/" in
                // the URL sends no header, while any other source sends it.
                if ((!source.equals("Deeplink") || !url.contains("/checkouts/")) && AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    if (UserSession.getCurrentUser() != null) {
                        extraHeaders.put("X-Shopify-Customer-Access-Token", UserSession.getCurrentUser().accessToken);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The POST path sends no extra headers.
            if (shouldPostUrl) {
                String post_data = intent.getStringExtra("post_data");
                webView.postUrl(url, EncodingUtils.getBytes(post_data, "BASE64"));
            } else {
                webView.loadUrl(url, extraHeaders);
            }
            AppUtils.setupToolbarWithTitle(this, screenName);
        } else {
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    /**
     * Empty CSS reveals the page at once. Otherwise the CSS is placed inside a single-quoted JS
     * string and appended as a style element in head, so it must not contain unescaped single
     * quotes or line breaks. The page is revealed in the evaluation callback, or in the catch, so
     * the overlay is not left up.
     */
    private void injectCustomCss() {
        try {
            if (customCss.length() == 0) {
                showWebView();
                return;
            }
            String styleCss = "(function() {" +
                    "var headElement = document.getElementsByTagName('head').item(0);" +
                    "var styleElement = document.createElement('style');" +
                    "styleElement.type = 'text/css';" +
                    "styleElement.innerHTML = '" + customCss + "';" +
                    "headElement.appendChild(styleElement);" +
                    "return true;" +
                    "})()";
            if (popupWebView != null) {
                popupWebView.evaluateJavascript(styleCss, value -> showWebView());
            } else {
                webView.evaluateJavascript(styleCss, value -> showWebView());
            }
        } catch (Exception e) {
            e.printStackTrace();
            showWebView();
        }
    }

    /**
     * Runs in the popup if one exists, otherwise in the main view, and ignores the result. The
     * evaluation is asynchronous, so the CSS injection that follows does not wait for it.
     */
    private void injectCustomJs() {
        try {
            if (customJs.length() == 0) return;
            if (popupWebView != null) {
                popupWebView.evaluateJavascript(customJs, value -> {
                });
            } else {
                webView.evaluateJavascript(customJs, value -> {
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With CLEAR_TOP, activities above an existing HomeActivity in the task, including this one,
     * are removed.
     */
    private void openHome() {
        try {
            Intent mainActivity = new Intent(this, HomeActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no popup, the first call throws into the catch and nothing changes.
     */
    private void closePopupWebView() {
        try {
            popupWebView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webContainer.removeView(popupWebView);
            popupWebView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the GPS provider. If it is off, the dialog offers the location settings.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) showGpsDialog();
    }

    /**
     * Looks up WebView's public onPause by reflection and invokes it on the main view; any failure
     * is only logged.
     */
    private void invokeWebViewPause() {
        try {
            Method m = Class.forName("android.webkit.WebView").getMethod("onPause");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reached with a popup open; a null popup would throw into onKeyDown's catch.
     */
    private void goBackOrClosePopup() {
        if (Objects.requireNonNull(popupWebView).canGoBack()) {
            popupWebView.goBack();
        } else {
            closePopupWebView();
        }
    }

    private boolean isProductUrl(String url) {
        try {
            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                URI uri = new URI(url);
                if (AppConstants.STORE_URL.replace("www.", "").contains(uri.getHost().replace("www.", ""))
                        && (url.contains("/products/") || url.contains("/collections/"))) {
                    return true;
                }
            } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
                String authority = Uri.parse(url).getAuthority();
                if (AppConstants.STORE_URL.contains(Objects.requireNonNull(authority))
                        && !stopDeeplink && FeatureFlags.browserDeeplinkEnabled && AppUtils.isAllowedDeeplink(url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any scheme containing "http", so http and https, returns false, and any other scheme returns
     * true. A URL with no scheme throws into the catch and yields false.
     */
    private boolean isNonHttpUrl(String url) {
        try {
            String scheme = Uri.parse(url).getScheme();
            if (Objects.requireNonNull(scheme).contains("http")) return false;
            url.contains("api.whatsapp.com");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The url argument is ignored; initWebView reads the URL from the intent again.
     */
    @Override
    public void onRetry(String url) {
        initWebView();
    }

    /**
     * A plain substring test that returns on the first matching rule; empty rules give false.
     */
    private boolean matchesCustomRule(String url) {
        try {
            for (String rule : rules) {
                if (url.contains(rule)) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A cancelable dialog: yes opens the system location settings, no dismisses it.
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(context.getResources().getString(R.string.str_enable_gps))
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.str_label_yes), (dialog, id) -> {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settingsIntent);
                })
                .setNegativeButton(context.getResources().getString(R.string.str_label_no), (dialog, which) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A rule-matching URL hides the main view (INVISIBLE, keeping its layout) behind the overlay.
     * Any other URL shows the thin bar if it is not already shown.
     */
    private void updateLoadingState(String url) {
        try {
            if (matchesCustomRule(url)) {
                webView.setVisibility(View.INVISIBLE);
                progressWheelLayout.setVisibility(View.VISIBLE);
            } else {
                if (!progressBar.isShown()) progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
