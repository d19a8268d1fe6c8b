/*
 * Drives the ways out of the home screen: toolbar buttons, the drawer menu, back-to-exit, the
 * floating button and the bottom bar tabs. It also covers a home page configured as a web page,
 * shown in an in-app browser fragment or handed to an installed browser. Each test edits the
 * "home" page JSON through FeatureFlags after the config loads and before home opens, so home is
 * built from the edited config. After each test the server stops and the static cartMenuIndex is
 * set back to -1, since the bottom bar test changes it and a static value outlives the test.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.nextStarted;
import static com.qualaro.robin.activity.BehindGate.openNextStarted;
import static com.qualaro.robin.activity.BehindGate.shows;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.cart.BrowserFragment;
import app.cart.CartFragment;
import app.cart.HomeWidgetFragment;
import app.cart.LoginFragment;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.backend.StandInServer;

/** The home page as a web page, and the ways out of home. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
        // HomeActivity.cartMenuIndex is static, so without this reset the value 1 set by the
        // bottom bar test would still be there when the next test opens home.
        HomeActivity.cartMenuIndex = -1;
    }

    private static JSONObject homePage() throws Exception {
        // Looked up on each call, so several edits in one test all land in the "home" entry of the
        // pages JSON.
        return FeatureFlags.getPagesJSONObject().getJSONObject("home");
    }

    private static String opened() {
        // Gives null when nothing was started since the last read, so a test can assert that no
        // screen opened.
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void toolbarButtonsOpenCartSearchAndWishlist() throws Exception {
        HomeActivity home = ContentSteps.openHome("Our Makers");
        assertEquals("Rang Threads", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());

        // Each tap is checked right after it, so each assertion reads the single intent that tap
        // started.
        tap(home.findViewById(R.id.cartButton));
        assertEquals(CartActivity.class.getName(), opened());
        tap(home.findViewById(R.id.searchButton));
        assertEquals(SearchActivity.class.getName(), opened());
        tap(home.findViewById(R.id.wishlistButton));
        assertEquals(WishlistActivity.class.getName(), opened());
    }

    @Test
    public void accountButtonOpensItsActionWhenTapped() throws Exception {
        UserSession.logoutUser();
        // Turns the account button on and gives it a page action, with the user signed out first.
        homePage().getJSONObject("toolbar").getJSONObject("flags").put("account", true);
        homePage().getJSONObject("toolbar").getJSONObject("data")
                .put("account", new JSONObject().put("name", "Account").put("type", "page").put("value", "myaccount"));
        HomeActivity home = ContentSteps.openHome("Our Makers");
        assertNull("nothing opens before a tap", opened());

        // Signed out, the account button opens login with source "account", not the "myaccount"
        // page set as its action.
        tap(home.findViewById(R.id.loginButton));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("account", login.getStringExtra("source"));
    }

    @Test
    public void drawerShowsTheMenuPageAndBackClosesIt() throws Exception {
        HomeActivity home = ContentSteps.openHome("Our Makers");
        DrawerLayout drawer = home.findViewById(R.id.drawer);
        View menu = BrowseViews.openDrawer(home);
        assertTrue(drawer.isDrawerOpen(menu));
        BrowseViews.withText(menu, "My Orders");

        tap(menu, "Wishlist");
        assertEquals(WishlistActivity.class.getName(), opened());

        // With the drawer open, back closes the drawer instead of warning or leaving. slide runs
        // the drawer to its resting state, so isDrawerOpen reads the final state.
        home.onBackPressed();
        BrowseViews.slide(drawer);
        assertFalse(drawer.isDrawerOpen(menu));
        assertFalse(home.isFinishing());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        HomeActivity home = ContentSteps.openHome("Our Makers");
        // The first press only shows the exit toast. 3100 ms is just past the three-second window,
        // so the second press counts as a first press again. Only the third press, inside the
        // window of the second, finishes home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_back_to_exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        home.onBackPressed();
        assertFalse("a press after three seconds only warns again", home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void floatingButtonOpensItsAction() throws Exception {
        // A category action with value 4003: tapping the button opens search results with "4003"
        // as the categoryId extra.
        homePage().put("fab", new JSONObject().put("enabled", true).put("name", "Sale")
                .put("type", "category").put("value", "4003"));
        HomeActivity home = ContentSteps.openHome("Our Makers");
        View fab = home.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        tap(fab);
        Intent opened = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4003", opened.getStringExtra("categoryId"));
    }

    @Test
    public void bottomBarTabsShowTheirPages() throws Exception {
        JSONArray tabs = new JSONArray();
        // Four tabs, in order: "home", the cart, "home-drawer" and the account. The cart is at
        // index 1, which is the value cartMenuIndex must hold.
        for (String[] tab : new String[][] {{"Shop", "home"}, {"Bag", AppConstants.BOTTOM_BAR_CART}, {"Menu", "home-drawer"},
                {"Me", AppConstants.BOTTOM_BAR_MY_ACCOUNT}}) {
            tabs.put(new JSONObject().put("title", tab[0]).put("page_handle", tab[1])
                    .put("android_icon", "http://127.0.0.1:18080/images/tab-" + tab[1] + ".png").put("selected_icon", ""));
        }
        FeatureFlags.bottomBarObject = new JSONObject().put("android_enabled", true).put("tabs", tabs);
        UserSession.logoutUser();
        HomeActivity home = ContentSteps.openHome("Our Makers");
        BottomNavigationView bar = home.findViewById(R.id.navigation);
        // The menu is filled later than the screen opens, so the test waits for four items before
        // checking the bar.
        BehindGate.waitFor(() -> bar.getMenu().size() == 4);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.getMenu().size());
        assertEquals(1, HomeActivity.cartMenuIndex);

        // The ids 1, 2 and 3 select the Bag, Menu and Me tabs, as the checks that follow each
        // selection show.
        bar.setSelectedItemId(1);
        BehindGate.waitFor(() -> shownPage(home) instanceof CartFragment);
        assertTrue(shownPage(home) instanceof CartFragment);
        assertEquals("Bag", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());

        bar.setSelectedItemId(2);
        // The Menu tab shows a widget page built from "home-drawer". Its page_handle argument and
        // the "My Orders" text of the drawer page both confirm this.
        BehindGate.waitFor(() -> shownPage(home) instanceof HomeWidgetFragment && shows(home, "My Orders"));
        assertEquals("home-drawer", shownPage(home).getArguments().getString("page_handle"));

        bar.setSelectedItemId(3);
        BehindGate.waitFor(() -> shownPage(home) instanceof LoginFragment);
        assertTrue("signed out, the account tab asks to sign in", shownPage(home) instanceof LoginFragment);
    }

    private static Fragment shownPage(HomeActivity home) {
        // main_fragment_layout is the container whose fragment changes with the selected tab.
        return home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
    }

    @Test
    public void webHomeShowsTheStorePageInTheApp() throws Exception {
        String url = AppConstants.STORE_URL + "/pages/lookbook";
        // With deep links and legacy mode on, home hosts a browser fragment that loads the URL.
        // openNextStarted waits until that fragment exists.
        homePage().put("webpage", new JSONObject().put("enabled", true).put("url", url)
                .put("deeplink_enabled", true).put("legacy_mode_enabled", true));
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        HomeActivity home = openNextStarted(shown -> shown.getSupportFragmentManager().findFragmentById(R.id.browser_fragment) != null);

        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.browser_fragment);
        assertTrue(page instanceof BrowserFragment);
        assertEquals(url, shadowOf((WebView) page.getView()).getLastLoadedUrl());

        // Back on the web home still gives the exit toast, as on the native home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_back_to_exit_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webHomeOpensInChromeWhenInstalled() throws Exception {
        String url = AppConstants.STORE_URL + "/pages/lookbook";
        // With deep links off and the browser package installed, home starts an ACTION_VIEW for
        // the URL aimed at that package, then finishes. Idling the main looper for 250 ms lets
        // that delayed finish run.
        homePage().put("webpage", new JSONObject().put("enabled", true).put("url", url).put("deeplink_enabled", false));
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(MyApplication.getInstance().getPackageManager()).installPackage(chrome);
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        HomeActivity home = openNextStarted(shown -> true);

        Intent tab = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(home.isFinishing());
    }
}
