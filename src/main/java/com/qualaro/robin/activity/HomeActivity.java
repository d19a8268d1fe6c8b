/*
 * Builds the shop's home screen from the "home" page configuration: an in-app browser, an external
 * custom tab or a fragment of native widgets, plus a toolbar, a side drawer, a floating button, a
 * search bar and a bottom navigation bar. onCreate loads the page configuration first, and every
 * later setup step reads it. The bottom bar items and icons are loaded on a background task and
 * then turned into menu entries whose ids equal their list index. Offline failures show a retry
 * dialog whose tag routes back through onRetry. The lifecycle callbacks resume, pause and destroy
 * the web views held by the main fragment.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import android.support.customtabs.CustomTabsIntent;

import app.shop.addons.ChatLauncher;
import app.core.feature.ImageSearchHelper;
import app.core.model.ActionData;
import app.core.model.AppConstants;
import app.core.model.BottomBarItem;
import app.core.model.FeatureFlags;
import app.core.model.PageConfig;
import app.core.model.UserSession;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.cart.BrowserFragment;
import app.cart.HomeWidgetFragment;
import app.cart.MainFragment;
import app.network.ApiClient;
import app.network.StoreConfigParser;
import app.shop.widget.config.ConfigStore;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.SearchLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialog can call onRetry with the tag it was opened
 * with.
 */
