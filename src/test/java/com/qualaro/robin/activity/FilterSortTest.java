/*
 * Checks sorting and filtering on a collection's product list. Each test opens a collection link
 * from home, then sorts through the sort dialog or filters through FilterActivity, and compares
 * product names in the grid adapter's order. filterBy hands FilterActivity's result back to the
 * list by hand, since Robolectric does not deliver activity results itself. Both helpers wait for
 * the progress wheel to hide before names are read. The expected orders depend on the prices and
 * vendors of the products the local backend serves.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.shows;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;

import com.qualaro.phulkari.R;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.widget.gridview.ProductGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.StandInServer;

/** A collection's list filtered by the values the listing offers, and sorted. */
@RunWith(RobolectricTestRunner.class)
public class FilterSortTest {

    /**
     * Set by openCollection or directly in a test. shownProducts, filterBy and sortBy all read it,
     * so it must be set before any of them runs.
     */
    private SearchResultsActivity list;

    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        home = ContentSteps.openHome("Our Makers");
    }

    /** The link a url action names, as a slide of the home page opens it. */
    private void openCollection() throws Exception {
        // STORE_URL plus a collection path is taken as a store link, which opens the collection's
        // results list.
        NavigationHelper.openStoreLink(URI.create(AppConstants.STORE_URL + "/collections/dupattas"), home, home, "Home", "Phulkari Dupattas");
        // Waiting for a product of the collection makes sure the first page is loaded before any
        // sort or filter.
        list = BehindGate.openNextStarted(shown -> shows(shown, "Chiffon Embroidered Dupatta"));
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private List<String> shownProducts() {
        ProductGridView grid = list.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        // Reading the adapter instead of child views also counts products scrolled out of view.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Product2) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Chooses values in FilterActivity, applies them and hands the result back to the list. */
    private void filterBy(String... values) throws Exception {
        // The filter entry must be visible first. Otherwise the tap would do nothing and the wait
        // below could pass on the unchanged list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.filter_layout).getVisibility());
        tap(list.findViewById(R.id.filter_layout));
        Intent request = BehindGate.nextStarted();
        // Waiting for the Vendor heading puts the filter values on screen before they are tapped.
        Activity filter = BehindGate.open(request, shown -> shows(shown, "Vendor"));
        for (String value : values) {
            // Values are tapped by their shown text, in the order given.
            tap(root(filter), value);
        }
        tap(filter.findViewById(R.id.apply_button));
        assertTrue(filter.isFinishing());
        // receiveResult gives the list the filter's result code and intent, matched to the request
        // that started it, as onActivityResult would get them.
        shadowOf(list).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The list may settle with products or with its empty layout, since a filter can match
        // nothing.
        BehindGate.waitFor(() -> list.findViewById(R.id.progress_wheel_layout).getVisibility() == View.GONE
                && (list.findViewById(R.id.grid_view).getVisibility() == View.VISIBLE
                || list.findViewById(R.id.no_products_layout).getVisibility() == View.VISIBLE));
    }

    private void sortBy(String label) {
        tap(list.findViewById(R.id.sort_layout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing an option must close the dialog at once, and the list then reloads.
        tap(dialog.findViewById(R.id.sort_params_listview), label);
        assertFalse(dialog.isShowing());
        BehindGate.waitFor(() -> list.findViewById(R.id.progress_wheel_layout).getVisibility() == View.GONE
                && list.findViewById(R.id.grid_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sortOrdersByPriceAndTheFilterKeepsTheChosenValuesOnly() throws Exception {
        openCollection();
        sortBy("Price - Low to High");
        // Low to high puts the chiffon dupatta first and the silk one last.
        assertEquals(Arrays.asList("Chiffon Embroidered Dupatta", "Bagh Phulkari Dupatta", "Silk Phulkari Dupatta"), shownProducts());

        filterBy("Patiala Weaves");
        sortBy("Price - High to Low");
        // Filtering by the vendor drops the chiffon dupatta, and the two left follow the
        // high-to-low sort chosen afterwards.
        assertEquals(Arrays.asList("Silk Phulkari Dupatta", "Bagh Phulkari Dupatta"), shownProducts());
    }

    @Test
    public void aFilterOnAPagedListStartsAgainFromItsFirstPage() throws Exception {
        NavigationHelper.openStoreLink(URI.create(AppConstants.STORE_URL + "/collections/new-arrivals"), home, home, "Home", "New Arrivals");
        list = BehindGate.openNextStarted(shown -> shows(shown, "Chiffon Embroidered Dupatta"));

        filterBy("Amritsar Looms");
        // Only the jutti matches the vendor, because the filtered list is loaded again from its
        // first page.
        assertEquals(Arrays.asList("Punjabi Jutti"), shownProducts());
    }

    @Test
    public void aListClearedOfAFilterThatMatchedNothingPagesAgain() throws Exception {
        NavigationHelper.openStoreLink(URI.create(AppConstants.STORE_URL + "/collections/new-arrivals"), home, home, "Home", "New Arrivals");
        list = BehindGate.openNextStarted(shown -> shows(shown, "Chiffon Embroidered Dupatta"));
        // Vendor together with Type Dupatta matches nothing, so the empty layout shows.
        filterBy("Amritsar Looms", "Type", "Dupatta");
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_products_layout).getVisibility());

        filterBy("Clear");
        ProductGridView grid = list.findViewById(R.id.grid_view);
        // The grid's scroll listener is fetched by reflection from AbsListView's private field and
        // called with an idle state, as a scroll coming to rest would call it, so the cleared list
        // loads its next page.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(grid)).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Four products means a further page was appended after clearing.
        assertTrue(BehindGate.waitFor(() -> shownProducts().size() == 4));
    }

    @Test
    public void configuredSortOptionsReplaceTheBuiltInOnesAndTheDefaultOrdersTheFirstPage() throws Exception {
        // The addon config's sort entry replaces the built-in options. Its default alias priced
        // orders even the first page costliest first, which the assertion below checks.
        FeatureFlags.addonConfigJson.put("sort", new JSONObject().put("default", "priced").put("values", new JSONArray()
                .put(new JSONObject().put("alias", "pricea").put("title", "Cheapest first"))
                .put(new JSONObject().put("alias", "priced").put("title", "Costliest first"))));
        openCollection();
        assertEquals(Arrays.asList("Silk Phulkari Dupatta", "Bagh Phulkari Dupatta", "Chiffon Embroidered Dupatta"), shownProducts());

        // Options are chosen by their configured titles. This one is the pricea alias, giving the
        // cheapest-first order.
        sortBy("Cheapest first");
        assertEquals(Arrays.asList("Chiffon Embroidered Dupatta", "Bagh Phulkari Dupatta", "Silk Phulkari Dupatta"), shownProducts());
    }
}
