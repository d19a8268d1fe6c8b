/*
 * Shows the shopping cart screen: it loads saved cart items from a local database, lists them with
 * totals, and sends the checkout button down a flow chosen by the configured store platform.
 * onCreateView calls bindViews, which wires views and reads flags from the "cart_page" JSON, then
 * setupContent starts the terms block, pickup widget, rewards and cross-sell. onResume reloads the
 * cart each time the fragment becomes visible. Checkout opens an order summary, builds a web cart
 * URL with delivery, note and discount attributes, or drives a hidden WebView through cart posts
 * before opening a browser. cartItems and totalPrice are shared by most methods, and static fields
 * on other classes carry the chosen coupon and current order to later screens.
 */
package app.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.media.loader.ImageRequestManager;
import app.shop.addons.BoldSubscriptionHelper;
import app.telrivel.PickupWidget;
import app.telrivel.TelrivelClient;
import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.DeliveryArea;
import app.core.model.DiscountTier;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.session.StoreSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ProductParser;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jetradarmobile.snowfall.SnowfallView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.MultiVendorActivity;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;
import com.qualaro.widget.verticallist.cart.CartListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialog can call back into onRetry with the feature
 * tag it was given: "StoreCreditAndCrossSell" reruns content setup and the cart load, and any
 * other tag retries checkout.
 */
public class CartFragment extends Fragment implements AppUtils.RetryCallback {

    WebView webView;
    ScrollView itemsScrollView;
    CartListView cartList;

    Button checkoutButton;
    LinearLayout emptyCartLayout;
    FrameLayout wishlistLayout;

    FrameLayout notesLayout;
    EditText commentsEdit;

    FontTextView topTotalText, bottomTotalText, discountTotalText, mrpTotalText, itemsCountText;

    /**
     * The "cart_page" object from the default pages JSON. It stays null when that key is missing,
     * because getJSONObject throws before the assignment. Some readers check for null, while
     * setupDeliverySlots and onCheckoutClicked rely on surrounding try blocks.
     */
    JSONObject cartPageJson;
    PickupWidget telrivelHelper;
    StringBuilder productNames;

    Toolbar toolbar;
    AlertDialog progressDialog;
    /**
     * totalPrice holds the sum of selling price times quantity and is written only by
     * updateTotals, so it is stale until that runs. The minimum-order check, reward redemption and
     * every Order built here read it. rewardPoints is copied from the current user in
     * setupRewards.
     */
    Float totalPrice = 0.0f, rewardPoints = 0.0f;
    /**
     * orderNote is captured from the comments box at the start of checkout and later URL-encoded
     * into the web cart link. checkoutButtonText is the translated label that updateEmptyState
     * puts back once the cart has items again.
     */
    String orderNote = "", checkoutButtonText = "";

    /**
     * When true, the KartRocket web cart gets one item per POST, chained through webViewClient.
     * When false, the whole cart goes in a single POST.
     */
    boolean krCheckoutFlag = false;
    boolean alternateCheckoutFlag = false;
    boolean wishlistEnabled = true;
    boolean termsEnabled = false;
    boolean forceEncodeCartItems = false;
    boolean minValuePopupEnabled = false;
    boolean checkoutDisabled = false;

    Context context;
    Activity activity;
    DatabaseHelper cartDatabase;
    /**
     * Products returned by the last refreshCartProducts request. They are handed to
     * cartList.updateItems alongside the cart, and the list stays empty until that request
     * answers.
     */
    List<Product2> availableProducts = new ArrayList<>();

    /**
     * The live cart. loadCart and the list's onItemsChanged callback replace it, while removals,
     * stock checks and clear-cart change it in place, so every view and total derives from this
     * list.
     */
    List<Product2> cartItems = new ArrayList<>();
    CheckBox rewardsCheckBox, termsCheckBox;
    CardView rewardsContainer, termsContainer;
    FontTextView cartTotalText, finalPayableText, discountText, emptyCartTitle, emptyCartDescription;
    View rootView;

    DatePicker datePicker;
    /**
     * Null until a date is picked in the dialog. The region listener passes it back to
     * onDateSelected to refetch slots.
     */
    Calendar selectedDate = null;

    List<DeliveryArea> deliveryRegions;
    List<String> deliverySlots;
    /**
     * Set from the region spinner. When regions are enabled, checkout refuses to continue while it
     * is still null.
     */
    DeliveryArea selectedRegion = null;

    AppCompatSpinner areaSpinner, timeSlotSpinner;
    FontTextView dateText, deliveryOptionTitle, deliveryRegionTitle;

    LinearLayout deliveryOptionsLayout, deliverySlotsLayout, timeSlotLayout, areaLayout;

