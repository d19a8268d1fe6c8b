/*
 * Signs a customer in with email and password or through a Facebook or Google profile, then either
 * closes or, when opened from the cart, routes on to an address or order-summary screen. Email
 * login goes through attemptLogin, which uses CustomerAuth for one store platform and a JSON post
 * to the login API for any other. Social sign-ins fetch a profile and pass it to
 * loginWithSocialProfile, which exchanges it for a credential that CustomerAuth then uses.
 * onCreate must run setupGoogleSignIn before updateSocialButtons, and the Facebook callbackManager
 * is created only when a Facebook app id is configured. Offline attempts show a retry dialog whose
 * tag onRetry maps back to the matching flow.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.model.Order;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.data.prefs.PrefsStore;
import app.session.StoreSession;
import app.session.CustomerAuth;
import app.network.ApiClient;
import app.network.ApiCallback;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Callback;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.widget.buttonLoadingCircular.MyLoadingButton;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the login button's click listener and as the retry target of the no-internet dialog.
 */
public class LoginActivity extends LocalizationActivity implements MyLoadingButton.ButtonClickListener, AppUtils.RetryCallback {

    /**
     * Created in onCreate only when FACEBOOK_SDK_APPID is non-empty; every use is behind that same
     * check.
     */
    private CallbackManager callbackManager;

    private MyLoadingButton loginButton;
    private EditText emailField, passwordField;
    private FontTextView troubleText, forgotPasswordText, newUserText, newUserLinkText;
    private FontButton guestButton, registerButton;
    private RelativeLayout facebookLoginLayout, googleLoginLayout;
    private TextView loginWithLabel;
    private LinearLayout guestLinearLayout, registerView;

    /**
     * Replaced by a new dialog on each showProgressDialog call, so hideProgressDialog can only
     * dismiss the most recent one.
     */
    private AlertDialog progressDialog;
    private GoogleSignInClient googleSignInClient;

    /**
     * The "" default is overwritten in onCreate by the "source" intent extra; the value "cart"
     * switches on the post-login checkout routing and the guest and register buttons.
     */
    private String source = "";

