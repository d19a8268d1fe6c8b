/*
 * Runs the sign-up screen, which collects name, email, phone and password and registers the
 * customer through one of two back ends chosen by AppConstants.STORE_PLATFORM. onCreate reads the
 * "source" and "guestcheckout" extras, binds and styles the views, and for guest checkout hides
 * the name and password fields and fills the password with a random value. A press of the loading
 * button arrives in onButtonClick, which validates the fields and calls signUpCustomer for
 * "Shopify" or registerUser for "StoreHippo". Both flows save the email and password to PrefsStore
 * on success and open NewAddressActivity when source is "cart". With no connection, the
 * no-internet dialog calls back into onRetry with a tag that picks which flow to run again.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.core.data.prefs.PrefsStore;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.session.CustomerAuth;
import app.session.StoreSession;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.buttonLoadingCircular.MyLoadingButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import logging.core.ErrorLogger;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

/**
 * Acts as its own button listener and retry callback, so the loading button and the no-internet
 * dialog both report back to this instance.
 */
public class RegisterActivity extends LocalizationActivity implements MyLoadingButton.ButtonClickListener, AppUtils.RetryCallback {
    /**
     * JSON keys for the body that registerUser posts; only the StoreHippo path uses them.
     */
    private static String PARAMS_FIRST_NAME = "first_name";
    private static String PARAMS_LAST_NAME = "last_name";
    private static String PARAMS_PHONE = "phone";
    private static String PARAMS_EMAIL = "email";
    private static String PARAMS_PASSWORD = "password";

    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private FontTextView loginTextView;
    private FontTextView alreadyAccountText;
    private MyLoadingButton registerButton;
    private LinearLayout linearLayout;
    /**
     * Holds the last dialog built by showProgressDialog; dismissProgressDialog checks it for null
     * and visibility before dismissing.
     */
    private AlertDialog progressDialog;
    /**
     * Set from the "source" extra in onCreate and replaced by an empty string when absent, so
     * later equals("cart") checks never run on null.
     */
    private String source = "";
    /**
     * True when the screen was opened for guest checkout; it lets onButtonClick skip the name and
     * password checks and is forwarded to NewAddressActivity.
     */
    private Boolean guestCheckout = false;

    /**
     * Registers through the StoreHippo endpoint: builds a JSON body from the current field values,
     * posts it, and on success builds a UserSession from the same fields plus the response.
     */
    private void registerUser() {
        if (AppUtils.hasNetworkConnection(this)) {
            showProgressDialog();
            final JSONObject postParams = new JSONObject();

            try {
                postParams.put(PARAMS_EMAIL, emailEditText.getText().toString());
                postParams.put(PARAMS_PASSWORD, passwordEditText.getText().toString());
                postParams.put("appid", AppConstants.APP_ID);
                postParams.put(PARAMS_FIRST_NAME, firstNameEditText.getText().toString());
                postParams.put(PARAMS_LAST_NAME, lastNameEditText.getText().toString());
                postParams.put(PARAMS_PHONE, phoneEditText.getText().toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The request goes to BASE_API_URL with the /v1/register path; the progress dialog
            // shown above is dismissed first thing in both callbacks.
            String url = AppConstants.BASE_API_URL + "/v1/register";
            ApiClient.post(url, postParams, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgressDialog();
                    try {
                        UserSession user = new UserSession();
                        user.email = emailEditText.getText().toString();
                        user.firstName = firstNameEditText.getText().toString();
                        user.lastName = lastNameEditText.getText().toString();
                        user.password = passwordEditText.getText().toString();
                        // The response and the locally built user are combined into the current
                        // session; if this or anything after it throws, the registration-error
                        // toast is shown instead.
                        UserSession.initCurrentUserForRegister(response, user);
                        // Email and password are kept in PrefsStore under the same keys that
                        // signUpCustomer uses.
                        PrefsStore.putString("CustomerEmailPrefs", emailEditText.getText().toString());
                        PrefsStore.putString("CustomerPassword", passwordEditText.getText().toString());
                        // A "cart" source continues to the address form and leaves this screen
                        // open underneath; every other source simply closes this screen.
                        if (source.equals("cart")) {
                            Intent intent = new Intent(RegisterActivity.this, NewAddressActivity.class);
                            intent.putExtra("source", "cart");
                            startActivity(intent);
                        } else {
                            finish();
                        }
                        // Both read back through getCurrentUser, so they rely on
                        // initCurrentUserForRegister having set the current user.
                        NotificationTags.setUserIdentity(UserSession.getCurrentUser().email);
                        AnalyticsTracker.sendAppSession(UserSession.getCurrentUser().id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.reg_error_message), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    dismissProgressDialog();
                    PopupDialogs popupDialogs = new PopupDialogs();
                    popupDialogs.showBasicPopup(RegisterActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.reg_error_message));
                    // Confirming the error popup closes the registration screen; cancelling leaves
                    // it as is.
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
            });
        } else {
            // The "Customer" tag comes back through onRetry and reruns this method.
            AppUtils.showNoInternetDialog(this, this, "Customer");
        }
    }

    /**
     * Inflates the shared progress layout into a non-cancelable dialog and stores it in
     * progressDialog; any failure is printed and no dialog is shown.
     */
    private void showProgressDialog() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.template_progress_popup, null, false);
            // build the non-cancelable progress dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(popupView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        firstNameEditText = (EditText) findViewById(R.id.user_first_name);
        lastNameEditText = (EditText) findViewById(R.id.user_last_name);
        emailEditText = (EditText) findViewById(R.id.email_edittext);
        passwordEditText = (EditText) findViewById(R.id.user_password);
        phoneEditText = (EditText) findViewById(R.id.user_phonenumber);
        loginTextView = (FontTextView) findViewById(R.id.login_textview);
        alreadyAccountText = (FontTextView) findViewById(R.id.already_account_text);
        linearLayout = (LinearLayout) findViewById(R.id.linear);
        registerButton = (MyLoadingButton) findViewById(R.id.register_button);

