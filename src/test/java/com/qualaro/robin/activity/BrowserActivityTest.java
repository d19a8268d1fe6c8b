/*
 * Checks the in-app browser screen: the page it loads and the customer token header sent with it,
 * the styling script run once a page finishes, how links are routed, the return home after signing
 * in on the website, the settings of windows a page opens, and location prompts. Robolectric's web
 * view loads nothing, so tests call the installed WebViewClient and WebChromeClient callbacks
 * themselves, as page events would. They then read what the shadow recorded and which intent was
 * started. Each test begins signed out, with the server started and the config freshly loaded.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.model.UserSession;

import com.qualaro.phulkari.R;
import com.qualaro.utils.NavigationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * The store page that most tests open; the relative-link test expects a relative path to
     * resolve to this same address.
     */
    private static final String SIZE_GUIDE = "http://127.0.0.1:18080/pages/size-guide";

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        // Every test starts signed out, so the one test that needs a customer signs in itself.
        UserSession.logoutUser();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The page a menu entry of type url names, opened in the in-app browser. */
    private static BrowserActivity openPage(String url, String title) throws Exception {
        // Goes through the same menu action a url-type menu entry uses, with the host screen
        // passed as both context arguments and "Home" as the last one; the browser returned is the
        // activity that action started.
        Activity screen = BehindGate.hostScreen();
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("url", url, title), "Home");
        return BehindGate.openNextStarted();
    }

    private static WebView webView(Activity browser) {
        return browser.findViewById(R.id.webview);
    }

    private static WebViewClient client(Activity browser) {
        // Taken from the shadow, because the test needs the very client the screen installed in
        // order to call its callbacks.
        return shadowOf(webView(browser)).getWebViewClient();
    }

    @Test
    public void storePageOpensInTheBrowserForTheSignedInCustomerWithTheStoreStylingInjected() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");

        BrowserActivity browser = openPage(SIZE_GUIDE, "Size guide");

        ShadowWebView web = shadowOf(webView(browser));
        assertEquals(SIZE_GUIDE, web.getLastLoadedUrl());
        // The signed-in customer's access token must go out as the X-Shopify-Customer-Access-Token
        // header with the page load.
        assertEquals(UserSession.getCurrentUser().accessToken, web.getLastAdditionalHttpHeaders().get("X-Shopify-Customer-Access-Token"));
        assertTrue(BehindGate.shows(browser, "Size guide"));

        // Page completion is triggered by hand; only after it does the script holding the store
        // styling get evaluated.
        client(browser).onPageFinished(webView(browser), SIZE_GUIDE);
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("header,footer{display:none}"));
    }

    @Test
    public void storePageUnderARuleWithoutCustomStylingIsShownOnceLoaded() throws Exception {
        // Empties custom_css in the webview addon config, so there is no styling to inject; the
        // web view must still end up visible once the page finishes.
        BehindGate.loadConfig(config -> config.getJSONObject("addonconfig").getJSONObject("webview").put("custom_css", ""));
        BrowserActivity browser = openPage(SIZE_GUIDE, "Size guide");

        client(browser).onPageFinished(webView(browser), SIZE_GUIDE);

        assertEquals(View.VISIBLE, webView(browser).getVisibility());
    }

    @Test
    public void relativeLinkToAStorePageOpensThatPageInTheBrowser() throws Exception {
        ContentSteps.followStoreLink("/pages/size-guide", "Size guide");

        Intent page = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(SIZE_GUIDE, page.getStringExtra("url"));
    }

    @Test
    public void windowThatAPageOpensGetsTheWindowSettingsAndThePageKeepsItsOwn() throws Exception {
        BrowserActivity browser = openPage(SIZE_GUIDE, "Size guide");
        WebView page = webView(browser);
        // The WebViewTransport rides in the Message as its obj; onCreateWindow is expected to put
        // the new window into it, which the test then reads back.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Arguments are isDialog false and isUserGesture true, as for a user-opened popup window.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, created);

        WebView window = transport.getWebView();
        // The new window gets DOM storage and multiple-window support, while the opening page
        // still reports multiple windows as off.
        assertTrue(window.getSettings().getDomStorageEnabled());
        assertTrue(window.getSettings().supportMultipleWindows());
        assertFalse(page.getSettings().supportMultipleWindows());
    }

    @Test
    public void linksToStoreProductsAndToOtherAppsLeaveTheBrowserAndOtherStorePagesStay() throws Exception {
        BrowserActivity browser = openPage(SIZE_GUIDE, "Size guide");
        WebViewClient client = client(browser);

        // A true result means the browser handed the link off; a product URL starts
        // ProductDetailsActivity with the last path segment, punjabi-jutti, as product_handle.
        assertTrue(client.shouldOverrideUrlLoading(webView(browser), "http://127.0.0.1:18080/products/punjabi-jutti"));
        Intent product = BehindGate.nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("punjabi-jutti", product.getStringExtra("product_handle"));

        // A tel: link goes to the system as ACTION_VIEW with the same URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView(browser), "tel:+911832000111"));
        Intent dial = BehindGate.nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+911832000111", dial.getDataString());

        // False keeps another store page inside the web view, and a null nextStarted confirms that
        // nothing else was launched.
        assertFalse(client.shouldOverrideUrlLoading(webView(browser), "http://127.0.0.1:18080/pages/shipping"));
        assertNull(BehindGate.nextStarted());
    }

    @Test
    public void signingInOnTheStoreWebsiteOrReachingTheStoreHomeReturnsToTheAppHome() throws Exception {
        BrowserActivity browser = openPage("http://127.0.0.1:18080/account/login", "Sign in");
        WebViewClient client = client(browser);

        // Finishing the login page itself starts nothing; finishing /account means the sign-in
        // went through, so Home is started.
        client.onPageFinished(webView(browser), "http://127.0.0.1:18080/account/login");
        assertNull(BehindGate.nextStarted());
        client.onPageFinished(webView(browser), "http://127.0.0.1:18080/account");
        assertEquals(HomeActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());

        // Merely starting to load the store root, with no trailing path, already returns to Home.
        client.onPageStarted(webView(browser), "http://127.0.0.1:18080", null);
        assertEquals(HomeActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pageAskingForTheLocationGetsItOnceThePermissionIsGrantedAndADenialIsNotAskedAgain() throws Exception {
        BrowserActivity browser = openPage(SIZE_GUIDE, "Size guide");
        WebChromeClient chrome = shadowOf(webView(browser)).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(allow);

        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080", page);
        // The location prompt asks for the permission with request code 1001, and the denial below
        // answers that same code.
        assertEquals(1001, shadowOf(browser).getLastRequestedPermission().requestCode);
        browser.onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial, the page's callback has received allow false exactly once.
        assertEquals(Collections.singletonList(false), answers);

        // Clears any activity the denial started, so the null check that follows only sees what
        // the second prompt starts.
        shadowOf(browser).getNextStartedActivity();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080", page);
        assertNull(shadowOf(browser).getNextStartedActivity());

        // The GPS provider is switched off and the permission granted, so the third prompt answers
        // the page with true and also shows the enable-GPS message.
        shadowOf((LocationManager) browser.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080", page);
        assertEquals(Arrays.asList(false, true), answers);
        assertTrue(BehindGate.shows(browser, browser.getString(R.string.str_enable_gps)));
    }
}
