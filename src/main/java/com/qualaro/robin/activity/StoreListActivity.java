/*
 * Lists pickup stores for the current cart, fetched page by page, lets the user filter them with a
 * text search, and records the chosen store in static fields before closing. onCreate clears the
 * lists, attaches an adapter and requests page 1. loadStores sends the cart items with each page
 * request and calls itself with the next page number for as long as pages return stores,
 * collecting every store in allStores and filteredStores. Each keystroke rebuilds filteredStores
 * from allStores, and a row click copies that list into storeResponse along with the clicked
 * index.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.telrivel.StoreAdapter;
import app.telrivel.TelrivelClient;
import app.core.model.AppConstants;
import app.core.model.Product2;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.network.ApiCallback;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this screen; it is replaced by each page result and, after a click,
     * holds the list the selected index refers to.
     */
    public static TelrivelClient.PickupCalendar storeResponse = new TelrivelClient.PickupCalendar();
    /**
     * The list currently shown; it is cleared on create, appended to per page, and replaced on
     * each search.
     */
    public static List<TelrivelClient.PickupLocation> filteredStores = new ArrayList<>();
    /**
     * -1 until a row is clicked; it then indexes storeResponse.locations.
     */
    public static int selectedStoreIndex = -1;
    ListView storeListView;
    FrameLayout backButtonLayout;
    EditText searchEditText;
    LinearLayout searchLayout;
    ImageView clearSearchIcon;
    /**
     * Every store loaded so far; this is what the search filters.
     */
    List<TelrivelClient.PickupLocation> allStores = new ArrayList<>();
    private StoreAdapter storeAdapter;
    /**
     * Starts at -1 for each new instance and is reapplied to every adapter the search creates.
     */
    private int selectedPosition = -1;
    DatabaseHelper databaseHelper;
    boolean hasLoadedPage;
    /**
     * Next page to request, starting at 1 and increased after each non-empty page.
     */
    int currentPage = 1;
    AlertDialog progressDialog;

    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the dialog is already showing, so the chained page requests share one
     * non-cancelable dialog.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) return;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressView = inflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            dialogBuilder.setView(progressView);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_locations);

        storeListView = findViewById(R.id.store_lists);
        // Clears the static list from a previous visit so stores are not listed twice.
        filteredStores.clear();
        allStores.clear();

        backButtonLayout = findViewById(R.id.ripple_action_back);
        clearSearchIcon = findViewById(R.id.closed_icon);
        searchEditText = findViewById(R.id.suggestion_stoe_list_textview);
        searchEditText.setFocusable(true);
        searchLayout = findViewById(R.id.search_linear_layout);
        // The adapter starts on whatever storeResponse.locations currently holds; loaded pages are
        // added to it through addItems.
        storeAdapter = new StoreAdapter(this, storeResponse.locations);
        storeAdapter.setSelectedPosition(selectedPosition);
        storeListView.setAdapter(storeAdapter);

        databaseHelper = new DatabaseHelper(this);
        loadStores(currentPage);

        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));

        backButtonLayout.setOnClickListener(v -> onBackPressed());
        clearSearchIcon.setOnClickListener(v -> searchEditText.setText(""));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The match is case-insensitive against all address fields joined together, e.g.
                // "lon" matches a store in London. Empty text matches every loaded store, since
                // any string contains "".
                String searchText = s.toString().toLowerCase();
                List<TelrivelClient.PickupLocation> filtered = new ArrayList<>();
                for (TelrivelClient.PickupLocation store : allStores) {
                    String storeDetails = store.getCompanyName() + store.getAddressLine1() + store.getAddressLine2() + store.getCity() + store.getState() + store.getPostalCode() + store.getCountry();
                    if (storeDetails.toLowerCase().contains(searchText)) {
                        filtered.add(store);
                    }
                }
                try {
                    // filteredStores ends up pointing at the new filtered list, and a fresh
                    // adapter is built for each change.
                    filteredStores = new ArrayList<>();
                    filteredStores.clear();
                    filteredStores = filtered;
                    storeAdapter = new StoreAdapter(StoreListActivity.this, filteredStores);
                    storeAdapter.setSelectedPosition(selectedPosition);
                    storeListView.setAdapter(storeAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the cursor once the user starts editing.
                searchEditText.setCursorVisible(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (storeAdapter != null && position != -1) {
                    // Points the static response at the displayed list, so selectedStoreIndex
                    // indexes the same rows the user saw.
                    storeResponse.locations.clear();
                    storeResponse.locations = filteredStores;
                    selectedStoreIndex = position;
                    storeAdapter.setSelectedPosition(position);
                    selectedPosition = position;
                    storeAdapter.notifyDataSetChanged();
                    StoreListActivity.this.finish();
                }
            }
        });
    }

    /**
     * Sends the cart's items, each with variant id, product id, sku and quantity, along with the
     * page number. A JSONException is logged and the items added so far are still sent.
     */
    public void loadStores(int pageNumber) {
        JSONArray cartItemsJson = new JSONArray();
        showProgress();
        try {
            List<Product2> cartProducts = CartRepository.getCartItems(databaseHelper, "");
            for (Product2 product : cartProducts) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("variant_id", product.optionString);
                itemJson.put("product_id", product.productID);
                itemJson.put("sku", product.sku);
                itemJson.put("quantity", product.quantity);
                cartItemsJson.put(itemJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TelrivelClient.fetchPickupLocations(new ApiCallback<TelrivelClient.PickupCalendar>() {
            @Override
            public void onSuccess(TelrivelClient.PickupCalendar result) {
                searchLayout.setVisibility(View.VISIBLE);
                // Clears the previous page before the new result replaces storeResponse.
                if (storeResponse.locations.size() > 0) {
                    storeResponse.locations.clear();
                }
                if (result != null) {
                    storeResponse = result;
                    hasLoadedPage = true;
                    storeListView.setVisibility(View.VISIBLE);
                    // Keep requesting the next page until an empty one comes back
                    if (storeResponse.locations.size() > 0) {
                        // Pages are appended until one comes back empty, e.g. pages 1 to 3 with
                        // stores and page 4 empty means four requests. Only an empty page, a null
                        // result or an error dismisses the progress dialog.
                        storeAdapter.addItems(storeResponse.locations);
                        allStores.addAll(storeResponse.locations);
                        filteredStores.addAll(storeResponse.locations);
                        // Cleared after being copied, so the stores of this page are not added
                        // again.
                        storeResponse.locations.clear();
                        Log.e("PAGE....", "Loaded..." + currentPage);
                        currentPage++;
                        loadStores(currentPage);
                        Log.e("List count", String.valueOf(storeListView.getCount()));
                    } else {
                        dismissProgress();
                    }
                } else {
                    // A null result hides the list and stops the paging.
                    storeListView.setVisibility(View.GONE);
                    dismissProgress();
                }
            }
            @Override
            public void onError(String message) {
                // An error stops the paging with whatever pages have already loaded.
                dismissProgress();
            }
        }, pageNumber, cartItemsJson);
    }
}
