/*
 * Lets the user type or speak a search term, then shows either recent searches or live product and
 * keyword suggestions for it. onCreate wires the views and shows recent searches from the local
 * database, newest first. When the suggestions feature flag is on, each text change stores the
 * text in the shared query field and starts a SearchTask. That task fetches products and keywords
 * off the UI thread into the products and keywords fields, and its onPostExecute passes them to
 * showResults, which swaps the recent-search card for the product and keyword cards. A term
 * submitted by the keyboard action or by tapping a recent search goes through performSearch, which
 * records it and opens the results screen.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Product2;
import shop.core.common.adapter.KeywordAdapter;
import shop.core.common.adapter.ProductSuggestionAdapter;
import shop.core.common.adapter.RecentSearchAdapter;
import app.network.ApiClient;
import app.network.ProductParser;
import app.network.StoreConfigParser;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends LocalizationActivity {
    EditText searchBox;
    FrameLayout backLayout;
    ProductSuggestionAdapter productAdapter;
    KeywordAdapter keywordAdapter;
    RecentSearchAdapter suggestionAdapter;
    ListView productList, suggestionList, keywordList;
    DatabaseHelper dbHelper;
    ImageView micButton;
    /**
     * Replaced as a whole by each SearchTask and read by onResume to pick which card to show; it
     * starts empty so size checks before any search see zero.
     */
    List<Product2> products = new ArrayList<>();
    ArrayList<String> keywords = new ArrayList<>();
    /**
     * Shared by loadRecentSearches and showResults, so it holds whichever list was built last; it
     * stays null until the first load.
     */
    List<String> suggestions;
    FontTextView keywordText, suggestedText;
    CardView productCard, suggestionCard, keywordCard;
    LinearLayout keywordTextLayout, suggestionTextLayout;
    /**
     * Written on the UI thread by the text watcher and read by SearchTask on its background
     * thread.
     */
    String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current language is passed before super.onCreate runs.
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        micButton = (ImageView) findViewById(R.id.mic);
        searchBox = (EditText) findViewById(R.id.suggestion_product_textview);
        backLayout = (FrameLayout) findViewById(R.id.ripple_action_back);
        dbHelper = new DatabaseHelper(this);
        keywordText = (FontTextView) findViewById(R.id.keywrd_text);
        suggestionList = (ListView) findViewById(R.id.search_lists);
        productList = (ListView) findViewById(R.id.search_listview);
        keywordList = (ListView) findViewById(R.id.keyword_listview);
        suggestedText = (FontTextView) findViewById(R.id.suggested_text);
        productCard = (CardView) findViewById(R.id.search_listview_cardview);
        suggestionCard = (CardView) findViewById(R.id.search_lists_cardview);
        keywordCard = (CardView) findViewById(R.id.keyword_listview_cardview);
        keywordTextLayout = (LinearLayout) findViewById(R.id.keyword_textt);
        suggestionTextLayout = (LinearLayout) findViewById(R.id.sugg_text);
        suggestionAdapter = new RecentSearchAdapter(this);
        productAdapter = new ProductSuggestionAdapter(this, products);
        keywordAdapter = new KeywordAdapter(this, keywords);
        // The hint already set in the layout is passed as the fallback value.
        searchBox.setHint(LanguageManager.translateOrDefault("def_key_searchbox_hint", searchBox.getHint().toString()));
        searchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only asks for the keyboard; the system may still keep it hidden.
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
        AppUtils.setStatusBarColor(SearchActivity.this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
        searchBox.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        // Uses the platform speech recognizer with a free-form model; the result returns through
        // onActivityResult, which checks the same request code 1234.
        micButton.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Speak the search term(s)...");
                startActivityForResult(intent, 1234);

            } catch (Exception e) {
                // Devices with no recognizer make startActivityForResult throw, and this toast is
                // shown instead.
                Toast.makeText(SearchActivity.this, getResources()
                                .getString(R.string.device_donot_support_voice_text),
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the search key is consumed; returning false for other actions leaves them
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Trimmed first, so "  ab " becomes "ab" and passes the length check in
                    // performSearch.
                    String searchTerm = v.getText().toString().trim();
                    performSearch(searchTerm);
                    return true;
                }
                return false;
            }
        });

        // The flag is read once here, so changing it later neither adds nor removes the watcher.
        if (FeatureFlags.suggestionsEnabled) {
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // One task is started per change, so typing "shoe" starts four requests.
                    query = cs.toString();

                    new SearchTask().execute();
                }

                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
                                              int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    // Clearing the box hides the product and keyword sections and brings back the
                    // recent-search card.
                    if (searchBox.getText().toString().equals("")) {
                        keywordCard.setVisibility(View.GONE);
                        productCard.setVisibility(View.GONE);
                        keywordText.setVisibility(View.GONE);
                        suggestedText.setVisibility(View.GONE);
                        suggestionCard.setVisibility(View.VISIBLE);
                    }

                }
            });
        }


        backLayout.setOnClickListener(v -> onBackPressed());
        showSuggestions();


    }

    private void performSearch(String keyword) {
        // Terms shorter than two characters are ignored: "a" does nothing, "ab" searches.
        if (keyword.length() > 1) {
            // The term is stored only while the database is open; navigation still happens when it
            // is closed.
            if (dbHelper.isOpen()) {
                CartRepository.insertSearch(keyword, 1, dbHelper);
            }
            Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            intent.putExtra("toolbarTitle", keyword.trim());
            // The title keeps the user's casing while the keyword is lowercased, so "Shoes" gives
            // title "Shoes" and keyword "shoes".
            intent.putExtra("keyword", keyword.trim().toLowerCase());
            startActivity(intent);
            JSONObject properties = new JSONObject();
            // JSONObject.put can throw JSONException; it is caught so the event is still sent with
            // whatever properties were added.
            try {
                properties.put("Name", keyword);
                properties.put("App Name", AppConstants.APP_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AnalyticsHelper.trackEvent("Product Search", properties, SearchActivity.this);
        }
    }

    private void showSuggestions() {
        if (suggestionAdapter != null) {
            suggestions = loadRecentSearches();
            // The listener captures this list, so a tap indexes into the rows bound here, not into
            // a list loaded later.
            final List<String> recentSearches = suggestions;
            suggestionAdapter.setSearches(recentSearches);
            suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // setText also fires the text watcher when suggestions are on, so a SearchTask
                    // starts alongside the navigation.
                    searchBox.setText(recentSearches.get(position));
                    String searchTerm = searchBox.getText().toString().trim();
                    performSearch(searchTerm);
                }
            });


            suggestionCard.setVisibility(View.VISIBLE);
            productCard.setVisibility(View.GONE);
            keywordCard.setVisibility(View.GONE);

            AppUtils.fitListViewHeightFixedWidth(suggestionList);

            suggestionList.setAdapter(suggestionAdapter);
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    private List<String> loadRecentSearches() {
        if (dbHelper.isOpen()) {
            // Passed to CartRepository as the ordering clause, newest timestamp first.
            String orderBy = " ORDER BY timestamp DESC";
            suggestions = CartRepository.getSearches(orderBy, dbHelper);
        }
        // If the database was closed, the previous value is kept; null becomes an empty list, so
        // callers never get null.
        if (suggestions == null)
            suggestions = new ArrayList<>();
        return suggestions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful voice result is used; a cancelled recognizer returns a different
        // result code and is ignored.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            try {
                // Results are ranked, so the first entry is taken; setting it fills the box and
                // fires the watcher, but no search is submitted. A null intent or empty list ends
                // in the catch below.
                ArrayList<String> thingsYouSaid = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // set the first suggestion when user speaks
                searchBox.setText(thingsYouSaid.get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        try {
            if (FeatureFlags.suggestionsEnabled) {
                // Coming back with products from an earlier task shows them again; otherwise
                // recent searches are reloaded so a search just made appears.
                if (products.size() > 0) {
                    suggestionCard.setVisibility(View.GONE);
                    productCard.setVisibility(View.VISIBLE);
                } else {
                    showSuggestions();
                }
            } else {
                // With suggestions off, products are cleared and only recent searches are shown.
                products = new ArrayList<>();
                showSuggestions();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the checks above falls back to the recent-search view.
            products = new ArrayList<>();

            showSuggestions();

        }

        super.onResume();
        AnalyticsHelper.trackScreen("Search Bar page", SearchActivity.this);

    }


    /**
     * The execute parameters are unused; the term comes from the query field.
     */
    public class SearchTask extends
            AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {

            // Asks for page 1 sorted by relevance; the other arguments are passed as shown.
            JSONObject keywordJson = ApiClient.searchProducts(query, 1, "", "relevance", "", true);
            if (keywordJson != null) {
                products = ProductParser.parseProducts(keywordJson);

                try {
                    if (products.size() > 21)
                        products = products.subList(0, 20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    keywords = (ArrayList<String>) StoreConfigParser.parseKeywords(keywordJson);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // When the response is null, products and keywords keep their values from the previous
            // run.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; an empty product list leaves the screen as it is, and only a
            // null list brings back recent searches.
            if (products != null) {
                if (products.size() > 0) {
                    showResults(products);
                }
            } else {
                showSuggestions();
            }
        }

    }

    private void showResults(List<Product2> products) {
        suggestions = new ArrayList<>();
        // Takes at most the first ten names: 15 products give 10 names, 4 products give 4.
        if (products.size() > 10) {
            for (int i = 0; i < 10; i++) {
                String name = products.get(i).getName();
                suggestions.add(name);
            }
        } else {
            for (int i = 0; i < products.size(); i++) {
                String name = products.get(i).getName();
                suggestions.add(name);
            }
        }


        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                // Reads the list handed to the adapter below, so positions line up even after a
                // later search replaced the activity's products field.
                intent.putExtra("productID", products.get(position).getProductID());
                SearchActivity.this.startActivity(intent);
            }
        });
        keywordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                // Reads the row tapped, not the field a later search replaced.
                intent.putExtra("toolbarTitle", (String) arg0.getItemAtPosition(position));
                intent.putExtra("keyword", (String) arg0.getItemAtPosition(position));
                startActivity(intent);
            }
        });

        // The whole keyword section, card, list, header and label, is hidden when the response had
        // no keywords.
        if (keywords.size() == 0) {
            keywordCard.setVisibility(View.GONE);
            keywordList.setVisibility(View.GONE);
            keywordTextLayout.setVisibility(View.GONE);
            keywordText.setVisibility(View.GONE);
        } else {
            keywordCard.setVisibility(View.VISIBLE);
            keywordList.setVisibility(View.VISIBLE);
            keywordTextLayout.setVisibility(View.VISIBLE);
            keywordText.setVisibility(View.VISIBLE);
        }

        suggestionCard.setVisibility(View.GONE);
        productCard.setVisibility(View.VISIBLE);

        suggestionTextLayout.setVisibility(View.VISIBLE);
        // The adapter gets its data before being attached, and the list height is fitted to the
        // new rows before the refresh.
        productAdapter.setProducts(products);
        productList.setAdapter(productAdapter);
        AppUtils.fitListViewHeight(productList);
        productAdapter.notifyDataSetChanged();

        suggestedText.setVisibility(View.VISIBLE);
        keywordAdapter.setKeywords(keywords);
        keywordList.setAdapter(keywordAdapter);
        AppUtils.fitListViewHeight(keywordList);
        keywordAdapter.notifyDataSetChanged();


    }


}
