/*
 * Calls NavigationHelper.openMenuItem and openStoreLink against a host screen and checks the
 * intent each call starts, read with BehindGate.nextStarted. Menu actions come from
 * ContentSteps.menuAction as a type, a value and a title, and the type picks the target: product,
 * vendor, page, oUrl and url each lead somewhere different. Store links are routed by host and
 * path; links to another host or with a blocked keyword go to BrowserActivity. The store's
 * platform in the config changes which paths are understood. Setup starts the server, loads the
 * config and signs the user out, so account pages take the sign-in route.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.core.model.UserSession;

import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.ContactActivity;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import standin.backend.StandInServer;

/** The in-app action dispatcher (menu, widgets, pushes) and the routing of store links. */
@RunWith(RobolectricTestRunner.class)
public class NavigationHelperTest {

    /**
     * Host activity passed as both context arguments of every call; each test gets a fresh one
     * from setup.
     */
    private Activity screen;

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        // Signing out makes the account and order pages take the sign-in route.
        UserSession.logoutUser();
        screen = BehindGate.hostScreen();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void eachActionTypeOpensItsScreen() {
        // For a product action the value becomes the productID extra and the last argument becomes
        // the source extra.
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("product", "1005", "Silk"), "Drawer");
        Intent product = BehindGate.nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1005", product.getStringExtra("productID"));
        assertEquals("Drawer", product.getStringExtra("source"));

        // A vendor action opens search results filtered by the vendor name given as its value.
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("vendor", "Rang Threads", "Our label"), "Drawer");
        Intent vendor = BehindGate.nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), vendor.getComponent().getClassName());
        assertEquals("Rang Threads", vendor.getStringExtra("vendor"));

        // The page value "Contact Us" leads to the contact screen, while another page name such as
        // "lookbook" goes to DynamicActivity with that name in its page extra.
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("page", "Contact Us", "Contact"), "Drawer");
        assertEquals(ContactActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());

        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("page", "lookbook", "Lookbook"), "Drawer");
        Intent page = BehindGate.nextStarted();
        assertEquals(DynamicActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("lookbook", page.getStringExtra("page"));

        // Installs a browser package, so the oUrl action has an outside target; the started intent
        // must name that package and carry the URL as its data.
        PackageInfo chromeBeta = new PackageInfo();
        chromeBeta.packageName = "com.chrome.beta";
        shadowOf(screen.getPackageManager()).installPackage(chromeBeta);
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("oUrl", "https://maps.example/rang-threads", "Map"), "Drawer");
        Intent tab = BehindGate.nextStarted();
        assertEquals("com.chrome.beta", tab.getPackage());
        assertEquals("https://maps.example/rang-threads", tab.getDataString());

        // A url action on the store's host is routed like a store link: the collection path gives
        // search results with handle "kurtas".
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("url", "http://127.0.0.1:18080/collections/kurtas", "Kurtas"), "Drawer");
        Intent url = BehindGate.nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), url.getComponent().getClassName());
        assertEquals("kurtas", url.getStringExtra("handle"));
    }

    @Test
    public void signedOutCustomerIsAskedToSignInForAccountAndOrders() throws Exception {
        // With no user signed in, "myaccount" opens LoginActivity with source "account" instead of
        // the account screen.
        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("page", "myaccount", "My Account"), "Drawer");
        Intent account = BehindGate.nextStarted();
        assertEquals(LoginActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("account", account.getStringExtra("source"));

        NavigationHelper.openMenuItem(screen, screen, ContentSteps.menuAction("page", "myorders", "My Orders"), "Drawer");
        Intent orders = BehindGate.nextStarted();
        assertEquals(LoginActivity.class.getName(), orders.getComponent().getClassName());
        // The sign-in screen must stay open once it starts, not finish at once.
        LoginActivity login = BehindGate.open(orders, shown -> true);
        assertFalse(login.isFinishing());
    }

    @Test
    public void storeLinksOpenTheScreenTheirPathNames() throws Exception {
        // The path picks the screen: collections/vendors with q gives a vendor search with the
        // plus decoded to a space, and search with q gives a keyword search.
        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/collections/vendors?q=Rang+Threads"), screen, screen, "Home", "");
        assertEquals("Rang Threads", BehindGate.nextStarted().getStringExtra("vendor"));

        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/search?q=silk+dupatta&type=product"), screen, screen, "Home", "");
        assertEquals("silk dupatta", BehindGate.nextStarted().getStringExtra("keyword"));

        // pages/contact gives the contact screen, another page such as size-guide opens in
        // BrowserActivity, and the bare root opens home.
        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/pages/contact"), screen, screen, "Home", "");
        assertEquals(ContactActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());

        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/pages/size-guide"), screen, screen, "Home", "");
        assertEquals(BrowserActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());

        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/"), screen, screen, "Home", "");
        assertEquals(HomeActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }

    @Test
    public void linksWithABlockedKeywordOrAnotherHostOpenInTheBrowser() throws Exception {
        // Same host, but the account/login path is blocked, so the link opens in BrowserActivity
        // with the full URL in its url extra.
        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/account/login"), screen, screen, "Home", "Sign in");
        Intent blocked = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/account/login", blocked.getStringExtra("url"));

        NavigationHelper.openStoreLink(new URI("https://maps.example/rang-threads"), screen, screen, "Home", "Map");
        Intent foreign = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), foreign.getComponent().getClassName());
        assertEquals("https://maps.example/rang-threads", foreign.getStringExtra("url"));
    }

    @Test
    public void linksOfAStoreOffShopifyFollowItsPlatform() throws Exception {
        // Under a different platform, with the cart page flag off, collections are read from
        // category/ paths and other hosts still go to the browser.
        BehindGate.loadConfig(config -> config.put("platform", "KartRocket").getJSONObject("default-pages")
                .getJSONObject("cart_page").getJSONObject("flags").put("kr_mapp_enabled", false));

        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/category/kurtas"), screen, screen, "Home", "Kurtas");
        Intent collection = BehindGate.nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("kurtas", collection.getStringExtra("handle"));
        NavigationHelper.openStoreLink(new URI("https://maps.example/rang-threads"), screen, screen, "Home", "Map");
        assertEquals(BrowserActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());

        // For the next platform tried, a product/ link coming from a deeplink only opens home.
        BehindGate.loadConfig(config -> config.put("platform", "WooCommerce"));
        NavigationHelper.openStoreLink(new URI("http://127.0.0.1:18080/product/kurta"), screen, screen, "Deeplink", "Kurta");
        assertEquals(HomeActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }
}
