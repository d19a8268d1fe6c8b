/*
 * Signs a customer in on a login screen, either with email and password or through Facebook or
 * Google, and then sends them on to the next screen. bindViews styles the inflated layout, wires
 * its listeners and decides which buttons show. A password login runs validateAndLogin, then
 * performLogin, then loginShopify or loginWithApi depending on AppConstants.STORE_PLATFORM. Social
 * sign-ins arrive through onActivityResult or the Facebook callback and meet in
 * loginWithSocialAccount. The page kept in source picks where a successful login goes, and offline
 * attempts come back through onRetry with an action tag.
 */
package app.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.model.Order;
import app.core.data.prefs.PrefsStore;
import app.session.StoreSession;
import app.session.CustomerAuth;
import app.network.ApiClient;
import app.network.ApiCallback;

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
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Callback;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.ResetPasswordActivity;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.utils.NavigationHelper;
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

public class LoginFragment extends Fragment implements MyLoadingButton.ButtonClickListener, AppUtils.RetryCallback {

    private EditText emailField;
    private EditText passwordField;
    private FontButton registerButton;
    private MyLoadingButton loginButton;
    private LinearLayout continueLayout;
    private FontButton guestButton;
    private FontTextView newUserTextView, newUserLabel,forgotPasswordText,havingTroubleText;
    /**
     * Created in bindViews only when a Facebook app id is configured; loginWithFacebook and
     * onActivityResult use it only under that same non-empty check.
     */
    private CallbackManager facebookCallbackManager;
    private RelativeLayout facebookButton;
    private TextView loginWithLabel;
    private RelativeLayout googleButton;
    /**
     * Blocking dialog for the API and social logins; each showProgressDialog call replaces the
     * reference, and dismissProgressDialog closes the latest one.
     */
    private AlertDialog progressDialog;
    /**
     * Built only by setupGoogleLogin when Google login is enabled with a client id;
     * loginWithGoogle relies on it, and the Google button gets its click listener only in that
     * same case.
     */
    private GoogleSignInClient googleSignInClient;
    private LinearLayout registerView;
    Context context;
    Activity activity;
    View rootView;
    /**
     * Name of the page that opened this screen, "" when none was given; compared with "cart" and
     * AppConstants.BOTTOM_BAR_MY_ACCOUNT to choose the register buttons and the navigation after
     * login.
     */
    private String source = "";
    /**
     * Assigned only by newInstance and not written to the arguments bundle, so a fragment built
     * any other way holds null here.
     */
    MainFragment navigator;
    Toolbar toolbar;


