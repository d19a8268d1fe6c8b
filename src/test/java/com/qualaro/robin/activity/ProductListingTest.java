/*
 * Opens product listings from the home page, which is loaded before each test with "Our Makers"
 * passed in. Listings come from a category tile, a collection link, a maker carousel or a menu
 * item. The tests check each listing's title, products, share link, next-page loading, empty state
 * and list/grid switch.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.nextStarted;
import static com.qualaro.robin.activity.BehindGate.openNextStarted;
import static com.qualaro.robin.activity.BehindGate.shows;
import static com.qualaro.robin.activity.BrowseViews.all;
import static com.qualaro.robin.activity.BrowseViews.first;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static com.qualaro.robin.activity.BrowseViews.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.shop.widget.addon.categorygrid.CategoryGridView;

import com.qualaro.phulkari.R;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.HorizontalItemAdapter;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URI;

import standin.backend.StandInServer;

/** A category, collection or vendor lists its products. */
@RunWith(RobolectricTestRunner.class)
public class ProductListingTest {

    /**
     * The home screen opened before each test; every listing is reached from it.
     */
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        home = ContentSteps.openHome("Our Makers");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static String title(SearchResultsActivity list) {
        return ((TextView) list.findViewById(R.id.text_view_toolbar_title)).getText().toString();
    }

    /**
     * Counts exact matches, so a product repeated after a second page load shows up as 2.
     */
    private static int count(SearchResultsActivity list, String text) {
        int count = 0;
        for (String shown : BehindGate.texts(list)) {
            count += shown.equals(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void categoryListsItsProductsAndSharesItsPage() throws Exception {
        tap(first(root(home), CategoryGridView.class), "Dupattas");
        SearchResultsActivity list = openNextStarted(shown -> shows(shown, "Chiffon Embroidered Dupatta"));

        assertEquals("Dupattas", title(list));
        assertTrue(shows(list, "Bagh Phulkari Dupatta"));
        assertTrue(shows(list, "Silk Phulkari Dupatta"));
        assertFalse(shows(list, "Punjabi Jutti"));
        // Plus and minus controls are hidden on list cells unless the config turns them on.
        assertFalse(BrowseViews.cell(root(list), "Bagh Phulkari Dupatta", R.id.parent).findViewById(R.id.minus_plus_layout).isShown());

        // The share URL arrives asynchronously; sharing before it is set would send an empty link.
        BehindGate.waitFor(() -> list.shareUrl.length() > 0);
        tap(list.findViewById(R.id.share_type));
        // Share starts a chooser; the wrapped intent in EXTRA_INTENT carries the page URL as its
        // text.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConstants.STORE_URL + "/collections/dupattas", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void quickAddOnAListCellStoresTheVariantTheCellShows() throws Exception {
        // Turns on the plus and minus controls for the search-results page.
        BehindGate.loadConfig(config -> config.getJSONObject("default-pages").getJSONObject("search-results-page")
                .getJSONObject("config").put("show_plus_minus", true));
        tap(first(root(home), CategoryGridView.class), "Kurtas");
        SearchResultsActivity list = openNextStarted(shown -> shows(shown, "Chanderi Straight Kurta"));

        BrowseViews.cell(root(list), "Chanderi Straight Kurta", R.id.parent).findViewById(R.id.plus_minus_trigger_layout).performClick();

        // The cell stores variant 20021, the S/Indigo variant that the kurta opens on.
        assertEquals("[20021x1]", CheckoutSteps.storedLines().toString());
    }

    @Test
    public void collectionLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
        NavigationHelper.openStoreLink(URI.create(AppConstants.STORE_URL + "/collections/new-arrivals"), home, home, "Home", "New Arrivals");
        SearchResultsActivity list = openNextStarted(shown -> shows(shown, "Chiffon Embroidered Dupatta"));
        assertFalse(shows(list, "Phulkari Embroidered Kurta"));

        ProductGridView grid = list.findViewById(R.id.grid_view);
        // AbsListView keeps its scroll listener in a private field; reflection reaches it so the
        // test can report an idle scroll, which makes the collection fetch its next page.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(grid)).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        BehindGate.waitFor(() -> shows(list, "Phulkari Embroidered Kurta"));

        assertTrue(shows(list, "Phulkari Embroidered Kurta"));
        // After the second page there are 4 products, and Punjabi Jutti appears once, not repeated
        // across pages.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(1, count(list, "Punjabi Jutti"));

        tap(list.findViewById(R.id.share_type));
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConstants.STORE_URL + "/collections/new-arrivals", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vendorListsItsProducts() throws Exception {
        // Touches the second maker in the carousel that uses HorizontalItemAdapter, opening that
        // maker's products.
        for (HorizontalRecyclerView makers : all(root(home), HorizontalRecyclerView.class)) {
            if (makers.getAdapter() instanceof HorizontalItemAdapter) {
                touch(makers, makers.getChildAt(1));
            }
        }
        SearchResultsActivity list = openNextStarted(shown -> shows(shown, "Punjabi Jutti"));
        assertEquals("Amritsar Looms", title(list));
        assertTrue(shows(list, "Chanderi Straight Kurta"));
        assertFalse(shows(list, "Bagh Phulkari Dupatta"));
        // A maker's listing offers no share button.
        assertEquals(View.GONE, list.findViewById(R.id.share_type).getVisibility());
    }

    @Test
    public void categoryTheStoreLacksShowsNoProducts() throws Exception {
        // Category 4999 does not exist in the store, so the listing ends on its no-products
        // layout.
        NavigationHelper.openMenuItem(home, home, ContentSteps.menuAction("category", "4999", "Sarees"), "");
        SearchResultsActivity list = openNextStarted(shown -> shown.findViewById(R.id.no_products_layout).getVisibility() == View.VISIBLE);
        // The progress wheel is hidden once the empty result is shown.
        assertEquals(View.GONE, list.findViewById(R.id.progress_wheel_layout).getVisibility());
    }

    @Test
    public void displayButtonSwitchesBetweenListAndGrid() throws Exception {
        // Starts in display type 1; each tap on the display button flips it, and 0 gives one
        // column while 1 gives two.
        AppConstants.setDisplayType(home, 1);
        tap(first(root(home), CategoryGridView.class), "Kurtas");
        SearchResultsActivity list = openNextStarted(shown -> shows(shown, "Mirror Work Anarkali"));
        ProductGridView grid = list.findViewById(R.id.grid_view);

        tap(list.findViewById(R.id.display_type));
        assertEquals(0, AppConstants.getDisplayType(list));
        assertEquals(1, grid.getNumColumns());
        tap(list.findViewById(R.id.display_type));
        assertEquals(1, AppConstants.getDisplayType(list));
        assertEquals(2, grid.getNumColumns());
    }
}