    /**
     * Shows the button's error state, then returns it to idle after 2000 ms so the user can try
     * again.
     */
    private void resetLoginButton() {
        loginButton.showError();

        // A no-argument Handler binds to the calling thread's looper; the callers reach this
        // method through a main-looper post.
        new Handler().postDelayed(() -> {
            // The transparent icon is set only on API 21+, since getDrawable(int) needs that
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loginButton.setCloseIcon(getDrawable(R.color.transparent));
            }
            loginButton.resetState();
        }, 2000);
    }

    private void hideProgressDialog() {
        // Dismissing can throw when the dialog's window is already gone, so any exception is
        // logged and ignored.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupLoginButton() {
        // The cast fails when the background is not a GradientDrawable, and parseColor fails on a
        // malformed color string; either way the default background is kept.
        try {
            ((GradientDrawable)loginButton.getBackground()).setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            loginButton.setMyButtonClickListener(this);

            // The animation, icons and title are set only on API 21+, because getDrawable(int) is
            // used to load the icons.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                loginButton.setAnimationDuration(300)
                        .setDoneIcon(getDrawable(R.drawable.ic_done))
                        .setCloseIcon(getDrawable(R.drawable.ic_close))
                        .setTitle(getResources().getString(R.string.login_button_title))
                        .setTextColor(Color.WHITE)
                        .setLoaderColor(R.color.white);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadAppLogo() {
        try {
            // Loads only when a logo URL is configured; otherwise the image view keeps its layout
            // image.
            if (AppConstants.APP_LOGO_URL.length() > 0) {
                ImageView storeLogoImageView = (ImageView) findViewById(R.id.store_logo);
                // On a load failure Picasso shows ic_splash instead.
                PicassoProvider.getPicasso(this).load(AppConstants.APP_LOGO_URL).error(R.drawable.ic_splash).
                        into(storeLogoImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception ex) {

                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires a network connection; the platform string picks between the CustomerAuth flow and
     * the generic login API.
     */
    private void attemptLogin() {
        if (AppUtils.hasNetworkConnection(this)) {
            try {
                if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    loginShopify();
                } else {
                    loginWithApi();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        } else {
            // The empty tag makes onRetry fall through to its default branch, which calls
            // attemptLogin again.
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    /**
     * Drives the loading button rather than the progress dialog, then forwards to
     * CustomerAuth.login with the typed email and password.
     */
    private void loginShopify() {
        try {
            loginButton.showLoading();
            CustomerAuth.login(emailField.getText().toString(), passwordField.getText().toString(), new ApiCallback<UserSession>() {
                @Override
                public void onSuccess(UserSession data) {
                    // Saves the returned email and the typed password so onCreate can prefill the
                    // email field next time.
                    PrefsStore.putString("CustomerEmailPrefs", data.email);
                    PrefsStore.putString("CustomerPassword", passwordField.getText().toString());

                    // Clears the API cache before the session is rebuilt, so data cached for any
                    // earlier user is not served.
                    ApiClient.clearCache();
                    StoreSession.loginCustomer(LoginActivity.this);

                    // Rewards are synced only when a current user exists and at least one of the
                    // two rewards flags is on.
                    if (UserSession.getCurrentUser() != null && (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled)) {
                        ApiClient.syncRewards();
                    }

                    AnalyticsHelper.logLogin(LoginActivity.this);
                    AnalyticsTracker.sendAppSession(data.id);

                    // Cart routing: skipShippingAddress goes straight to the summary; otherwise a
                    // default address is copied onto the order and the summary opens; otherwise
                    // saved addresses open the address picker; with none, the new-address form
                    // opens.
                    if (source.equals("cart")) {
                        if (FeatureFlags.getCurrentOrder().skipShippingAddress) {
                            Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                            intent.putExtra("source", source);
                            startActivity(intent);
                        } else {
                            if (UserSession.getCurrentUser().defaultAddress != null) {
                                FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                                Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                                intent.putExtra("source", source);
                                startActivity(intent);
                            } else if (data.addressList.size() > 0) {
                                Intent intent = new Intent(LoginActivity.this, MyAddressActivity.class);
                                intent.putExtra("source", source);
                                startActivity(intent);
                            } else {
                                // The "New User" extra marks this as a user with no saved address.
                                Intent intent = new Intent(LoginActivity.this, NewAddressActivity.class);
                                intent.putExtra("userDetail", "New User");
                                intent.putExtra("source", source);
                                startActivity(intent);
                            }
                        }
                    }

                    // The next screen is started before this one finishes, and the 1500 ms delay
                    // leaves time for the success animation.
                    runOnUiThread(() -> {
                        loginButton.showSuccess();
                        new Handler().postDelayed(LoginActivity.this::finish, 1500);
                    });

                }

                @Override
                public void onError(String error) {
                    // Posts to the main looper so the button reset, toasts and field changes run
                    // on the UI thread whichever thread delivers the error.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        resetLoginButton();
                        try {
                            // The rate-limit message is shown only when the error text contains
                            // all three words; any other text, or a null error that makes contains
                            // throw, shows the invalid-credentials toast.
                            if (error.contains("login") && error.contains("attempt") && error.contains("limit")) {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_limit_exceeded_msg), Toast.LENGTH_LONG).show();


                            } else {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                        }

                        // The password is cleared after each failed attempt; the email is kept.
                        passwordField.setText("");

                        hideProgressDialog();
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the blocking progress dialog instead of the button animation; the JSON body carries
     * email, password and the app id.
     */
    private void loginWithApi() {
        showProgressDialog();

        JSONObject params = new JSONObject();
        try {
            params.put("email", emailField.getText().toString());
            params.put("password", passwordField.getText().toString());
            params.put("appid", AppConstants.APP_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A failed put only logs, so the request is still sent with whatever keys were added.
        ApiClient.post(AppConstants.BASE_API_URL+"/v1/login" ,params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // The dialog is hidden first so it is never left open, even if parsing the
                // response then throws.
                hideProgressDialog();

                try {

                    // Builds the current user from the response; a parse failure here jumps to the
                    // catch, which shows the error toast and keeps the screen open.
                    UserSession.initCurrentUserForLogin(data);

                    PrefsStore.putString("CustomerEmailPrefs", params.getString("email"));
                    PrefsStore.putString("CustomerPassword", passwordField.getText().toString());

                    // Unlike the CustomerAuth path, this routing has no skipShippingAddress branch
                    // and reads the address list from the current user.
                    if (source.equals("cart")) {
                        if (UserSession.getCurrentUser().defaultAddress != null) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                            Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                            intent.putExtra("source", source);
                            startActivity(intent);
                        } else if (UserSession.getCurrentUser().addressList.size() > 0) {
                            Intent intent = new Intent(LoginActivity.this, MyAddressActivity.class);
                            intent.putExtra("source", source);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(LoginActivity.this, NewAddressActivity.class);
                            intent.putExtra("userDetail", "New User");
                            intent.putExtra("source", source);
                            startActivity(intent);
                        }
                    }

                    // Runs whether or not a cart screen was started, so a non-cart login just
                    // returns to the previous screen.
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
                }
            }

            // Any API failure shows a popup; confirming it closes the login screen, while
            // cancelling leaves it open.
            @Override
            public void onError(String error) {
                hideProgressDialog();
                PopupDialogs popupDialogs = new PopupDialogs();
                popupDialogs.showBasicPopup(LoginActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.login_error_message));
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
    }

    /**
     * Builds a new dialog on each call from the progress-popup layout, inflated without a parent.
     */
    private void showProgressDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View customView = inflater.inflate(R.layout.template_progress_popup, null,
                    false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            alertDialogBuilder.setView(customView);
            // Not cancelable, so back presses and outside taps can't dismiss it while a request is
            // in flight; only hideProgressDialog closes it.
            alertDialogBuilder.setCancelable(false);

            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks are ordered: empty email, then empty password, then email format; only the first
     * failing check shows a toast. Example: email "" and password "x" shows the enter-email
     * message and returns false. True means attemptLogin has been called.
     */
    private boolean validateInputs() {
        boolean val = false;
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        if (email.isEmpty()) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.enter_your_email_message), Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
        } else {
            attemptLogin();
            val = true;
        }

        return val;
    }

    /**
     * Sets the social buttons' backgrounds and visibility from the two login flags; the label is
     * only ever made visible here, never hidden.
     */
    public void updateSocialButtons() {
        // With both enabled, half-width backgrounds are used and visibility is left as set
        // earlier, so the Google button shows only if setupGoogleSignIn found a client id.
        if (FeatureFlags.fbLoginEnabled && FeatureFlags.googleLoginEnabled) {
            loginWithLabel.setVisibility(View.VISIBLE);
            facebookLoginLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.fb_half_background));
            googleLoginLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.google_half_background));
        } else {
            // With one or neither enabled, the two blocks below combine: only Facebook leaves
            // Facebook shown, only Google leaves Google shown, and neither hides both.
            facebookLoginLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fb_button));
            googleLoginLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_google_button));
            if (FeatureFlags.fbLoginEnabled && !FeatureFlags.googleLoginEnabled) {
                loginWithLabel.setVisibility(View.VISIBLE);
                googleLoginLayout.setVisibility(View.GONE);
                facebookLoginLayout.setVisibility(View.VISIBLE);
            } else {
                facebookLoginLayout.setVisibility(View.GONE);
            }

            if (!FeatureFlags.fbLoginEnabled && FeatureFlags.googleLoginEnabled) {
                loginWithLabel.setVisibility(View.VISIBLE);
                googleLoginLayout.setVisibility(View.VISIBLE);
                facebookLoginLayout.setVisibility(View.GONE);
            } else {
                googleLoginLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook results are forwarded only when callbackManager was created, which happens only
        // for a non-empty Facebook app id.
        if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // 101 is the request code used for the Google sign-in intent
        if (requestCode == 101) {
            // getResult throws ApiException when sign-in failed or was cancelled; that case is
            // only logged and the screen stays as is.
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);
                loginWithSocialProfile(account.getEmail(), account.getGivenName(), account.getFamilyName());
            } catch (ApiException e) {
                Log.d("Google signIn... failed", "code=" + e.getStatusCode());
            }
        }
        // Runs after both handlers, so the superclass still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Sets up the views and theme colors, chooses which buttons show from the platform, source and
     * flags, prefills the saved email, and configures both social logins.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailField = (EditText) findViewById(R.id.email_edittext);
        emailField.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        passwordField = (EditText) findViewById(R.id.user_password);
        registerButton = (FontButton) findViewById(R.id.reg_button);
        registerButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        guestButton = (FontButton) findViewById(R.id.guest_button);
        guestButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        forgotPasswordText = (FontTextView) findViewById(R.id.forgot_password_text);
        newUserLinkText = (FontTextView) findViewById(R.id.newuser_textview);
        newUserText = (FontTextView) findViewById(R.id.new_user);
        guestLinearLayout = (LinearLayout) findViewById(R.id.linear);

        troubleText = (FontTextView) findViewById(R.id.having_trouble_text);
        loginButton = (MyLoadingButton) findViewById(R.id.login_button);
        facebookLoginLayout = (RelativeLayout) findViewById(R.id.btnFbLogin);
        loginWithLabel = (TextView) findViewById(R.id.tvLogInWithLabel);
        googleLoginLayout = (RelativeLayout) findViewById(R.id.btnGoogleLogin);
        registerView = (LinearLayout) findViewById(R.id.llRegisterView);

        // Firebase is initialized here, before Google sign-in is configured below.
        FirebaseApp.initializeApp(this);

        setupLoginButton();

        // Read after setupLoginButton but before the cart check and the click listeners that use
        // it.
        source = getIntent().getStringExtra("source");

        newUserLinkText.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
        forgotPasswordText.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
        registerButton.setTextColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        guestButton.setTextColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        // One drawable instance backs all three views, so the corner radius set after the two
        // buttons receive it applies to them too.
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(3, Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        guestButton.setBackground(shape);
        registerButton.setBackground(shape);
        shape.setCornerRadius(124f);
        registerView.setBackground(shape);

        passwordField.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        // Forgot-password and trouble links are shown only when STORE_PLATFORM equals the same
        // value attemptLogin checks.
        if (!AppConstants.STORE_PLATFORM.equals("Shopify")) {
            forgotPasswordText.setVisibility(View.GONE);
            troubleText.setVisibility(View.GONE);
        } else {
            forgotPasswordText.setVisibility(View.VISIBLE);
            troubleText.setVisibility(View.VISIBLE);
        }

        // Opens password reset with an empty source, so the cart context is not carried over, and
        // closes this screen.
        forgotPasswordText.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
            intent.putExtra("source", "");
            startActivity(intent);
            finish();

        });

        // From the cart with guest checkout enabled, the register and guest buttons replace the
        // new-user link and register row, and the keyboard starts hidden.
        if (source.equalsIgnoreCase("cart") && FeatureFlags.guestCheckoutEnabled) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            registerButton.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            newUserLinkText.setVisibility(View.GONE);
            newUserText.setVisibility(View.GONE);
            registerView.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            newUserLinkText.setVisibility(View.VISIBLE);
            newUserText.setVisibility(View.VISIBLE);
            registerView.setVisibility(View.VISIBLE);
        }

        // A saved email is prefilled and focus moves to the password field; an empty value leaves
        // the form blank.
        try {
            if (PrefsStore.getString("CustomerEmailPrefs").length() > 0) {
                emailField.setText(PrefsStore.getString("CustomerEmailPrefs"));
                emailField.setTypeface(AppConstants.TYPEFACE_DEFAULT);
                passwordField.requestFocus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any editor action validates and may start a login; returning false lets the default IME
        // handling run as well.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            validateInputs();
            return false;
        });

        // An order with a non-empty web checkout URL opens checkout and keeps this screen;
        // otherwise the register screen opens and this screen closes.
        guestButton.setOnClickListener(v -> {
            Order currentOrder = FeatureFlags.getCurrentOrder();
            if (currentOrder != null && currentOrder.shopifyWebCheckoutURL != null && currentOrder.shopifyWebCheckoutURL.length() > 0){
                NavigationHelper.openCheckout(currentOrder,LoginActivity.this,false);
                return;
            }
            NavigationHelper.openRegister(LoginActivity.this,false,true,source);
            finish();
        });

        // The two register flags passed here differ from those of the new-user link and register
        // button below.
        guestLinearLayout.setOnClickListener(view -> {
            NavigationHelper.openRegister(LoginActivity.this,false,false,source);
            finish();
        });

        newUserLinkText.setOnClickListener(view -> {
            NavigationHelper.openRegister(LoginActivity.this,true,false,source);
            finish();
        });

        registerButton.setOnClickListener(view -> {
            NavigationHelper.openRegister(LoginActivity.this,true,false,source);
            finish();
        });

        loadAppLogo();
        AppUtils.setupToolbarWithTitle(LoginActivity.this, getResources().getString(R.string.title_activity_login));

        // startFacebookLogin does nothing when no Facebook app id is set, so this listener is
        // harmless in that case.
        facebookLoginLayout.setOnClickListener(view -> startFacebookLogin());

        // The SDK is fully initialized and callbackManager created only with an app id; both are
        // needed before startFacebookLogin and onActivityResult use them.
        if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
            FacebookSdk.fullyInitialize();
            callbackManager = CallbackManager.Factory.create();
        }

        // Must come before updateSocialButtons, which relies on the Google button visibility set
        // here.
        setupGoogleSignIn();
        updateSocialButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Login", this);
    }

    public void setupGoogleSignIn() {
        // Needs both the flag and a non-empty client id; without them no client or click handler
        // is set and the button keeps its prior visibility.
        if (FeatureFlags.googleLoginEnabled && FeatureFlags.google_client_id != null && !FeatureFlags.google_client_id.isEmpty()) {
            googleLoginLayout.setVisibility(View.VISIBLE);
            // Requests an ID token for the configured client id and the account email, which
            // loginWithSocialProfile needs.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(FeatureFlags.google_client_id)
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, gso);
            googleLoginLayout.setOnClickListener(view -> startGoogleSignIn());
        }
    }

    /**
     * Reached from the Google button, or from onRetry after the no-internet dialog opened here, so
     * the client already exists.
     */
    public void startGoogleSignIn() {
        if (AppUtils.hasNetworkConnection(this)) {
            // Request code 101 is what onActivityResult matches to handle the result.
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 101);
        } else {
            AppUtils.showNoInternetDialog(this, this, "LoginWithGoogle");
        }
    }

    /**
     * Runs only with a Facebook app id and a connection, and only if one of the two checked
     * Facebook apps is installed; otherwise it shows a toast.
     */
    public void startFacebookLogin() {
        if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
            if (AppUtils.hasNetworkConnection(this)) {
                if (AppUtils.isPackageInstalled(this, "com.facebook.katana") || AppUtils.isPackageInstalled(this, "com.facebook.lite")) {
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                    // The result arrives through onActivityResult forwarding into callbackManager,
                    // which then calls this callback.
                    LoginManager.getInstance().registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    AccessToken accessToken = loginResult.getAccessToken();
                                    handleFacebookToken(accessToken);
                                }

                                @Override
                                public void onCancel() {

//                                Indicates the user cancelled the login process.
                                }

                                @Override
                                public void onError(FacebookException exception) {

//                                Indicates an error occurred during the login process.
                                }
                            });
                } else {
                    Toast.makeText(this, getResources().getString(R.string.str_fb_not_available), Toast.LENGTH_LONG).show();
                }
            } else {
                AppUtils.showNoInternetDialog(this, this, "LoginWithFb");
            }
        }
    }

    /**
     * On failed validation the button is reset at once, since no request was sent.
     */
    @Override
    public void onButtonClick() {
        if (!validateInputs()) {
            loginButton.resetState();
        }
    }

    /**
     * Fetches the signed-in user's profile fields asynchronously and passes name and email on to
     * loginWithSocialProfile.
     */
    private void handleFacebookToken(AccessToken token) {
        // getString throws when a field is absent, for example an account with no email, and that
        // shows the login-error toast.
        GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
            try {
                String first_name = object.getString("first_name");
                String last_name = object.getString("last_name");
                String email = object.getString("email");
                loginWithSocialProfile(email, first_name, last_name);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
            }
        });

        // Only first_name, last_name and email are read from the response; id and picture are
        // requested but unused here.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,picture.width(200)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shared by the Google and Facebook paths: posts the profile to the social login endpoint,
     * then uses the returned "data" value as the password for CustomerAuth.login.
     */
    private void loginWithSocialProfile(String email, String firstname, String lastname) {
        showProgressDialog();
        JSONObject params = new JSONObject();
        JSONObject header = new JSONObject();

        // The app id goes in the query string, and the Authorization header is derived from this
        // same URL, so the two must match.
        String url = AppConstants.BASE_API_URL + "/v4/login/fb" + "?appid=" + AppConstants.APP_ID;
        try {
            header.put("Content-Type", "application/json");
            // The authorization header is the hex-encoded hash of the request URL
            header.put("Authorization", AppUtils.toHex(AppUtils.sha256(url)));
            params.put("firstname", firstname);
            params.put("lastname", lastname);
            params.put("email", email);

        } catch (JSONException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // A failed header or body put only logs, so the post still goes out with whatever was
        // built.
        ApiClient.post(url, header, params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A response without a "data" string throws here and is handled by the catch
                    // below.
                    CustomerAuth.login(params.getString("email"), response.getString("data"), new ApiCallback<UserSession>() {
                        @Override
                        public void onSuccess(UserSession data) {
                            hideProgressDialog();

                            PrefsStore.putString("CustomerEmailPrefs", data.email);
                            // The exchanged credential is stored as the saved password, in the
                            // same slot the email flow uses.
                            PrefsStore.putString("CustomerPassword", response.optString("data"));

                            ApiClient.clearCache();
                            StoreSession.loginCustomer(LoginActivity.this);

                            if (UserSession.getCurrentUser() != null && (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled)) {
                                ApiClient.syncRewards();
                            }

                            AnalyticsHelper.logLogin(LoginActivity.this);
                            AnalyticsTracker.sendAppSession(data.id);

                            // Same cart routing as loginShopify: skip flag, then default address,
                            // then saved addresses, then the new-address form.
                            if (source.equals("cart")) {
                                if (FeatureFlags.getCurrentOrder().skipShippingAddress) {
                                    Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                                    intent.putExtra("source", source);
                                    startActivity(intent);
                                } else {
                                    if (UserSession.getCurrentUser().defaultAddress != null) {
                                        FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                                        Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                                        intent.putExtra("source", source);
                                        startActivity(intent);
                                    } else if (data.addressList.size() > 0) {
                                        Intent intent = new Intent(LoginActivity.this, MyAddressActivity.class);
                                        intent.putExtra("source", source);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(LoginActivity.this, NewAddressActivity.class);
                                        intent.putExtra("userDetail", "New User");
                                        intent.putExtra("source", source);
                                        startActivity(intent);
                                    }
                                }
                            }

                            runOnUiThread(() -> {
                                loginButton.showSuccess();
                                new Handler().postDelayed(LoginActivity.this::finish, 1500);
                            });

                        }

                        @Override
                        public void onError(String error) {
                            // Hidden here and again inside the posted task; the second call is a
                            // no-op when already dismissed.
                            hideProgressDialog();

                            // Uses the same main-looper post and error-text check as the email
                            // flow.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                resetLoginButton();
                                try {
                                    if (error.contains("login") && error.contains("attempt") && error.contains("limit")) {
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_limit_exceeded_msg), Toast.LENGTH_LONG).show();

                                    } else {
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();

                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                                }

                                passwordField.setText("");
                                hideProgressDialog();
                            });
                        }
                    });
                } catch (JSONException e) {
                    // Posted to the UI thread so the dialog and toast are handled there.
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
                    });
                }
            }

            // Failure of the social login post shows a popup; confirming it closes the screen.
            @Override
            public void onError(String error) {
                hideProgressDialog();
                PopupDialogs popupDialogs = new PopupDialogs();
                popupDialogs.showBasicPopup(LoginActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.login_error_message));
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
    }

    /**
     * The tags match those this class passes to showNoInternetDialog; "" or any other tag retries
     * the email login.
     */
    @Override
    public void onRetry(String action) {
        if (action.equals("LoginWithFb")) {
            startFacebookLogin();
        } else if (action.equals("LoginWithGoogle")) {
            startGoogleSignIn();
        } else {
            attemptLogin();
        }
    }
}
