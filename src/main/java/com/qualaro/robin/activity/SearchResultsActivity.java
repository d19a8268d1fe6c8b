/*
 * Shows a scrollable product grid for one source: a keyword, a category, a vendor, a collection
 * handle or an image search, chosen in setUp from a deep-link URI or from intent extras. runSearch
 * picks one of three AsyncTasks, or the image search helper, from whichever source field is set.
 * Each request reads the shared fields page, cursor, filterJson and sortAlias, and the background
 * work writes back cursor and hasNextPage. Each result ends in showProducts, which appends to and
 * redraws the accumulated list, or in showNoProducts. The sort dialog and the filter screen reset
 * page, cursor and endReached before searching again, and scrolling near the end calls
 * loadNextPage; onCreate binds every view before setUp runs because setUp and the listeners use
 * them.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.core.feature.ImageSearchHelper;
import app.core.model.ActionData;
import app.core.model.AppConstants;
import app.core.model.Category;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import app.core.model.SortOption;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.live.ui.SortOptionAdapter;
import app.live.ui.SubCategoryAdapter;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiDataLoader;
import app.network.KartRocketParser;
import app.network.ProductParser;
import app.network.StoreConfigParser;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.NotificationTags;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.BannerTouchListener;
import com.qualaro.widget.other.PopupDialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialogs can call back with the tag they were opened
 * with: "SortPopup", "FilterPopup" or "" from setUp.
 */
public class SearchResultsActivity extends LocalizationActivity implements AppUtils.RetryCallback {

    /**
     * Static, so it outlives this instance; onDestroy clears it. When no other source field is
     * set, a non-null value makes runSearch start an image search with it.
     */
    public static String pendingQuery;

    Intent intent;
    Context context;

    ImageButton shareButton;
    ImageButton searchButton;
    ImageButton displayButton;
    ProductGridView productGrid;

    LinearLayout filterLayout;
    LinearLayout sortLayout;
    LinearLayout subCategoryLayout;
    LinearLayout loadMoreLayout;
    LinearLayout noProductsLayout;
    LinearLayout filterSortLayout;
    FrameLayout progressLayout;
    FrameLayout filterSeparatorLayout;

    AlertDialog sortDialog;

    JSONObject wishlistInfo;

    DatabaseHelper dbHelper;
    /**
     * runSearch checks these in a fixed order: categoryId, vendor, keyword, then handle, so a deep
     * link that sets both keyword and categoryId is served by CategoryTask.
     */
    String keyword, categoryId, handle, vendor, collectionId, collectionName, imageUrl, toolbarTitle;
    boolean autoLoadPages = false;

    /**
     * page starts at 1 and is increased before each further request. sortIndex is -1 until setUp
     * finds the configured alias among the sort options. maxAutoPage limits the pages fetched
     * without user scrolling when autoLoadPages is on.
     */
    int page, sortIndex, maxAutoPage;

    /**
     * An empty string means no filter. It is set from the FilterActivity result, where "{}" is
     * turned into "".
     */
    String filterJson;

    List<Product2> products;
    List<Category> subCollections;
    /**
     * Boxed Boolean written by the background tasks from the response's "hasNextPage" key and
     * unboxed in the scroll listener.
     */
    Boolean hasNextPage = true;
    /**
     * Sent with every request and replaced by the response's "cursor" value; reset to "" whenever
     * results start over from page 1.
     */
    String cursor;
    /**
     * endReached is set by showNoProducts and stops further paging. loadingMore is true from
     * loadNextPage until hideLoadMore, so a second scroll cannot request the same page twice.
     */
    boolean endReached, loadingMore, sortFilterEnabled;
    private boolean showSubcategories;

    /**
     * sortLabels and sortOptions are parallel lists: the label shown at index i belongs to the
     * option at index i, which the sort dialog relies on.
     */
    ArrayList<String> sortLabels;
    ArrayList<SortOption> sortOptions;
    String sortAlias;

    /**
     * Filled asynchronously by loadShareUrl. It stays "" until that response arrives, and is set
     * back to "" if the response cannot be read.
     */
    String shareUrl;

    /**
     * Defaults are set here, before onCreate runs; products starts as null and onCreate replaces
     * it with an empty list.
     */
    public SearchResultsActivity() {

        page = 1;
        sortIndex = -1;
        sortFilterEnabled = false;
        sortAlias = "relevance";
        products = null;
        subCollections = new ArrayList<>();
        cursor = "";
        hasNextPage = true;
        showSubcategories = true;
        endReached = false;
        loadingMore = false;
        maxAutoPage = 6;
        autoLoadPages = false;

        sortLabels = new ArrayList<>();
        sortOptions = new ArrayList<>();

        shareUrl = "";
    }

