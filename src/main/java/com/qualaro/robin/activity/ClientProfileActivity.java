/*
 * Shows one store's profile and acts as its hub: it opens the app preview, live broadcast,
 * analytics and a push notification form, and handles logout. The store comes from the static
 * field if already set, otherwise from a fetch keyed by the "query" or "appid" intent extra. Once
 * a store is available, initViews, setupIntercom and trackShopifyLead run in that order. A saved
 * developer-mode flag changes logout, the Play Store icon and the Intercom launcher's visibility.
 * Broadcast and push sending check the network first and, when offline, show a retry dialog whose
 * tag comes back through onRetry.
 */
package com.qualaro.robin.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.c.a.e_2;
import c.c.a.t.f_2;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;
import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;
import app.core.model.AppInfo;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

import logging.core.ErrorLogger;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientProfileActivity extends LocalizationActivity implements AppUtils.RetryCallback{

    /**
     * Shown only in developer mode; tapping it opens the store's Play Store link.
     */
    ImageView playStoreImage;
    LinearLayout fullLayout;
    RelativeLayout splashLayout;
    /**
     * Set to this activity in onCreate before initViews runs, so the toasts in the click and
     * network callbacks have a context.
     */
    Context context;

    /**
     * Static, so a store loaded by an earlier instance is still here on the next onCreate and
     * skips the network fetch. Everything in this class reads it without a null check, so it must
     * be set before initViews, setupIntercom or trackShopifyLead run.
     */
    public static AppInfo store;

    /**
     * Order matters: startBroadcast checks these by index, and onRequestPermissionsResult reads
     * grantResults[0..2] in this same order.
     */
    private final String[] requiredPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Kept as a field rather than a local so onRetry can resend the last payload after the offline
     * dialog. Each send puts the same keys, so older values are overwritten rather than added to.
     */
    JSONObject pushNotificationData = new JSONObject();

    /**
     * Fills the profile from the static store, swaps the splash layout for the full layout and
     * wires every button; all actions on this screen start from here.
     */
    private void initViews(){
        ImageView store_logo = (ImageView) findViewById(R.id.store_logo);
        playStoreImage = findViewById(R.id.imgPlayStore);
        fullLayout = findViewById(R.id.clientprofile_ll_fulllayout);
        splashLayout = findViewById(R.id.clientprofile_ll_splashlayout);
        final LinearLayout openapp_layout = findViewById(R.id.openapp_layout);
        final LinearLayout livestream_layout = findViewById(R.id.livestream_layout);
        final LinearLayout appanalytics_layout = findViewById(R.id.appanalytics_layout);
        final LinearLayout pushNotification_layout = findViewById(R.id.pushnotification_layout);
        TextView app_name = (FontTextView) findViewById(R.id.app_name_textview);
        TextView desc = (FontTextView) findViewById(R.id.desc_textview);
        TextView name = (FontTextView) findViewById(R.id.name_textview);
        TextView email = (FontTextView) findViewById(R.id.email_textview);
        TextView website = (FontTextView) findViewById(R.id.website_textview);
        LinearLayout logout = findViewById(R.id.log_out_linear);

        app_name.setText(store.getCompanyName());
        desc.setText(store.getDescription());
        name.setText(store.getCustomerName());
        email.setText(store.getEmail());
        website.setText(store.getStoreURL());

        fullLayout.setVisibility(View.VISIBLE);
        splashLayout.setVisibility(View.GONE);

        // The logo is loaded only when its URL is non-empty; otherwise the image view keeps its
        // layout default.
        if(store.getLogoURL().length() >0){
            e_2.a(ClientProfileActivity.this).a(store.getLogoURL())
                    .a(f_2.K())
                    .a(store_logo);
        }

        openapp_layout.setOnClickListener(v -> {
            // The preview opens only when APP_ID has at least two characters, which the fetch
            // paths in onCreate set before this view exists.
            if (AppConstants.APP_ID.length() > 1) {
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                Intent n = new Intent(ClientProfileActivity.this, SplashScreenActivity.class);
                n.putExtra("preview", false);
                startActivity(n);
            }
        });

        // In developer mode logout runs at once; otherwise a YES/NO dialog asks first. Both routes
        // do the same steps: hide the launcher, log out of Intercom, drop the saved APP_ID and go
        // to PreviewActivity. finish() does not stop this method, so the startActivity after it
        // still runs.
        logout.setOnClickListener(v -> {
            if(PrefsStore.getBoolean("developer_mode_enabled")){
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                Intercom.client().logout();
                PrefsStore.remove("APP_ID");
                finish();
                startActivity(new Intent(ClientProfileActivity.this, PreviewActivity.class));

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClientProfileActivity.this);
                builder.setTitle(getResources().getString(R.string.popup_title_warning));
                builder.setMessage(getResources().getString(R.string.logout_warning_message));
                builder.setPositiveButton("YES", (dialog, which) -> {
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                    Intercom.client().logout();
                    PrefsStore.remove("APP_ID");
                    finish();
                    startActivity(new Intent(ClientProfileActivity.this, PreviewActivity.class));
                });

                builder.setNegativeButton("NO", (dialog, which) -> {
                    dialog.dismiss();
                });

                builder.show();

            }

        });

        appanalytics_layout.setOnClickListener(view -> {
            Intent intent = new Intent(ClientProfileActivity.this, AppAnalyticsActivity.class);
            startActivity(intent);
        });

        livestream_layout.setOnClickListener(view -> startBroadcast());

        pushNotification_layout.setOnClickListener(view -> showPushNotificationDialog());

        // Show "Play Store" icon only in developer mode
        if (PrefsStore.getBoolean("developer_mode_enabled")) {
            playStoreImage.setVisibility(View.VISIBLE);
        } else {
            playStoreImage.setVisibility(View.GONE);
        }

        // A malformed link or a device with no handler for it throws from startActivity; the catch
        // turns that into a toast instead of a crash.
        playStoreImage.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store.getPlayStoreLink())));
            } catch (Exception ex){
                Toast.makeText(context,"Playstore link is not valid",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Outside developer mode, a store whose platform matches "Shopify" in any letter case
     * registers its email with Intercom, logs a "Preview Seen" event and shows the launcher; any
     * other platform hides it. In developer mode nothing is changed here and onResume decides
     * visibility.
     */
    private void setupIntercom(){

        try{
            if (!PrefsStore.getBoolean("developer_mode_enabled")) {
                if (store.getPlatform().toLowerCase().equals("Shopify".toLowerCase())) {
                    Registration intercomRegLead = Registration.create().withEmail(store.getEmail());
                    Intercom.client().registerIdentifiedUser(intercomRegLead);
                    // The inner try keeps a failed event log from skipping the launcher and
                    // push-message calls that follow.
                    try {
                        Map<String, String> metaData = new HashMap<String, String>();
                        metaData.put("os","android");
                        metaData.put("platform", AppConstants.STORE_PLATFORM);
                        metaData.put("appid", AppConstants.APP_ID);
                        Intercom.client().logEvent("Preview Seen",metaData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
                    Intercom.client().handlePushMessage();
                } else {
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to the lead-tracking endpoint with the current APP_ID for every store, whatever
     * its platform. Errors are only printed, so a failure never blocks the screen.
     */
    private void trackShopifyLead(){
        try {
            String url = AppConstants.BASE_API_URL + "/trackShopifyLeads?appid=" + AppConstants.APP_ID;
            ApiClient.get(url);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so it acts before the activity is created.
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String shopName = intent.getStringExtra("query");
        String appId = intent.getStringExtra("appid");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        context = this;

        // Three routes: an existing store is shown at once; a "query" extra fetches by shop name
        // (flag true); an "appid" extra fetches by app id (flag false). With none of these the
        // activity just closes.
        if (store != null) {
            initViews();
            setupIntercom();
            trackShopifyLead();

        } else if (shopName != null){
            ApiClient.fetchStoreDetails(shopName, true, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        // Only the first parsed store is used; APP_ID is updated before initViews
                        // so the open-app check sees the new id.
                        List<AppInfo> storeList = StoreConfigParser.parseStoreList(response);

                        if (storeList.size() > 0) {
                            store = storeList.get(0);

                            AppConstants.APP_ID = store.getAppID();
                            initViews();
                            setupIntercom();
                            trackShopifyLead();
                        } else {
                            showToast(getString(R.string.enter_valid_storeid_message));
                            finish();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.generic_error_message));
                        finish();
                    }
                }

                @Override
                public void onError(String response) {
                    showToast(getString(R.string.generic_error_message));
                    finish();
                }
            });

        } else if(appId != null){

            ApiClient.fetchStoreDetails(appId, false, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        List<AppInfo> storeList = StoreConfigParser.parseStoreList(response);

                        // Same handling as the shop-name route on success, but on an empty list,
                        // parse error or request error the saved APP_ID is removed and
                        // PreviewActivity opens. A bad stored id is then not retried on the next
                        // launch.
                        if (storeList.size() > 0) {
                            store = storeList.get(0);

                            AppConstants.APP_ID = store.getAppID();

                            initViews();
                            setupIntercom();
                            trackShopifyLead();

                        } else {
                            PrefsStore.remove("APP_ID");
                            finish();
                            Intent intent = new Intent(ClientProfileActivity.this, PreviewActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        PrefsStore.remove("APP_ID");
                        finish();
                        startActivity(new Intent(ClientProfileActivity.this, PreviewActivity.class));
                    }
                }

                @Override
                public void onError(String response) {
                    PrefsStore.remove("APP_ID");
                    finish();
                    Intent intent = new Intent(ClientProfileActivity.this, PreviewActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ErrorLogger.log("onRequestPermissionsResult " + grantResults.length + " " + requestCode);
        // 22 is the request code startBroadcast passes. All three results must be granted; for
        // example grants of {GRANTED, DENIED, GRANTED} fall to the toast, and a cancelled request
        // with an empty array also fails the length check.
        if (requestCode == 22) {
            if (grantResults.length >= 3 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                startBroadcast();
            }  else {
                showToast("Need permissions " + Manifest.permission.RECORD_AUDIO + "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launcher is hidden only when a store is loaded, developer mode is off and the
        // platform is not "Shopify" in any case. For example, developer mode off with platform
        // "shopify" gives VISIBLE, and a null store also gives VISIBLE.
        boolean hideLauncher = store != null && !PrefsStore.getBoolean("developer_mode_enabled")
                && !"Shopify".equalsIgnoreCase(store.getPlatform());
        Intercom.client().setLauncherVisibility(hideLauncher ? Intercom.Visibility.GONE : Intercom.Visibility.VISIBLE);
    }

    /**
     * Offline, a no-internet dialog tagged "Broadcast" is shown and onRetry calls back here. On
     * API 23 and up the permissions are checked at runtime; below that they are not checked here.
     */
    public void startBroadcast() {

        if (AppUtils.hasNetworkConnection(this)) {
            if (Build.VERSION.SDK_INT >= 23) {
                // && short-circuits, so the first missing permission triggers one request for all
                // three and returns false; the later checks are skipped. The broadcast then starts
                // from onRequestPermissionsResult once all are granted.
                if (   checkOrRequestPermission(requiredPermissions[0], 22)
                        && checkOrRequestPermission(requiredPermissions[1], 22)
                        && checkOrRequestPermission(requiredPermissions[2], 22)) {
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                    startActivity(new Intent(ClientProfileActivity.this, AgoraLiveBroadcastActivity.class));
                }

            } else {
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                startActivity(new Intent(ClientProfileActivity.this, AgoraLiveBroadcastActivity.class));
            }

        } else {
            AppUtils.showNoInternetDialog(this, this, "Broadcast");

        }
    }

    /**
     * Builds a non-cancelable form, so only the close icon or a successful send closes it. Title
     * is checked before message and only the first empty one shows an error. The URL may be left
     * empty.
     */
    public void showPushNotificationDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_push_notification_dialog, null);
        dialog.setView(view);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ImageView imgClose = view.findViewById(R.id.imgClose);
        EditText etTitle = (EditText) view.findViewById(R.id.etTitle);
        EditText etMessage = (EditText) view.findViewById(R.id.etMessage);
        EditText etUrl = (EditText) view.findViewById(R.id.etUrl);
        FontTextView tvSend = (FontTextView) view.findViewById(R.id.tvSend);

        tvSend.setOnClickListener(v -> {
            if(etTitle.getText().toString().isEmpty()){
                etTitle.setError(getResources().getString(R.string.error_enter_title));
            } else if(etMessage.getText().toString().isEmpty()){
                etMessage.setError(getResources().getString(R.string.error_enter_message));
            } else {
                // If a put or the send throws, the exception is only printed and the dialog stays
                // open with its input, since dismiss is skipped.
                try{
                    pushNotificationData.put("msg", etMessage.getText().toString());
                    pushNotificationData.put("title",etTitle.getText().toString());
                    pushNotificationData.put("isAndroid", true);
                    pushNotificationData.put("isIos", false);
                    pushNotificationData.put("name", "");
                    pushNotificationData.put("type", "url");
                    pushNotificationData.put("value", etUrl.getText().toString());
                    pushNotificationData.put("appid", AppConstants.APP_ID);
                    pushNotificationData.put("accentColor", AppConstants.ACCENT_COLOR);
                    sendPushNotification(pushNotificationData);
                    dialog.dismiss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        imgClose.setOnClickListener(view1 -> dialog.cancel());

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Posts to the UI thread so network callbacks can call it from any thread.
     */
    public final void showToast(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns true only when the one permission is already granted. Otherwise it requests the
     * whole requiredPermissions array under the given code and returns false; the answer arrives
     * later in onRequestPermissionsResult.
     */
    public boolean checkOrRequestPermission(String permission, int requestCode) {
        ErrorLogger.log("checkSelfPermission " + permission + " " + requestCode);
        int checkSelfPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (PackageManager.PERMISSION_GRANTED != checkSelfPermissionResult) {
            // Requests all broadcast permissions at once
            ActivityCompat.requestPermissions(this, requiredPermissions, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Offline, it shows a retry dialog tagged "PushNotification" instead of sending. Online, it
     * posts the payload with an Authorization value made from the hex of the SHA-256 hash of the
     * request URL.
     */
    public void sendPushNotification(JSONObject notificationData){
        if (AppUtils.hasNetworkConnection(this)) {
            String url = AppConstants.BASE_API_URL  + "/v4/sendPushNotification";
            JSONObject authInfo = new JSONObject();
            try {
                authInfo.put("Authorization", AppUtils.toHex(AppUtils.sha256(url)));

                ApiClient.post(url, authInfo, notificationData, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response){
                        try {
                            // Whenever a "status" key exists, the server's message is shown,
                            // whatever the status value; the response is logged in every case.
                            if(response.has("status")){
                                if(response.optString("status").equals("success")){
                                    Toast.makeText(context,response.optString("message"),Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(context,response.optString("message"),Toast.LENGTH_LONG).show();
                                }
                            }
                            Log.d("PushNotification-", response.toString());
                        } catch (Exception e) {
                            Toast.makeText(context,"Push Notification Failed!",Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String response) {
                        Log.d("PushNotification-Failure", String.valueOf(response));
                        showToast("Push Notification Failed!");
                    }
                });
            } catch (NoSuchAlgorithmException | JSONException ex){
                ex.printStackTrace();
            }
        } else {
            AppUtils.showNoInternetDialog(this, this, "PushNotification");
        }
    }

    @Override
    public void onRetry(String methodTag) {
       if(methodTag.equals("Broadcast")){
           startBroadcast();
       } else if(methodTag.equals("PushNotification")){
           sendPushNotification(pushNotificationData);
       }

    }

}
