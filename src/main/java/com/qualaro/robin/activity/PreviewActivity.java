/*
 * Picks the store app that ClientProfileActivity will open, then hands over to it. If PrefsStore
 * already holds a non-empty APP_ID, onCreate forwards to the profile at once and finishes.
 * Otherwise setupSearch shows one of two modes. With developer mode on, a search bar appears, and
 * each keystroke queries ApiClient.searchStores and lists the results. With it off, a QR-scan
 * layout appears, and a scanned "appid%code" string is checked against the /v4/appinfo endpoint.
 * Both paths end the same way: the chosen AppInfo goes into ClientProfileActivity.store,
 * AppConstants.APP_ID and PrefsStore, and then the profile starts.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.core.model.AppConstants;
import app.core.model.AppInfo;
import app.core.model.FeatureFlags;
import app.core.data.prefs.PrefsStore;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import io.intercom.android.sdk.Intercom;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so that the no-internet dialog can call back into onRetry with the tag
 * it was opened with.
 */
public class PreviewActivity extends AppCompatActivity implements AppUtils.RetryCallback {

    private EditText suggestionText;
    /**
     * A new adapter is built for each accepted search response.
     */
    private ArrayAdapter adapter;
    private Context context;
    private Activity activity;
    private String query;
    private EditText passcode4Text;
    private RelativeLayout searchContainer;
    /**
     * Counts taps on the hidden frame and is never reset, so developer mode toggles on tap 5, 10,
     * 15 and so on.
     */
    private int tapCount;
    private LinearLayout passcodeLayout;
    private EditText searchEditText;
    private String appId;
    private android.widget.ListView searchList;
    private LinearLayout searchBar;
    /**
     * Holds the last non-empty search result. Its order matches the rows of searchList because the
     * row labels are built from the same list, which lets selectApp index it by clicked position.
     */
    private List<AppInfo> apps = new ArrayList<>();
    /**
     * Set to this activity so the anonymous TextWatcher can pass it to the no-internet dialog.
     */
    private AppUtils.RetryCallback resultListener;
    private FontTextView scanButton;
    private RelativeLayout qrCodeLayout;
    ProgressBar progressBar;
    /**
     * Set either by selectApp or by verifyAppCode, where it becomes the last app parsed from the
     * response.
     */
    private AppInfo selectedApp = null;
    /**
     * Kept after a scan so onRetry can rerun verifyAppCode with the same id and code once the
     * network returns.
     */
    String[] qrParts;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // only those reach super. A cancelled scan gives null contents and is ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scanResult != null) {
            if(scanResult.getContents() != null)
            this.handleQrResult(scanResult.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        try {
            // Back closes overlays one at a time: first the search container, then the passcode
            // layout, and only then the activity itself. Any exception falls back to the default
            // back behaviour.
            if (searchContainer.getVisibility() == View.VISIBLE) {
                searchContainer.setVisibility(View.GONE);
                return;
            } else
            if(passcodeLayout.getVisibility() == View.VISIBLE) {
                passcodeLayout.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
                // Clearing the text fires the TextWatcher. searchApps returns at once for an empty
                // string, so no request is sent.
                searchEditText.setText("");
                return;
            } else {
                super.onBackPressed();
            }
        } catch(Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        context = this;
        activity = this;
        this.searchContainer = (RelativeLayout) this.findViewById(R.id.searchview_container);
        this.searchBar = (LinearLayout) this.findViewById(R.id.linearlayout_searchbar);
        LinearLayout appIdContainer = (LinearLayout) this.findViewById(R.id.linearlayout_appid);
        this.qrCodeLayout = (RelativeLayout) this.findViewById(R.id.rlQrCodeLayout);
        this.scanButton = (FontTextView) this.findViewById(R.id.tvScanQrCode);
        this.progressBar = (ProgressBar) this.findViewById(R.id.pbClient);
        this.searchEditText = (EditText) this.findViewById(R.id.search_edit_txt);
        // Hides the Intercom launcher on this screen.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        searchContainer.setVisibility(View.GONE);
        this.resultListener = this;
        this.searchList = (android.widget.ListView) this.findViewById(R.id.srch_list);
        this.passcodeLayout = (LinearLayout) this.findViewById(R.id.passcode_layout);
        passcodeLayout.setVisibility(View.GONE);

        // A missing connection only shows the dialog; setup carries on regardless.
        Boolean hasInternet = AppUtils.hasNetworkConnection(this);
        if (hasInternet == false) {
            AppUtils.showNoInternetDialog(PreviewActivity.this, this, "");
        }

        appIdContainer.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        // A saved APP_ID skips selection entirely. setupSearch never runs in that case, and finish
        // removes this screen from the back stack.
        if(!PrefsStore.getString("APP_ID", "").equalsIgnoreCase("")) {
            Intent clientProfile = new Intent(this, ClientProfileActivity.class);
            clientProfile.putExtra("appid", PrefsStore.getString("APP_ID", ""));
            this.startActivity(clientProfile);
            finish();
        } else
            this.setupSearch();

        scanButton.setOnClickListener(view -> {
            startQrScan();
        });
    }

    private void showPasscode() {
        // Needs suggestionText, which only setupSearch assigns, so this must run after setupSearch
        // has found the views. Only passcode4Text is kept; verifyAppCode later uses it as the
        // target for showSoftInput.
        suggestionText.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        qrCodeLayout.setVisibility(View.VISIBLE);
        EditText passcode1Text = (EditText) this.findViewById(R.id.passcode1_textview);
        EditText passcode2Text = (EditText) this.findViewById(R.id.passcode2_textview);
        EditText passcode3Text = (EditText) this.findViewById(R.id.passcode3_textview);
        passcode4Text = (EditText) this.findViewById(R.id.passcode4_textview);
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        hideKeyboard(this);
    }

    private void setupSearch() {
        try {
            this.searchEditText = (EditText) this.findViewById(R.id.search_edit_txt);
            SearchView searchBox = (SearchView) this.findViewById(R.id.searchview);

            this.suggestionText = (EditText) this.findViewById(R.id.suggestion_product_textview);
            this.searchBar = (LinearLayout) this.findViewById(R.id.linearlayout_searchbar);
            FrameLayout hiddenframe = (FrameLayout) this.findViewById(R.id.hidden_frame);

            // Copies the stored flag into the global FeatureFlags so other code sees the same
            // mode.
            FeatureFlags.developerModeEnabled = PrefsStore.getBoolean("developer_mode_enabled");
            searchBox.setQueryHint(getResources().getString(R.string.store_name_hint_text));
            searchEditText.setFocusable(true);
            // All three mode views start hidden; the branch at the end of this method reveals
            // exactly one mode.
            suggestionText.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
            qrCodeLayout.setVisibility(View.GONE);
            // The click position maps straight into apps.
            this.searchList.setOnItemClickListener((parent, view, position, id) -> selectApp(position));

            // Every fifth tap on the hidden frame toggles developer mode
            hiddenframe.setOnClickListener(view -> {
                this.tapCount++;
                // Example: taps 1 to 4 do nothing, tap 5 toggles, and taps 6 to 9 do nothing
                // again.
                if(this.tapCount % 5 == 0) {
                    if(PrefsStore.getBoolean("developer_mode_enabled")) {
                        PrefsStore.putBoolean("developer_mode_enabled", false);
                        Toast.makeText(PreviewActivity.this, getResources().getString(R.string.dev_mode_disabled_text), Toast.LENGTH_SHORT).show();
                        // Turning developer mode off swaps to the QR layout, while turning it on
                        // swaps to the search bar.
                        showPasscode();
                    } else {
                        Toast.makeText(PreviewActivity.this, getResources().getString(R.string.dev_mode_enabled_text), Toast.LENGTH_SHORT).show();
                        PrefsStore.putBoolean("developer_mode_enabled", true);
                        showSuggestions();
                    }
                    // Re-reads the stored value so the global flag matches what was just written.
                    FeatureFlags.developerModeEnabled = PrefsStore.getBoolean("developer_mode_enabled");
                }
            });

            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // afterTextChanged runs after onTextChanged, so the list stays hidden until a
                    // search response sets it visible again.
                    searchList.setVisibility(View.GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // The connection is re-checked before every edit, so an offline user gets the
                    // dialog on each keystroke.
                    searchEditText.setCursorVisible(true);
                    Boolean hasInternet = AppUtils.hasNetworkConnection(context);
                    if (hasInternet == false) {
                        AppUtils.showNoInternetDialog(activity, resultListener, "");
                    }

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    searchList.setVisibility(View.VISIBLE);
                    // Also stored in the field query, which selectApp reads.
                    query = searchEditText.getText().toString();
                    // Sends one request per keystroke; each response is filtered by the query it
                    // was sent with.
                    searchApps(query);
                }
            });
            // Tapping the bar focuses the input, asks for the keyboard and reveals the search
            // container, which onBackPressed closes first.
            searchBar.setOnClickListener(view -> {
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                searchContainer.setVisibility(View.VISIBLE);
                searchEditText.setFocusable(true);
            });
            if (PrefsStore.getBoolean("developer_mode_enabled")) {
                showSuggestions();
            } else {
                showPasscode();
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showSuggestions() {

        suggestionText.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        qrCodeLayout.setVisibility(View.GONE);
    }

    public void startQrScan(){
        final IntentIntegrator qrscan = new IntentIntegrator(this);
        qrscan.setPrompt("Scan QRcode");
        qrscan.setOrientationLocked(false);
        qrscan.initiateScan();
    }

    private void searchApps(final String query) {
        // An empty query sends no request.
        if(query.length() < 1)
            return;
        ApiClient.searchStores(query, true, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The server echoes the query as "q". The comparison is against the query
                    // argument captured for this request, not the field.
                    String searchString = response.getString("q");

                    // Ignore responses for outdated queries
                    if(searchString.equals(query) == false)
                        return;

                    List<AppInfo> res = StoreConfigParser.parseStoreList(response);

                    // An empty result leaves apps and the current adapter unchanged, so displayed
                    // rows and apps indices stay in step.
                    if(res.size() == 0)
                        return;

                    apps = res;

                    List<String> names = new ArrayList<>();
                    for(int i = 0; i < res.size(); i++) {
                        AppInfo info = res.get(i);
                        // Example label: "Acme (acme.example) - 42".
                        names.add(info.getCompanyName() + " (" + info.getStoreURL() + ") - " + info.getAppID());
                    }

                    // The getView override only delegates to ArrayAdapter.
                    adapter = new ArrayAdapter<String>(PreviewActivity.this, android.R.layout.simple_list_item_1, names) {
                        public View getView(int group, View row, ViewGroup parent) {
                            View view = super.getView(group, row, parent);
                            return view;
                        }
                    };
                    searchList.setVisibility(View.VISIBLE);
                    searchList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
            // Search failures are ignored, so the previous list stays on screen.
            @Override
            public void onError(String error) {

            }
        });
    }

    // The QR code holds the app id and its code, separated by "%"
    private void handleQrResult(String result) {
        // "abc%1234" splits into "abc" and "1234". "abc%" is rejected because split drops trailing
        // empty strings and leaves one part. Given "a%b%c", only "a" and "b" are used.
        if(result.contains("%") && result.split("%").length > 1){
            qrParts = result.split("%");
            // The progress bar replaces the scan button until a verifyAppCode callback restores
            // the button.
            scanButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            verifyAppCode(qrParts[0], qrParts[1]);
        } else {
            Toast.makeText(context, getResources().getString(R.string.str_invalid_qr), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRetry(String from) {
        // The "FlowQrAPI" tag comes from verifyAppCode when it runs offline, so a retry repeats
        // verification with the saved qrParts. Any other tag only re-checks the network.
        if(from.equalsIgnoreCase("FlowQrAPI")){
            verifyAppCode(qrParts[0], qrParts[1]);
        } else  {
            Boolean hasInternet = AppUtils.hasNetworkConnection(context);
            if (hasInternet == false) {
                AppUtils.showNoInternetDialog(activity, this, "");
            }
        }
    }

    private void openClientProfile(String query) {
        // A non-empty query sends it as "query". verifyAppCode always passes "", so it takes the
        // APP_ID branch.
        if (query.length() > 0) {
            Intent clientProfile = new Intent(this, ClientProfileActivity.class);
            clientProfile.putExtra("query", query);
            this.startActivity(clientProfile);
        } else if (AppConstants.APP_ID.length() > 1) {
            if (ClientProfileActivity.store == null) {
                return;
            }
            Intent clientProfile = new Intent(this, ClientProfileActivity.class);
            clientProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clientProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            clientProfile.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            clientProfile.putExtra("appid", this.appId);
            this.startActivity(clientProfile);
        } else {
            // Neither a query nor a usable APP_ID: the user gets an alert asking for a valid app
            // id.
            PopupDialogs popup = new PopupDialogs();
            popup.showAlert(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.valid_appid_text));
        }
    }

    public void selectApp(int index) {
        // The index comes from a list click, and apps shares its order with the adapter rows.
        this.selectedApp = this.apps.get(index);
        ClientProfileActivity.store = this.selectedApp;
        this.appId = this.selectedApp.getAppID();
        AppConstants.APP_ID = this.appId;
        // Persisting APP_ID makes the next onCreate forward directly to the profile.
        PrefsStore.putString("APP_ID", this.selectedApp.getAppID());
        Intent clientProfile = new Intent(this, ClientProfileActivity.class);
        clientProfile.putExtra("appid", query);
        // Uses the same key as the line above, so only the app id is delivered.
        clientProfile.putExtra("appid", this.appId);
        this.startActivity(clientProfile);
        finish();
    }

    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the root content view's window token, so whichever view has focus loses the
                // keyboard.
                imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
            }
        }
    }