    /**
     * Runs once per view creation from onCreateView, after onCreate has set context and activity,
     * which the listeners and styling below need.
     */
    private void bindViews(View v){

        emailField = v.findViewById(R.id.email_edittext);
        emailField.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        passwordField = v.findViewById(R.id.user_password);
        registerButton = v.findViewById(R.id.reg_button);
        guestButton = v.findViewById(R.id.guest_button);
        registerButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        guestButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        forgotPasswordText = v.findViewById(R.id.forgot_password_text);
        newUserTextView = v.findViewById(R.id.newuser_textview);
        newUserLabel = v.findViewById(R.id.new_user);
        continueLayout = v.findViewById(R.id.linear);
        havingTroubleText = v.findViewById(R.id.having_trouble_text);
        loginButton = v.findViewById(R.id.login_button);
        facebookButton = (RelativeLayout) v.findViewById(R.id.btnFbLogin);
        loginWithLabel = v.findViewById(R.id.tvLogInWithLabel);
        googleButton = v.findViewById(R.id.btnGoogleLogin);
        registerView = v.findViewById(R.id.llRegisterView);

        // Firebase is initialized with the fragment's context each time the view is built.
        FirebaseApp.initializeApp(context);

        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        //Sets the action and style for user login, when the user taps Login button.
        loginButton();

        newUserTextView.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
        forgotPasswordText.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
        registerButton.setTextColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        guestButton.setTextColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        // One drawable instance backs the guest button, the register button and the register view,
        // so the corner radius set afterwards also rounds the two buttons.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(3,Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        guestButton.setBackground(gradientDrawable);
        registerButton.setBackground(gradientDrawable);
        gradientDrawable.setCornerRadius(124);
        registerView.setBackground(gradientDrawable);
        passwordField.setTypeface(AppConstants.TYPEFACE_DEFAULT);


        // The forgot-password link and the trouble text appear only when the store platform string
        // is exactly "Shopify".
        if (AppConstants.STORE_PLATFORM.equals("Shopify")){
            forgotPasswordText.setVisibility(View.VISIBLE);
            havingTroubleText.setVisibility(View.VISIBLE);
        }else{
            forgotPasswordText.setVisibility(View.GONE);
            havingTroubleText.setVisibility(View.GONE);
        }

        forgotPasswordText.setOnClickListener(v1 -> {
            Intent intent = new Intent(context, ResetPasswordActivity.class);
            intent.putExtra("source","LoginFragment");
            startActivity(intent);
        });

        //Hide / Show Register button.
        if (source.equalsIgnoreCase("cart") && FeatureFlags.guestCheckoutEnabled){
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            registerButton.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            newUserTextView.setVisibility(View.GONE);
            newUserLabel.setVisibility(View.GONE);
            registerView.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            newUserTextView.setVisibility(View.VISIBLE);
            newUserLabel.setVisibility(View.VISIBLE);
            registerView.setVisibility(View.VISIBLE);
        }

        // Prefills the email saved by the last successful login and moves focus to the password;
        // any exception from the preference read is printed and the field stays empty.
        try {
            if(PrefsStore.getString("CustomerEmailPrefs").length() > 0){
                emailField.setText(PrefsStore.getString("CustomerEmailPrefs"));
                emailField.setTypeface(AppConstants.TYPEFACE_DEFAULT);
                passwordField.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An editor action on the password field submits the form; returning false lets the
        // default IME handling still run.
        passwordField.setOnEditorActionListener((v12, actionId, event) -> {
            validateAndLogin();
            return false;
        });


        // If a current order has a non-empty web checkout URL, the guest goes straight to
        // checkout; a null order or an empty URL opens registration with the arguments false,
        // true.
        guestButton.setOnClickListener(v12 -> {
            //Skipping registration ...
            Order currentOrder = FeatureFlags.getCurrentOrder();
            if (currentOrder != null) {
                String checkoutUrl = currentOrder.shopifyWebCheckoutURL;
                if ( checkoutUrl != null && checkoutUrl.length() > 0) {
                    NavigationHelper.openCheckout(currentOrder,context,false);
                }else{
                    NavigationHelper.openRegister(context,false,true,source);
                }
            } else {
                NavigationHelper.openRegister(context,false,true,source);
            }
        });

        // The continue area and the two register entries below all open registration with the same
        // source, differing only in the flag pair passed.
        continueLayout.setOnClickListener(v13 -> NavigationHelper.openRegister(context,false,false,source));

        newUserTextView.setOnClickListener(v13 -> NavigationHelper.openRegister(context,true,false,source));

        registerButton.setOnClickListener(v14 -> NavigationHelper.openRegister(context,true,false,source));

        // Loads the Store logo on the Login page (only if it is available).
        loadStoreLogo();

        facebookButton.setOnClickListener(view -> loginWithFacebook());

        // The Facebook SDK is set up only with a non-empty app id; otherwise the callback manager
        // stays null.
        if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
            FacebookSdk.fullyInitialize();
            facebookCallbackManager = CallbackManager.Factory.create();
        }

        //To check google login option is enable / disable
        setupGoogleLogin();
        // Called after setupGoogleLogin because it may hide the Google button that setup made
        // visible.
        updateSocialButtons();
    }

    /**
     * Styles the loading login button and registers this fragment as its click listener.
     */
    private void loginButton() {
        try {
            // The background is assumed to be a GradientDrawable; a failed cast is printed and the
            // layout's own colour stays.
            GradientDrawable shape = (GradientDrawable) loginButton.getBackground();
            shape.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Taps then reach onButtonClick, which validates and logs in.
            loginButton.setMyButtonClickListener(this);

            // Context.getDrawable(int) needs API 21, so the icons, title and colours are set only
            // from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loginButton
                        .setAnimationDuration(300)
                        .setDoneIcon(context.getDrawable(R.drawable.ic_done))
                        .setCloseIcon(context.getDrawable(R.drawable.ic_close))
                        .setTitle(getResources().getString(R.string.login_button_title))
                        .setTextColor(Color.WHITE)
                        .setLoaderColor(R.color.white);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the store logo from AppConstants.APP_LOGO_URL into the store_logo view through
     * Picasso, falling back to ic_splash if loading fails; an empty URL leaves the layout's image
     * untouched.
     */
    private void loadStoreLogo() {
        try {
            if (AppConstants.APP_LOGO_URL.length() > 0) {
                // Looked up through rootView, which onCreateView assigns before bindViews runs.
                ImageView logoView = rootView.findViewById(R.id.store_logo);
                PicassoProvider.getPicasso(context)
                        .load(AppConstants.APP_LOGO_URL)
                        .error(R.drawable.ic_splash)
                        .into(logoView, new Callback() {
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


    // Logins the user upon tapping the Login button, uses Shopify or other platforms directly.
    private void performLogin() {
        // Without a connection, the dialog gets action tag "", which onRetry sends back here
        // through its final else branch.
        if (AppUtils.hasNetworkConnection(context)) {
            try {
                if (AppConstants.STORE_PLATFORM.equals("Shopify"))
                    loginShopify();
                else
                    loginWithApi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showNoInternetDialog(activity, this, "");
        }
    }

    // Logs the user in on Shopify stores.
    private void loginShopify() {
        // Shows the button's loader, then logs in through CustomerAuth with the typed email and
        // password.
        try {
            loginButton.showLoading();
            CustomerAuth.login(emailField.getText().toString(), passwordField.getText().toString(),
                    new ApiCallback<UserSession>() {
                @Override
                public void onSuccess(UserSession user) {
                    // The email and password are stored so the next visit can prefill the email
                    // field.
                    PrefsStore.putString("CustomerEmailPrefs", user.email);
                    PrefsStore.putString("CustomerPassword",passwordField.getText().toString());
                    // The API cache is cleared before StoreSession records the customer, so later
                    // requests are not served from data cached before login.
                    ApiClient.clearCache();
                    StoreSession.loginCustomer(context);


                    // Rewards sync runs only with a current user and either the rewardify or the
                    // flits flag on.
                    if (UserSession.getCurrentUser()!=null) {
                        if (FeatureFlags.rewardifyFlagEnabled ||FeatureFlags.flitsEnabled) {
                            ApiClient.syncRewards();
                        }
                    }
                    AnalyticsHelper.logLogin(context);
                    AnalyticsTracker.sendAppSession(user.id);
                    // Cart flow routing: skipShippingAddress goes straight to the order summary;
                    // otherwise a default address is copied onto the order before the summary;
                    // otherwise saved addresses open the address list; with none, the new-address
                    // screen opens marked "New User".
                    if(source.equals("cart")){
                        if (FeatureFlags.getCurrentOrder().skipShippingAddress) {
                            Intent in = new Intent(context, OrderSummaryActivity.class);
                            in.putExtra("source",source);
                            startActivity(in);
                        } else if (UserSession.getCurrentUser().defaultAddress != null) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                            Intent i = new Intent(context, OrderSummaryActivity.class);
                            i.putExtra("source",source);
                            startActivity(i);
                        } else if (user.addressList.size() > 0) {
                            Intent i = new Intent(context, MyAddressActivity.class);
                            i.putExtra("source",source);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(context, NewAddressActivity.class);
                            i.putExtra("userDetail", "New User");
                            i.putExtra("source",source);
                            startActivity(i);
                        }
                    }

                    // The account tab swaps to the account view; any other source shows the
                    // success state on the button, posted to the UI thread through the activity.
                    if (source.equalsIgnoreCase(AppConstants.BOTTOM_BAR_MY_ACCOUNT)){
                        navigator.showAccount();
                    }else{
                        activity.runOnUiThread(()->{
                            loginButton.showSuccess();
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    // Error handling is posted to the main looper because it touches views and
                    // toasts.
                    new Handler(Looper.getMainLooper()).post(()-> {
                        resetLoginButton();
                        try {
                            // The limit message needs all three words, so "login attempt limit
                            // exceeded" gives it, while "invalid password" gives the
                            // invalid-credentials message; a null error throws inside the try and
                            // also ends in the invalid-credentials toast.
                            if (error.contains("login") && error.contains("attempt") && error.contains("limit"))
                                Toast.makeText(context, getResources().getString(R.string.login_limit_exceeded_msg), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                        }

                        // The password is cleared after every failure; dismissProgressDialog does
                        // nothing here unless a dialog was left showing.
                        passwordField.setText("");
                        dismissProgressDialog();
                    });
                    }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logins the user upon entering an email ID and password if the Store platform is not Shopify.
    private void loginWithApi() {
        // Non-Shopify login: shows the blocking dialog and posts email, password and app id as
        // JSON to the /v1/login endpoint of BASE_API_URL.
        showProgressDialog();
        JSONObject params = new JSONObject();
        try {
            params.put("email", emailField.getText().toString());
            params.put("password", passwordField.getText().toString());
            params.put("appid", AppConstants.APP_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(AppConstants.BASE_API_URL + "/v1/login", params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                dismissProgressDialog();
                try {
                    // The session is built from the response before the email is stored; the email
                    // is read back from the request parameters, not from the response.
                    UserSession.initCurrentUserForLogin(response);
                    PrefsStore.putString("CustomerEmailPrefs", params.getString("email"));
                    PrefsStore.putString("CustomerPassword",passwordField.getText().toString());

                    // Same cart routing as the Shopify path, except there is no
                    // skipShippingAddress check here.
                    if (source.equals("cart")) {
                        if (UserSession.getCurrentUser().defaultAddress != null) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                            Intent i = new Intent(context, OrderSummaryActivity.class);
                            i.putExtra("source",source);
                            startActivity(i);
                        } else if (UserSession.getCurrentUser().addressList.size() > 0) {
                            Intent i = new Intent(context, MyAddressActivity.class);
                            i.putExtra("source",source);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(context, NewAddressActivity.class);
                            i.putExtra("userDetail", "New User");
                            i.putExtra("source",source);
                            startActivity(i);
                        }
                    }
                    if (source.equalsIgnoreCase(AppConstants.BOTTOM_BAR_MY_ACCOUNT))
                        navigator.showAccount();
                } catch(Exception e){
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void onError(String error) {
                dismissProgressDialog();
                // The popup only informs; both callbacks are empty, so confirming or cancelling
                // just closes it.
                PopupDialogs popupDialogs = new PopupDialogs();
                popupDialogs.showBasicPopup(activity, getResources().getString(R.string.title_message_text), getResources().getString(R.string.login_error_message));
                popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                    }
                });
            }
        });
    }

    /**
     * Inflates the progress template into a dialog that cannot be cancelled, so the user cannot
     * dismiss it while the request runs; failures are printed and no dialog appears.
     */
    private void showProgressDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            progressDialogBuilder.setView(view);
            progressDialogBuilder.setCancelable(false);
            progressDialog = progressDialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Validations for email and password fields before attempting to login.
    private boolean validateAndLogin() {
        // Checks run in order: empty email, empty password, badly formed email, so an empty email
        // with an empty password shows only the email message.
        String userEmailField = emailField.getText().toString();
        String userPasswordField = passwordField.getText().toString();

        if (userEmailField.isEmpty()){
            Toast.makeText(context, getResources().getString(R.string.enter_your_email_message), Toast.LENGTH_LONG).show();
        } else if (userPasswordField.isEmpty()){
            Toast.makeText(context, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isValidEmail(userEmailField)) {
            Toast.makeText(context, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
        } else {
            // True means a login was started, not that it succeeded; the result arrives later
            // through the callbacks.
            performLogin();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook results are forwarded to the callback manager under the same app-id check that
        // created it.
        if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // 101 is the request code loginWithGoogle passes to startActivityForResult.
        if (requestCode == 101) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; that is only
                // logged with its status code, and nothing is shown to the user.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                   String email = account.getEmail();
                   String firstname = account.getGivenName();
                   String lastname = account.getFamilyName();
                   // The Google account's email and names go to the same backend social login used
                   // for Facebook.
                   loginWithSocialAccount(email, firstname, lastname);
            } catch (ApiException e) {
                Log.d("Google signIn... failed", "code=" + e.getStatusCode());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // context and activity are captured here for bindViews and the callbacks; source is
        // restored from the "Page" argument that newInstance also writes.
        activity = getActivity();
        context = getContext();
        if (getArguments() != null)
            source = getArguments().getString("Page", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_login, container, false);
        // rootView must be set before bindViews, because loadStoreLogo finds the logo through it.
        rootView = v;
        bindViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Whenever a session already exists and a navigator was supplied, the fragment switches to
        // the account view, so returning here after logging in leaves the login form.
        AnalyticsHelper.trackScreen("My Account",activity);
        //If no user session exists, stays on Login screen
        if (UserSession.getCurrentUser()!=null && navigator != null){
            navigator.showAccount();
        }
    }

    /**
     * Shows the error state, then after 2000 ms clears the close icon (Lollipop and later) and
     * resets the button; new Handler() binds to the calling thread's looper, and both callers post
     * here on the main looper.
     */
    private void resetLoginButton() {
        loginButton.showError();
        new Handler().postDelayed(()->{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                loginButton.setCloseIcon(context.getDrawable(R.color.transparent));
            loginButton.resetState();
        },2000);
    }

    public void updateSocialButtons(){
        // With both providers enabled, the label shows and each button gets a half-width
        // background; visibility is left as set earlier, so the Google button shows only if
        // setupGoogleLogin found a client id.
        if (FeatureFlags.fbLoginEnabled && FeatureFlags.googleLoginEnabled){
            loginWithLabel.setVisibility(View.VISIBLE);
            facebookButton.setBackground(ContextCompat.getDrawable(context, R.drawable.fb_half_background));
            googleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.google_half_background));
        } else {
            // Facebook only: the first branch shows Facebook and hides Google, and the second
            // check's else keeps Google hidden. Google only: the first else hides Facebook, and
            // the second check shows Google. Neither: both end hidden and the label keeps its
            // layout visibility.
            facebookButton.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_fb_button));
            googleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_google_button));
            if (FeatureFlags.fbLoginEnabled && !FeatureFlags.googleLoginEnabled){
                loginWithLabel.setVisibility(View.VISIBLE);
                googleButton.setVisibility(View.GONE);
                facebookButton.setVisibility(View.VISIBLE);
            } else
                facebookButton.setVisibility(View.GONE);

            if (!FeatureFlags.fbLoginEnabled && FeatureFlags.googleLoginEnabled){
                loginWithLabel.setVisibility(View.VISIBLE);
                googleButton.setVisibility(View.VISIBLE);
                facebookButton.setVisibility(View.GONE);
            } else
                googleButton.setVisibility(View.GONE);
        }
    }

    /**
     * The page goes into both the field and the arguments so onCreate can restore it; the
     * navigator is kept only in the field.
     */
    public static LoginFragment newInstance(String page, MainFragment navigator){
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.source = page;
        args.putString("Page",page);
        fragment.setArguments(args);
        fragment.navigator = navigator;
        return fragment;
    }

//Google Login methods...
    public void setupGoogleLogin(){
        // Requires the Google flag and a non-empty client id; the options ask for an ID token for
        // that client plus the email address.
        if (FeatureFlags.googleLoginEnabled && FeatureFlags.google_client_id != null && !FeatureFlags.google_client_id.isEmpty()) {
            googleButton.setVisibility(View.VISIBLE);
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(FeatureFlags.google_client_id)
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(context, options);

            googleButton.setOnClickListener(view -> loginWithGoogle());
        }
    }

    public void loginWithGoogle(){
        // Starts the Google sign-in activity with request code 101, handled in onActivityResult;
        // offline, the dialog is tagged "LoginWithGoogle" for onRetry.
        if (AppUtils.hasNetworkConnection(context))
            startActivityForResult(googleSignInClient.getSignInIntent(), 101);
        else
            AppUtils.showNoInternetDialog(activity, this, "LoginWithGoogle");
    }


    public void loginWithFacebook() {
        // Does nothing when no Facebook app id is configured; otherwise it needs a connection and
        // one of the two listed packages installed, else a toast or the no-internet dialog tagged
        // "LoginWithFb".
        if (AppConstants.FACEBOOK_SDK_APPID.length() > 0) {
            if (AppUtils.hasNetworkConnection(context)) {
                if (AppUtils.isPackageInstalled(context, "com.facebook.katana") || AppUtils.isPackageInstalled(context, "com.facebook.lite")) {
                    // Asks for email and public_profile read permissions; the callback registered
                    // next receives the result once onActivityResult forwards it to the callback
                    // manager.
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                    LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();
                            // Only success continues; cancel and error are ignored, and the screen
                            // stays as it is.
                            loginWithFacebookToken(accessToken);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                        }
                    });
                } else
                    Toast.makeText(context, getResources().getString(R.string.str_fb_not_available), Toast.LENGTH_LONG).show();
            } else
                AppUtils.showNoInternetDialog(activity, this, "LoginWithFb");
        }
    }

    @Override
    public void onButtonClick() {
        if (!validateAndLogin())
            loginButton.resetState();
    }

    private void loginWithFacebookToken(AccessToken accessToken) {
        // Asks the Graph "me" endpoint for id, names, email and a 200-pixel-wide picture, then
        // reads only first_name, last_name and email.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            try {
                String firstname = object.getString("first_name");
                String lastname = object.getString("last_name");
                String email = object.getString("email");
                loginWithSocialAccount(email, firstname, lastname);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
            }
        });
        Bundle permission_param = new Bundle();
        permission_param.putString("fields", "id,first_name,last_name,email,picture.width(200)");
        request.setParameters(permission_param);
        // Runs asynchronously; the lambda above is the only path onward to loginWithSocialAccount.
        request.executeAsync();
    }

    /**
     * Shared by Google and Facebook sign-in: the backend is sent the names and email, returns a
     * password in "data", and that password is then used for the normal CustomerAuth login.
     */
    private void loginWithSocialAccount(String email, String firstname, String lastname) {
     showProgressDialog();
        JSONObject params = new JSONObject();
        JSONObject headers = new JSONObject();
        // The same /v4/login/fb endpoint with the app id as a query parameter serves both
        // providers.
        String url = AppConstants.BASE_API_URL + "/v4/login/fb?appid=" + AppConstants.APP_ID;
        try {
            headers.put("Content-Type", "application/json");
            // The Authorization header is the hex form of the SHA-256 digest of the full URL
            // string, query included.
            String signature = AppUtils.toHex(AppUtils.sha256(url));
            headers.put("Authorization", signature);
            params.put("firstname", firstname);
            params.put("lastname", lastname);
            params.put("email",email);
        } catch (JSONException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        ApiClient.post(url, headers, params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // A missing "data" field throws JSONException here and ends in the error toast
                    // without a login attempt.
                    CustomerAuth.login(params.getString("email"), response.getString("data"), new ApiCallback<UserSession>() {
                        @Override
                        public void onSuccess(UserSession user) {
                            dismissProgressDialog();
                            PrefsStore.putString("CustomerEmailPrefs", user.email);
                            // The backend-issued password is stored instead of a typed one;
                            // optString gives "" if "data" is absent.
                            PrefsStore.putString("CustomerPassword", response.optString("data"));
                            ApiClient.clearCache();
                            StoreSession.loginCustomer(context);

                            // The steps from here on match the Shopify password path: rewards
                            // sync, analytics, cart routing and the account or success handling.
                            if (UserSession.getCurrentUser()!=null) {
                                if (FeatureFlags.rewardifyFlagEnabled ||FeatureFlags.flitsEnabled) {
                                    ApiClient.syncRewards();
                                }
                            }
                            AnalyticsHelper.logLogin(context);
                            AnalyticsTracker.sendAppSession(user.id);
                            if(source.equals("cart")){
                                if (FeatureFlags.getCurrentOrder().skipShippingAddress) {
                                    Intent in = new Intent(context, OrderSummaryActivity.class);
                                    in.putExtra("source",source);
                                    startActivity(in);
                                } else if (UserSession.getCurrentUser().defaultAddress != null) {
                                    FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                                    Intent i = new Intent(context, OrderSummaryActivity.class);
                                    i.putExtra("source",source);
                                    startActivity(i);
                                } else if (user.addressList.size() > 0) {
                                    Intent i = new Intent(context, MyAddressActivity.class);
                                    i.putExtra("source",source);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(context, NewAddressActivity.class);
                                    i.putExtra("userDetail", "New User");
                                    i.putExtra("source",source);
                                    startActivity(i);
                                }
                            }
                            if (source.equalsIgnoreCase(AppConstants.BOTTOM_BAR_MY_ACCOUNT)){
                                navigator.showAccount();
                            }else{
                                activity.runOnUiThread(()->{
                                    loginButton.showSuccess();
                                });
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // The dialog is dismissed before the post and again inside it; the
                            // second call does nothing once it is closed.
                            dismissProgressDialog();
                            new Handler(Looper.getMainLooper()).post(()-> {
                                resetLoginButton();
                                try {
                                    if (error.contains("login") && error.contains("attempt") && error.contains("limit"))
                                        Toast.makeText(context, getResources().getString(R.string.login_limit_exceeded_msg), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                                }

                                passwordField.setText("");
                                dismissProgressDialog();
                            });
                        }
                    });
                } catch(JSONException e){
                    e.printStackTrace();
                    dismissProgressDialog();
                    Toast.makeText(context, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                // Backend failure shows the same informational popup as loginWithApi, with empty
                // callbacks.
                dismissProgressDialog();
                PopupDialogs popupDialogs = new PopupDialogs();
                popupDialogs.showBasicPopup(activity, getResources().getString(R.string.title_message_text), getResources().getString(R.string.login_error_message));
                popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                    }
                });
            }
        });
    }

    @Override
    public void onRetry(String action) {
        if (action.equals("LoginWithFb")){
            loginWithFacebook();
        } else if (action.equals("LoginWithGoogle")){
            loginWithGoogle();
        } else
            performLogin();
    }

    /**
     * Does nothing when no dialog was created or it is already closed, as on the Shopify path
     * where none is shown; exceptions from dismiss are printed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