    /**
     * Looks up the children of the current handle in the global category tree and shows them as a
     * horizontal strip. Any path that does not reach the early return (subcategories turned off,
     * an empty handle, no children, or an exception) falls through and hides the strip. A null
     * handle returns at once and leaves visibility unchanged.
     */
    private void showSubCollections() {

        RecyclerView subItemsRecyclerView = null;
        try {
            if (handle == null) {
                return;
            }


            subItemsRecyclerView = (RecyclerView) findViewById(R.id.subitems_horrizontal_list);

            if (showSubcategories && handle.length() > 0) {

                // Reassigns subCollections, and the touch listener below reads it by position at
                // click time.
                subCollections = findCollectionChildren(handle, FeatureFlags.getCategories());
                if (subCollections.size() > 0) {

                    subItemsRecyclerView.setVisibility(View.VISIBLE);
                    subCategoryLayout.setVisibility(View.VISIBLE);

                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(SearchResultsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    subItemsRecyclerView.setLayoutManager(mLayoutManager);

                    final SubCategoryAdapter subCategoriesAdapter = new SubCategoryAdapter(this, subCollections);
                    subCategoriesAdapter.setCategories(subCollections);
                    // set the adapter object to the Recyclerview
                    subItemsRecyclerView.setAdapter(subCategoriesAdapter);
                    // A tapped position is turned into an ActionData with the category's name,
                    // type and value, and opened through NavigationHelper with the source label
                    // "Sub Collections".
                    subItemsRecyclerView.addOnItemTouchListener(new BannerTouchListener(SearchResultsActivity.this, (view, position) -> {

                        ActionData actionData = new ActionData();
                        Category category = subCollections.get(position);
                        actionData.setName(category.getName());
                        actionData.setType(category.getType());
                        actionData.setValue(category.getValue());

                        NavigationHelper.openMenuItem(SearchResultsActivity.this, SearchResultsActivity.this, actionData, "Sub Collections");

                    }));
                    // Returning here skips the hiding code after the try block.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        subItemsRecyclerView.setVisibility(View.GONE);
        subCategoryLayout.setVisibility(View.GONE);
    }

    /**
     * Called after each successful page. It hides the spinner, hides the load-more footer when the
     * page is past the first, and hands the whole accumulated list to the grid rather than only
     * the new page.
     */
    private void showProducts() {

        try {
            showSubCollections();

            productGrid.setVisibility(View.VISIBLE);

            progressLayout.setVisibility(View.GONE);
            if (page > 1) {
                hideLoadMore();
            }

            productGrid.skipMeasure = true;
            // Four columns on large screens, two otherwise.
            if (AppUtils.isLargeScreen(this)) {
                productGrid.numColumns = 4;
            } else {
                productGrid.numColumns = 2;
            }

            // Posting to a Handler defers setData to a later turn of the main message queue, after
            // the visibility changes above.
            new Handler()
                    .postDelayed(
                            () -> {
                                productGrid.setData(products, "Grid");
                            }, 1);

            // The filter button and its separator appear only when FilterActivity.filterGroups
            // holds at least one group; the whole filter and sort bar is hidden while sorting and
            // filtering are disabled.
            if (sortFilterEnabled) {

                if (FilterActivity.filterGroups.size() == 0) {
                    filterLayout.setVisibility(View.GONE);
                    filterSeparatorLayout.setVisibility(View.GONE);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                    filterSeparatorLayout.setVisibility(View.VISIBLE);
                }
                filterSortLayout.setVisibility(View.VISIBLE);
            } else {
                filterSortLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadShareUrl() {

        // Requests the category's store path by its id. On success the "url" field is kept for the
        // share button; onError leaves shareUrl unchanged.
        ApiClient.get(AppConstants.BASE_API_URL + "/v1/search_category_by_id?id=" + categoryId + "&appid=" + AppConstants.APP_ID, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    shareUrl = response.getString("url");
                } catch (Exception e) {
                    e.printStackTrace();
                    shareUrl = "";
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Fallback used when the config has no "sort" block or cannot be read. It builds four options
     * and then derives the labels from their titles, so both lists keep the same order.
     */
    private void loadDefaultSortOptions() {
        sortLabels = new ArrayList<>();
        sortOptions = new ArrayList<>();

        SortOption sortOption = new SortOption();
        sortOption.setAlias("recent");
        sortOption.setTitle("What's New");
        sortOptions.add(sortOption);

        sortOption = new SortOption();
        sortOption.setAlias("pricea");
        sortOption.setTitle("Price - Low to High");
        sortOptions.add(sortOption);

        sortOption = new SortOption();
        sortOption.setAlias("priced");
        sortOption.setTitle("Price - High to Low");
        sortOptions.add(sortOption);

        sortOption = new SortOption();
        sortOption.setAlias("relevance");
        sortOption.setTitle("Relevance");
        sortOptions.add(sortOption);

        for (SortOption option : sortOptions) {
            sortLabels.add(option.getTitle());
        }
    }

    /**
     * Source dispatch. Both categoryId and vendor go to CategoryTask, which decides between them
     * itself. When no field is set and there is neither an image URL nor a pending query, nothing
     * is requested and the spinner stays as it is.
     */
    private void runSearch() {
        // Keeps the cursor passed to the API non-null.
        if (cursor == null) {
            cursor = "";
        }
        if (categoryId != null) {
            new CategoryTask().execute();
        } else if (vendor != null) {
            new CategoryTask().execute();
        } else if (keyword != null) {
            new KeywordTask().execute();
        } else if (handle != null) {
            new CollectionTask().execute();
        } else {
            if (imageUrl != null || pendingQuery != null) {
                loadImageSearch();
            }
        }
    }

    /**
     * Reads sort options from the add-on config's "sort" block. When neither categoryId nor handle
     * is set (keyword, vendor or image results), "qvalues" is preferred over "values" if it
     * exists. The block's "default" key replaces sortAlias.
     */
    private void loadSortOptions() {

        try {

            sortLabels = new ArrayList<>();
            sortOptions = new ArrayList<>();

            if (FeatureFlags.addonConfigJson.has("sort")) {

                JSONArray optionsArray;
                try {
                    if (categoryId == null && handle == null) {
                        if (FeatureFlags.addonConfigJson.getJSONObject("sort").has("qvalues")) {
                            optionsArray = FeatureFlags.addonConfigJson.getJSONObject("sort")
                                    .getJSONArray("qvalues");
                        } else {
                            optionsArray = FeatureFlags.addonConfigJson.getJSONObject("sort").
                                    getJSONArray("values");
                        }
                    } else {
                        optionsArray = FeatureFlags.addonConfigJson.
                                getJSONObject("sort").getJSONArray("values");
                    }
                } catch (JSONException e) {
                    optionsArray = FeatureFlags.addonConfigJson.getJSONObject("sort").
                            getJSONArray("values");
                }

                // Each entry needs both "alias" and "title". A missing key throws into the outer
                // catch, which rebuilds both lists from the defaults, so partial lists never
                // remain.
                for (int i = 0; i < optionsArray.length(); i++) {
                    JSONObject jsonObject = optionsArray.getJSONObject(i);
                    SortOption sortOption = new SortOption();
                    sortOption.setAlias(jsonObject.getString("alias"));
                    sortOption.setTitle(jsonObject.getString("title"));

                    sortOptions.add(sortOption);
                    sortLabels.add(sortOption.getTitle());
                }
                if (FeatureFlags.addonConfigJson.getJSONObject("sort").has("default")) {
                    sortAlias = FeatureFlags.addonConfigJson.getJSONObject("sort").getString("default");
                }
            } else {
                loadDefaultSortOptions();
            }


        } catch (Exception e) {
            loadDefaultSortOptions();
            e.printStackTrace();
        }

    }

    /**
     * Marks the end of paging. The empty-state layout appears only for page 1, so an empty later
     * page keeps the products already shown and just stops further requests.
     */
    private void showNoProducts() {
        hideLoadMore();
        endReached = true;
        if (page == 1) {
            progressLayout.setVisibility(View.GONE);
            noProductsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only called from the sort list's click handler, by which point showSortDialog has created
     * sortDialog.
     */
    private void dismissSortDialog() {
        if (sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
    }

    /**
     * Wires the grid callbacks. onItemAdded opens product details, onItemMoved toggles the
     * wishlist, onItemUpdated shares the product, and the remaining callbacks refresh the cart
     * badge.
     */
    private void setUpGridListeners() {

        productGrid.setOnItemClickedListener(new ProductGridView.OnGridItemListener() {

            @Override
            public void onItemAdded(int i) {

                Product2 product = products.get(i);
                // Runs before navigation so FeatureFlags.relatedProducts is already filled when
                // the details screen starts.
                computeRelatedProducts(i);
                NavigationHelper.openProductDetails(SearchResultsActivity.this, product.productID, "Search Results");
            }

            @Override
            public void onItemRemoved(int i) {
                AppUtils.setupCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
            }

            @Override
            public void onItemMoved(int i) {
                // Toggle: a product not yet in the wishlist is added, tagged for notifications and
                // counted as a favourite; otherwise it is removed. Both paths send an analytics
                // event with the product name and app name, then show a toast.
                if (!CartRepository.isInWishlist(products.get(i).getProductID(), dbHelper)) {
                    CartRepository.addToWishlist(products.get(i), dbHelper);
                    NotificationTags.addWishlistTag(products.get(i), context);

                    AnalyticsTracker.sendMostFavoriteProduct(products.get(i));
                    wishlistInfo = new JSONObject();
                    try {
                        wishlistInfo.put("Name", products.get(i).getName());
                        wishlistInfo.put("App Name", AppConstants.APP_NAME);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AnalyticsHelper.trackEvent("Added To Wishlist", wishlistInfo, SearchResultsActivity.this);
                    Toast.makeText(SearchResultsActivity.this, getResources().getString(R.string.item_added_wishlist), Toast.LENGTH_SHORT).show();
                } else {
                    CartRepository.removeFromWishlist(products.get(i).getProductID(), dbHelper);
                    wishlistInfo = new JSONObject();
                    try {
                        wishlistInfo.put("Name", products.get(i).getName());
                        wishlistInfo.put("App Name", AppConstants.APP_NAME);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AnalyticsHelper.trackEvent("Removed From Wishlist", wishlistInfo, SearchResultsActivity.this);
                    Toast.makeText(SearchResultsActivity.this, getResources().getString(R.string.item_removed_wishlist), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemUpdated(int i) {
                shareProduct(i);
            }

            @Override
            public void onItemSelected(int i) {
                AppUtils.setupCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
            }

            @Override
            public void onItemChecked(Product2 product, boolean isChecked) {
                AppUtils.setupCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
            }
        });

        productGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("hasNextPage... ", hasNextPage.toString());
                // Acts only when scrolling stops (state 0 is idle) and the server reported more
                // pages.
                if (scrollState == 0 && hasNextPage) {

                    int lastVisibleItemPosition = productGrid.getLastVisiblePosition();

                    // Triggers within the last 11 positions. For example, with 40 items the next
                    // page loads once the last visible index is 29 or more.
                    if (lastVisibleItemPosition >= (productGrid.getCount() - 1) - 10 && !loadingMore && !endReached) {

                        loadNextPage();
                    } else if (lastVisibleItemPosition >= (productGrid.getCount() - 1) - 10 && !loadingMore && endReached) {
                        hideLoadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Reads the "search-results-page" entry of the default pages JSON. It sets global flags and
     * this screen's paging settings, then passes the whole config to the grid. If "config" is
     * missing, the JSONException is caught and every value keeps its default.
     */
    private void applyPageConfig() {
        try {
            if (AppConstants.DEFAULT_PAGES_JSON.has("search-results-page")) {

                JSONObject settings = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("search-results-page");
                JSONObject config = settings.getJSONObject("config");

                if (config.has("remember_chosen_filters")) {
                    FeatureFlags.rememberChosenFilters = config.getBoolean("remember_chosen_filters");
                }

                if (settings.getJSONObject("config").has("show_subcategories")) {
                    showSubcategories = config.getBoolean("show_subcategories");
                }

                if (settings.getJSONObject("config").has("show_plus_minus")) {
                    config.getBoolean("show_plus_minus");
                }

                if (settings.getJSONObject("config").has("center_contents")) {
                    config.getBoolean("center_contents");
                }

                if (settings.getJSONObject("config").has("show_vendor")) {
                    config.getBoolean("show_vendor");
                }

                if (settings.getJSONObject("config").has("show_subtitle")) {
                    config.getBoolean("show_subtitle");
                }

                // Unlike the other keys, an absent "related_products_enabled" actively turns
                // related products off instead of keeping the previous global value.
                if (config.has("related_products_enabled")) {
                    FeatureFlags.relatedProductsEnabled = config.getBoolean("related_products_enabled");
                } else {
                    FeatureFlags.relatedProductsEnabled = false;
                }

                if (config.has("hideOutOfStock")) {
                    FeatureFlags.hideOutOfStockProducts = config.getBoolean("hideOutOfStock");
                }

                // autoLoadPages and maxAutoPage drive CollectionTask's automatic page fetching;
                // other tasks do not read them.
                if (config.has("auto_load_pages")) {
                    autoLoadPages = config.getBoolean("auto_load_pages");
                }

                if (config.has("auto_load_max_page")) {
                    maxAutoPage = config.getInt("auto_load_max_page");
                }

                productGrid.setConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the launch intent gives no usable source. Confirming closes the activity;
     * cancelling leaves the empty screen open.
     */
    private void showConnectionError() {
        PopupDialogs popupDialogs = new PopupDialogs();
        popupDialogs.showBasicPopup(this,
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.internet_trouble_text));

        popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Needs a network connection. Offline, it opens the retry dialog tagged "SortPopup", and
     * onRetry reopens the sort dialog.
     */
    private void showSortDialog() {

        try {
            if (AppUtils.hasNetworkConnection(this)) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.template_sort, null);
                ListView sortParamsListView = (ListView) view.findViewById(R.id.sort_params_listview);

                final SortOptionAdapter adapter = new SortOptionAdapter(this);
                adapter.setLabels(sortLabels);
                adapter.setSelectedIndex(sortIndex);

                sortParamsListView.setAdapter(adapter);
                sortParamsListView.setOnItemClickListener((adapterView, view1, position, id) -> {
                    // Picking the alias already in use only closes the dialog. A different alias
                    // clears the list, shows the spinner and restarts from page 1 with an empty
                    // cursor so the new order is not appended to the old one.
                    if (!sortAlias.equals(sortOptions.get(position).getAlias())) {
                        sortIndex = position;
                        adapter.setSelectedIndex(sortIndex);
                        adapter.notifyDataSetChanged();

                        sortAlias = sortOptions.get(position).getAlias();
                        products.clear();

                        productGrid.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.VISIBLE);

                        noProductsLayout.setVisibility(View.GONE);
                        subCategoryLayout.setVisibility(View.GONE);

                        dismissSortDialog();
                        page = 1;
                        cursor = "";
                        endReached = false;
                        runSearch();
                    } else {
                        dismissSortDialog();
                    }
                });

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                dialogBuilder.setView(view);
                sortDialog = dialogBuilder.create();
                sortDialog.show();
            } else {
                AppUtils.showNoInternetDialog(this, this, "SortPopup");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * page is increased before runSearch, so the task reads the new page number. loadingMore
     * blocks the scroll listener until hideLoadMore runs.
     */
    void loadNextPage() {
        page++;
        loadingMore = true;
        loadMoreLayout.setVisibility(View.VISIBLE);

        runSearch();
    }

    /**
     * Depends on views bound in onCreate. It also runs again from onRetry when the offline dialog
     * was opened with the "" tag.
     */
    public void setUp() {

        if (AppUtils.hasNetworkConnection(this)) {

            applyPageConfig();

            setUpGridListeners();

            AppUtils.setupCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);

            new PopupDialogs();

            intent = getIntent();

            Uri uri = intent.getData();

            // Copies the global flag; once true it is never set back to false here.
            if (FeatureFlags.sortFilterEnabled) {
                sortFilterEnabled = true;
            }

            // The bar is hidden on both branches; showProducts reveals it after results arrive
            // when sorting is enabled.
            if (sortFilterEnabled) {

                filterSortLayout.setVisibility(View.GONE);

                loadSortOptions();
                // Matches case-insensitively, and the last matching index wins. If nothing
                // matches, sortIndex stays -1 and the dialog starts with no selection.
                for (int i = 0; i < sortOptions.size(); i++) {
                    if (sortAlias.equalsIgnoreCase(sortOptions.get(i).getAlias())) {
                        sortIndex = i;
                    }
                }
            } else {
                filterSortLayout.setVisibility(View.GONE);
            }

            try {

                // Deep-link order: a "q" parameter searches by keyword; otherwise a "name" makes
                // the "id" serve as both keyword and categoryId. For example, ?id=42&name=Shoes
                // sets categoryId to "42" and the title to "Shoes", so CategoryTask runs.
                if (uri != null) {
                    collectionId = uri.getQueryParameter("id");
                    collectionName = uri.getQueryParameter("name");

                    if (uri.getQueryParameter("q") != null) {

                        keyword = uri.getQueryParameter("q");
                        toolbarTitle = keyword;
                        runSearch();

                    } else if (collectionName != null) {

                        keyword = collectionId;
                        categoryId = collectionId;
                        toolbarTitle = collectionName;
                        runSearch();

                    } else if (intent.hasExtra("handle")) {

                        handle = intent.getStringExtra("handle");
                        toolbarTitle = handle;
                        runSearch();

                    } else {

                        showConnectionError();
                    }
                } else {

                    // Extras are checked in a fixed order and the first one present decides the
                    // source. A pending static query is used only when no extra matched.
                    if (intent.hasExtra("keyword")) {

                        keyword = intent.getStringExtra("keyword");
                        runSearch();

                    } else if (intent.hasExtra("categoryString")) {

                        keyword = intent.getStringExtra("categoryString");
                        categoryId = intent.getStringExtra("categoryId");
                        runSearch();

                    } else if (intent.hasExtra("handle")) {

                        handle = intent.getStringExtra("handle");
                        runSearch();

                    } else if (intent.hasExtra("vendor")) {

                        vendor = intent.getStringExtra("vendor");
                        runSearch();

                    } else if (intent.hasExtra("image_url")) {

                        imageUrl = intent.getStringExtra("image_url");
                        runSearch();

                    } else if (pendingQuery != null) {

                        runSearch();

                    } else {

                        showConnectionError();
                    }

                    // A null title becomes "", which lets CollectionTask replace it with the
                    // collection's "title" from the response.
                    toolbarTitle = intent.getStringExtra("toolbarTitle");
                    if (toolbarTitle == null) {
                        toolbarTitle = "";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Applied again here because onCreate set the toolbar before the title was known.
            AppUtils.setupToolbarWithTitle(this, toolbarTitle);

            try {
                dbHelper.createDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }

            filterLayout.setOnClickListener(view -> openFilter());

            shareButton.setOnClickListener(view -> {
                // A category shares the store URL plus shareUrl, which may still be "" if
                // loadShareUrl has not answered yet. A handle shares its /collections/ path. Any
                // other source does nothing.
                if (categoryId != null) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.STORE_URL + shareUrl);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share via"));

                } else if (handle != null) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.STORE_URL + "/collections/" + handle);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share via"));

                }
            });

            searchButton.setVisibility(View.VISIBLE);

            searchButton.setOnClickListener(view -> {
                Intent intent = new Intent(SearchResultsActivity.this, SearchActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing search screen in the task,
                // clearing the activities above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });

            displayButton.setOnClickListener(view -> {

                try {

                    // Display type 1 switches to 0: one column, 1dp spacing and the grid icon. Any
                    // other value switches to 1: four or two columns, 4dp spacing and the list
                    // icon. The icon shows the layout that the next tap selects.
                    if (AppConstants.getDisplayType(SearchResultsActivity.this) == 1) {
                        AppConstants.setDisplayType(SearchResultsActivity.this, 0);
                        displayButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_grid));
                        productGrid.setNumColumns(1);
                        productGrid.setVerticalSpacing(AppUtils.dpToPx(1.0));
                    } else {
                        displayButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_list));
                        AppConstants.setDisplayType(SearchResultsActivity.this, 1);

                        if (AppUtils.isLargeScreen(SearchResultsActivity.this)) {
                            productGrid.setNumColumns(4);
                        } else {
                            productGrid.setNumColumns(2);
                        }

                        productGrid.setVerticalSpacing(AppUtils.dpToPx(4.0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            sortLayout.setOnClickListener(view -> {
                // Sorting is offered only after at least one product has loaded.
                if (products.size() > 0) {
                    showSortDialog();
                }
            });

            // With collection sharing on, categories and handles show the share button instead of
            // the search button; keyword and other sources keep the search button.
            if (FeatureFlags.shareCollectionEnabled) {
                if (categoryId != null) {
                    loadShareUrl();
                }

                if (categoryId == null && handle == null) {
                    shareButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                }
            }
        } else {
            // The "" tag makes onRetry run setUp again from the start.
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    void loadImageSearch() {
        try {
            // Uses the current page with pendingQuery and imageUrl; the cursor is not sent. A
            // non-empty list is appended and shown, while a null or empty result ends paging.
            ImageSearchHelper.searchByImage(page, pendingQuery, imageUrl, new ApiCallback<List>() {

                @Override
                public void onSuccess(List response) {
                    if (response != null) {
                        if (response.size() > 0) {
                            products.addAll(response);
                            showProducts();
                        } else {
                            showNoProducts();
                        }
                    } else {
                        showNoProducts();
                    }
                }

                @Override
                public void onError(String error) {
                    // On error the accumulated list is replaced by a new empty one before the
                    // no-products state is shown.
                    products = new ArrayList<>();
                    showNoProducts();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the filter screen only when filter groups exist, passing the keyword. Request code 1
     * is what onActivityResult checks.
     */
    public void openFilter() {
        if (AppUtils.hasNetworkConnection(this)) {
            if (FilterActivity.filterGroups.size() > 0) {

                Intent filterIntent = new Intent(SearchResultsActivity.this, FilterActivity.class);
                filterIntent.putExtra("keyword", keyword);
                startActivityForResult(filterIntent, 1);
            }
        } else {
            AppUtils.showNoInternetDialog(this, this, "FilterPopup");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            productGrid.setVisibility(View.GONE);
            subCategoryLayout.setVisibility(View.GONE);
            noProductsLayout.setVisibility(View.GONE);

            progressLayout.setVisibility(View.VISIBLE);

            filterJson = data.getStringExtra("filter");

            // An empty filter object is stored as "", so length checks elsewhere treat it as no
            // filter.
            if (filterJson.equals("{}")) {
                filterJson = "";
            }

            // A new list, page 1 and an empty cursor so the filtered results replace the old ones
            // rather than append to them.
            products = new ArrayList<>();
            page = 1;
            cursor = "";
            endReached = false;

            runSearch();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Binds every view, sets up the empty lists and the database helper, then calls setUp, which
     * relies on all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        context = this;

        page = 1;

        productGrid = (ProductGridView) findViewById(R.id.grid_view);

        AnimationUtils.loadAnimation(this, R.anim.load_progress);
        AnimationUtils.loadAnimation(this, R.anim.hide_progress);

        noProductsLayout = (LinearLayout) findViewById(R.id.no_products_layout);

        loadMoreLayout = (LinearLayout) findViewById(R.id.load_more_layout);
        filterLayout = (LinearLayout) findViewById(R.id.filter_layout);
        sortLayout = (LinearLayout) findViewById(R.id.sort_layout);
        filterSortLayout = (LinearLayout) findViewById(R.id.filter_sort_layout);

        filterSeparatorLayout = (FrameLayout) findViewById(R.id.filter_sort_seperator_layout);

        progressLayout = (FrameLayout) findViewById(R.id.progress_wheel_layout);
        subCategoryLayout = (LinearLayout) findViewById(R.id.linear_sub);


        displayButton = (ImageButton) findViewById(R.id.display_type);
        shareButton = (ImageButton) findViewById(R.id.share_type);
        searchButton = (ImageButton) findViewById(R.id.searchButton);
        searchButton.setVisibility(View.VISIBLE);

        products = new ArrayList<>();
        subCollections = new ArrayList<>();

        filterJson = "";

        dbHelper = new DatabaseHelper(this);
        // Resets the static filter groups shared with FilterActivity, so the filter button stays
        // hidden until new groups are parsed for this screen.
        FilterActivity.filterGroups = new ArrayList<>();

        progressLayout.setVisibility(View.VISIBLE);


        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        // Color.parseColor throws IllegalArgumentException if ACCENT_COLOR is not a colour string
        // it understands.
        progressWheel.setBarColor(Color.parseColor(AppConstants.ACCENT_COLOR));

        AppUtils.setupToolbarWithTitle(this, toolbarTitle);

        setUp();
    }

    /**
     * Clears the static query so a later instance does not start an image search with it.
     */
    @Override
    public void onDestroy() {
        pendingQuery = null;
        super.onDestroy();
    }

    /**
     * Refreshes the grid and cart badge when returning from another screen. The screen is tracked
     * as a keyword search whenever keyword is set, which includes the deep-link category case,
     * where keyword holds the id.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (productGrid != null) {
            productGrid.refresh();
        }
        AppUtils.setupCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
        try {
            if (keyword != null) {
                AnalyticsHelper.trackScreen("Keyword Search", this);
            } else {
                AnalyticsHelper.trackScreen("Collection Page", this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores up to ten other products from the loaded list, in random order, as related products.
     * For example, with 25 loaded and item 3 tapped, item 3 is removed, the other 24 are shuffled
     * and the first 10 are kept; with only 5 loaded, the other 4 are kept.
     */
    private void computeRelatedProducts(int index) {
        try {
            if (FeatureFlags.relatedProductsEnabled) {

                List<Product2> tempProducts = new ArrayList<>();
                tempProducts.addAll(products);
                tempProducts.remove(index);
                Collections.shuffle(tempProducts);

                List<Product2> relatedProducts = new ArrayList<>();
                for (int i = 0; i < tempProducts.size(); i++) {
                    // Stops on reaching index 10, so at most indexes 0 to 9 are copied.
                    if (i != 10) {
                        relatedProducts.add(tempProducts.get(i));
                    } else {
                        break;
                    }
                }
                FeatureFlags.relatedProducts = relatedProducts;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the retry to the action that was blocked, using the tag given to
     * showNoInternetDialog; any unknown tag reruns the whole setUp.
     */
    @Override
    public void onRetry(String callNo) {
        if (callNo.equals("SortPopup")) {
            showSortDialog();
        } else if (callNo.equals("FilterPopup")) {
            openFilter();
        } else {
            setUp();
        }
    }

    /**
     * Clearing loadingMore here is what allows the scroll listener to request another page.
     */
    void hideLoadMore() {
        loadMoreLayout.setVisibility(View.GONE);
        loadingMore = false;
    }

    /**
     * Builds the share text as the check-out string, the product name, " on ", the app name, "! "
     * and the product URL, and offers it through a chooser.
     */
    private void shareProduct(int index) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                getResources().getString(R.string.check_out_text) +
                        products.get(index).getName() + " on " + AppConstants.APP_NAME + "! " + products.get(index).getProductURL()
        );

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(
                sendIntent, getResources().getString(R.string.share_via_text)
        ));
    }

    /**
     * Depth-first search of the category tree, descending only through entries whose type is
     * "url". The first entry whose value contains "/collections/" plus the handle returns its own
     * children, even an empty list. Because it is a substring test, the handle "shoe" also matches
     * a value containing "/collections/shoes".
     */
    private List<Category> findCollectionChildren(String handle, List<Category> categories) {
        try {

            if (categories == null) {
                return new ArrayList<>();
            }

            for (int i = 0; i < categories.size(); i++) {
                try {
                    if (categories.get(i).getType().equalsIgnoreCase("url")) {
                        String searchForHandle = "/collections/" + handle;
                        if (categories.get(i).getValue().contains(searchForHandle)) {
                            return categories.get(i).getChildArray();
                        } else {
                            // A non-matching entry's subtree is searched, and only a non-empty
                            // result stops the loop. An exception on one entry is logged and the
                            // search continues with the next sibling.
                            List<Category> children = findCollectionChildren(handle, categories.get(i).getChildArray());
                            if (children.size() > 0) {
                                return children;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Loads a page of a collection by handle. finished becomes true when the response redirects to
     * a product or a web page, and it stops onPostExecute from showing the empty state for a
     * screen that is closing.
     */
    public class CollectionTask extends AsyncTask<String, Integer, Void> {

        /**
         * Shadows the activity's list of the same name, so the outer list is reached through
         * SearchResultsActivity.this.products.
         */
        List<Product2> products;
        Boolean finished;

        public CollectionTask() {
            products = new ArrayList<>();
            finished = false;
        }

        @Override
        protected Void doInBackground(String... urlString) {

            JSONObject j = ApiClient.getCollectionProducts(handle, page, filterJson, sortAlias, cursor);

            if (j != null) {

                JSONObject collectionInfo = new JSONObject();

                try {

                    // The response title is used only when the current title is exactly "", not
                    // when it is null.
                    if (j.has("title") && toolbarTitle != null && toolbarTitle.length() == 0) {
                        toolbarTitle = j.getString("title");
                        collectionInfo.put("title", toolbarTitle);
                        AppUtils.setToolbarTitle(SearchResultsActivity.this, toolbarTitle);
                    }

                    if (j.has("cursor")) {
                        cursor = j.getString("cursor");
                    }

                    if (j.has("hasNextPage")) {
                        hasNextPage = j.getBoolean("hasNextPage");
                    }

                    // A "collectionid" in the response is recorded for notification tags and sent
                    // to analytics together with the handle and any title set above.
                    if (j.has("collectionid")) {
                        NotificationTags.trackCategoryViewed(j.getString("collectionid"));

                        collectionInfo.put("collection_id", j.getString("collectionid"));
                        collectionInfo.put("handle", handle);

                        AnalyticsTracker.sendMostVisitedCollection(collectionInfo);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Products are parsed according to the store platform; for any other platform the
                // list stays empty. For KartRocket, a null or empty list means the handle may
                // point at a single product or a web page instead, which openDeepLink handles.
                if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    products = ProductParser.parseProducts(j);

                } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
                    products = KartRocketParser.parseProducts(j);
                    if (products == null) {
                        openDeepLink(j);
                    } else if (products.size() == 0) {
                        openDeepLink(j);
                    }
                }

                // Filter groups come from the same response, which is how the filter button gets
                // data to show.
                if (FeatureFlags.sortFilterEnabled) {
                    StoreConfigParser.parseFilters(j);
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (products == null) {
                products = new ArrayList<>();
            }

            // With auto-loading, pages are appended until at least 20 products exist or
            // maxAutoPage is reached. For example, with a limit of 6, a first page of 8 fetches
            // page 2; if that adds 15 (23 in total), the grid is shown.
            if (autoLoadPages) {
                SearchResultsActivity.this.products.addAll(products);
                if (SearchResultsActivity.this.products.size() > 0 && page < maxAutoPage && SearchResultsActivity.this.products.size() < 20) {
                    page++;
                    runSearch();
                } else if (SearchResultsActivity.this.products.size() > 0) {
                    showProducts();
                    // for narrow filters, load more products
                    if (products.size() < 10 && filterJson.length() > 0 && hasNextPage && page < maxAutoPage) {
                        page++;
                        runSearch();
                    }
                } else if (SearchResultsActivity.this.products.size() == 0 && page < maxAutoPage) {
                    page++;
                    runSearch();
                } else if (!finished) {
                    // page is reset to 1 so showNoProducts, which checks for page 1, shows the
                    // empty-state layout.
                    page = 1;
                    showNoProducts();
                }
            } else if (products.size() > 0) {
                SearchResultsActivity.this.products.addAll(products);
                showProducts();
            } else if (!finished) {
                showNoProducts();
            }
        }

        /**
         * A "product" key opens that product's details as a deep link; a true "webpage" flag opens
         * the store URL plus the handle in the in-app browser, adding mapp=1 with "&" or "?"
         * depending on whether a query string already exists. Both paths finish this activity and
         * set finished.
         */
        private void openDeepLink(JSONObject json) {
            try {
                if (json.has("product")) {
                    Intent mIntent = new Intent(SearchResultsActivity.this, ProductDetailsActivity.class);
                    Product2 mProduct = KartRocketParser.parseProduct(json);
                    mIntent.putExtra("source", "Deeplink");
                    FeatureFlags.setSelectedProduct(mProduct);
                    startActivity(mIntent);
                    finish();
                    finished = true;
                } else if (json.has("webpage") && json.getBoolean("webpage")) {
                    try {
                        String url = AppConstants.STORE_URL + handle;
                        if (AppConstants.AUTO_MAPP_ENABLED_KARTROCKET) {
                            if (url.contains("?")) {
                                url += "&mapp=1";
                            } else {
                                url += "?mapp=1";
                            }
                        }
                        Intent browserIntent = new Intent(SearchResultsActivity.this, BrowserActivity.class);

                        browserIntent.putExtra("source", "Deeplink");
                        browserIntent.putExtra("url", url);
                        browserIntent.putExtra("screenName", "");
                        startActivity(browserIntent);
                        finish();
                        finished = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a page for a category id, or for a vendor when no id is set, through the same paging
     * fields as the other tasks. Unlike CollectionTask, it never fetches pages automatically.
     */
    public class CategoryTask extends AsyncTask<String, Integer, Void> {

        List<Product2> products;

        public CategoryTask() {
            products = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                JSONObject j = null;
                if (categoryId != null) {
                    j = ApiClient.getCategoryProducts(categoryId, page, filterJson, sortAlias, cursor);
                } else if (vendor != null) {
                    j = ApiClient.getVendorProducts(vendor, page, filterJson, sortAlias, cursor);
                }

                // products is only replaced after loadProducts returns, so an exception there
                // leaves the empty list from the constructor, and the result is shown as no
                // products.
                if (j != null) {
                    products = ApiDataLoader.loadProducts(j, dbHelper, false);
                    if (j.has("cursor")) {
                        cursor = j.getString("cursor");
                    }
                    if (j.has("hasNextPage")) {
                        hasNextPage = j.getBoolean("hasNextPage");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (products != null) {
                if (products.size() > 0) {
                    SearchResultsActivity.this.products.addAll(products);
                    showProducts();
                } else {
                    showNoProducts();
                }
            } else {
                showNoProducts();
            }
        }
    }

    /**
     * Loads a page of keyword search results. A null response is treated as an empty page, so
     * onPostExecute shows no products and paging stops.
     */
    public class KeywordTask extends AsyncTask<String, Integer, Void> {

        List<Product2> products;
        JSONObject j;

        public KeywordTask() {
            products = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // The same paging fields are used as in the other tasks; the last argument and
                // loadProducts' true flag are the only call differences from CategoryTask.
                j = ApiClient.searchProducts(keyword, page, filterJson, sortAlias, cursor, false);

                if (j != null) {
                    products = ApiDataLoader.loadProducts(j, dbHelper, true);
                    if (j.has("cursor")) {
                        cursor = j.getString("cursor");
                    }

                    if (j.has("hasNextPage")) {
                        hasNextPage = j.getBoolean("hasNextPage");
                    }
                } else {
                    products = new ArrayList<>();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (products != null) {
                if (products.size() > 0) {
                    SearchResultsActivity.this.products.addAll(products);

                    showProducts();
                } else {
                    showNoProducts();
                }
            } else {
                showNoProducts();
            }
        }
    }

}