    private void showScanAgain() {
        progressBar.setVisibility(View.GONE);
        scanButton.setVisibility(View.VISIBLE);
    }

    /**
     * code is the app id scanned from the QR and authToken is the part after "%". When offline,
     * nothing is requested.
     */
    public void verifyAppCode(String code, String authToken) {
        Boolean hasInternet = AppUtils.hasNetworkConnection(context);
        if (hasInternet == true) {

            String targetURL = AppConstants.BASE_API_URL + "/v4/appinfo?appid=" + code;
            JSONObject params = new JSONObject();
            try {
                // The Authorization value is the hex SHA-256 of the full request URL, so it
                // changes with the app id.
                params.put("Authorization", AppUtils.toHex(AppUtils.sha256(targetURL)));
                ApiClient.get(targetURL, params, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("success")) {
                                JSONArray storeArray = response.getJSONArray("apps");
                                AppInfo store;
                                // Each parsed entry overwrites selectedApp, so the last one wins.
                                // An empty array leaves whatever selectedApp held before, which
                                // may be null or an earlier choice.
                                for (int i = 0; i < storeArray.length(); i++) {
                                    JSONObject clientObj = (JSONObject) storeArray.get(i);
                                    store = StoreConfigParser.parseStoreInfo(clientObj);
                                    selectedApp = store;
                                }


                                // Acceptance needs three checks in a row: the returned id equals
                                // the scanned id, the token is exactly 4 characters, and the token
                                // equals the app's code. Example: "abc%1234" passes only if app
                                // "abc" has code "1234".
                                if (selectedApp != null && selectedApp.getAppID().equals(code)) {
                                    if (selectedApp != null && authToken.length() == 4 ) {
                                        if (selectedApp.getCode().equals(authToken)) {
                                            if (passcodeLayout != null)
                                                passcodeLayout.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(PreviewActivity.this.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(passcode4Text, InputMethodManager.SHOW_IMPLICIT);

                                            // store and APP_ID must be set before
                                            // openClientProfile, which checks both.
                                            ClientProfileActivity.store = selectedApp;
                                            appId = selectedApp.getAppID();
                                            AppConstants.APP_ID = appId;
                                            openClientProfile("");
                                            // APP_ID is persisted after the profile launch, so
                                            // later visits skip this screen.
                                            PrefsStore.putString("APP_ID", selectedApp.getAppID());
                                        } else {
                                            progressBar.setVisibility(View.GONE);
                                            scanButton.setVisibility(View.VISIBLE);
                                            Toast.makeText(context, getResources().getString(R.string.str_invalid_qr), Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        scanButton.setVisibility(View.VISIBLE);
                                        Toast.makeText(context, getResources().getString(R.string.str_invalid_qr), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    showScanAgain();
                                    Toast.makeText(context, getResources().getString(R.string.str_invalid_qr), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                showScanAgain();
                                Toast.makeText(context, getResources().getString(R.string.str_invalid_qr), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showScanAgain();
                            Toast.makeText(context, getResources().getString(R.string.str_invalid_qr), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // Request failures log the message and restore the scan button without a
                        // toast.
                        Log.d("Client-Failure", message);
                        showScanAgain();
                    }
                });

            } catch (NoSuchAlgorithmException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Offline: the dialog carries the "FlowQrAPI" tag so that onRetry reruns this
            // verification.
            AppUtils.showNoInternetDialog(activity, this, "FlowQrAPI");
        }
    }
}