public class HomeActivity extends LocalizationActivity
        implements AppUtils.RetryCallback {
    Context context;
    Activity activity;
    Toolbar toolbar;
    LinearLayout drawerLinearLayout;
    DrawerLayout drawerLayout;
    PageConfig pageConfig;
    PageConfig drawerPageConfig;
    SearchLayout searchLayout;
    SnowfallView snowfallView;
    @SuppressLint("StaticFieldLeak")
    public static ConfigStore configStore;
    BrowserFragment browserFragment;
    MainFragment mainFragment;
    FontTextView toolbarTitle;
    /**
     * Index of the bottom bar entry whose page handle matches the cart handle; stays -1 when no
     * cart entry is loaded. It is public and static, so code outside this class can read it.
     */
    public static int cartMenuIndex = -1;
    /**
     * True for 3 seconds after the exit toast is shown; a back press in that window finishes the
     * activity.
     */
    boolean exitPending = false;
    /**
     * Parallel lists: the icon at index i belongs to the item at index i, and onPostExecute relies
     * on that pairing.
     */
    List<BottomBarItem> bottomBarItems = new ArrayList<>();
    List<Drawable> bottomBarIcons = new ArrayList<>();
    /**
     * Public and static, so code outside this class can reach the bar; onCreate assigns it from
     * the layout each time the activity is created.
     */
    @SuppressLint("StaticFieldLeak")
    public static BottomNavigationView bottomNavigationView;
    DatabaseHelper databaseHelper;

    private ImageSearchHelper imageSearchHelper;
    /**
     * Request code that onActivityResult matches for an image picked from the gallery.
     */
    private int galleryRequestCode = 1;
    /**
     * Kept only so onDestroy can destroy the off-screen web view made for the affiliate URL.
     */
    private WebView affiliateWebView;


    // Calls WebView.onPause reflectively
    private void pauseWebView(WebView webView) {
        // Any failure of the reflective call is printed and ignored, so callers never see an
        // exception from here.
        try {
            (WebView.class.getMethod("onPause", new Class[0])).invoke(webView, new Object[0]);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Run by each tap on the camera button, so every tap replaces the helper; onActivityResult and
     * onRequestPermissionsResult use whichever helper was made last.
     */
    private void initImageSearchHelper() {
        imageSearchHelper = new ImageSearchHelper(this, this);
    }

    /**
     * When the page configuration disables the toolbar, it is only hidden: no action bar, colors,
     * toolbar items or cart table check are set up.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.home_toolbar);
        if (!pageConfig.isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
        } else {
            try {
                setSupportActionBar(toolbar);
                toolbar.setContentInsetStartWithNavigation(0);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setElevation(0F);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Toolbar and status bar colors are parsed from the app constants, and the image
            // buttons inside the toolbar are tinted to match.
            toolbar.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_COLOR));
            AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
            AppUtils.tintImageButtons(toolbar);

            // setupToolbarItems reads pageConfig and searchLayout, so both must already be set,
            // which onCreate does before calling this method.
            setupToolbarItems(this, this);
            checkCartTable();
        }
    }

    /**
     * Needs the toolbar from setupToolbar, because the drawer is opened from the toolbar
     * navigation icon. Any exception stops the rest of the setup and is only printed.
     */
    private void setupDrawer() {
        try {
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_menu_white));
            toolbar.getNavigationIcon().setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR), PorterDuff.Mode.SRC_IN));
            // Tapping the menu icon opens the drawer panel; closing is handled in onBackPressed.
            toolbar.setNavigationOnClickListener(view -> drawerLayout.openDrawer(drawerLinearLayout));
            drawerLayout.setDrawerShadow(R.mipmap.drawer_left_shadow, Gravity.START);
            adjustDrawerWidth(this, drawerLinearLayout);
            drawerLayout.setDrawerShadow(R.mipmap.drawer_left_shadow, Gravity.START);
            // The drawer's page configuration is stored before the fragment is created, so code
            // that asks for getDrawerPageConfig finds it set.
            setDrawerPageConfig(StoreConfigParser.loadPageConfig("home-drawer"));
            Bundle bundle = new Bundle();
            bundle.putBoolean("drawer", true);
            // The widget fragment is added inside the drawer container itself, with the "drawer"
            // argument set to true and isPreviewMode turned on.
            HomeWidgetFragment homeWidgetFragment = new HomeWidgetFragment();
            homeWidgetFragment.isPreviewMode = true;
            homeWidgetFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.drawer_linearlayout, homeWidgetFragment, null);
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Replaces the browser container with a fragment that loads the configured web URL and passes
     * on the deeplink setting; used when the home page is a web page shown in-app.
     */
    private void openBrowserFragment() {
        try {
            browserFragment = BrowserFragment.newInstance(pageConfig.getWebUrl(),
                    pageConfig.isDeeplinkEnabled(), true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.browser_fragment, browserFragment);
            transaction.commit();
            AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Starts the two-step exit: the first back press shows the toast and arms exitPending, and a
     * second press within 3000 ms finishes the activity.
     */
    private void showExitToast() {
        Toast.makeText(this, getResources().getString(R.string.press_back_to_exit_message),
                0).show();
        exitPending = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 3000L);
    }

    /**
     * Loads the URL that SplashScreenActivity left in currentUrl once, in a web view that is never
     * added to the layout, with caching turned off. An empty URL does nothing.
     */
    private void loadPostAffiliateUrl() {
        try {
            if (SplashScreenActivity.currentUrl.length() > 0) {
                WebView webView = new WebView(this);
                affiliateWebView = webView;
                WebSettings webSettings = webView.getSettings();
                webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadUrl(SplashScreenActivity.currentUrl);
                // Clearing the shared URL means later calls, or a recreated activity, do not load
                // it again.
                SplashScreenActivity.currentUrl = "";
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public PageConfig getPageConfig() {
        return pageConfig;
    }

    public PageConfig getDrawerPageConfig() {
        return drawerPageConfig;
    }

    /**
     * The button is shown only when the page configuration has a floating-button JSON; otherwise
     * it is hidden.
     */
    @SuppressLint("RestrictedApi")
    void setupFab() {
        try {
            FloatingActionButton fab = findViewById(R.id.fab);
            if (pageConfig.getFabJSON() != null) {
                fab.setVisibility(View.VISIBLE);
                // On a dark toolbar the button takes the toolbar content color, otherwise the
                // primary color, so it contrasts with the toolbar.
                if (AppUtils.isToolbarColorDark()) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR)));
                } else {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConstants.PRIMARY_COLOR)));
                }

                // Each tap reads name, type and value from the JSON; a missing key throws, and the
                // exception is printed, so the tap does nothing.
                fab.setOnClickListener(view -> {
                    try {
                        ActionData action = new ActionData();
                        action.setName(pageConfig.getFabJSON().getString("name"));
                        action.setType(pageConfig.getFabJSON().getString("type"));
                        action.setValue(pageConfig.getFabJSON().getString("value"));
                        NavigationHelper.openMenuItem(this, this, action, "Floating Button");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                fab.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Adds the custom_attributes column to cart tables that lack it
    void checkCartTable() {
        try {
            // The cart badge is refreshed on every call, before the schema check, so onResume
            // keeps the badge current even when the column already exists.
            AppUtils.setupCartBadge(this, this);
            if (!databaseHelper.isOpen()) {
            } else if (!CartRepository.hasCustomAttributesColumn(databaseHelper)) {
                Log.d("TABLE", "custom_attribute illa");
                String attribute_str = CartRepository.serializeAttributes(new JSONObject());
                // The default is the serialized empty JSON object, so existing cart rows get a
                // valid attribute value when the column is added.
                databaseHelper.getReadableDatabase().execSQL("ALTER TABLE cart ADD COLUMN custom_attributes VARCHAR DEFAULT '" + attribute_str + "'");
                Log.d("TABLE", "cart table upgraded");
            } else {
                Log.d("TABLE", "custom_attribute iruku");
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bottom bar menu ids are list indexes, so id 0 selects the first configured tab.
     */
    public void selectHomeTab() {
        bottomNavigationView.setSelectedItemId(0);
    }

    /**
     * Acts only while HomeWidgetFragment.isRefreshing is set, and clears that shared flag after
     * resuming a non-null web view.
     */
    public void resumeWebViews() {
        if (HomeWidgetFragment.isRefreshing) {
            if (mainFragment.getWebViews() != null) {

                for (WebView webView : mainFragment.getWebViews()) {
                    if (webView != null) {
                        try {
                            webView.onResume();
                            webView.resumeTimers();
                            HomeWidgetFragment.isRefreshing = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result for request code 1324: the thumbnail bitmap in the "data" extra is uploaded, and
        // the returned URL is handed to SearchResultsActivity through its static pendingQuery
        // before that activity starts.
        if (resultCode == Activity.RESULT_OK && requestCode == 1324) {
            try {
                ImageView imageView = new ImageView(this);
                Bitmap bm = (Bitmap) data.getExtras().get("data");
                String imageURL = imageSearchHelper.uploadImage(bm);
                imageView.setImageBitmap(bm);

                Intent intent = new Intent(this, SearchResultsActivity.class);
                SearchResultsActivity.pendingQuery = imageURL;
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Gallery result: the picked image is read from its content Uri and uploaded the same
            // way. Only an IOException is caught here, and a null intent or Uri skips the branch.
            if (requestCode == galleryRequestCode && resultCode == RESULT_OK && null != data && null != data.getData()) {
                try {
                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                    ImageView imageView = new ImageView(this);
                    imageView.setImageBitmap(bm);
                    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                    String imageURL = imageSearchHelper.uploadImage(drawable.getBitmap());

                    Intent intent = new Intent(this, SearchResultsActivity.class);
                    SearchResultsActivity.pendingQuery = imageURL;
                    startActivity(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The superclass call runs for every result, so fragments still receive results this
        // method does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checked in order: a second press inside the exit window, then an open drawer, then the web
     * page case, and finally the chat launcher, which gets the press before the exit toast.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            finish();
        } else if (drawerLayout.isDrawerOpen(drawerLinearLayout)) {
            drawerLayout.closeDrawers();
        } else if (pageConfig.isWebPage()) {
            // On a web page the browser fragment decides whether back may leave; when it returns
            // false, the press is left to it.
            if (browserFragment.canExit()) {
                showExitToast();
            }
        } else if (!ChatLauncher.handleBackPressed()) {
            showExitToast();
        }
    }

    /**
     * Order matters here: views and the database helper are bound first, then the page
     * configuration is loaded, because the search bar, content, toolbar, drawer, floating button
     * and bottom bar all read pageConfig.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        context = this;
        activity = this;
        drawerLinearLayout = findViewById(R.id.drawer_linearlayout);
        drawerLayout = findViewById(R.id.drawer);
        databaseHelper = new DatabaseHelper(this);
        bottomNavigationView = findViewById(R.id.navigation);
        FrameLayout bottomNavigationLayout = findViewById(R.id.navigation_layout_home);
        snowfallView = findViewById(R.id.snowfall_view);
        toolbarTitle = findViewById(R.id.toolbar_title);


        // Only a device default language of Arabic gives a right-to-left layout; every other
        // language is forced left-to-right.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        //show or hide if feature toggle is true or false for christmas
        if (FeatureFlags.christmasEnabled) {
            snowfallView.setVisibility(View.VISIBLE);
        } else {
            snowfallView.setVisibility(View.GONE);
        }

        refreshSession();
        try {
            // If loading "home" throws, pageConfig keeps this empty instance, so the calls below
            // read its default values instead of failing on null.
            pageConfig = new PageConfig();
            pageConfig = StoreConfigParser.loadPageConfig("home");
            setPageConfig(pageConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
         * Camera and mic button show , hide logic based on feature toggle
         * */

        searchLayout = findViewById(R.id.home_search_bar);
        try {
            // With image search on, the camera button replaces the mic button, and its tap creates
            // the image search helper. The buttons are static fields on SearchLayout.
            if (FeatureFlags.imageSearchEnabled) {
                SearchLayout.camButton.setVisibility(View.VISIBLE);
                SearchLayout.micButton.setVisibility(View.GONE);
                SearchLayout.camButton.setOnClickListener(view -> initImageSearchHelper());
            } else {
                SearchLayout.camButton.setVisibility(View.GONE);
                SearchLayout.micButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchLayout.setOnClickListener(v -> startActivity(new Intent(this,
                SearchActivity.class)));
        searchLayout.setHint(LanguageManager.translate("def_key_searchbox_hint"));
        // A web page is shown in the in-app browser when legacy mode is set or none of the three
        // listed browser packages is installed; otherwise it opens as a custom tab.
        if (pageConfig.isWebPage()) {
            try {
                if (pageConfig.isLegacyWebview()) {
                    openBrowserFragment();
                } else if (!AppUtils.isPackageInstalled(this, "com.android.chrome") && !AppUtils.isPackageInstalled(this, "com.chrome.dev")
                        && !AppUtils.isPackageInstalled(this, "com.chrome.beta")) {
                    openBrowserFragment();
                } else {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    builder.setToolbarColor(Color.parseColor(AppConstants.TOOLBAR_COLOR));
                    builder.enableUrlBarHiding();
                    builder.addDefaultShareMenuItem();
                    CustomTabsIntent customTabIntent = builder.build();
                    // The first installed package in the listed order is chosen, so the tab opens
                    // in that browser rather than the default one.
                    customTabIntent.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (AppUtils.isPackageInstalled(this, "com.android.chrome")) {
                        customTabIntent.intent.setPackage("com.android.chrome");
                    } else if (AppUtils.isPackageInstalled(this, "com.chrome.dev")) {
                        customTabIntent.intent.setPackage("com.chrome.dev");
                    } else if (AppUtils.isPackageInstalled(this, "com.chrome.beta")) {
                        customTabIntent.intent.setPackage("com.chrome.beta");
                    }
                    customTabIntent.launchUrl(this, Uri.parse(pageConfig.getWebUrl()));

                    // The home activity closes 200 ms after launching the tab, so the custom tab
                    // takes its place on the back stack.
                    new Handler().postDelayed(() -> finish(), 200L);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Native home: the main fragment for the "home" handle is placed in the home container
            // and told whether the bottom bar is shown.
            mainFragment = MainFragment.newInstance("home", "Shop", pageConfig.isShowBottomBar());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.home_fragment, mainFragment);
            transaction.commit();
        }
        // Offline, the toolbar is not built here; the retry dialog rebuilds it later.
        if (AppUtils.hasNetworkConnection(this)) {
            setupToolbar();
        } else {
            // Retrying with "FlowToolbar" reruns setupToolbar, and setupDrawer, through onRetry.
            AppUtils.showNoInternetDialog(this, this, "FlowToolbar");
        }
        // The drawer is set up here even when setupToolbar did not run; onRetry sets it up again
        // once the toolbar exists.
        if (pageConfig.isDrawerEnabled()) {
            setupDrawer();
        } else {
            try {
                // Without a drawer, the drawer is locked closed, the menu icon is removed and the
                // title is centered. An exception here is printed and ignored.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toolbar.setNavigationIcon(null);
                toolbarTitle.setGravity(Gravity.CENTER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setupFab();
        if (FeatureFlags.postAffiliateProEnabled) {
            loadPostAffiliateUrl();
        }
        // The menu is filled in only after BottomBarLoader finishes; the bar is made visible right
        // away, so it starts empty.
        if (pageConfig.isShowBottomBar()) {
            new BottomBarLoader().execute();
            bottomNavigationView.setVisibility(View.VISIBLE);
        } else {
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    /**
     * Each non-null web view of the main fragment is stopped and destroyed, and a failure on one
     * does not stop the loop.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mainFragment != null) {
                if (mainFragment.getWebViews() != null) {
                    for (WebView webView : mainFragment.getWebViews()) {
                        if (webView != null) {

                            try {
                                webView.pauseTimers();
                                webView.destroy();
                                pauseWebView(webView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The affiliate web view exists only when loadPostAffiliateUrl created it.
        if (affiliateWebView != null) {
            affiliateWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Only stores the new intent, so getIntent returns it; the screen is not rebuilt.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // The selected language is applied to both the activity and the application context before
        // the web views are paused.
        LanguageManager.applySelectedLanguage(this);
        LanguageManager.applySelectedLanguage(getApplicationContext());
        b(LanguageManager.getCurrentLanguage());

        try {
            if (mainFragment != null) {
                if (mainFragment.getWebViews() != null) {
                    for (WebView webView : mainFragment.getWebViews()) {
                        if (webView != null) {
                            try {
                                webView.onPause();
                                pauseWebView(webView);
                                webView.pauseTimers();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1234) {
            if (grantResults.length > 0) {
                Log.i("Camera", "G : " + grantResults[0]);
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imageSearchHelper.openCamera();
            }
        }
    }

    /**
     * Reapplies the selected language, rechecks the cart table and badge, and resumes the main
     * fragment's web views before the screen is tracked for analytics.
     */
    @Override
    public void onResume() {
        LanguageManager.applySelectedLanguage(this);
        LanguageManager.applySelectedLanguage(getApplicationContext());
        b(LanguageManager.getCurrentLanguage());
        checkCartTable();
        try {
            if (mainFragment != null) {
                Log.d("WebViewList size... ", String.valueOf(mainFragment.getWebViews().size()));
                if (mainFragment.getWebViews() != null) {
                    for (WebView webView : mainFragment.getWebViews()) {
                        if (webView != null) {
                            try {
                                webView.onResume();
                                webView.resumeTimers();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.d("Exception... ", e.getMessage());
            e.printStackTrace();
        }
        super.onResume();
        AnalyticsHelper.trackScreen("Home page", this);
    }

    /**
     * Runs only when a user is signed in and one of the two reward-related flags is on. Offline,
     * it opens the retry dialog with an empty tag, and onRetry then calls this method again.
     */
    public void refreshSession() {
        if (UserSession.getCurrentUser() != null && (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled)) {
            if (AppUtils.hasNetworkConnection(this)) {
                ApiClient.syncRewards();
            } else {
                AppUtils.showNoInternetDialog(this, this, "");
            }
        }
    }

    public void setPageConfig(PageConfig pageConfig) {
        this.pageConfig = pageConfig;
    }

    public void setDrawerPageConfig(PageConfig drawerPageConfig) {
        this.drawerPageConfig = drawerPageConfig;
    }


    /**
     * Makes the drawer the screen width minus 120 dp, but never narrower than 170 dp on large
     * screens or 200 dp otherwise. For example, if dpToPx gives 360 for 120 and 600 for 200, a
     * 1080 px screen gets 720 px, while a 720 px screen gets 360, which is below 600, so 600 is
     * used.
     */
    private void adjustDrawerWidth(Context context, LinearLayout drawer_linearlayout) {
        int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
        int idealWidth = deviceWidth - AppUtils.dpToPx(120.0);
        int minimumWidth = AppUtils.isLargeScreen(context) ? AppUtils.dpToPx(170.0) : AppUtils.dpToPx(200.0);

        if (idealWidth < minimumWidth) {
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawer_linearlayout.getLayoutParams();
            params.width = minimumWidth;
            drawer_linearlayout.setLayoutParams(params);
            drawer_linearlayout.requestLayout();
        } else {
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawer_linearlayout.getLayoutParams();
            params.width = idealWidth;
            drawer_linearlayout.setLayoutParams(params);
            drawer_linearlayout.requestLayout();
        }
    }

    /**
     * Reads the toolbar properties JSON, which has a "flags" object that chooses the buttons and a
     * "data" object that holds the title image and optional actions for each button.
     */
    private void setupToolbarItems(final Context context, final Activity activity) {

        FontTextView title = (FontTextView) activity.findViewById(R.id.toolbar_title);
        ImageView imageTitle = (ImageView) activity.findViewById(R.id.title_image);
        title.setTextColor(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));

        final JSONObject toolbarProperties = pageConfig.getToolbarProperties();
        try {
            JSONObject flags = toolbarProperties.getJSONObject("flags");
            final JSONObject data = toolbarProperties.getJSONObject("data");
            // A non-empty image URL replaces the text title with an image loaded through Picasso;
            // a missing or empty URL shows the page title instead.
            if (data.has("imageurl")) {
                if (data.getString("imageurl").length() > 0) {
                    title.setVisibility(View.GONE);
                    imageTitle.setVisibility(View.VISIBLE);
                    PicassoProvider.getPicasso(this).load(data.getString("imageurl")).into(imageTitle);
                } else {
                    title.setText(pageConfig.getPageTitle());
                    title.setVisibility(View.VISIBLE);
                    imageTitle.setVisibility(View.GONE);
                }
            } else {
                title.setText(pageConfig.getPageTitle());
                title.setVisibility(View.VISIBLE);
                imageTitle.setVisibility(View.GONE);
            }


            // getBoolean throws when a flag is missing, which jumps to the catch and skips every
            // flag after it, including the searchbar handling.
            if (flags.getBoolean("account")) {
                ImageButton loginButton = findViewById(R.id.loginButton);
                final FrameLayout accountLayout = findViewById(R.id.myaccount_layout);
                accountLayout.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(v -> { try {
                    if (data.has("account")) {
                        ActionData actionData = new ActionData(data.getJSONObject("account"));
                        NavigationHelper.openMenuItem(activity, context, actionData, "toolbar");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } });
            }
            // A "cart" action in the data overrides the default, which is to open CartActivity.
            if (flags.getBoolean("cart")) {

                ImageButton cartButton = findViewById(R.id.cartButton);

                cartButton.setOnClickListener(v -> {
                    try {

                        if (data.has("cart")) {
                            ActionData actionData = new ActionData(data.getJSONObject("cart"));
                            NavigationHelper.openMenuItem(activity, context, actionData, "toolbar");
                        } else {
                            Intent intent = new Intent(context, CartActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // setFlags replaces the flags added above, so the intent carries only
                            // FLAG_ACTIVITY_CLEAR_TOP.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                FrameLayout cartLayout = findViewById(R.id.cartButtonLayout);
                cartLayout.setVisibility(View.VISIBLE);
            }
            // Search and wishlist follow the same pattern as the cart: a configured action is used
            // when present, otherwise their own activity opens.
            if (flags.getBoolean("search")) {
                ImageButton searchButton = findViewById(R.id.searchButton);

                searchButton.setOnClickListener(v -> {
                    try {
                        if (data.has("search")) {
                            ActionData actionData = new ActionData(data.getJSONObject("search"));
                            NavigationHelper.openMenuItem(activity, context, actionData, "toolbar");
                        } else {
                            Intent intent = new Intent(context, SearchActivity.class);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                searchButton.setVisibility(View.VISIBLE);

            }
            if (flags.getBoolean("wishlist")) {
                ImageButton wishlistButton = findViewById(R.id.wishlistButton);

                wishlistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (data.has("wishlist")) {
                                ActionData actionData = new ActionData(data.getJSONObject("wishlist"));
                                NavigationHelper.openMenuItem(activity, context, actionData, "toolbar");
                            } else {
                                Intent intent = new Intent(context, WishlistActivity.class);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                wishlistButton.setVisibility(View.VISIBLE);

            }
            // The search bar is shown, in the toolbar color, only when "searchbar" is present and
            // true; it is hidden when the key is absent.
            if (flags.has("searchbar")) {
                if (flags.getBoolean("searchbar")) {
                    searchLayout.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_COLOR));
                    searchLayout.setVisibility(View.VISIBLE);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }

            } else {
                searchLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "FlowToolbar" tag comes from the offline case in onCreate and rebuilds the toolbar and
     * then the drawer. Every other tag, including the empty one from refreshSession, retries the
     * session refresh.
     */
    @Override
    public void onRetry(String tag) {
        if (tag.equals("FlowToolbar")) {
            setupToolbar();
            if (pageConfig.isDrawerEnabled()) {
                setupDrawer();
            }
        } else {
            refreshSession();
        }
    }

    /**
     * Downloads each bottom bar icon in the background, then adds one menu entry per item on the
     * main thread and wires tab selection to the main fragment.
     */
    @SuppressLint("StaticFieldLeak")
    public class BottomBarLoader extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Both lists are cleared first, so a second run does not append entries after the
                // old ones.
                bottomBarItems.clear();
                bottomBarIcons.clear();
                bottomBarItems = pageConfig.getBottomBarAttributeList();
                for (int i = 0; i < bottomBarItems.size(); i++) {
                    try {

                        // Each icon is fetched from its URL and decoded from the stream, which
                        // try-with-resources closes after use.
                        URL url_value = new URL(bottomBarItems.get(i).getIcon());
                        Bitmap mIcon1;
                        try (InputStream inputStream = url_value.openConnection().getInputStream()) {
                            mIcon1 = BitmapFactory.decodeStream(inputStream);
                        }
                        Drawable drawable = new BitmapDrawable(getResources(), mIcon1);
                        bottomBarIcons.add(drawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed or malformed URL adds null, which keeps each icon at the same
                        // index as its item.
                        bottomBarIcons.add(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("ResourceType")
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                final Menu menu = bottomNavigationView.getMenu();
                // onPostExecute already runs on the main thread, so this block runs at once. The
                // menu items and cartMenuIndex therefore exist before setupCartBadge is called.
                runOnUiThread(() -> {
                    for (int i = 0; i < bottomBarItems.size(); i++) {
                        menu.add(Menu.NONE, i, Menu.NONE, bottomBarItems.get(i).getTitle()).setIcon(bottomBarIcons.get(i));
                        if (bottomBarItems.get(i).getPage_handle().equalsIgnoreCase(AppConstants.BOTTOM_BAR_CART)) {
                            cartMenuIndex = i;
                        }
                    }
                });
                AppUtils.setupCartBadge(context, activity);
                // Menu ids equal the list indexes, so the id of the selected item picks its title
                // and page handle. Errors are ignored, and the selection is always accepted.
                bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
                    try {
                        // The toolbar title follows the selected tab, and the main fragment
                        // navigates to that tab's page handle.
                        toolbarTitle.setText(bottomBarItems.get(item.getItemId()).getTitle());
                        mainFragment.navigateTo(bottomBarItems.get(item.getItemId()).getPage_handle());
                    } catch (Exception e) {
                    }
                    return true;
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