    /**
     * An empty string means not chosen, and checkout tests both lengths before going on.
     * buildDeliveryDateText rewrites selectedSlot in place.
     */
    String selectedDateText = "", selectedSlot = "";
    ImageView emptyCartImage;
    /**
     * When true, a confirmation popup with the delivery text must be accepted before either
     * checkout path continues.
     */
    boolean confirmDeliveryDate = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // context and activity are cached here, before onCreateView, because bindViews needs
        // context to open the cart database.
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // rootView is kept because the pickup widget and onRetry need the inflated layout after
        // this method returns.
        View inflate = inflater.inflate(R.layout.activity_cart, container, false);
        rootView = inflate;
        bindViews(inflate);
        return inflate;
    }

    @Override
    public void onDestroy() {
        // Closes the database opened in bindViews. onResume and onRetry check isOpen before
        // reading, so a closed helper is skipped rather than queried.
        super.onDestroy();
        cartDatabase.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both the instance pause and pauseTimers run. pauseTimers affects all WebViews in the
        // process, which is why onResume must call resumeTimers. Any failure, such as a missing
        // view, is only logged.
        try {
            webView.onPause();
            pauseWebView();
            webView.pauseTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Cart", activity);

        // Re-applies the store chosen on StoreListActivity, held in its static fields, to the
        // pickup widget each time the screen returns.
        fetchTelrivelLocations();

        // The cart is read only while the database is open. If loading throws, updateEmptyState
        // still runs so the layout matches whatever cartItems holds.
        try {
            if (cartDatabase.isOpen()) {
                loadCart();
                updateEmptyState();
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateEmptyState();
        }

        try {
            // Undoes the pause done in onPause. Skipping resumeTimers would leave JavaScript
            // timers stopped in every WebView of the process.
            webView.onResume();
            webView.resumeTimers();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the posting mode once the empty-cart page has loaded: item by item starting at index 0
     * when krCheckoutFlag is set, otherwise the whole cart at once.
     */
    private void loadCartInWebView() {
        if (krCheckoutFlag) {
            loadCartItemInWebView(0);
        } else {
            postCartToWebView();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void bindViews(View v) {

        // The helper is created only when absent, so a fragment whose view is inflated again keeps
        // the same database connection until onDestroy.
        if (cartDatabase == null) cartDatabase = new DatabaseHelper(context);

        webView = v.findViewById(R.id.webview);
        itemsScrollView = v.findViewById(R.id.cart_items_scrollview);
        cartList = v.findViewById(R.id.cartlist);
        checkoutButton = v.findViewById(R.id.checkout_button);
        emptyCartLayout = v.findViewById(R.id.empty_cart_layout);
        wishlistLayout = v.findViewById(R.id.wishlist_layout);

        topTotalText = v.findViewById(R.id.top_total_textview);
        bottomTotalText = v.findViewById(R.id.bottom_total_textview);
        discountTotalText = v.findViewById(R.id.discount_total_textview);
        mrpTotalText = v.findViewById(R.id.mrp_total_textview);
        itemsCountText = v.findViewById(R.id.items_count_textview);

        dateText = v.findViewById(R.id.date_text);
        timeSlotSpinner = v.findViewById(R.id.time_slot_spinner);
        timeSlotLayout = v.findViewById(R.id.time_slot_layout);

        areaLayout = v.findViewById(R.id.area_layout);
        areaSpinner = v.findViewById(R.id.area_spinner);

        notesLayout = v.findViewById(R.id.notes_layout);
        commentsEdit = v.findViewById(R.id.add_comments_edit);

        cartTotalText = v.findViewById(R.id.cart_total_text);
        finalPayableText = v.findViewById(R.id.final_payable_text);
        discountText = v.findViewById(R.id.discount_text);
        FontTextView rewardsText = v.findViewById(R.id.text_rewards);
        rewardsCheckBox = v.findViewById(R.id.check_box);
        rewardsContainer = v.findViewById(R.id.checkbox_rewards);
        emptyCartTitle = v.findViewById(R.id.empty_cart_title_textview);
        emptyCartDescription = v.findViewById(R.id.empty_cart_description_textview);

        deliveryRegions = new ArrayList<>();
        deliverySlots = new ArrayList<>();

        deliveryOptionsLayout = v.findViewById(R.id.delivery_options_layout);
        deliverySlotsLayout = v.findViewById(R.id.deliveryslots_layout);
        deliveryOptionTitle = v.findViewById(R.id.delivery_option_textview);
        deliveryRegionTitle = v.findViewById(R.id.delivery_region_textview);

        deliveryOptionsLayout = v.findViewById(R.id.delivery_options_layout);

        emptyCartImage = v.findViewById(R.id.empty_cart_imageview);
        toolbar = v.findViewById(R.id.toolbar);

        toolbar.setVisibility(View.GONE);

        // Turns on cookie acceptance for the shared CookieManager, which every WebView in the app
        // uses.
        CookieManager.getInstance().setAcceptCookie(true);

        SnowfallView snowfallView = v.findViewById(R.id.snowfall_view);

        if (FeatureFlags.christmasEnabled) {
            snowfallView.setVisibility(View.VISIBLE);
        } else {
            snowfallView.setVisibility(View.GONE);
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.template_progress_popup, null, false);

        cartItems = new ArrayList<>();

        FontTextView titleTextView = v.findViewById(R.id.text_view_toolbar_title);
        titleTextView.setText(LanguageManager.translateOrDefault("cart_name", getResources().getString(R.string.title_activity_cart)));

        cartTotalText.setText(LanguageManager.translateOrDefault("static_key_cart_total_text", getResources().getString(R.string.cart_total_text)));
        itemsCountText.setText(LanguageManager.translateOrDefault("static_key_cart_items_text", getResources().getString(R.string.cart_items_title)));
        finalPayableText.setText(LanguageManager.translateOrDefault("static_key_final_price_text", getResources().getString(R.string.final_payable_text)));
        discountText.setText(LanguageManager.translateOrDefault("static_key_discount_text", getResources().getString(R.string.cart_discounts_text)));
        commentsEdit.setHint(LanguageManager.translateOrDefault("static_key_order_note_hint", getResources().getString(R.string.add_comments_text)));
        commentsEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        emptyCartTitle.setText(LanguageManager.translateOrDefault("static_key_empty_cart_title", getResources().getString(R.string.empty_cart_title)));
        emptyCartDescription.setText(LanguageManager.translateOrDefault("static_key_empty_cart_description", getResources().getString(R.string.empty_cart_action_text)));

        // The translated label is applied only when non-empty, and it is also stored so
        // updateEmptyState can restore it after the empty-cart label replaces it.
        try {
            checkoutButtonText = LanguageManager.translateOrDefault("static_key_checkout_button_text", getResources().getString(R.string.checkout_button_title));
            if (checkoutButtonText.length() > 0) {
                checkoutButton.setText(checkoutButtonText);
                checkoutButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Button tint lists need API 21. The states and colors arrays pair by index: unchecked
        // with the first color, checked with the accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = this.prepareTermsStatesToArray();
            int[] colors = this.prepareTermsColorsToArray();
            ColorStateList myCSL = new ColorStateList(states, colors);
            this.rewardsCheckBox.setButtonTintList(myCSL);
        }

        // The order-note box appears only when the flag is on and the platform string is
        // "Shopify", because only buildShopifyCartUrl sends the note.
        if (FeatureFlags.orderNotesEnabled && AppConstants.STORE_PLATFORM.equals("Shopify")) {
            notesLayout.setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
        }

        // Each flag is read only when present, so missing keys keep the field defaults. If "flags"
        // itself is absent, the first getJSONObject throws and all later flags keep their
        // defaults. show_line_price writes a global FeatureFlags field that other screens can see.
        try {
            this.cartPageJson = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page");
            if (cartPageJson != null) {
                if (cartPageJson.getJSONObject("flags").has("cartMinValuePopupEnabled"))
                    minValuePopupEnabled = cartPageJson.getJSONObject("flags").getBoolean("cartMinValuePopupEnabled");
                if (cartPageJson.getJSONObject("flags").has("checkout_disabled"))
                    checkoutDisabled = cartPageJson.getJSONObject("flags").getBoolean("checkout_disabled");
                if (cartPageJson.getJSONObject("flags").has("alrKRCheckout"))
                    krCheckoutFlag = cartPageJson.getJSONObject("flags").getBoolean("alrKRCheckout");
                if (cartPageJson.getJSONObject("flags").has("add_wishlist_enabled"))
                    wishlistEnabled = cartPageJson.getJSONObject("flags").getBoolean("add_wishlist_enabled");
                if (cartPageJson.getJSONObject("flags").has("alternate_checkout_flow"))
                    alternateCheckoutFlag = cartPageJson.getJSONObject("flags").getBoolean("alternate_checkout_flow");
                if (cartPageJson.getJSONObject("flags").has("force_encode_cartitems"))
                    forceEncodeCartItems = cartPageJson.getJSONObject("flags").getBoolean("force_encode_cartitems");
                if (cartPageJson.getJSONObject(("flags")).has("show_line_price"))
                    FeatureFlags.showLineItemPriceInCart = cartPageJson.getJSONObject("flags").getBoolean("show_line_price");
                if (cartPageJson.getJSONObject("flags").has("tc_checkbox_enabled"))
                    termsEnabled = cartPageJson.getJSONObject("flags").getBoolean("tc_checkbox_enabled");
                if (cartPageJson.getJSONObject("config").has("page_title"))
                    cartPageJson.getJSONObject("config").getString("page_title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The checkout click goes through onCheckoutClicked, which also handles the empty cart
        // after the button is relabelled to start shopping.
        try {
            checkoutButton.setOnClickListener((view) -> onCheckoutClicked());

            if (wishlistEnabled) {
                wishlistLayout.setOnClickListener((view) -> {
                    Intent wishlistIntent = new Intent(context, WishlistActivity.class);
                    startActivity(wishlistIntent);
                });
                wishlistLayout.setVisibility(View.VISIBLE);
            } else {
                wishlistLayout.setVisibility(View.GONE);
            }
            // Casting the button background to GradientDrawable throws for other drawables. The
            // catch then only skips the color, because the wishlist setup above has already run.
            GradientDrawable cartBuyNowDrawable = (GradientDrawable) checkoutButton.getBackground();
            cartBuyNowDrawable.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the KartRocket platform uses the hidden WebView, so only that branch configures it.
        if (AppConstants.STORE_PLATFORM.equals("WooCommerce")) {

        } else if (AppConstants.STORE_PLATFORM.equals("Shopify")) {

        } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
            setupWebView();
        } else if (AppConstants.STORE_PLATFORM.equals("Opencart")) {

        }

        // setupClearCart reads cartPageJson, so it must run after the flag parsing above.
        setupClearCart(v);

        setupContent(v);
    }

    /**
     * Shown when checkout is tried with regions enabled and no area chosen. The title is empty and
     * the message comes from translations or the resource default.
     */
    void showDeliveryRegionError() {
        PopupDialogs popup = new PopupDialogs();

        String message = LanguageManager.translateOrDefault("static_key_delivery_region_error_message", getResources().getString(R.string.invalid_delivery_area_message));

        popup.showBasicPopupAndFinish(activity, "", message, false);
    }

    /**
     * Enables JavaScript and installs webViewClient, whose onPageFinished drives the empty-cart,
     * post-cart and open-browser sequence.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Builds the cart JSON by hand, one object per item, and adds an "option" object only when the
     * option title is longer than one character. Quantities go in as strings. Each object ends
     * with a comma, and deleteCharAt drops the last one before "]}" closes the array. Two items
     * give {"products":[{...},{...}]}. The body is sent as a form field named payload.
     */
    private void postCartToWebView() {
        try {
            String url = AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_CART;

            StringBuilder productBuilder = new StringBuilder();
            productBuilder.append("{\"products\":[");

            for (Product2 cartItem : cartItems) {
                if (cartItem.getOptionTitle().length() > 1)
                    productBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},", cartItem.getProductID(), cartItem.getQuantity().toString(), cartItem.getOptionString()));
                else
                    productBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},", cartItem.getProductID(), cartItem.getQuantity().toString()));
            }
            productBuilder.deleteCharAt(productBuilder.length() - 1);
            String encodeitems = "payload=" + (productBuilder.append("]}").toString());
            webView.postUrl(url, EncodingUtils.getBytes(encodeitems, "BASE64"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as postCartToWebView but with only the item at itemIndex. webViewClient calls
     * it again with the next index after each cart page finishes.
     */
    private void loadCartItemInWebView(int itemIndex) {
        try {
            String url = AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_CART;
            Product2 cartItem = cartItems.get(itemIndex);


            StringBuilder productBuilder = new StringBuilder();
            productBuilder.append("{\"products\":[");

            if (cartItem.getOptionTitle().length() > 1)
                productBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},", cartItem.getProductID(), cartItem.getQuantity().toString(), cartItem.getOptionString()));
            else
                productBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},", cartItem.getProductID(), cartItem.getQuantity().toString()));
            productBuilder.deleteCharAt(productBuilder.length() - 1);
            String encodeitems = "payload=" + (productBuilder.append("]}").toString());
            webView.postUrl(url, EncodingUtils.getBytes(encodeitems, "BASE64"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cartIndex lives in this client and survives across page loads. It is reset to 0 when the
     * empty-cart page loads, and loadCartInWebView then posts item 0. With three items: item 0 is
     * posted and its page finishes, cartIndex becomes 1 and item 1 is posted, then item 2, then
     * cartIndex reaches 3, which equals the size, and the browser opens.
     */
    WebViewClient webViewClient = new WebViewClient() {

        int cartIndex = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the hidden WebView from following links or redirects the pages
            // start itself. Loads started by loadUrl or postUrl are not routed through this
            // method.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The cart route is tested before the empty-cart route, so a URL matching both is
            // handled as a cart page.
            if (url.contains(AppConstants.KR_ROUTE_CART)) {

                if (krCheckoutFlag) {
                    cartIndex++;

                    if (cartIndex == cartItems.size()) {
                        openCheckoutBrowser();
                    } else {
                        loadCartItemInWebView(cartIndex);
                    }
                } else {
                    openCheckoutBrowser();
                }
            } else if (url.contains(AppConstants.KR_ROUTE_EMPTY_CART)) {
                // Restarts the item counter so a repeated checkout posts from the first item
                // again.
                cartIndex = 0;
                loadCartInWebView();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Passes the error to the default handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    };

    /**
     * Looks up WebView.onPause by reflection and invokes it on webView. Any lookup or invocation
     * failure is only logged.
     */
    private void pauseWebView() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause")
                    .invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCart() {

        try {
            if (cartDatabase.isOpen()) {
                // The empty string argument is passed straight to CartRepository.getCartItems. The
                // returned list replaces cartItems, and the empty-state layout is settled before
                // listeners and totals are set up.
                cartItems = CartRepository.getCartItems(cartDatabase, "");

                updateEmptyState();
                // Row taps do nothing here. Opening a product goes through
                // CartActionListener.onProductSelected instead.
                cartList.setOnItemClickListener((adapterView, view, i, l) -> { });

                cartList.setCartListener(new CartListView.CartActionListener() {
                    @Override
                    public void onItemsChanged(List<Product2> updatedItems) {
                        cartItems = updatedItems;
                        // updateEmptyState returns true for an empty cart, so totals are
                        // recomputed only while items remain.
                        if (!updateEmptyState()) {
                            updateTotals();
                        }
                    }

                    @Override
                    public void onProductSelected(Product2 product) {
                        NavigationHelper.openProductDetails(activity, product.productID, "Cart Page");
                    }

                    @Override
                    public void onProductRemoved(Product2 product, int index) {
                        // Removal waits for the user to confirm. In onConfirm, an index of -1
                        // means the row was not found and nothing changes. The item is then
                        // dropped from the repository, the push tags and the list by position, so
                        // index must still match cartItems when the user confirms. After that the
                        // UI, badge and analytics are updated.
                        try {
                            PopupDialogs popup = new PopupDialogs();
                            popup.setCallback(new PopupDialogs.PopupCallback() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        if (index == -1)
                                            return;

                                        CartRepository.removeItem(product);
                                        NotificationTags.trackCartRemove(product);
                                        NotificationTags.updateCartItemTag(context);
                                        //remove current item
                                        cartItems.remove(index);
                                        product.updateHiddenProductInDB(cartItems, Product2.UpdateAction.DELETE);

                                        cartList.updateItems(cartItems, availableProducts, activity);
                                        updateTotals();
                                        updateEmptyState();

                                        //update cart badge
                                        AppUtils.setupCartBadge(context, activity);

                                        AnalyticsHelper.trackCartRemove(product);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                            // The default text is built from two resource strings with the product
                            // name between them. Any {{PRODUCT_NAME}} placeholder in the
                            // translated text is then filled in, so either source works.
                            String message = LanguageManager
                                    .translateOrDefault("def_key_remove_product_alert",
                                            getResources().getString(R.string.ur_about_to_remove_message) + product.getName() + getResources().getString(R.string.are_you_sure_message))
                                    .replace("{{PRODUCT_NAME}}", product.getName());
                            popup.showOptionPopup(activity, "", message);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                cartList.updateItems(cartItems, availableProducts, activity);
                updateTotals();

                // Quantity-break prices are taken from the fetched products too.
                if (FeatureFlags.refreshCartEnabled || FeatureFlags.quantityBreaksEnabled) {
                    // Started only when the cart is not empty, as refreshCartProducts returns
                    // early on an empty list. It disables checkout until the product data comes
                    // back.
                    refreshCartProducts();
                }

                // Variant IDs are converted to the Base64 global-ID form only for the Shopify
                // platform and only when the flag asks for it.
                if (forceEncodeCartItems && AppConstants.STORE_PLATFORM.equalsIgnoreCase("Shopify")) {
                    encodeVariantIds();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces "<date> between <slot>", where each "-" and each "to" in the slot becomes "and".
     * The slot "9 to 11" gives "<date> between 9 and 11". The rewrite is stored back in
     * selectedSlot, and calling this again leaves it unchanged because "and" contains neither
     * pattern.
     */
    private String buildDeliveryDateText() {
        String deliveryDateText = "";

        try {
            selectedSlot = selectedSlot.replace("-", "and");
            selectedSlot = selectedSlot.replace("to", "and");

            deliveryDateText = selectedDateText + " between " + selectedSlot;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deliveryDateText;
    }

    private String deliveryQueryParam() {
        String dateText = "";
        try {
            dateText = buildDeliveryDateText();
            // Spaces become '+' so the text can sit in a URL query. "Sat between 9 and 11" turns
            // into "Sat+between+9+and+11".
            dateText = dateText.replaceAll(" ", "+");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateText;
    }

    private void showInvalidDateWarning() {
        PopupDialogs popup = new PopupDialogs();

        String title = getResources().getString(R.string.popup_title_warning);
        String message = getResources().getString(R.string.invalid_delivery_date_message);

        popup.showBasicPopupAndFinish(activity, title, message, false);
    }

    private void showInvalidSlotWarning() {
        PopupDialogs popup = new PopupDialogs();

        String title = getResources().getString(R.string.popup_title_warning);
        String message = getResources().getString(R.string.invalid_delivery_slot_message);

        popup.showBasicPopupAndFinish(activity, title, message, false);
    }

    private void dismissProgress() {
        // If showProgress never created a dialog, progressDialog is null. The resulting exception
        // is caught and logged, so callers can dismiss without checking.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the cross-sell strip from the cross-sell endpoint. The product container stays hidden
     * until a non-empty list arrives. A null list, an empty list or an error hides the whole
     * strip, and the spinner stops on both the success and error paths.
     */
    private void setupCrossSell(View view) {
        final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.crosssell_progress_wheel);
        final HorizontalRecyclerView crossSellList = view.findViewById(R.id.crosssell_listview);

        final LinearLayout contentContainer = (LinearLayout) view.findViewById(R.id.content_container);
        final FrameLayout horizontalListContainer = (FrameLayout) view.findViewById(R.id.linear_horrizontal_list);
        final TextView crossSellTitle = view.findViewById(R.id.cross_sell_title);

        contentContainer.setVisibility(View.GONE);
        crossSellList.setHasFixedSize(true);

        if (FeatureFlags.crossSellEnabled) {
            horizontalListContainer.setVisibility(View.VISIBLE);

            crossSellTitle.setText(LanguageManager.translateOrDefault("static_key_cart_crosssell_title",
                    getResources().getString(R.string.cross_sell_title) + ":"));
            crossSellTitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            progressWheel.spin();
            progressWheel.setVisibility(View.VISIBLE);

            ApiClient apiClient = null;
            apiClient.get(AppConstants.BASE_API_URL + "/v3/cross-sell?appid=" + AppConstants.APP_ID,
                    new ApiCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            progressWheel.stopSpinning();
                            progressWheel.setVisibility(View.GONE);
                            try {
                                List<Product2> productsList = ProductParser.parseProducts(response);

                                if (productsList != null) {
                                    if (productsList.size() == 0) {
                                        horizontalListContainer.setVisibility(View.GONE);
                                    } else {
                                        contentContainer.setVisibility(View.VISIBLE);
                                        crossSellList.setItems(productsList, R.color.transparent);
                                        crossSellList.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
                                            @Override
                                            public void onItemClick(final int position) {
                                                try {
                                                    // Opens the details screen with the tapped product's
                                                    // ID and a source label, looked up by position in
                                                    // the list that filled the strip.
                                                    Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                                    final Product2 product = (Product2) productsList.get(position);
                                                    intent.putExtra("source", "Cross Sell Cart");
                                                    intent.putExtra("productID", product.getProductID());
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onItemLongClick(int position) {

                                            }

                                            @Override
                                            public void onItemCheck(Product2 product, boolean isChecked) {

                                            }
                                        });
                                    }
                                } else {
                                    horizontalListContainer.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            progressWheel.stopSpinning();
                            progressWheel.setVisibility(View.GONE);
                            horizontalListContainer.setVisibility(View.GONE);
                        }
                    });
        } else {
            horizontalListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the bottom HTML block and the optional terms checkbox. Whether the block shows
     * depends only on the translated HTML content: an empty string hides the container. The
     * checkbox appears only when termsEnabled is set.
     */
    private void setupTermsWebView(View view) {
        try {
            WebView webview = (WebView) view.findViewById(R.id.terms_webview);
            termsContainer = view.findViewById(R.id.terms_webview_container);
            termsCheckBox = view.findViewById(R.id.terms_conditions_check_box);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int[][] states = this.prepareTermsStatesToArray();
                int[] colors = this.prepareTermsColorsToArray();
                ColorStateList myCSL = new ColorStateList(states, colors);
                this.termsCheckBox.setButtonTintList(myCSL);


            }

            if (termsEnabled) {
                termsCheckBox.setVisibility(View.VISIBLE);
                webview.setVisibility(View.VISIBLE);

                // Tapping anywhere on the container ticks the box. It never unticks it, so only
                // the checkbox itself can be cleared.
                termsContainer.setOnClickListener(view1 -> {
                    termsCheckBox.setChecked(true);
                });
            } else {
                termsCheckBox.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
            }

            String content = "";
            content = LanguageManager.translateOrDefault("static_key_bottom_html_content", "");
            if (content.length() > 0) {
                termsContainer.setVisibility(View.VISIBLE);

                // The HTML is loaded with no base URL, so relative links in the content have
                // nothing to resolve against.
                webview.loadDataWithBaseURL(null, content, "text/html", null, null);

                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        super.onReceivedSslError(view, handler, error);
                    }


                    // Links in the terms HTML are opened through NavigationHelper in the app
                    // instead of inside this small WebView. Returning true stops the WebView from
                    // navigating. The older String overload and the request overload below both do
                    // this, and the request overload acts only on API 21 and up.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            NavigationHelper.openStoreLink(new URI(url), context, activity, "Product Description", "");
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                NavigationHelper.openStoreLink(new URI(request.getUrl().toString()), context, activity, "Product Description", "");
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                });

            } else {
                termsContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the whole terms block is hidden.
            termsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches delivery areas and fills the area spinner. Position 0 is a disabled placeholder, so
     * spinner position i maps to deliveryRegions[i - 1]. With areas North and South the names are
     * placeholder, North, South, and picking position 2 selects South. Slot options stay hidden
     * until a real area is chosen.
     */
    private void setupDeliveryRegions() {
        deliveryOptionsLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);

        ApiClient.fetchDeliveryAreas(new ApiCallback<List<DeliveryArea>>() {
            @Override
            public void onSuccess(List<DeliveryArea> response) {
                // An empty area list hides the area picker.
                if (response.size() > 0) {
                    areaLayout.setVisibility(View.VISIBLE);

                    deliveryRegions.clear();
                    deliveryRegions.addAll(response);

                    List<String> areaNames = new ArrayList<>();
                    areaNames.add(LanguageManager.translateOrDefault("static_key_delivery_region_placeholder", getResources().getString(R.string.choose_area_text)));

                    for (DeliveryArea deliveryArea : deliveryRegions) {
                        areaNames.add(deliveryArea.name);
                    }

                    // isEnabled blocks the placeholder at position 0 from being picked, and
                    // position 0 is also grayed in the views below.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, areaNames) {
                        @Override
                        public boolean isEnabled(int position) {
                            return position != 0;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView = super.getDropDownView(position, convertView, parent);
                            AppCompatCheckedTextView mTextView = (AppCompatCheckedTextView) mView;

                            if (position == 0) {
                                mTextView.setTextColor(Color.GRAY);
                            } else {
                                mTextView.setTextColor(Color.parseColor(AppConstants.PRIMARY_TEXT_COLOR));
                            }
                            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                            return mView;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // getView reuses the drop-down view so the closed spinner shows the
                            // same gray placeholder and text styling as the open list.
                            View mView = super.getDropDownView(position, convertView, parent);
                            AppCompatCheckedTextView mTextView = (AppCompatCheckedTextView) mView;

                            if (position == 0) {
                                mTextView.setTextColor(Color.GRAY);
                            } else {
                                mTextView.setTextColor(Color.parseColor(AppConstants.PRIMARY_TEXT_COLOR));
                            }
                            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                            return mView;
                        }

                    };
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    areaSpinner.setAdapter(spinnerArrayAdapter);
                    spinnerArrayAdapter.notifyDataSetChanged();
                } else {
                    areaLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("Error", errorMessage);
            }
        });


        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The placeholder or a missing list hides the slot options and leaves
                    // selectedRegion as it was.
                    if (i <= 0 || deliveryRegions == null) {
                        deliveryOptionsLayout.setVisibility(View.GONE);
                        return;
                    }

                    selectedRegion = deliveryRegions.get(i - 1);

                    deliveryOptionsLayout.setVisibility(View.VISIBLE);

                    // If a date was already chosen, slots are fetched again for the new region.
                    // The old slot list is hidden until the response arrives.
                    if (selectedDateText.length() > 0) {
                        timeSlotLayout.setVisibility(View.GONE);
                        onDateSelected(selectedDate);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sets the date, slot and region titles for every platform, but wires pickers only for the
     * Shopify platform. When delivery slots are off, the slot section is hidden.
     */
    private void setupDeliverySlots() {
        try {
            String dateTitle = LanguageManager.translateOrDefault("static_key_choose_date_text", getResources().getString(R.string.choose_date_hint));
            dateText.setText(dateTitle);

            String slotTitle = LanguageManager.translateOrDefault("static_key_delivery_slot_header_text", getResources().getString(R.string.delivery_area_slot_title));
            deliveryOptionTitle.setText(slotTitle);

            deliveryRegionTitle.setText(LanguageManager.translateOrDefault("static_key_delivery_region_title", getResources().getString(R.string.delivery_time_slot_title)));

            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                if (FeatureFlags.deliveryRegionEnabled) {
                    setupDeliveryRegions();
                } else {
                    areaLayout.setVisibility(View.GONE);
                }

                if (FeatureFlags.deliverySlotEnabled) {
                    try {
                        // A bold header is applied only when the config key exists and is true. A
                        // missing "config" object throws and leaves the normal typeface.
                        if (cartPageJson.getJSONObject("config").has("delivery_slot_header_bold") && cartPageJson.getJSONObject("config").getBoolean("delivery_slot_header_bold")) {
                            deliveryOptionTitle.setTypeface(AppConstants.TYPEFACE_BOLD);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    timeSlotLayout.setVisibility(View.GONE);

                    // With regions enabled, slot options wait for an area selection in
                    // setupDeliveryRegions.
                    if (FeatureFlags.deliveryRegionEnabled) {
                        deliveryOptionsLayout.setVisibility(View.GONE);
                    } else {
                        deliveryOptionsLayout.setVisibility(View.VISIBLE);
                    }

                    dateText.setOnClickListener((view) -> {

                        Calendar calendar = Calendar.getInstance();
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int month = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        // The dialog opens on today's date. Calendar months are 0-based, matching
                        // what DatePickerDialog expects and returns. The chosen date is copied
                        // into a fresh Calendar that keeps the current time of day.
                        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, (picker, year1, month1, dayOfMonth) -> {
                            selectedDate = Calendar.getInstance();
                            selectedDate.set(year1, month1, dayOfMonth);
                            onDateSelected(selectedDate);
                        }, year, month, day);

                        Calendar minCalendar = Calendar.getInstance();

                        datePicker = datePickerDialog.getDatePicker();
                        minCalendar.set(Calendar.YEAR, year);
                        minCalendar.set(Calendar.MONTH, month);
                        minCalendar.set(Calendar.DAY_OF_MONTH, day);

                        long minTime = minCalendar.getTimeInMillis();
                        // Setting the minimum to now stops past days from being picked.
                        datePicker.setMinDate(minTime);

                        datePickerDialog.onDateChanged(datePicker, year, month, day);
                        datePickerDialog.setTitle(getResources().getString(R.string.continue_button_title));
                        datePickerDialog.show();
                    });

                    timeSlotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Stores the spinner text for the chosen position. A position of -1 or
                            // a missing list leaves no slot chosen, which blocks checkout.
                            if (i == -1 || deliverySlots == null) {
                                selectedSlot = "";
                            } else {
                                selectedSlot = deliverySlots.get(i);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                } else {
                    deliverySlotsLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDateSelected(Calendar calendar) {
        // Formats with the default locale, for example "Sat Mar 07 2026". The stored
        // selectedDateText is read back from the TextView, so both always match.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
        String date = dateFormat.format(calendar.getTime());
        dateText.setText(date);

        selectedDateText = dateText.getText().toString();

        // The timestamp is sent as whole seconds using integer division. 90,500 ms becomes "90".
        // The selected region, possibly null, goes along with it.
        ApiClient.fetchDeliverySlots(calendar.getTimeInMillis() / 1000 + "", selectedRegion, new ApiCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> response) {
                if (response.size() > 0) {
                    timeSlotLayout.setVisibility(View.VISIBLE);

                    deliverySlots.clear();
                    deliverySlots.addAll(response);

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, response);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    timeSlotSpinner.setAdapter(spinnerArrayAdapter);
                    // Pre-selects position 1, the second slot in the returned list.
                    timeSlotSpinner.setSelection(1);
                    spinnerArrayAdapter.notifyDataSetChanged();
                } else {
                    // When no slots come back, any earlier choice is cleared so checkout cannot
                    // reuse a slot from another date.
                    deliverySlots.clear();
                    timeSlotLayout.setVisibility(View.GONE);
                    selectedSlot = "";
                    PopupDialogs popup = new PopupDialogs();
                    popup.showBasicPopup(activity, LanguageManager.translate("static_key_local_delivery_unavailable_title"),
                            LanguageManager.translate("static_key_local_delivery_unavailable_msg"));
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    private void setupRewards() {
        try {
            // updateEmptyState() shows the empty layout; the rewards box is set up whether or not
            // the cart holds items.
            updateEmptyState();

            // Rewards show only when one of the two reward features is on, a user is logged in,
            // and that user has a non-zero point balance.
            if (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled) {

                if (UserSession.getCurrentUser() == null) {
                    rewardsContainer.setVisibility(View.GONE);
                    return;
                }
                if (UserSession.getCurrentUser().currentRewardPoints == 0.0f) {
                    rewardsContainer.setVisibility(View.GONE);
                } else {
                    rewardsContainer.setVisibility(View.VISIBLE);
                }
                rewardsCheckBox.setHighlightColor(Color.parseColor(AppConstants.ACCENT_COLOR));

                // Kept for updateTotals' checkbox text and for the redeem amount in
                // applyStoreCredits.
                rewardPoints = UserSession.getCurrentUser().currentRewardPoints;
                // Ticking the box requests a discount code and stores it in the static
                // OrderSummaryActivity.couponCode, which buildShopifyCartUrl appends. If the
                // request fails, the code is left as it was. Unticking clears it.
                rewardsCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        ApiCallback<String> payCreditCallback = new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String response) {
                                OrderSummaryActivity.couponCode = response;
                            }

                            @Override
                            public void onError(String errorMessage) {
                            }
                        };

                        applyStoreCredits(payCreditCallback);

                    } else {
                        OrderSummaryActivity.couponCode = "";
                    }
                });

            } else {
                rewardsContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redeems the smaller of the point balance and the cart total. With 500 points and a 320.0
     * total, "320.0" is sent. A progress dialog and a disabled checkout button cover the request,
     * and both are restored on success and on error. A response without "discount_code" is
     * reported as an error.
     */
    private void applyStoreCredits(ApiCallback<String> callback) {
        try {
            showProgress();
            checkoutButton.setEnabled(false);
            // The customer ID from the session goes through AppUtils.decodeCustomerId before it is
            // placed in the query string.
            String encodedCustomerId = AppUtils.decodeCustomerId(UserSession.getCurrentUser().id);
            String redeemAmount = rewardPoints.toString();
            if (totalPrice < rewardPoints) {
                redeemAmount = totalPrice.toString();
            }

            JSONObject body = new JSONObject();
            body.put("credit_redeem_amount", redeemAmount);

            String url = AppConstants.BASE_API_URL + "/v1/apply_store_credits?appid=" + AppConstants.APP_ID
                    + "&customer_id=" + encodedCustomerId;

            ApiClient.post(url, body, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgress();
                    checkoutButton.setEnabled(true);
                    try {
                        String discountCode = response.getString("discount_code");
                        callback.onSuccess(discountCode);
                    } catch (Exception e) {
                        callback.onError("");
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    dismissProgress();
                    checkoutButton.setEnabled(true);

                    callback.onError("");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            checkoutButton.setEnabled(true);
            callback.onError("");
        }
    }


    public void onCheckoutClicked() {
        if (AppUtils.hasNetworkConnection(context)) {
            try {
                // The checks run in order: a disabled checkout shows its config text and stops,
                // otherwise a minimum order value is enforced. If min_order_value is missing or
                // unreadable, the check is skipped and checkout continues. With a minimum of 499
                // and a total of 350, the popup shows and nothing else runs.
                if (cartPageJson != null) {
                    if (checkoutDisabled) {
                        String otherMsg = cartPageJson.getJSONObject("config").getString("checkout_disabled_text");
                        PopupDialogs popup = new PopupDialogs();
                        popup.showBasicPopup(activity, getResources().getString(R.string.title_message_text), otherMsg);
                        return;
                    } else if (minValuePopupEnabled) {
                        try {
                            float minValue = (float) cartPageJson.getJSONObject("config").getDouble("min_order_value");
                            if (totalPrice < minValue) {
                                String otherMsg = cartPageJson.getJSONObject("config").getString("min_order_popup_text");
                                PopupDialogs popup = new PopupDialogs();
                                popup.showBasicPopup(activity, getResources().getString(R.string.title_message_text), otherMsg);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // An empty cart sends the user to the home tab. This assumes the hosting context
                // is HomeActivity, and any other host ends in the catch.
                if (cartItems.size() == 0) {
                    HomeActivity mainNavigationActivity = (HomeActivity) context;
                    mainNavigationActivity.selectHomeTab();
                    return;
                }

                // Joins names as "A, B, " and then removes only the final space, leaving "A, B,".
                productNames = new StringBuilder();
                for (Product2 product : cartItems) {
                    productNames.append(product.getName() + ", ");
                }
                productNames.deleteCharAt(productNames.length() - 1);

                // Each platform string has its own route. Values not listed here do nothing after
                // the checks.
                if (AppConstants.STORE_PLATFORM.equals("WooCommerce")) {
                    openOrderSummary();
                } else if (AppConstants.STORE_PLATFORM.equals(("StoreHippo"))) {
                    openOrderSummary();
                } else if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                    checkout();
                } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
                    checkoutKartRocket();
                } else if (AppConstants.STORE_PLATFORM.equals("Opencart")) {
                    openOrderSummary();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showNoInternetDialog(activity, this, "");
        }
    }

    /**
     * Starts the web cart sequence by loading the empty-cart route. webViewClient continues from
     * onPageFinished, and openCheckoutBrowser closes the progress dialog shown here.
     */
    private void checkoutKartRocket() {
        showProgress();
        try {
            String url = AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_EMPTY_CART;
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openCheckoutBrowser() {
        String checkOutUrl = "";
        //checkout route
        if (AppConstants.DEFAULT_PAGES_JSON.has("cart_page")) {
            try {
                if (FeatureFlags.krMobileSalesChannelEnabled) {
                    checkOutUrl = AppConstants.KR_ROUTE_CHECKOUT;
                } else {
                    // Without the mobile sales channel, everything from "&mapp=1" on is cut from
                    // the checkout route. "/checkout?x=1&mapp=1" becomes "/checkout?x=1".
                    checkOutUrl = AppConstants.KR_ROUTE_CHECKOUT.split("\\&mapp=1")[0];
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            checkOutUrl = AppConstants.KR_ROUTE_CHECKOUT;
        }

        String baseUrl = "";
        // A trailing slash is removed from the store URL before the route is appended, so joining
        // it with a route that starts with "/" gives one slash, not two.
        if (AppConstants.STORE_URL.endsWith("/")) {
            baseUrl = AppConstants.STORE_URL.substring(0, AppConstants.STORE_URL.length() - 1);
        } else {
            baseUrl = AppConstants.STORE_URL;
        }
        String url = baseUrl + checkOutUrl;
        Intent browserIntent = new Intent(activity, BrowserActivity.class);
        browserIntent.putExtra("url", url);
        browserIntent.putExtra("screenName", LanguageManager.translateOrDefault("static_key_checkout_button_text", getResources().getString(R.string.checkout_button_title)));
        startActivity(browserIntent);
        dismissProgress();
        try {
            // The order is recorded for analytics after the browser has opened, using the cart and
            // total as they stand at that moment, with a random order ID.
            Order order = new Order();
            order.setOrderedItems(cartItems);
            order.setTotalPrice(totalPrice);
            order.generateRandomOrderID();
            FeatureFlags.setCurrentOrder(order);
            AnalyticsHelper.trackCheckout(order, 1,activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openOrderSummary() {
        final int[] counter = new int[1];
        counter[0] = 0;

        // The order is stored as the current order before routing, so whichever screen opens next
        // reads it from FeatureFlags.
        Order order = new Order();
        order.setOrderedItems(cartItems);
        order.setTotalPrice(totalPrice);
        FeatureFlags.setCurrentOrder(order);

        try {
            // Routing goes to login when no user is logged in, then to the address screen when
            // there is no shipping address, and otherwise to the order summary.
            if (UserSession.getCurrentUser() != null) {
                if (UserSession.getCurrentUser().defaultAddress != null) {
                    order.setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                }

                if (order.getShippingAddress() != null) {
                    Address address = new Address();
                    address.setAddress1(UserSession.getCurrentUser().defaultAddress.getAddress1());
                    address.setAddress2(UserSession.getCurrentUser().defaultAddress.getAddress2());
                    address.setCity(UserSession.getCurrentUser().defaultAddress.getCity());
                    address.setState(UserSession.getCurrentUser().defaultAddress.getState());
                    address.setCountry(UserSession.getCurrentUser().defaultAddress.getCountry());
                    address.setZipcode(UserSession.getCurrentUser().defaultAddress.getZipcode());
                    address.setPhone(UserSession.getCurrentUser().defaultAddress.getPhone());
                    address.setEmail(UserSession.getCurrentUser().defaultAddress.getEmail());
                    address.setFirstName(UserSession.getCurrentUser().defaultAddress.getFirstName());
                    address.setLastName(UserSession.getCurrentUser().defaultAddress.getLastName());

                    Intent orderSummaryPageIntent = new Intent(activity, OrderSummaryActivity.class);
                    orderSummaryPageIntent.putExtra("source", "cart");
                    startActivity(orderSummaryPageIntent);

                } else {
                    Intent myAddressIntent = new Intent(activity, MyAddressActivity.class);
                    myAddressIntent.putExtra("source", "cart");
                    startActivity(myAddressIntent);
                }
            } else {
                Intent loginPageIntent = new Intent(activity, LoginActivity.class);
                loginPageIntent.putExtra("source", "cart");
                startActivity(loginPageIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchTelrivelLocations() {

        try {
            // If initTelrivel has not run, because setupContent skips it when offline, this call
            // fails and is only logged.
            telrivelHelper.setStore(StoreListActivity.storeResponse, StoreListActivity.selectedStoreIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The widget is built on rootView, so it must run after onCreateView has stored the layout.
     */
    void initTelrivel() {
        telrivelHelper = new PickupWidget(activity, context, rootView);
    }

    private void showEmptyCart() {
        itemsScrollView.setVisibility(View.GONE);
        emptyCartLayout.setVisibility(View.VISIBLE);
        // The button becomes a start-shopping button. onCheckoutClicked sends an empty cart to the
        // home tab to match.
        checkoutButton.setText(getResources().getString(R.string.start_shopping_button_title));
        checkoutButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        try {
            // The empty-cart image is loaded only when a URL is configured, otherwise the layout's
            // own image stays.
            if (AppConstants.ConfigInitializer.EMPTY_CART_URL.length() > 0) {
                ImageRequestManager.with(this).load(AppConstants.ConfigInitializer.EMPTY_CART_URL).transition(DrawableTransitionOptions.withCrossFade()).into(emptyCartImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final boolean updateEmptyState() {
        // Returns true when the cart is null or empty, after switching to the empty layout.
        // Otherwise it shows the list, restores the checkout label and returns false. Callers use
        // the result to skip totals.
        if (cartItems != null) {
            if (cartItems.size() == 0) {
                showEmptyCart();
                return true;
            } else {
                itemsScrollView.setVisibility(View.VISIBLE);
                emptyCartLayout.setVisibility(View.GONE);
                checkoutButton.setText(checkoutButtonText);
                checkoutButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            }
        } else {
            showEmptyCart();
            return true;
        }

        return false;
    }

    /**
     * Fetches fresh data for every cart product and reconciles the cart with it in three passes:
     * prices by product ID, prices by variant, then stock removal. Checkout is disabled from the
     * request until its callback runs.
     */
    private void refreshCartProducts() {
        try {
            if (cartItems.size() == 0) {
                return;
            }

            checkoutButton.setEnabled(false);

            StringBuilder myHandles = new StringBuilder();
            for (Product2 product : cartItems) {
                myHandles.append(product.getProductID() + ",");
            }
            // Product IDs are joined with commas and the trailing comma is dropped. IDs 11 and 12
            // give "11,12".
            String prefferedOptions = myHandles.substring(0, myHandles.length() - 1).trim();

            ApiClient.ProductsCallback productsCallback = new ApiClient.ProductsCallback() {
                @Override
                public void onLoaded(List<Product2> products, List<Product2> availableProducts) {
                    checkoutButton.setEnabled(true);

                    // Stored for later cartList.updateItems calls, including removals and
                    // clear-cart.
                    CartFragment.this.availableProducts = availableProducts;

                    // Pass one matches by product ID and copies shipping time, type, retail price
                    // and discount tiers. The image is filled only when the cart item has none.
                    for (Product2 cartItem : cartItems) {
                        for (Product2 product : products) {
                            if (cartItem.getProductID().equals(product.getProductID())) {
                                cartItem.setShippingTime(product.getShippingTime());
                                cartItem.setProductType(product.getProductType());

                                if (cartItem.getImageUrl().length() == 0) {
                                    cartItem.setImageUrl(product.getImageUrl());
                                }
                                // The selling price is only ever lowered here, never raised, first
                                // to the fetched original price.
                                if (cartItem.getSellingPrice() > product.getOriginalSellingPrice())
                                    cartItem.setSellingPrice(product.getOriginalSellingPrice());

                                cartItem.setRetailPrice(product.getRetailPrice());
                                cartItem.setDiscountArrayList(product.getDiscountArrayList());

                                float finalPrice = 0.0f;

                                Boolean hadSufficientQuanity = false;
                                if (cartItem.getDiscountArrayList() != null) {
                                    if (cartItem.getDiscountArrayList().size() == 0) {
                                        finalPrice = cartItem.getOriginalSellingPrice();
                                    } else {
                                        List<DiscountTier> discountArrayList = cartItem.getDiscountArrayList();

                                        // Tiers are scanned in list order and each tier whose
                                        // quantity the cart meets overwrites finalPrice, so the
                                        // last qualifying tier wins. With tiers 2→90 and 5→80,
                                        // quantity 6 gives 80, quantity 3 gives 90, and quantity 1
                                        // falls back to the original selling price.
                                        for (DiscountTier currentDiscount : discountArrayList) {

                                            if (cartItem.getQuantity() >= currentDiscount.getDiscountQuantity()) {
                                                finalPrice = currentDiscount.getDiscountPrice();
                                                hadSufficientQuanity = true;
                                            }
                                        }
                                        if (!hadSufficientQuanity) {
                                            finalPrice = cartItem.getOriginalSellingPrice();
                                        }
                                    }
                                } else {
                                    finalPrice = cartItem.getOriginalSellingPrice();
                                }

                                // The tier price is applied only when it is below the item's
                                // original selling price.
                                if (cartItem.getOriginalSellingPrice() > finalPrice) {
                                    cartItem.setSellingPrice(finalPrice);
                                }
                            }
                        }
                    }

                    // Pass two matches each cart item's decoded option string against variant IDs,
                    // ignoring case. On a match, the variant's selling price becomes the item's
                    // original selling price, caps its selling price, and supplies its retail
                    // price.
                    for (Product2 cartItem : cartItems) {
                        for (Product2 availableProduct : availableProducts) {
                            {
                                if (availableProduct.getVariants() != null) {
                                    for (int i = 0; i < availableProduct.getVariants().size(); i++) {
                                        if (AppUtils.decodeProductVariant(cartItem.optionString).equalsIgnoreCase(availableProduct.getVariants().get(i).variantId)) {

                                            cartItem.setOriginalSellingPrice(availableProduct.getOriginalSellingPrice());

                                            cartItem.setOriginalSellingPrice(availableProduct.getVariants().get(i).sellingPrice);
                                            if (cartItem.getSellingPrice() > availableProduct.getVariants().get(i).sellingPrice)
                                                cartItem.setSellingPrice(availableProduct.getVariants().get(i).sellingPrice);

                                            cartItem.setRetailPrice(availableProduct.getVariants().get(i).retailPrice);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //Check out of stock items and remove them from cart
                    int totalItems = cartItems.size();
                    boolean showMessage = false;

                    // The loop reads from a copy so that removing from cartItems does not shift
                    // the indexes being walked. totalItems is the size before any removal.
                    List<Product2> cartItemsListCopy = new ArrayList<>();
                    cartItemsListCopy.addAll(cartItems);

                    for (int i = 0; i < totalItems; i++) {
                        Product2 cartItem = cartItemsListCopy.get(i);
                        for (Product2 product : products) {
                            if (cartItem.getProductID().equals(product.getProductID())) {
                                // An out-of-stock product is removed from the repository, the push
                                // tags and cartItems. The available quantity is still written onto
                                // the item object afterwards.
                                if (!product.isStockAvailable) {
                                    //remove item
                                    CartRepository.removeItem(cartItem);
                                    NotificationTags.trackCartRemove(cartItem);
                                    NotificationTags.updateCartItemTag(context);

                                    cartItems.remove(cartItem);
                                    showMessage = true;
                                }
                                cartItem.setAvailableQuantity(product.availableQuantity);
                            }
                        }
                    }

                    // A single toast covers any number of removed items.
                    if (showMessage) {
                        Toast.makeText(context, getResources().getText(R.string.cart_products_auto_remove_message), Toast.LENGTH_LONG).show();
                    }

                    // The list and totals are redrawn only after all three passes, so the UI shows
                    // the reconciled prices and stock.
                    cartList.updateItems(cartItems, availableProducts, activity);
                    cartList.refresh();
                    updateTotals();
                    checkoutButton.setEnabled(true);
                }
            };

            ApiClient.fetchProductsByIds(prefferedOptions, productsCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void proceedToOrder(Order order) {
        try {
            // A random order ID is generated and the order stored globally before any next screen
            // opens, because those screens read the current order.
            order.generateRandomOrderID();
            FeatureFlags.setCurrentOrder(order);

            // Multi-vendor checkout takes over when enabled. Otherwise routing goes to login, then
            // to the summary directly for orders that skip shipping, such as store pickup, and
            // otherwise to the address screen or summary depending on the default address.
            if (FeatureFlags.multiVendorCheckoutEnabled) {
                Intent intent = new Intent(activity, MultiVendorActivity.class);
                startActivity(intent);

            } else {
                if (UserSession.getCurrentUser() != null) {
                    if (order.skipShippingAddress) {
                        Intent orderSummaryPageIntent = new Intent(activity, OrderSummaryActivity.class);
                        orderSummaryPageIntent.putExtra("source", "cart");
                        startActivity(orderSummaryPageIntent);

                    } else {
                        if (UserSession.getCurrentUser().defaultAddress != null) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);

                            Intent orderSummaryPageIntent = new Intent(activity, OrderSummaryActivity.class);
                            orderSummaryPageIntent.putExtra("source", "cart");
                            startActivity(orderSummaryPageIntent);

                        } else {
                            Intent myAddressIntent = new Intent(activity, MyAddressActivity.class);
                            myAddressIntent.putExtra("source", "cart");
                            startActivity(myAddressIntent);
                        }
                    }
                } else {
                    Intent loginPageIntent = new Intent(activity, LoginActivity.class);
                    loginPageIntent.putExtra("source", "cart");
                    startActivity(loginPageIntent);
                }
            }
            // Checkout is tracked once the next screen has been started, whichever branch was
            // taken.
            AnalyticsHelper.trackCheckout(order, 1,activity);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the web cart URL to the order when it is built, but proceeds to the order either
     * way. buildShopifyCartUrl as written only reports success, and a thrown exception also ends
     * in proceedToOrder.
     */
    private void checkoutShopify(Order order) {
        try {
            buildShopifyCartUrl(new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    order.shopifyWebCheckoutURL = response;
                    proceedToOrder(order);
                }

                @Override
                public void onError(String errorMessage) {
                    proceedToOrder(order);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            proceedToOrder(order);
        }
    }

    private void buildShopifyCartUrl(ApiCallback<String> callback) {
        StringBuilder url = new StringBuilder();
        // The cart path lists "variantId:quantity," for each item, followed by "?" and
        // "&"-prefixed parameters. Variants 111 ×2 and 222 ×1 give
        // "/cart/111:2,222:1,?&note=...&locale=...".
        url.append("https://" + AppConstants.SHOPIFY_DOMAIN + "/cart/");
        for (Product2 cartItem : cartItems) {
            url.append(extractVariantId(cartItem.optionString) + ":" + cartItem.quantity + ",");
        }
        url.append("?");

        if (FeatureFlags.shopifyMobileSalesChannelEnabled) {
            url.append("&channel_id=" + AppConstants.SHOPIFY_CHANNEL_ID + "&channel=mobile_app&os=android");
        }
        // Delivery attributes use deliveryQueryParam, so spaces in the date text arrive as '+'.
        // The current language is added with them.
        if (FeatureFlags.deliverySlotEnabled) {
            url.append("&attributes[local_delivery_request]=" + deliveryQueryParam());
            url.append("&attributes[language]=" + LanguageManager.getCurrentLanguage());
        }

        // Only spaces in the area name are escaped, as %20. The note below goes through Uri.encode
        // instead.
        if (selectedRegion != null && selectedRegion.name != null) {
            url.append("&attributes[delivery_area]=");
            url.append(selectedRegion.name.replaceAll(" ", "%20"));
        }
        //custom note
        url.append("&note=" + android.net.Uri.encode(orderNote));
        //discount code
        String discountCode = OrderSummaryActivity.couponCode != null ? OrderSummaryActivity.couponCode : "";
        if (discountCode.length() > 0) {
            url.append("&discount=" + discountCode);
        }

        // The token is appended only when it is non-null and non-empty.
        if (AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN != null && AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN.length() > 0) {
            url.append("&access_token=" + AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN);
        }
        url.append("&locale=" + LanguageManager.getCurrentLanguage());

        // With custom product options, the server cart is replaced first. The same URL is returned
        // whether that call succeeds or fails, and the progress dialog is closed on both paths.
        if (FeatureFlags.customProductOptionsEnabled) {
            showProgress();
            StoreSession.replaceCart(context, cartItems, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    String cartUrl = AppConstants.STORE_URL + "/checkout";
                    callback.onSuccess(url.toString());
                    dismissProgress();
                }

                @Override
                public void onError(String errorMessage) {
                    Log.d("Shopify Checkout", errorMessage);
                    callback.onSuccess(url.toString());
                    dismissProgress();
                }
            });
        } else {
            callback.onSuccess(url.toString());
        }
    }

    void encodeVariantIds() {
        try {
            for (Product2 product : cartItems) {
                try {
                    //Check if variant it is already converted to Global id
                    byte[] data = android.util.Base64.decode(product.optionString, android.util.Base64.DEFAULT);
                    String decodedString = new String(data, StandardCharsets.UTF_8);
                    // An option string that already decodes to text containing "ProductVariant" is
                    // left alone, so running this twice does not wrap an ID twice.
                    if (!decodedString.contains("ProductVariant")) {
                        String globalProductID = "gid://shopify/ProductVariant/" + product.optionString;
                        product.optionString = Base64.encodeToString(globalProductID.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                    }
                } catch (Exception e) {
                    try {
                        String optionString = product.optionString;
                        // When decoding throws, only all-digit strings longer than two characters
                        // are wrapped. Anything else keeps its value.
                        if (optionString.matches("[0-9]+") && optionString.length() > 2) {
                            String globalProductID = "gid://shopify/ProductVariant/" + product.optionString;
                            product.optionString = Base64.encodeToString(globalProductID.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                        }
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception eex) {

                        }
                    }
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // an unexpected failure while iterating silently stops the encoding pass
        }
    }

    private String extractVariantId(String optionString) {
        try {
            byte[] data = android.util.Base64.decode(optionString, android.util.Base64.DEFAULT);
            String decodedString = new String(data, StandardCharsets.UTF_8);
            if (decodedString.contains("ProductVariant")) {
                String[] parts = decodedString.split("/ProductVariant/");
                optionString = parts[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optionString;
    }

    private void checkout() {
        // The note is captured before validation so both checkout paths send the current box text.
        orderNote = commentsEdit.getText().toString();

        // Validation runs in order: region first, then exactly one of date and slot, the pickup
        // widget, or the terms checkbox. Because of the else-if chain, the terms box is enforced
        // only when neither delivery slots nor the Telrivel options are enabled.
        if (FeatureFlags.deliveryRegionEnabled && selectedRegion == null) {
            showDeliveryRegionError();
            return;
        }

        if (FeatureFlags.deliverySlotEnabled) {
            if (selectedDateText.length() == 0) {
                showInvalidDateWarning();
                return;
            }
            if (selectedSlot.length() == 0) {
                showInvalidSlotWarning();
                return;
            }
        } else if (FeatureFlags.telrivelDeliveryOptionsEnabled) {
            if (!telrivelHelper.isValid()) {
                return;
            }
        } else if (termsEnabled) {
            if (!termsCheckBox.isChecked()) {
                PopupDialogs popupDialogs = new PopupDialogs();
                String infoText = LanguageManager.translateOrDefault("static_key_tc_checkbox_popup_text", "");
                popupDialogs.showBasicPopup(activity, "", infoText);
                return;
            }
        }

        // Subscription carts leave this flow entirely for the subscription checkout.
        if (BoldSubscriptionHelper.isSubscriptionCart(cartItems)) {
            BoldSubscriptionHelper.openSubscriptionCheckout(context, activity, cartItems);
            return;
        }

        // Native checkout builds an Order and goes through checkoutShopify. alternateCheckoutFlag
        // forces the web path in proceedWithCheckout even when native checkout is on.
        if (FeatureFlags.nativeCheckoutEnabled && !alternateCheckoutFlag) {

            final Order order = new Order();
            order.setOrderedItems(cartItems);
            order.setTotalPrice(totalPrice);
            // The note is appended to whatever the new Order already holds in note.
            order.note += orderNote;
            // Exposes the live cart list globally, not a snapshot, so later changes to cartItems
            // are visible through it.
            FeatureFlags.cartProducts = cartItems;

            // Delivery date and language are put into the order's custom attributes. When
            // confirmation is required, cancelling the popup stops checkout because onError does
            // nothing.
            if (FeatureFlags.deliverySlotEnabled) {
                String dateText = deliveryQueryParam();
                try {
                    if (order.customAttributes == null) {
                        order.customAttributes = new JSONObject();
                    }
                    order.customAttributes.put("local_delivery_request", dateText);
                    order.customAttributes.put("language", LanguageManager.getCurrentLanguage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (confirmDeliveryDate) {
                    confirmDeliveryDate(new ApiCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            checkoutShopify(order);
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                } else {
                    checkoutShopify(order);
                }


            } else if (FeatureFlags.telrivelDeliveryOptionsEnabled) {

                // The widget's attributes replace any custom attributes already on the order.
                if (telrivelHelper.telrivelAttributes != null) {
                    if (order.customAttributes == null) {
                        order.customAttributes = telrivelHelper.telrivelAttributes;
                    } else {
                        order.customAttributes = telrivelHelper.telrivelAttributes;
                    }
                }

                // delivery mode 2 is store pickup
                if (telrivelHelper.checkoutMethod == 2) {
                    // A store pickup is treated as a known shipping address, so proceedToOrder
                    // skips the address screen.
                    Address address = telrivelHelper.getSelectedAddress();
                    if (address != null) {
                        order.setShippingAddress(address);
                        order.skipShippingAddress = true;
                        order.storePickup = true;
                    }
                }

                showProgress();
                TelrivelClient.syncCart(telrivelHelper, cartItems, new ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        onResult((String) response);
                    }

                    public void onResult(String telrivelId) {
                        try {
                            if (telrivelId.length() > 0) {
                                // A non-empty ID returned by the sync is stored on the last
                                // ordered item. The index comes from cartItems, so this relies on
                                // orderedItems having the same length.
                                if (order.orderedItems.get(cartItems.size() - 1).customAttributes != null) {
                                    order.orderedItems.get(cartItems.size() - 1).customAttributes.put("_TelrivelId", telrivelId);
                                } else {
                                    order.orderedItems.get(cartItems.size() - 1).customAttributes = new JSONObject().put("_TelrivelId", telrivelId);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dismissProgress();

                        checkoutShopify(order);

                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e("Telrivel", errorMessage);
                        dismissProgress();
                        // A failed sync is logged and checkout still continues without the ID.
                        checkoutShopify(order);
                    }
                });

            } else {
                checkoutShopify(order);
            }
        } else {
            proceedWithCheckout();
        }
    }

    /**
     * Web checkout: builds the cart URL, optionally asks for date confirmation, then completes the
     * order with that URL. Cancelling the confirmation leaves the user on the cart.
     */
    private void proceedWithCheckout() {
        buildShopifyCartUrl(new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                onResult((String) response);
            }

            public void onResult(String url) {
                if (FeatureFlags.deliverySlotEnabled && confirmDeliveryDate) {
                    confirmDeliveryDate(new ApiCallback() {
                                            @Override
                                            public void onSuccess(Object response) {
                                                completeOrder(url);
                                            }

                                            @Override
                                            public void onError(String errorMessage) {
                                            }
                                        }
                    );
                } else {
                    completeOrder(url);
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    /**
     * Builds a fresh order with the checkout URL and a random ID, stores it globally, tracks it,
     * and hands it to NavigationHelper.openCheckout.
     */
    private void completeOrder(String url) {
        try {
            Order order = new Order();
            order.setOrderedItems(cartItems);
            order.setTotalPrice(totalPrice);
            order.shopifyWebCheckoutURL = url;
            order.generateRandomOrderID();
            FeatureFlags.setCurrentOrder(order);
            AnalyticsHelper.trackCheckout(order, 1, activity);
            NavigationHelper.openCheckout(order, context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a yes/no popup with the delivery text and maps its answers to the callback: confirm
     * calls onSuccess(true) and cancel calls onError("").
     */
    private void confirmDeliveryDate(final ApiCallback callback) {
        try {
            PopupDialogs popupDialogs = new PopupDialogs();
            popupDialogs.showOptionPopup(activity, getResources().getString(R.string.please_confirm_message),
                    getResources().getString(R.string.ur_order_would_be_delivered_on_message) + " " + buildDeliveryDateText());

            popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                @Override
                public void onCancel() {
                    callback.onError("");
                }

                @Override
                public void onConfirm() {
                    callback.onSuccess(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four setups need the network. When offline, the dialog's retry reaches onRetry with
     * "StoreCreditAndCrossSell", which runs this again.
     */
    public void setupContent(View view) {
        if (AppUtils.hasNetworkConnection(context)) {
            setupTermsWebView(view);
            initTelrivel();
            setupRewards();
            setupCrossSell(view);
        } else {
            AppUtils.showNoInternetDialog(activity, this, "StoreCreditAndCrossSell");
        }
    }

    /**
     * The clear-cart card is hidden by default. It shows when the "empty_cart" flag is true or
     * developer mode is on, using the config text or a built-in default. Without cartPageJson it
     * stays hidden.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    void setupClearCart(View view) {

        CardView emptycartContainer = (CardView) view.findViewById(R.id.clear_cart_view);
        TextView cartText = (FontTextView) view.findViewById(R.id.tv_clearcart);
        CardView emptyButton = (CardView) view.findViewById(R.id.empty_cart_button);

        emptycartContainer.setVisibility(View.GONE);

        try {
            if (cartPageJson == null) return;
            Boolean emptyFlag = false;

            emptyFlag = cartPageJson.getJSONObject("flags").has("empty_cart") ?
                    cartPageJson.getJSONObject("flags").getBoolean("empty_cart") : false;

            if (emptyFlag || FeatureFlags.developerModeEnabled) {
                cartText.setText(cartPageJson.getJSONObject("config").has("empty_cart_text") ?
                        cartPageJson.getJSONObject("config").getString("empty_cart_text") : "Want to clear your Cart");

                emptycartContainer.setVisibility(View.VISIBLE);

                emptyButton.setCardBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));

                emptyButton.setOnClickListener((view1) -> {
                    PopupDialogs popupDialogs = new PopupDialogs();
                    popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            // Each item is removed from the repository and tracked while cartItems
                            // is only read. The list is cleared after the loop, so iteration never
                            // sees a change.
                            for (Product2 cartItem : cartItems) {
                                CartRepository.removeItem(cartItem);
                                NotificationTags.trackCartRemove(cartItem);
                            }
                            NotificationTags.updateCartItemTag(context);
                            cartItems.clear();
                            cartList.updateItems(cartItems, availableProducts, activity);
                            updateTotals();
                            updateEmptyState();
                            AppUtils.setupCartBadge(context, activity);
                        }
                    });
                    popupDialogs.showOptionPopup(activity, "", getResources().getString(R.string.empty_cart_warning_message));
                });
            } else {
                emptycartContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative attribute ID means "state not set", the ColorStateList convention, so the first
     * entry matches unchecked. The first matching entry wins, so the order matters.
     */
    private int[][] prepareTermsStatesToArray() {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };
        return states;

    }

    /**
     * A fixed color int for the unchecked state and the accent color for the checked state, in the
     * same order as the states array.
     */
    private int[] prepareTermsColorsToArray() {
        final int purple_700 = -12303292;
        final int green = Color.parseColor(AppConstants.ACCENT_COLOR);
        return new int[]{
                purple_700,
                green
        };
    }

    /**
     * Totals come from retail and selling prices times quantity. A 100/80 item ×2 plus a 50/50
     * item ×1 gives an MRP of 250, a total of 210 and a discount shown as "-" plus 40. The shared
     * cart count is updated here too.
     */
    private void updateTotals() {

        try {
            float mrpTotal = 0.0f;
            float totalCost = 0.0f;

            for (Product2 cartItem : cartItems) {
                mrpTotal += cartItem.getRetailPrice() * cartItem.getQuantity();
                totalCost += cartItem.getSellingPrice() * cartItem.getQuantity();
            }

            mrpTotalText.setText(PriceFormatter.formatPrice(mrpTotal));

            totalPrice = totalCost;
            bottomTotalText.setText(PriceFormatter.formatPrice(totalCost));
            topTotalText.setText(PriceFormatter.formatPrice(totalCost));

            discountTotalText.setText("-" + PriceFormatter.formatPrice(mrpTotal - totalCost));
            discountTotalText.setTextColor(Color.parseColor(AppConstants.DISCOUNT_TEXT_COLOR));

            AppConstants.previousCartItemsCount = cartItems.size();

            // When the cart costs more than the points, the full-points text fills both
            // placeholders with the balance. Otherwise the partial text shows the total as
            // redeemable. With 300 points and a 210 total, the text shows 210 of 300.
            if (totalPrice > rewardPoints) {
                String message = LanguageManager.translate("static_key_redeem_full_points_template");

                message = message.replace("{{points}}", PriceFormatter.formatPriceRoundedDown(rewardPoints));
                message = message.replace("{{max_points}}", PriceFormatter.formatPriceRoundedDown(rewardPoints));
                rewardsCheckBox.setText(message);

            } else {
                String message = LanguageManager.translate("static_key_redeem_partial_points_template");

                message = message.replace("{{points}}", PriceFormatter.formatPriceRoundedDown(totalPrice));
                message = message.replace("{{max_points}}", PriceFormatter.formatPriceRoundedDown(rewardPoints));
                rewardsCheckBox.setText(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress() {
        try {
            // Only one progress dialog exists at a time. The dialog cannot be cancelled by the
            // user, so each caller must dismiss it on every outcome.
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            LayoutInflater progressInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = progressInflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setView(view);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRetry(String featureTag) {
        // The cross-sell tag reruns content setup and reloads the cart. Any other tag comes from a
        // failed checkout attempt, so checkout is retried.
        if (featureTag.equals("StoreCreditAndCrossSell")) {
            setupContent(rootView);

            if (cartDatabase.isOpen()) {
                loadCart();
                updateEmptyState();
            }
        } else {
            onCheckoutClicked();
        }

    }
}
