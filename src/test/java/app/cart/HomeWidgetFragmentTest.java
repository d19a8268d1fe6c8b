/*
 * Robolectric tests that tap each kind of home widget and check the activity it starts through the
 * next started intent. @Before starts StandInServer and loads the config but does not open home.
 * This lets a test first edit the home page's add-on JSON from FeatureFlags.getPagesJSONObject and
 * then call openHome, so the page is built from the edited config. Tests that edit the config must
 * therefore do so before openHome. newArrivalsConfig finds the settings of the New Arrivals grid,
 * which several tests change.
 */
package app.cart;

import static com.qualaro.robin.activity.BehindGate.nextStarted;
import static com.qualaro.robin.activity.BrowseViews.all;
import static com.qualaro.robin.activity.BrowseViews.first;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static com.qualaro.robin.activity.BrowseViews.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.shop.widget.addon.banner.BannerAdapter;
import app.shop.widget.addon.productgrid.ProductGridView;
import app.shop.widget.slider.SliderView;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

/**
 * Each kind of home widget opens what its item names (the category grid and the makers'
 * list: ProductListingTest; the page list: DynamicActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetFragmentTest {

    /**
     * Set only by openHome, so it is null in any test until that is called.
     */
    private Activity home;

    /**
     * Home is opened per test rather than here, so that tests can change the config between the
     * load and the open.
     */
    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    private void openHome() throws Exception {
        home = ContentSteps.openHome("Our Makers");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void slideOpensItsCategory() throws Exception {
        openHome();
        // The first SliderView found in the view tree; its first child is the first slide.
        SliderView slider = first(root(home), SliderView.class);
        tap(slider.getChildAt(0));
        Intent opened = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4001", opened.getStringExtra("categoryId"));
        assertEquals("Festive Kurtas", opened.getStringExtra("toolbarTitle"));
    }

    @Test
    public void bannerOpensItsCategory() throws Exception {
        openHome();
        BannerAdapter banner = first(root(home), BannerAdapter.class);
        // The banner is driven through touch, which takes both the banner and its first child,
        // rather than through tap.
        touch(banner, banner.getChildAt(0));
        Intent opened = nextStarted();
        assertEquals("4003", opened.getStringExtra("categoryId"));
        assertEquals("Accessories sale", opened.getStringExtra("toolbarTitle"));
    }

    @Test
    public void gridProductOpensItsPageAndOffersItsGroupAsRelated() throws Exception {
        openHome();
        // The flag is set before the tap so that it applies when the product is opened; the size
        // check below counts four related products, which the test name calls the grid's group.
        FeatureFlags.relatedProductsEnabled = true;
        tap(first(root(home), ProductGridView.class), "Mirror Work Anarkali");
        Intent opened = nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1003", opened.getStringExtra("productID"));
        // The source extra carries the name of the grid that was tapped.
        assertEquals("New Arrivals", opened.getStringExtra("source"));
        assertEquals(4, FeatureFlags.relatedProducts.size());
    }

    @Test
    public void horizontalProductOpensItsPage() throws Exception {
        openHome();
        // Index 1 is the second ProductGridView in the tree, the horizontal list; it depends on
        // the order of the add-ons in the home config.
        ProductGridView list = all(root(home), ProductGridView.class).get(1);
        tap(list, "Silk Phulkari Dupatta");
        Intent opened = nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1005", opened.getStringExtra("productID"));
    }

    @Test
    public void htmlNoteOpensItsAction() throws Exception {
        openHome();
        // Tapping the HTML note's container opens the action the note is configured with, here
        // category 4002.
        tap(home.findViewById(R.id.webview_layout));
        Intent opened = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4002", opened.getStringExtra("categoryId"));
    }

    /** The settings of the home grid "New Arrivals", as the store config holds them. */
    private static JSONObject newArrivalsConfig() throws Exception {
        JSONArray addons = FeatureFlags.getPagesJSONObject().getJSONObject("home").getJSONArray("addons");
        for (int i = 0; i < addons.length(); i++) {
            if (addons.getJSONObject(i).getString("name").equals("New Arrivals")) {
                return addons.getJSONObject(i).getJSONObject("config");
            }
        }
        // Thrown when the config has no such grid, so that a changed config fails with a clear
        // message instead of a NullPointerException in a test.
        throw new IllegalStateException("the home page has no New Arrivals grid");
    }

    @Test
    public void gridHtmlFirstCellOpensItsAction() throws Exception {
        // The first cell is enabled, shows HTML and opens category 4001, named Kurtas; this must
        // be set before openHome builds the grid.
        newArrivalsConfig().getJSONObject("html_cell").put("first_cell",
                new JSONObject("{\"enabled\": true, \"html\": \"<b>Just in</b>\", \"type\": \"category\", \"value\": \"4001\", \"name\": \"Kurtas\"}"));
        openHome();
        tap(first(root(home), ProductGridView.class).findViewById(R.id.htmlcell_layout));
        Intent opened = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4001", opened.getStringExtra("categoryId"));
    }

    @Test
    public void gridShowingSubtitlesLeavesTheOptionTitleToItsOwnSetting() throws Exception {
        // Subtitles are switched on, while the selected-option title is not set, so it is expected
        // to stay gone.
        newArrivalsConfig().put("show_subtitle", true);
        openHome();
        View grid = first(root(home), ProductGridView.class);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.subtitle_text).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.selected_option_title_text).getVisibility());
    }

    @Test
    public void htmlLinksOpenTheActionsTheyName() throws Exception {
        // Sets multi_click on every add-on whose type is html, before home is built, so that links
        // inside the note are handled per link.
        JSONArray addons = FeatureFlags.getPagesJSONObject().getJSONObject("home").getJSONArray("addons");
        for (int i = 0; i < addons.length(); i++) {
            if (addons.getJSONObject(i).getString("type").equals("html")) {
                addons.getJSONObject(i).getJSONObject("config").put("multi_click", true);
            }
        }
        openHome();
        WebView note = home.findViewById(R.id.img_css);
        // The client is taken from the shadow so that link loads can be fed to it directly,
        // without a page.
        WebViewClient links = shadowOf(note).getWebViewClient();

        // A link in the app's own scheme carries name, type and value in its query; here it opens
        // category 4001 with Kurtas as the title.
        assertTrue(links.shouldOverrideUrlLoading(note, "vjr://open?name=Kurtas&type=category&value=4001"));
        Intent opened = nextStarted();
        assertEquals("4001", opened.getStringExtra("categoryId"));
        assertEquals("Kurtas", opened.getStringExtra("toolbarTitle"));

        // A store collection link opens with the last path segment, kurtas, as its handle extra.
        assertTrue(links.shouldOverrideUrlLoading(note, AppConstants.STORE_URL + "/collections/kurtas"));
        assertEquals("kurtas", nextStarted().getStringExtra("handle"));

        // A tel link is reported as handled, which keeps it out of the WebView, yet no activity is
        // recorded as started from home.
        assertTrue(links.shouldOverrideUrlLoading(note, "tel:+911832000111"));
        assertNull(nextStarted());
    }

    @Test
    public void pageWithAFooterStillShowsItsWidgets() throws Exception {
        // Appends a footerView add-on with an empty config and no data after the other home
        // add-ons.
        FeatureFlags.getPagesJSONObject().getJSONObject("home").getJSONArray("addons").put(new JSONObject()
                .put("id", 40).put("name", "Footer").put("type", "footerView").put("show", true)
                .put("title", new JSONObject().put("name", "").put("showTitle", false))
                .put("config", new JSONObject()).put("data", new JSONArray()));
        openHome();
        // The progress wheel is gone, so the page finished building with the footer among its
        // widgets.
        assertEquals(View.GONE, home.findViewById(R.id.progress_wheel_layout).getVisibility());
    }
}