        setupRegisterButton();

        firstNameEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        lastNameEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        emailEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        passwordEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        phoneEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        loginTextView.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));

        linearLayout.setOnClickListener(v -> {
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            intent.putExtra("source", "");
            startActivity(intent);
            finish();
        });

        // The null check below turns a missing "source" extra into an empty string.
        Intent intent = getIntent();
        source = intent.getStringExtra("source");
        guestCheckout = intent.getBooleanExtra("guestcheckout", false);
        if (source == null)
            source = "";

        // Guest mode hides the name and password fields, but onButtonClick still sends their
        // contents, which is why the hidden password is filled with a generated 10-character
        // value.
        if (guestCheckout) {
            loginTextView.setVisibility(View.GONE);
            alreadyAccountText.setVisibility((View.GONE));
            passwordEditText.setVisibility(View.GONE);
            firstNameEditText.setVisibility(View.GONE);
            lastNameEditText.setVisibility(View.GONE);
            // guest checkout registers with a generated password
            passwordEditText.setText(generateRandomString(10));
            // Set after setupRegisterButton, so this title replaces the one that method sets on
            // Lollipop and later.
            registerButton.setTitle(getResources().getString(R.string.proceed_text));
            AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_guest_checkout));
        } else {
            loginTextView.setVisibility(View.VISIBLE);
            alreadyAccountText.setVisibility((View.VISIBLE));
            lastNameEditText.setVisibility(View.VISIBLE);
            firstNameEditText.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.VISIBLE);
            registerButton.setTitle(getResources().getString(R.string.register_text));
            AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_activity_register));
        }

        // Fills the button background with BUY_BUTTON_COLOR when it is a GradientDrawable; any
        // other drawable type throws ClassCastException, which is printed and ignored.
        try {
            GradientDrawable buttonBackground = (GradientDrawable) registerButton.getBackground();
            buttonBackground.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadStoreLogo();
        // Runs last, so when the cast succeeds the accent color replaces the buy-button color set
        // just above and in setupRegisterButton.
        applyAccentColor();

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Register", this);
    }

    /**
     * Shows the button's error state, then after 2000 ms swaps the close icon for a transparent
     * drawable on Lollipop and later and returns the button to its idle state.
     */
    private void resetButtonState() {
        registerButton.showError();
        // Handler() binds to the calling thread's looper; the only caller here runs inside a
        // main-looper post.
        new Handler().postDelayed(() -> {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
                registerButton.setCloseIcon(RegisterActivity.this.getDrawable(R.color.transparent));
            }
            registerButton.resetState();
        }, 2000);
    }

    /**
     * Works when no dialog was ever built or it is already hidden, because of the null and
     * isShowing checks; errors are printed.
     */
    private void dismissProgressDialog() {
        try {
            if ((progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this activity as the click listener and, on Lollipop and later where
     * getDrawable(int) exists, sets animation duration, done and close icons, title and colors.
     */
    private void setupRegisterButton() {
        try {
            GradientDrawable buttonBackground = (GradientDrawable) registerButton.getBackground();
            buttonBackground.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }

        registerButton.setMyButtonClickListener(this);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            registerButton.setAnimationDuration(300);
            registerButton.setDoneIcon(getDrawable(R.drawable.ic_done));
            registerButton.setCloseIcon(getDrawable(R.drawable.ic_close));
            registerButton.setTitle(getResources().getString(R.string.register_button_title));
            registerButton.setTextColor(Color.WHITE);
            registerButton.setLoaderColor(R.color.white);
        }
    }

    /**
     * Loads the logo only when APP_LOGO_URL is non-empty; a failed load shows ic_splash and the
     * callbacks do nothing further.
     */
    private void loadStoreLogo() {
        try {
            if ((AppConstants.APP_LOGO_URL.length()) > 0) {
                ImageView appLogoView = (ImageView) findViewById(R.id.store_logo);
                PicassoProvider.getPicasso(this).load(AppConstants.APP_LOGO_URL).error(R.drawable.ic_splash).into(appLogoView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies ACCENT_COLOR to the same button background, with the same cast and catch as the
     * buy-color code.
     */
    private void applyAccentColor() {
        try {
            GradientDrawable buttonBackground = (GradientDrawable) registerButton.getBackground();
            buttonBackground.setColor(Color.parseColor(AppConstants.ACCENT_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers through CustomerAuth.register with the button in its loading state, and on success
     * logs the customer in to the store session before saving credentials and navigating.
     */
    private void signUpCustomer(String firstName, String lastName, String email, String password) {

        if (AppUtils.hasNetworkConnection(this)) {
            registerButton.showLoading();

            CustomerAuth.register(firstName, lastName, email, password, new ApiCallback<UserSession>() {
                @Override
                public void onSuccess(UserSession data) {
                    // Login and cache clearing run before the rewards sync, which only happens
                    // when a current user exists and one of the two reward flags is on.
                    StoreSession.loginCustomer(RegisterActivity.this);
                    ApiClient.clearCache();
                    if (UserSession.getCurrentUser() != null) {
                        if (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled) {
                            ApiClient.syncRewards();
                        }
                    }

                    PrefsStore.putString("CustomerEmailPrefs", email);
                    PrefsStore.putString("CustomerPassword", password);


                    // For a "cart" source the address form is started with the guest flag and
                    // source; the screen still closes below, so it does not stay under the address
                    // form.
                    if (source.equals("cart")) {
                        Intent intent = new Intent(RegisterActivity.this, NewAddressActivity.class);
                        intent.putExtra("userDetail", "New User");
                        intent.putExtra("guestcheckout", guestCheckout);
                        intent.putExtra("source", source);
                        startActivity(intent);
                    }
                    // runOnUiThread keeps the button update on the main thread whichever thread
                    // delivers the callback; finish is delayed 1500 ms so the success state stays
                    // visible.
                    runOnUiThread(() -> {
                        registerButton.showSuccess();
                        new Handler().postDelayed(RegisterActivity.this::finish, 1500);
                    });
                    NotificationTags.setUserIdentity(UserSession.getCurrentUser().email);
                    AnalyticsTracker.sendAppSession(UserSession.getCurrentUser().id);
                }

                @Override
                public void onError(String msg) {
                    // Posting to the main looper lets the button reset and the toast run on the UI
                    // thread; the message is also passed to ErrorLogger.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        resetButtonState();
                        Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                    });
                    ErrorLogger.log(msg);
                }
            });

        } else {
            // The "ShopifyCustomer" tag makes onRetry call this method again with the current
            // field values.
            AppUtils.showNoInternetDialog(this, this, "ShopifyCustomer");
        }

    }

    /**
     * Builds a string of the given length from 62 letters and digits, each picked by SecureRandom;
     * for length 10 that is ten independent picks from the 62 characters.
     */
    private String generateRandomString(int length) {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Called by the loading button; chooses the flow by AppConstants.STORE_PLATFORM.
     */
    @Override
    public void onButtonClick() {
        // Set to 0 on any validation failure in the Shopify branch so the button leaves its
        // loading state at the end.
        int valid = 1;
        if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
            String firstName = firstNameEditText.getText().toString();
            String lastName = lastNameEditText.getText().toString();
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            // Guest checkout skips the name and password checks but not the email check; phone is
            // never required on this path.
            if (((firstName.length() > 0) && (lastName.length() > 0) && (password.length() > 0)) || guestCheckout) {
                if (AppUtils.isValidEmail(email)) {
                    signUpCustomer(firstName, lastName, email, password);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
                    valid = 0;
                }
            } else {
                // The toast names the first empty field in the order first name, last name, email,
                // password; for example, both names filled with email and password empty gives the
                // email message.
                if (firstName.isEmpty())
                    Toast.makeText(this, getResources().getString(R.string.enter_your_first_name_message), Toast.LENGTH_LONG).show();
                else if (lastName.isEmpty())
                    Toast.makeText(this, getResources().getString(R.string.enter_your_last_name_message), Toast.LENGTH_LONG).show();
                else if (email.isEmpty())
                    Toast.makeText(this, getResources().getString(R.string.enter_your_email_message), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();
                valid = 0;
            }
            if (valid == 0)
                registerButton.resetState();
        } else if (AppConstants.STORE_PLATFORM.equals("StoreHippo")) {
            // StoreHippo requires email, password, first and last name to be non-empty; phone is
            // sent but not checked.
            if (!emailEditText.getText().toString().equalsIgnoreCase("") && !passwordEditText.getText().toString().equalsIgnoreCase("") &&
                    !firstNameEditText.getText().toString().equalsIgnoreCase("") && !lastNameEditText.getText().toString().equalsIgnoreCase("")) {
                registerUser();
            } else {
                Toast.makeText(this, getResources().getString(R.string.enter_all_fields_text), Toast.LENGTH_LONG).show();
            }
        } else{
            // Any other platform value shows the invalid-email message and starts no request.
            Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reruns the flow named by the tag given to showNoInternetDialog; other tags are ignored.
     */
    @Override
    public void onRetry(String type) {
        if (type.equals("Customer")) {
            registerUser();
        } else if (type.equals("ShopifyCustomer")) {
            signUpCustomer(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), emailEditText.getText().toString(), passwordEditText.getText().toString());
        }
    }
}
