/*
 * Displays one product and lets the user buy it, add it to the wishlist, share it, review it and
 * check delivery for a pincode. onCreate reads the "product-page" configuration into fields and
 * the static productFlags. loadProductFromIntent then finds the product from a deep-link id, a
 * productID or product_handle extra, or the globally selected product, and bindProductDetails
 * fills every section once the product is known. Option listeners, chosen by
 * AppConstants.STORE_PLATFORM, change the product's selected values, price, variant and stock, and
 * end in refreshBuyButtons, which picks the buy buttons' label, colour and click handler. A buy
 * tap runs platform-specific checks in onBuyButtonClicked, and addToCartFlow then writes the
 * product to CartRepository.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.shop.addons.BoldSubscriptionHelper;
import app.core.model.ActionData;
import app.core.model.AddOnProvider;
import app.core.model.AppConstants;
import app.core.model.AvailabilityResult;
import app.core.model.DiscountTier;
import app.core.model.FeatureFlags;
import app.core.model.OptionValue;
import app.core.model.Product2;
import app.core.model.ProductOption;
import app.core.model.ProductVariant;
import app.core.model.UserSession;
import app.live.ui.AttributesAdapter;
import app.live.ui.DeliveryInfoAdapter;
import app.live.ui.DiscountAdapter;
import app.live.ui.ProductImagesAdapter;
import app.live.ui.ProductInfoAdapter;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ApiDataLoader;
import app.network.ProductParser;
import app.network.StoreConfigParser;
import app.shop.view.indicator.ImageIndicatorAdapter;
import app.shop.widget.addon.banner.BannerAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.horizontalview.BannerTouchListener;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.horizontalview.ProductOptionAdapter;
import com.qualaro.widget.other.AutoListView;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;
import com.qualaro.widget.other.SlowViewPager;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows product information with images, description, and buy button.
 */
public class ProductDetailsActivity extends LocalizationActivity implements AppUtils.RetryCallback {

    // ── Helpers & state ──────────────────────────────────────────────────────
    public static float productImageHeight = -1.0F;
    /**
     * The "flags" object of the product-page configuration. onCreate, bindProductDetails,
     * showAttributes, showProductAttributes, addToCartFlow and loadDescriptionWebView all read it.
     * Because it is static, a newly created instance of this activity replaces the object that
     * older instances still read.
     */
    public static JSONObject productFlags;

    // ── Views ─────────────────────────────────────────────────────────────────
    FrameLayout        adjHeightLayout;
    FrameLayout        fullDescriptionLayout;
    EditText           pincodeEditText;
    EditText           quantityEditText;
    EditText           reviewDescriptionEdit;
    EditText           reviewTitleEdit;
    EditText           reviewNameEdit;
    EditText           reviewEmailEdit;
    /**
     * Availability rows parsed from the latest pincode check. ProductFetchTask fills this list
     * just before handlePincodeResponse passes it to the delivery info adapter, so the two must
     * run in that order.
     */
    List<AvailabilityResult> deliveryPromises;
    EditText           notifyEmailEdit;
    RecyclerView       indicatorList;
    RelativeLayout     parentLayout;
    SlowViewPager      imagePager;
    LinearLayout       variantsLayout;
    Intent             launchIntent;
    LinearLayout       relatedProductsLayout;
    ObservableScrollView scrollView;
    /**
     * The product on screen. It stays null until a fetch succeeds or the globally selected product
     * is taken. Methods that dereference it are therefore reached only from bindProductDetails,
     * from listeners that bindProductDetails installs, or from onResume after its null check.
     */
    Product2           product;
    LinearLayout       secondaryBuyButton;
    LinearLayout       newPincodeLayout;
    ProductImagesAdapter imageAdapter;
    LinearLayout       existingPincodeLayout;
    ImageIndicatorAdapter indicatorAdapter;
    LinearLayout       pincodeParent;
    DatabaseHelper     localDatabase;
    LinearLayout       customParaLayout;
    LinearLayout       recentsLayout;
    Uri                productUri;
    LinearLayout       bannerLayout;
    WebView            descriptionWebView;
    LinearLayout       quantityEditorLayout;
    ProductInfoAdapter productInfoAdapter;
    LinearLayout       pricesLayout;
    RecyclerView       extraDetailsList;
    LinearLayout       bulkDiscountsLayout;
    CustomLinearLayoutManager layoutManager;
    LinearLayout       buyButton;
    /**
     * Created by showProgressPopup as a non-cancelable dialog, so the back key cannot close it.
     * dismissProgressDialog is the only code here that closes it.
     */
    Dialog             progressDialog;
    LinearLayout       shareSecondary;
    /**
     * Rebuilt on each showWriteReviewDialog call. submitReview dismisses it when the server
     * accepts the review.
     */
    Dialog             reviewDialog;
    LinearLayout       descriptionTitleContainer;
    FrameLayout        notifyFrameLayout;
    LinearLayout       shareLayout;
    BoldSubscriptionHelper subscriptionHelper;
    LinearLayout       cartLayout;
    LinearLayout       secondaryLayout;
    Activity           activity;
    ImageView          expandDescButton;
    ListView           deliveryPromiseList;
    Context            context;
    ImageView          expandAttrButton;
    ListView           discountList;
    ImageView          cancelImage;
    ListView           deliveryInfoList;
    ImageButton        shareButton;
    ListView           variantsList;
    /**
     * The most recent toast from showToast, kept so that the next call can cancel it before
     * showing a new one.
     */
    private Toast      toast;
    /**
     * The watcher currently attached to quantityEditText. setupQuantityInput runs on resume and
     * after every option change, so it removes this watcher before adding a new one; otherwise
     * watchers would pile up and each edit would run the clamping logic several times.
     */
    private TextWatcher quantityWatcher;
    LottieAnimationView wishButton;
    AutoListView       attributesList;
    FontTextView       productNameText;
    /**
     * Starts as an empty object. addToCartFlow copies it into product.extra_values, as a string,
     * only in the WooCommerce branch and only when it has at least one key.
     */
    JSONObject         extraValues;
    FontTextView       retailPriceText;
    /**
     * Assigned only when the sizechart_enabled key exists; otherwise it stays null. loadOptions
     * passes it to ProductOptionAdapter.
     */
    JSONObject         sizeChartJson;
    FontTextView       sellingPriceText;
    JSONObject         productPageJson;
    FontTextView       discountText;
    JSONObject         widgetsJson;
    FontTextView       addCartText;
    FontTextView       addCartSecondaryText;
    FontTextView       attributesTitle;
    /**
     * Starts as "". It is later set from the deep-link query, the productID extra or the fetched
     * product. ProductFetchTask uses it for the pincode request and submitReview sends it with the
     * review.
     */
    String             productId;
    FontTextView       sizeChartText;
    /**
     * Label shown when the product is in stock and not yet in the cart. onCreate picks it from a
     * non-empty translation, then the buyButton widget text, then the buy_now resource, in that
     * order of preference.
     */
    String             buyButtonText;
    FontTextView       writeReviewText;
    /**
     * Label shown when the product is already in the cart. onBuyButtonClicked compares the
     * button's current text with this string to decide whether to open the cart instead of adding,
     * so the button label acts as state.
     */
    String             viewInCartText;
    FontTextView       dispatchTimeText;
    /**
     * The delivery pincode. It is loaded from AppUtils.getPincode, and an empty string means none
     * is set. setupPincodeChecker shows the input layout when it is empty and starts a check when
     * it is not.
     */
    String             pincode;
    FontTextView       variantBasedText;
    FontTextView       writeReviewButton;
    /**
     * True only when sizechart_enabled is true and the widgets contain a sizechart entry.
     * loadOptions and ProductOptionAdapter use it to decide whether the size chart link appears.
     */
    boolean            hasSizeChart;
    FontTextView       vendorNameText;
    TextView           pincodeText;
    FontTextView       ratingText;
    FontButton         notifyEmailButton;
    FrameLayout        secondaryButtonLayout;
    FrameLayout        scrollIdentifierLayout;
    FrameLayout        checkoutButtonLayout;
    /**
     * The "source" extra, normalised to "" when absent. It is sent with the product-view and
     * add-to-cart analytics events.
     */
    String             sourceName = "";
    String             productHandle = "";
    String             customCss = "";
    /**
     * When true, setupQuantityControls shows the plus/minus control, which writes quantity changes
     * straight into the cart.
     */
    boolean            showPlusMinus = false;
    /**
     * When true, scroll callbacks and layout passes call updateStickyCheckout to show or hide the
     * bottom checkout bar. bindProductDetails may replace it with the freeze_buy_button flag.
     */
    boolean            freezeBuyButton = true;
    /**
     * When false, loadDescription hides the description section for a product whose description is
     * empty.
     */
    boolean            allowEmptyDescription = true;
    boolean            inWishlist = false;
    /**
     * Set to false at the start of updateVariantSelection and back to true only when a variant
     * title matches. While it is false, refreshBuyButtons shows the sold-out label and installs
     * click handlers that do nothing.
     */
    boolean            optionsValid = true;
    /**
     * When true, choosing an option value or a variant that carries its own images swaps the pager
     * to those images.
     */
    boolean            optionSpecificImage = true;
    /**
     * When true, the KartRocket/Opencart deselect listener copies the option value's quantity into
     * the product's available quantity.
     */
    boolean            optionSpecificQuantity = true;
    /**
     * Selects hardware layers (true) or software layers (false) for both the description WebView
     * and the scroll view in loadDescription.
     */
    boolean            disableSoftLayer = false;
    /**
     * When true, loadDescription first renders the HTML in a hidden test WebView to measure its
     * height, then limits the visible description to descriptionMaxHeight.
     */
    boolean            minimiseDescription = true;
    /**
     * Set to false only by an addcart_enabled flag of false. bindProductDetails then skips
     * loadOptions and keeps the secondary buy bar hidden.
     */
    Boolean            addCartEnabled = true;
    Boolean            hideAllPrices = false;
    Boolean            quantityEditorEnabled = true;
    /**
     * The product's selling price captured in bindProductDetails. applyDynamicPricing and
     * updateVariantSelection reset the price to this value before adjusting it, so repeated option
     * taps do not add surcharges on top of earlier ones.
     */
    Float              basePrice = 0.0F;
    /**
     * Maximum collapsed description height in dp. 0 means unset, and loadDescription replaces any
     * value of 0 or below with 500.
     */
    float              descriptionMaxHeight = 0.0F;
    /**
     * The option named "Dpo", taken out of the option list in the KartRocket/Opencart branch of
     * loadOptions. buildOptionString puts its selection at the front of the option string.
     */
    ProductOption      dpoOption = null;
    /**
     * Main-thread handler that refreshBuyButtons uses to apply the label and colour 50 ms later.
     */
    Handler            uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the delayed progress popup, so that dismissProgressDialog can cancel it before it
     * appears when loading finishes quickly.
     */
    Handler            progressHandler = new Handler(Looper.getMainLooper());
    /**
     * The colour and label last chosen by refreshBuyButtons. The posted runnable reads these
     * fields when it runs, not when it is posted, so the most recent call's values are the ones
     * drawn.
     */
    int                buttonColor = -1;
    String             buttonLabel = "";

    /**
     * Pauses and then destroys the description WebView after the activity is torn down. Any
     * exception is printed and ignored, so destruction continues.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            pauseWebView();
            descriptionWebView.destroy();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows the progress popup only if it is still wanted 200 ms from now. dismissProgressDialog
     * removes every pending callback on progressHandler, so a response that arrives within 200 ms
     * never flashes the popup.
     */
    private void showProgressDelayed() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgressPopup(ProductDetailsActivity.this);
            }
        }, 200L);
    }

    /**
     * Inflates the layout, looks up views, reads the product-page configuration, installs
     * listeners that do not need the product, and finally starts loading it. The configuration
     * must be read first, because the binding steps consult the fields and productFlags set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate and setContentView, so the layout and resource
        // strings load under the current language.
        setLanguage(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(com.qualaro.phulkari.R.layout.activity_product_details);

        // Aliases for this activity, used by anonymous listeners that call
        // AppUtils.setupCartBadge.
        activity = this;
        context  = this;

        sizeChartText          = (FontTextView) findViewById(com.qualaro.phulkari.R.id.sizechart_textview);
        writeReviewText        = (FontTextView) findViewById(com.qualaro.phulkari.R.id.write_review_textview);
        writeReviewButton      = (FontTextView) findViewById(com.qualaro.phulkari.R.id.write_review);
        vendorNameText         = (FontTextView) findViewById(com.qualaro.phulkari.R.id.vendor_name);
        dispatchTimeText       = (FontTextView) findViewById(com.qualaro.phulkari.R.id.dispatch_time_textview);
        variantBasedText       = (FontTextView) findViewById(com.qualaro.phulkari.R.id.variant_based_text_textview);
        parentLayout           = (RelativeLayout) findViewById(com.qualaro.phulkari.R.id.parent);
        wishButton             = (LottieAnimationView) findViewById(com.qualaro.phulkari.R.id.wish_button);
        productNameText        = (FontTextView) findViewById(com.qualaro.phulkari.R.id.product_name);
        retailPriceText        = (FontTextView) findViewById(com.qualaro.phulkari.R.id.retail_price_textview);
        sellingPriceText       = (FontTextView) findViewById(com.qualaro.phulkari.R.id.selling_price_textview);
        discountText           = (FontTextView) findViewById(com.qualaro.phulkari.R.id.discount_textview);
        addCartText            = (FontTextView) findViewById(com.qualaro.phulkari.R.id.add_cart_textview);
        bulkDiscountsLayout    = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.bulk_discounts_layout);
        addCartSecondaryText   = (FontTextView) findViewById(com.qualaro.phulkari.R.id.add_cart_secondary_textview);
        imagePager             = (SlowViewPager) findViewById(com.qualaro.phulkari.R.id.viewpager);
        indicatorList          = (RecyclerView) findViewById(com.qualaro.phulkari.R.id.viewpager_indicator_list);
        variantsList           = (ListView) findViewById(com.qualaro.phulkari.R.id.variants_listview);
        variantsLayout         = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.variants_layout);
        relatedProductsLayout  = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.related_products_layout);
        scrollIdentifierLayout = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.scroll_identifier_layout);
        checkoutButtonLayout   = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.checkout_button_layout);
        secondaryButtonLayout  = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.secondary_btn_layout);
        buyButton              = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.buy_button);
        secondaryBuyButton     = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.secondary_buy_button);
        shareLayout            = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.share);
        cartLayout             = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.cart);
        secondaryLayout        = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.secondary);
        scrollView             = (ObservableScrollView) findViewById(com.qualaro.phulkari.R.id.scroll_view);
        attributesList         = (AutoListView) findViewById(com.qualaro.phulkari.R.id.attributes_listview);
        shareButton            = (ImageButton) findViewById(com.qualaro.phulkari.R.id.shareButton);
        shareSecondary         = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.share_secondary);
        deliveryInfoList       = (ListView) findViewById(com.qualaro.phulkari.R.id.delivery_info_listview);
        pincodeParent          = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.pincode_parent);
        customParaLayout       = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.custom_para);
        recentsLayout          = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.recents_layout);
        deliveryPromiseList    = (ListView) findViewById(com.qualaro.phulkari.R.id.delivery_promise_listview);
        quantityEditText       = (EditText) findViewById(com.qualaro.phulkari.R.id.quantity_edittext);
        LayoutInflater.from(this).inflate(com.qualaro.phulkari.R.layout.template_progress_wheel, null);
        descriptionWebView     = (WebView) findViewById(com.qualaro.phulkari.R.id.desc_webview);
        attributesTitle        = (FontTextView) findViewById(com.qualaro.phulkari.R.id.attributes_title);
        extraDetailsList       = (RecyclerView) findViewById(com.qualaro.phulkari.R.id.extra_details_list);
        discountList           = (ListView) findViewById(com.qualaro.phulkari.R.id.discount_list);
        expandDescButton       = (ImageView) findViewById(com.qualaro.phulkari.R.id.expand_desc);
        expandAttrButton       = (ImageView) findViewById(com.qualaro.phulkari.R.id.expand_attr);
        bannerLayout           = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.lv_banner);
        adjHeightLayout        = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.adj_height_layout);
        FrameLayout divider    = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.divider);
        pricesLayout           = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.prices_layout);
        quantityEditorLayout   = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.quantity_editor_layout);
        LinearLayout deliveryInLinear = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.delivery_in_linear);

        // The database helper used by every CartRepository call on this screen, and by the
        // open-check in saveProductToDb and showRecentlyViewed.
        localDatabase = new DatabaseHelper(this);
        launchIntent  = getIntent();
        extraValues   = new JSONObject();
        productId     = "";
        // This can be null when the extra is absent. loadProductFromIntent checks for the extra
        // again when it chooses how to fetch.
        productHandle = launchIntent.getStringExtra("product_handle");

        // Uses the translation of static_key_view_in_cart_text if there is one, otherwise the
        // resource string. refreshBuyButtons and onBuyButtonClicked depend on this exact text.
        viewInCartText = LanguageManager.translateOrDefault(
                "static_key_view_in_cart_text",
                getResources().getString(com.qualaro.phulkari.R.string.view_in_cart_button_title));

        // The content stays hidden until bindProductDetails has data to show.
        scrollView.setVisibility(View.GONE);

        // All configuration parsing shares one try block. A missing required key, such as
        // "product-page", "flags", "widgets", or the description, deliveryPromise, customPara and
        // pincodeChecker booleans, throws and skips every later step in the block, leaving the
        // field defaults in place.
        try {
            // BUY_BUTTON_COLOR must be a string that Color.parseColor accepts. An invalid value
            // throws and skips all remaining configuration in this block.
            secondaryBuyButton.setBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
            buyButton.setBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));

            try {
                // getStringExtra returns null for a missing extra, so the value is normalised to
                // "" to keep the analytics calls from receiving null.
                sourceName = launchIntent.getStringExtra("source");
                if (sourceName == null) sourceName = "";
            } catch (Exception e) { e.printStackTrace(); }

            // The page configuration comes from AppConstants.DEFAULT_PAGES_JSON. The "flags"
            // object holds booleans, and "widgets" holds per-section settings such as texts, CSS
            // and banner data.
            productPageJson = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("product-page");
            productFlags    = productPageJson.getJSONObject("flags");
            widgetsJson     = productPageJson.getJSONObject("widgets");

            // Buy button text
            try {
                if (widgetsJson.has("buyButton")) {
                    buyButtonText = widgetsJson.getJSONObject("buyButton").getString("text");
                } else {
                    buyButtonText = getResources().getString(com.qualaro.phulkari.R.string.buy_now_button_title);
                }
            } catch (Exception e) {
                buyButtonText = getResources().getString(com.qualaro.phulkari.R.string.buy_now_button_title);
            }
            // A non-empty translation under static_key_buy_button_text overrides both sources
            // above.
            try {
                String local = LanguageManager.translate("static_key_buy_button_text");
                if (local.length() > 0) buyButtonText = local;
            } catch (Exception e) { e.printStackTrace(); }

            addCartText.setText(buyButtonText);
            addCartSecondaryText.setText(buyButtonText);

            fullDescriptionLayout  = (FrameLayout)  findViewById(com.qualaro.phulkari.R.id.view_full_description_layout);
            descriptionTitleContainer = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.description_title_container);

            // getBoolean throws when "description" is absent, which ends configuration early. When
            // present, it controls the WebView, its title and the full-description button
            // together.
            if (productFlags.getBoolean("description")) {
                descriptionWebView.setVisibility(View.VISIBLE);
                descriptionTitleContainer.setVisibility(View.VISIBLE);
                fullDescriptionLayout.setVisibility(View.VISIBLE);
            } else {
                descriptionWebView.setVisibility(View.GONE);
                descriptionTitleContainer.setVisibility(View.GONE);
                fullDescriptionLayout.setVisibility(View.GONE);
            }

            // Defaults to false when the key is absent.
            if (productFlags.has("showPlusMinus")) showPlusMinus = productFlags.getBoolean("showPlusMinus");

            // These delivery promises are fixed rows from the widgets configuration. They are
            // separate from the pincode-based rows that handlePincodeResponse shows.
            if (productFlags.getBoolean("deliveryPromise")) {
                deliveryPromiseList.setVisibility(View.VISIBLE);
                showDeliveryPromises();
            } else {
                deliveryPromiseList.setVisibility(View.GONE);
            }

            // Each entry under widgets.customPara.data becomes a titled HTML block below the
            // description.
            if (productFlags.getBoolean("customPara")) {
                customParaLayout.setVisibility(View.VISIBLE);
                showCustomParagraphs();
            } else {
                customParaLayout.setVisibility(View.GONE);
            }

            // This sets visibility only. The pincode views are wired by setupPincodeChecker, which
            // loadProductFromIntent calls.
            if (productFlags.getBoolean("pincodeChecker")) {
                pincodeParent.setVisibility(View.VISIBLE);
            } else {
                pincodeParent.setVisibility(View.GONE);
            }

            // Some of these flags are written into static FeatureFlags fields, so they stay set in
            // the process after this screen.
            if (productFlags.has("optionsSpecificImage")) optionSpecificImage = productFlags.getBoolean("optionsSpecificImage");
            if (productFlags.has("allowEmptyDescription")) allowEmptyDescription = productFlags.getBoolean("allowEmptyDescription");
            if (productFlags.has("hide_outofstock_options")) FeatureFlags.hideOutOfStockOptions = productFlags.getBoolean("hide_outofstock_options");
            if (productFlags.has("optionSpecificQuantity")) optionSpecificQuantity = productFlags.getBoolean("optionSpecificQuantity");
            if (productFlags.has("minimise_description_enabled")) minimiseDescription = productFlags.getBoolean("minimise_description_enabled");
            if (productFlags.has("productVideoEnabled")) FeatureFlags.productVideoEnabled = productFlags.getBoolean("productVideoEnabled");
            if (productFlags.has("disableSoftLayerModeForWebView")) disableSoftLayer = productFlags.getBoolean("disableSoftLayerModeForWebView");

            // The banner is built only when the key exists and is true. Failures inside
            // addBannerWidget are printed and leave the banner area as it was.
            if (productFlags.has("btm_banner_enabled") && productFlags.getBoolean("btm_banner_enabled")) {
                addBannerWidget();
            }

            // With desc_min_enabled true, the description starts collapsed behind
            // expandDescButton, and loadDescription later installs the toggle. With false, the
            // button is hidden. Without the key, nothing changes here.
            if (productFlags.has("desc_min_enabled")) {
                if (productFlags.getBoolean("desc_min_enabled")) {
                    expandDescButton.setVisibility(View.VISIBLE);
                    descriptionWebView.setVisibility(View.GONE);
                } else {
                    expandDescButton.setVisibility(View.GONE);
                }
            }
            if (productFlags.has("auto_select_optionvalues")) FeatureFlags.autoSelectOptionValues = productFlags.getBoolean("auto_select_optionvalues");

            // Same collapse pattern for the specification list. showAttributes hides the list
            // again when binding and installs the expand toggle.
            if (productFlags.has("spec_min_enabled")) {
                if (productFlags.getBoolean("spec_min_enabled")) {
                    expandAttrButton.setVisibility(View.VISIBLE);
                    attributesList.setVisibility(View.GONE);
                } else {
                    expandAttrButton.setVisibility(View.GONE);
                }
            }

            // The pager height is the screen width in pixels times the aspect ratio, taken from
            // widgets.product_image.aspect_ratio when present, otherwise from
            // AppConstants.PRODUCT_IMG_ASPECT_RATIO.
            try {
                float aspectRatio = AppConstants.PRODUCT_IMG_ASPECT_RATIO;
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                if (widgetsJson.has("product_image") && widgetsJson.getJSONObject("product_image").has("aspect_ratio")) {
                    aspectRatio = (float) widgetsJson.getJSONObject("product_image").getDouble("aspect_ratio");
                }
                if (aspectRatio <= 0) aspectRatio = AppConstants.PRODUCT_IMG_ASPECT_RATIO;
                // For example, a width of 1080 px and a ratio of 1.25 give 1350 px. A ratio of 0
                // or below falls back to the constant, and a height of 0 or below falls back to
                // 400 dp converted to pixels.
                productImageHeight = width * aspectRatio;
                if (productImageHeight <= 0) productImageHeight = AppUtils.dpToPx(400.0);
            } catch (Exception e) { e.printStackTrace(); }

            // custom_css replaces the whole default style block in loadDescription, so it must
            // carry its own style tags. maxHeight is read in dp and used when the description is
            // minimised.
            if (widgetsJson.has("description")) {
                if (widgetsJson.getJSONObject("description").has("custom_css")) {
                    customCss = widgetsJson.getJSONObject("description").getString("custom_css");
                }
                if (widgetsJson.getJSONObject("description").has("maxHeight")) {
                    descriptionMaxHeight = widgetsJson.getJSONObject("description").getInt("maxHeight");
                }
            }

            // Only the presence of the key matters here. Any value of hide_product_options hides
            // the option list.
            if (productFlags.has("hide_product_options")) {
                variantsList.setVisibility(View.GONE);
            } else {
                variantsList.setVisibility(View.VISIBLE);
            }

            // Again only the key's presence is checked. If show_add_cart_button exists, whatever
            // its value, all buy, share and cart bars are hidden; if it is absent, all of them are
            // shown.
            if (productFlags.has("show_add_cart_button")) {
                checkoutButtonLayout.setVisibility(View.GONE);
                buyButton.setVisibility(View.GONE);
                secondaryBuyButton.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                shareSecondary.setVisibility(View.GONE);
                cartLayout.setVisibility(View.GONE);
                secondaryLayout.setVisibility(View.GONE);
            } else {
                checkoutButtonLayout.setVisibility(View.VISIBLE);
                buyButton.setVisibility(View.VISIBLE);
                secondaryBuyButton.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                shareSecondary.setVisibility(View.VISIBLE);
                cartLayout.setVisibility(View.VISIBLE);
                secondaryLayout.setVisibility(View.VISIBLE);
            }

            // hasSizeChart becomes true only when the flag is true and a sizechart widget exists.
            // A false flag resets sizeChartJson to an empty object. A missing key leaves both
            // untouched.
            if (productFlags.has("sizechart_enabled")) {
                if (productFlags.getBoolean("sizechart_enabled") && widgetsJson.has("sizechart")) {
                    hasSizeChart  = true;
                    sizeChartJson = widgetsJson.getJSONObject("sizechart");
                } else {
                    hasSizeChart  = false;
                    sizeChartJson = new JSONObject();
                }
            }

            // The quantity_editor flag overrides the default of true. The layout follows the final
            // value.
            if (productFlags.has("quantity_editor")) quantityEditorEnabled = productFlags.getBoolean("quantity_editor");
            if (quantityEditorEnabled) {
                quantityEditorLayout.setVisibility(View.VISIBLE);
            } else {
                quantityEditorLayout.setVisibility(View.GONE);
            }

            try {
                // When addcart_enabled is false, both buy bars and the option list are hidden, and
                // addCartEnabled stops bindProductDetails from loading options.
                if (productFlags.has("addcart_enabled")) {
                    if (!productFlags.getBoolean("addcart_enabled")) {
                        addCartEnabled = false;
                        secondaryButtonLayout.setVisibility(View.GONE);
                        checkoutButtonLayout.setVisibility(View.GONE);
                        variantsList.setVisibility(View.GONE);
                    }
                }
                // hideall_prices hides the whole price row. Exceptions in this inner block are
                // swallowed without logging.
                if (productFlags.has("hideall_prices")) hideAllPrices = productFlags.getBoolean("hideall_prices");
                if (hideAllPrices) { pricesLayout.setVisibility(View.GONE); } else { pricesLayout.setVisibility(View.VISIBLE); }
            } catch (Exception e) { }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read before the product loads, so setupPincodeChecker can decide between the input and
        // the stored-pincode layout.
        pincode   = AppUtils.getPincode(this);
        localDatabase = new DatabaseHelper(this);

        shareButton.setOnClickListener(view -> shareProduct());
        shareSecondary.setOnClickListener(view -> shareProduct());

        // Keeps the indicator dots in step with the pager. indicatorAdapter is created in
        // setupProductImages only when the product has more than one extra image.
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorAdapter.setSelectedIndex(position);
                indicatorAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });

        // On each scroll change, updateStickyCheckout hides the bottom bar while the in-page buy
        // area is visible, provided freezeBuyButton is true.
        scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                if (freezeBuyButton) updateStickyCheckout();
            }

            @Override
            public void onDownMotionEvent() {}

            @Override
            public void onUpOrCancelMotionEvent(ScrollState state) {}
        });

        // The size chart opens through NavigationHelper with the current product, which can still
        // be null if the text is tapped before loading finishes.
        sizeChartText.setOnClickListener(view -> NavigationHelper.openSizeChart(this, product));

        AppUtils.setLightStatusBar(this);
        AppUtils.setupCartBadge(this, this);
        // Called last, so every configuration field above is set before binding reads it.
        loadProductFromIntent();
    }

    /**
     * Pauses the description WebView twice, directly and through reflection in pauseWebView, then
     * pauses WebView timers. Timers are shared by all WebViews in the process, and onResume
     * resumes them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            descriptionWebView.onPause();
            pauseWebView();
            descriptionWebView.pauseTimers();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Looks up WebView.onPause by name and invokes it on the description WebView. Any lookup or
     * invocation failure is printed and ignored.
     */
    private void pauseWebView() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", new Class[0])
                    .invoke(descriptionWebView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once a product is loaded, the buy buttons and quantity field are refreshed, because the cart
     * may have changed on another screen while this one was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Product", this);
        if (product != null) {
            refreshBuyButtons();
            setupQuantityInput();
        }
        AppUtils.setupCartBadge(this, this);
        try {
            if (descriptionWebView != null) {
                descriptionWebView.onResume();
                descriptionWebView.resumeTimers();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Without a network connection, a retry dialog is shown with action "", and onRetry routes
     * that back here. Otherwise the progress popup is scheduled and the product source is resolved
     * 200 ms later.
     */
    private void loadProductFromIntent() {
        if (!AppUtils.hasNetworkConnection(this)) {
            AppUtils.showNoInternetDialog(this, this, "");
            return;
        }
        showProgressDelayed();
        // new Handler() binds to the looper of the calling thread, so the resolution below runs on
        // that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Order of precedence: a data URI with an "id" query parameter, then the productID
                // extra, then the product_handle extra, then FeatureFlags.getSelectedProduct. A
                // data URI without "id" shows the no-internet warning instead of loading.
                productUri = getIntent().getData();
                if (productUri != null) {
                    productId = productUri.getQueryParameter("id");
                    if (productId != null) {
                        loadProductById(productId);
                    } else {
                        showNoInternetPopup();
                    }
                } else if (launchIntent.hasExtra("productID")) {
                    productId = launchIntent.getStringExtra("productID");
                    loadProductById(productId);
                } else if (launchIntent.hasExtra("product_handle")) {
                    productHandle = launchIntent.getStringExtra("product_handle");
                    // Fetches by handle. On success, productId is taken from the result so that
                    // pincode checks and reviews have an id.
                    ApiClient.fetchProductBy("product_handle", productHandle, new ApiCallback<Product2>() {
                        @Override
                        public void onSuccess(Product2 result) {
                            // A null result is ignored, leaving the screen as it was.
                            if (result != null) { product = result; productId = result.getProductID(); bindProductDetails(); dismissProgressDialog(); }
                        }
                        @Override
                        public void onError(String error) {
                            dismissProgressDialog();
                            PopupDialogs dialog = new PopupDialogs();
                            dialog.showAlert(ProductDetailsActivity.this,
                                    getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                                    getResources().getString(com.qualaro.phulkari.R.string.product_not_found_message), true);
                            dialog.setPopupListener(new PopupDialogs.PopupListener() {});
                            dialog.setPopupCallback(new PopupDialogs.PopupCallback() {
                                // Confirming the not-found alert closes this screen. onCancel does
                                // nothing.
                                @Override public void onConfirm() { finish(); }
                                @Override public void onCancel() {}
                            });
                        }
                    });
                } else {
                    // No identifier was passed, so the product chosen elsewhere is bound directly
                    // without a network call.
                    product = FeatureFlags.getSelectedProduct();
                    dismissProgressDialog();
                    bindProductDetails();
                }
                // This runs in the same delayed task, right after the fetch starts rather than in
                // its callback, so it sees productId as it is at that moment.
                setupPincodeChecker();
            }
        }, 200L);
    }

    /**
     * Fetches the product by id and binds it on success. On error, the progress popup is closed,
     * the secondary buy bar is hidden and an alert is shown whose confirm button finishes the
     * activity.
     */
    private void loadProductById(String productId) {
        try {
            ApiClient.fetchProductBy("productID", productId, new ApiCallback<Product2>() {
                @Override
                public void onSuccess(Product2 p) {
                    if (p != null) {
                        product = p;
                        bindProductDetails();
                        dismissProgressDialog();
                    }
                }

                @Override
                public void onError(String error) {
                    dismissProgressDialog();
                    PopupDialogs dialog = new PopupDialogs();
                    dialog.showAlert(ProductDetailsActivity.this,
                            getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                            getResources().getString(com.qualaro.phulkari.R.string.product_not_found_message), true);
                    secondaryButtonLayout.setVisibility(View.GONE);
                    dialog.setPopupListener(new PopupDialogs.PopupListener() {});
                    dialog.setPopupCallback(new PopupDialogs.PopupCallback() {
                        @Override public void onConfirm() { finish(); }
                        @Override public void onCancel() {}
                    });
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Cancels the previous toast before showing the new one, so rapid plus/minus taps replace the
     * message instead of queueing several.
     */
    private void showToast(String message) {
        try {
            if (toast != null) toast.cancel();
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only when the subscription feature is on, the helper exists and it is not in subscription
     * mode does this assign the helper's attributes to product.customAttributes, just before the
     * cart write in addToCartFlow.
     */
    private void attachSubscriptionAttributes() {
        try {
            if (FeatureFlags.boldSubscriptionEnabled && subscriptionHelper != null
                    && !subscriptionHelper.isSubscriptionMode()) {
                product.customAttributes = subscriptionHelper.buildAttributes(product);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns true only when the feature is on, the helper is in subscription mode and the helper
     * reports a selection for this product. onBuyButtonClicked then stops without adding to the
     * cart.
     */
    private boolean isSubscriptionPurchase() {
        try {
            if (FeatureFlags.boldSubscriptionEnabled
                    && subscriptionHelper != null
                    && subscriptionHelper.isSubscriptionMode()) {
                return subscriptionHelper.hasSubscriptionSelection(product);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * getDrawingRect gives the scroll view's visible rectangle offset by its scroll position. The
     * sticky bar is hidden when the identifier's getY() is at or above that rectangle's bottom, or
     * while the keyboard is accepting text.
     */
    private void updateStickyCheckout() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);
        // For example, with scrollY 800 and a 1600 px tall scroll view the bottom is 2400, so an
        // identifier at y 2000 hides the bar and one at y 3000 shows it.
        if (scrollIdentifierLayout.getY() <= scrollBounds.bottom || imm.isAcceptingText()) {
            checkoutButtonLayout.setVisibility(View.GONE);
        } else {
            checkoutButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills every section from the loaded product. It is called once after a fetch succeeds or the
     * selected product is taken. Any exception ends binding at that point, and the remaining
     * sections stay unfilled.
     */
    @SuppressLint("ResourceType")
    void bindProductDetails() {
        try {
            // The toolbar title is the product name.
            AppUtils.setupToolbarWithTitle(this, product.getName());

            try {
                AnalyticsHelper.trackProductView(product, sourceName, this);
            } catch (Exception e) { e.printStackTrace(); }

            // The content becomes visible here because onCreate hid it.
            scrollView.setVisibility(View.VISIBLE);
            checkoutButtonLayout.setVisibility(View.VISIBLE);
            // The price before any option adjustment. Later resets depend on this value being
            // captured before the option listeners change the product's price.
            basePrice = product.getSellingPrice();
            productNameText.setText(product.getName());
            vendorNameText.setText(product.getVendor());
            vendorNameText.setTextColor(Color.parseColor(AppConstants.VENDOR_TEXT_COLOR));
            discountText.setTextColor(Color.parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
            // The retail price is drawn struck through. updatePriceLabels decides whether it is
            // shown at all.
            retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // A product already in the wishlist plays the heart animation after one second to show
            // the filled state.
            if (CartRepository.isInWishlist(product.getProductID(), localDatabase)) {
                inWishlist = true;
                new Handler().postDelayed(() -> wishButton.playAnimation(), 1000L);
            }

            // Toggles the wishlist entry. inWishlist tracks the state, so the next tap takes the
            // other branch.
            wishButton.setOnClickListener(view -> {
                // Adding: plays the animation, pauses it, jumps to half progress and plays again.
                // The product is then stored in the local wishlist, tagged for notifications and
                // sent to analytics with name, app, id, quantity and price.
                if (!inWishlist) {
                    wishButton.addAnimatorUpdateListener(animator -> {});
                    wishButton.playAnimation();
                    wishButton.pauseAnimation();
                    wishButton.setProgress(0.5f);
                    wishButton.playAnimation();
                    CartRepository.addToWishlist(product, localDatabase);
                    NotificationTags.addWishlistTag(product, this);
                    AnalyticsTracker.sendMostFavoriteProduct(product);
                    inWishlist = true;
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Name", product.getName());
                        properties.put("App Name", AppConstants.APP_NAME);
                        properties.put("productId", product.getProductID());
                        properties.put("quantity", product.getQuantity());
                        properties.put("price", product.getSellingPrice());
                    } catch (Exception e) { e.printStackTrace(); }
                    AnalyticsHelper.trackEvent("Added To Wishlist", properties, this);
                    Toast.makeText(this, getResources().getString(com.qualaro.phulkari.R.string.item_added_wishlist), Toast.LENGTH_SHORT).show();
                } else {
                    CartRepository.removeFromWishlist(product.getProductID(), localDatabase);
                    NotificationTags.removeWishlistTag(product.getProductID(), this);
                    wishButton.cancelAnimation();
                    wishButton.setAnimation(com.qualaro.phulkari.R.raw.heart_animation);
                    wishButton.cancelAnimation();
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Name", product.getName());
                        properties.put("App Name", AppConstants.APP_NAME);
                    } catch (Exception e) { e.printStackTrace(); }
                    AnalyticsHelper.trackEvent("Removed From Wishlist", properties, this);
                    Toast.makeText(this, getResources().getString(com.qualaro.phulkari.R.string.item_removed_wishlist), Toast.LENGTH_SHORT).show();
                    inWishlist = false;
                }
            });

            // Order matters. updatePriceLabels runs before refreshBuyButtons so the buttons see
            // the adjusted price and stock, and saveProductToDb runs before showRecentlyViewed
            // reads the table ordered by timestamp.
            updatePriceLabels();
            setupQuantityControls();
            refreshBuyButtons();
            setupReviews();
            setupProductImages();
            loadDescription();
            showAttributes();
            saveProductToDb();
            setupQuantityInput();
            showProductAttributes();
            showBulkDiscounts();
            showDispatchTime();
            setupNotifyViews();
            showVariantMessage();
            loadCrossSell();

            // Related products come from the global FeatureFlags.relatedProducts list and are
            // added to recentsLayout, above the recently viewed list that is added next.
            if (FeatureFlags.relatedProductsEnabled) {
                if (FeatureFlags.relatedProducts.size() > 0) {
                    showRelatedProducts();
                }
            }

            // getBoolean throws when "recentlyViewed" is missing. The outer catch then skips the
            // share, vendor, freeze, option and subscription steps below.
            if (productFlags.getBoolean("recentlyViewed")) {
                showRecentlyViewed();
            }

            // Sharing is shown or hidden only when the key exists. Without it, the visibility set
            // in onCreate stays.
            if (productFlags.has("share_enabled")) {
                if (!productFlags.getBoolean("share_enabled")) {
                    shareButton.setVisibility(View.GONE);
                    shareSecondary.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    shareSecondary.setVisibility(View.VISIBLE);
                }
            }

            // Only the presence of show_vendor is checked. The vendor name shows whenever the key
            // exists, whatever its value.
            if (productFlags.has("show_vendor")) {
                vendorNameText.setVisibility(View.VISIBLE);
            } else {
                vendorNameText.setVisibility(View.GONE);
            }

            // When freeze_buy_button is false, the sticky bar is hidden and the extra-height
            // spacer is shown.
            if (productFlags.has("freeze_buy_button")) {
                freezeBuyButton = productFlags.getBoolean("freeze_buy_button");
                if (freezeBuyButton) {
                    secondaryButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    adjHeightLayout.setVisibility(View.VISIBLE);
                    secondaryButtonLayout.setVisibility(View.GONE);
                }
            }

            // Options are loaded only when add-to-cart is enabled, because the option list was
            // hidden otherwise.
            if (addCartEnabled) loadOptions();
            // The sticky bar needs both freezing and add-to-cart. This re-shows it after
            // loadOptions.
            if (freezeBuyButton && addCartEnabled) secondaryButtonLayout.setVisibility(View.VISIBLE);

            // relatedProductsLayout itself stays hidden. Related products are drawn inside
            // recentsLayout instead.
            relatedProductsLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            // Posted so that the check runs after the next layout pass, when view positions
            // reflect the bound content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (freezeBuyButton) updateStickyCheckout();
                }
            });
            // The progress popup is closed here even for the selected-product path that already
            // closed it. A second call finds nothing showing.
            try { dismissProgressDialog(); } catch (Exception ignored) {}

            // The subscription helper is created last, after options and buttons exist. Its update
            // listener refreshes the buttons and the sticky bar.
            setupBoldSubscription();

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shown by handlePincodeResponse when the server status is not "success".
     */
    void showInvalidPincodePopup() {
        new PopupDialogs().showMessage(this,
                getResources().getString(com.qualaro.phulkari.R.string.popup_title_invalid_pincode),
                getResources().getString(com.qualaro.phulkari.R.string.enter_validpincode_text));
    }

    /**
     * Does nothing unless the subscription feature is on. Otherwise it builds the helper for the
     * current product and wires its update callback.
     */
    private void setupBoldSubscription() {
        if (!FeatureFlags.boldSubscriptionEnabled) return;
        subscriptionHelper = new BoldSubscriptionHelper(this, this, product);
        subscriptionHelper.onUpdateListener = () -> {
            refreshBuyButtons();
            updateStickyCheckout();
        };
    }

    /**
     * Loads the cross-sell strip. The section shows a spinner while the request runs. Its content
     * container appears only when at least one product parses. A null or empty result, or a
     * request error, hides the whole section.
     */
    private void loadCrossSell() {
        final ProgressWheel progressWheel  = (ProgressWheel) findViewById(com.qualaro.phulkari.R.id.crosssell_progress_wheel);
        final HorizontalRecyclerView recyclerView = (HorizontalRecyclerView) findViewById(com.qualaro.phulkari.R.id.crosssell_listview);
        final LinearLayout container       = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.content_container);
        final FrameLayout  crossSellLayout = (FrameLayout)  findViewById(com.qualaro.phulkari.R.id.linear_horrizontal_list);
        final TextView     titleText       = (FontTextView) findViewById(com.qualaro.phulkari.R.id.cross_sell_title);

        // The container stays hidden until products arrive, so a slow request shows only the title
        // and the spinner.
        container.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        // With the feature off, the section is hidden and no request is made.
        if (FeatureFlags.crossSellEnabled) {
            crossSellLayout.setVisibility(View.VISIBLE);
            titleText.setText(LanguageManager.translateOrDefault(
                    "static_key_product_crosssell_title",
                    getResources().getString(com.qualaro.phulkari.R.string.cross_sell_title) + ":"));

            progressWheel.spin();
            progressWheel.setVisibility(View.VISIBLE);

            // The request carries the app id and this product's id as query parameters.
            String url = AppConstants.BASE_API_URL + "/v3/cross-sell?appid=" + AppConstants.APP_ID
                    + "&productid=" + product.getProductID();

            ((ApiClient) null).get(url, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The spinner stops before parsing, so it also stops when parsing throws.
                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);
                    try {
                        final List crossSellProducts = ProductParser.parseProducts(response);

                        // null and empty lists are handled the same way, both hiding the section.
                        if (crossSellProducts == null) {
                            crossSellLayout.setVisibility(View.GONE);
                            return;
                        }
                        if (crossSellProducts.size() == 0) {
                            crossSellLayout.setVisibility(View.GONE);
                            return;
                        }

                        container.setVisibility(View.VISIBLE);
                        recyclerView.setItems(crossSellProducts, com.qualaro.phulkari.R.color.transparent);

                        // Tapping an item opens a new instance of this activity for that product,
                        // with source "Cross Sell Cart" for analytics.
                        recyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
                            @Override
                            public void onItemClick(int position) {
                                try {
                                    Intent intent = new Intent(ProductDetailsActivity.this,
                                            ProductDetailsActivity.class);
                                    Product2 selected = (Product2) crossSellProducts.get(position);
                                    intent.putExtra("source", "Cross Sell Cart");
                                    intent.putExtra("productID", selected.getProductID());
                                    startActivity(intent);
                                } catch (Exception e) { e.printStackTrace(); }
                            }

                            // Long-press and check callbacks only refresh the cart badge, since
                            // those gestures may change the cart from inside the list.
                            @Override
                            public void onItemLongClick(int position) {
                                AppUtils.setupCartBadge(context, activity);
                            }

                            @Override
                            public void onItemCheck(Product2 checkedProduct, boolean checked) {
                                AppUtils.setupCartBadge(context, activity);
                            }
                        });
                    } catch (Exception e) { e.printStackTrace(); }
                }

                @Override
                public void onError(String errorMessage) {
                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);
                    crossSellLayout.setVisibility(View.GONE);
                }
            });
        } else {
            crossSellLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the price labels. The retail price and discount appear only when the retail price
     * differs from the selling price, is not zero and is not below the selling price. The selling
     * price is always written at the end.
     */
    private void updatePriceLabels() {
        // These two platforms recompute the price from the selected dynamic-pricing options before
        // the labels are drawn.
        if (AppConstants.STORE_PLATFORM.equals("KartRocket")
                || AppConstants.STORE_PLATFORM.equals("Opencart")) {
            applyDynamicPricing();
        }

        Float retailPrice  = product.getRetailPrice();
        Float sellingPrice = product.getSellingPrice();

        // The test compares Float objects and then numeric values. When it fails, both the
        // strike-through and the discount labels are hidden.
        if (retailPrice != sellingPrice
                && retailPrice != 0
                && !(retailPrice < sellingPrice)) {

            new DecimalFormat("#").setRoundingMode(RoundingMode.CEILING);

            retailPriceText.setVisibility(View.VISIBLE);
            discountText.setVisibility(View.VISIBLE);
            retailPriceText.setText(PriceFormatter.formatPrice(retailPrice));
            sellingPriceText.setText(PriceFormatter.formatPrice(sellingPrice));

            // Discount percent = (retail − selling) / retail × 100. For example, retail 1000 and
            // selling 750 give 25.0, which PriceFormatter.formatDiscount turns into the label.
            float discountPercent = ((retailPrice - sellingPrice) / retailPrice) * 100;
            if (discountPercent > 0) {
                discountText.setText(PriceFormatter.formatDiscount(Float.valueOf(discountPercent)));
            } else {
                retailPriceText.setVisibility(View.GONE);
                discountText.setVisibility(View.GONE);
            }
        } else {
            retailPriceText.setVisibility(View.GONE);
            discountText.setVisibility(View.GONE);
        }

        // Runs on every path through the method, so the selling price label matches the product's
        // price after any adjustment.
        sellingPriceText.setText(PriceFormatter.formatPrice(sellingPrice));
    }

    /**
     * Sends the review typed into the dialog. With no network, the retry dialog carries
     * "SubmitReview", so onRetry calls this again instead of reloading the product.
     */
    private void submitReview() {
        if (!AppUtils.hasNetworkConnection(this)) {
            AppUtils.showNoInternetDialog(this, this, "SubmitReview");
            return;
        }
        JSONObject params = new JSONObject();
        showProgressDelayed();

        try {
            params.put("appid", AppConstants.APP_ID);
            params.put("author", reviewNameEdit.getText().toString());
            params.put("email", reviewEmailEdit.getText().toString());
            params.put("productId", productId);
            // The rating is read from the rating text, which the bar listener fills with the float
            // as text, for example "4.0".
            params.put("reviewRating", ratingText.getText().toString());
            params.put("reviewTitle", reviewTitleEdit.getText().toString());
            params.put("reviewMessage", reviewDescriptionEdit.getText().toString());
            params.put("productTitle", product.getName());
        } catch (Exception e) { e.printStackTrace(); }

        // On success, the progress and review dialogs close and a thank-you toast appears. On
        // error, only the progress closes and a message popup explains, so the dialog keeps the
        // typed text for another try.
        ApiClient.post(AppConstants.BASE_API_URL + "/v1/reviews", params, new ApiCallback<JSONObject>() {
            @SuppressLint("NewApi")
            @Override
            public void onSuccess(JSONObject response) {
                dismissProgressDialog();
                reviewDialog.dismiss();
                Toast.makeText(ProductDetailsActivity.this,
                        getResources().getString(com.qualaro.phulkari.R.string.thanks_for_review),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                try {
                    dismissProgressDialog();
                    PopupDialogs dialog = new PopupDialogs();
                    dialog.showMessage(ProductDetailsActivity.this,
                            getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                            getResources().getString(com.qualaro.phulkari.R.string.review_error));
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Used when the deep link has no id. Confirm opens CartActivity with CLEAR_TOP and CLEAR_TASK,
     * replacing this task's back stack. Cancel only closes the progress popup.
     */
    private void showNoInternetPopup() {
        PopupDialogs dialog = new PopupDialogs();
        dialog.showWarning(this,
                getResources().getString(com.qualaro.phulkari.R.string.popup_title_warning),
                getResources().getString(com.qualaro.phulkari.R.string.no_internet_message));
        dialog.setPopupCallback(new PopupDialogs.PopupCallback() {
            @Override
            public void onConfirm() {
                dismissProgressDialog();
                Intent cartIntent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                cartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(cartIntent);
            }

            @Override
            public void onCancel() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Shown when the product is already in the cart. Confirm opens the cart, clearing the task the
     * same way as the no-internet popup.
     */
    private void showProductExistsPopup() {
        PopupDialogs dialog = new PopupDialogs();
        dialog.showMessage(this,
                getResources().getString(com.qualaro.phulkari.R.string.popup_title_oops),
                getResources().getString(com.qualaro.phulkari.R.string.product_already_exist_message));
        dialog.setPopupCallback(new PopupDialogs.PopupCallback() {
            @Override
            public void onConfirm() {
                dismissProgressDialog();
                Intent cartIntent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                cartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(cartIntent);
            }

            @Override
            public void onCancel() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Cancels a progress popup still waiting in progressHandler. If one is showing, it makes the
     * parent layout visible and dismisses it. Calling it when nothing is showing only cancels
     * pending posts.
     */
    private void dismissProgressDialog() {
        progressHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            parentLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a non-cancelable progress dialog from the template layout and stores it in
     * progressDialog so dismissProgressDialog can close it.
     */
    private void showProgressPopup(Activity hostActivity) {
        try {
            View popupView = ((LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(com.qualaro.phulkari.R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, com.qualaro.phulkari.R.style.MyDialogTheme);
            builder.setView(popupView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds a new review dialog on each call and reassigns the EditText fields that submitReview
     * reads, so submitReview must run while this dialog's fields are current.
     */
    private void showWriteReviewDialog() {
        reviewDialog = new Dialog(this);
        reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reviewDialog.setContentView(com.qualaro.phulkari.R.layout.write_review_dialog);

        reviewDescriptionEdit = (EditText) reviewDialog.findViewById(com.qualaro.phulkari.R.id.review_description);
        reviewTitleEdit       = (EditText) reviewDialog.findViewById(com.qualaro.phulkari.R.id.title_edittext);
        cancelImage           = (ImageView) reviewDialog.findViewById(com.qualaro.phulkari.R.id.cancel_text);
        RatingBar ratingBar   = (RatingBar) reviewDialog.findViewById(com.qualaro.phulkari.R.id.review_rating_bar);
        ratingText            = (FontTextView) reviewDialog.findViewById(com.qualaro.phulkari.R.id.rating_text);
        ratingText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        FontButton submitButton = (FontButton) reviewDialog.findViewById(com.qualaro.phulkari.R.id.rate_btn);
        reviewDescriptionEdit.setText(reviewDescriptionEdit.getText().toString());
        reviewNameEdit        = (EditText) reviewDialog.findViewById(com.qualaro.phulkari.R.id.name_edittext);
        reviewEmailEdit       = (EditText) reviewDialog.findViewById(com.qualaro.phulkari.R.id.email_edittext);

        // The cancel image closes the dialog without submitting.
        cancelImage.setOnClickListener(view -> reviewDialog.dismiss());

        // Mirrors the rating into ratingText and sets a step size of 1 once the user changes the
        // rating.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingText.setText(String.valueOf(rating));
                ratingBar.setStepSize(1.0f);
            }
        });

        // Checks are made in a fixed order, each showing its own message: all of rating, title and
        // description empty; rating 0; title empty; email empty; email invalid; description empty.
        // Only when all pass is submitReview called.
        submitButton.setOnClickListener(view -> {
            if (ratingBar.getRating() == 0f
                    && reviewTitleEdit.getText().toString().isEmpty()
                    && reviewDescriptionEdit.getText().toString().isEmpty()) {
                PopupDialogs dialog = new PopupDialogs();
                dialog.showMessage(this,
                        getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                        getResources().getString(com.qualaro.phulkari.R.string.fields_cant_empty_text));
            } else if (ratingBar.getRating() == 0f) {
                PopupDialogs dialog = new PopupDialogs();
                dialog.showMessage(this,
                        getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                        getResources().getString(com.qualaro.phulkari.R.string.ratings_cant_empty_text));
            } else if (reviewTitleEdit.getText().toString().isEmpty()) {
                PopupDialogs dialog = new PopupDialogs();
                dialog.showMessage(this,
                        getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                        getResources().getString(com.qualaro.phulkari.R.string.title_for_review));
            } else if (reviewEmailEdit.getText().toString().isEmpty()) {
                PopupDialogs dialog = new PopupDialogs();
                dialog.showMessage(this,
                        getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                        getResources().getString(com.qualaro.phulkari.R.string.email_for_review));
            } else if (!AppUtils.isValidEmail((CharSequence) reviewEmailEdit.getText().toString())) {
                PopupDialogs dialog = new PopupDialogs();
                dialog.showMessage(this,
                        getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                        getResources().getString(com.qualaro.phulkari.R.string.validemail_for_review));
            } else if (reviewDescriptionEdit.getText().toString().isEmpty()) {
                PopupDialogs dialog = new PopupDialogs();
                dialog.showMessage(this,
                        getResources().getString(com.qualaro.phulkari.R.string.title_message_text),
                        getResources().getString(com.qualaro.phulkari.R.string.enter_comment_text));
            } else {
                submitReview();
            }
        });

        reviewDialog.show();

        // For a logged-in user, name and email are filled from the session and hidden, so the
        // email checks above test the session email.
        try {
            if (UserSession.getCurrentUser() != null) {
                reviewNameEdit.setVisibility(View.GONE);
                reviewEmailEdit.setVisibility(View.GONE);
                reviewNameEdit.setText(UserSession.getCurrentUser().name);
                reviewEmailEdit.setText(UserSession.getCurrentUser().email);
            } else {
                reviewNameEdit.setVisibility(View.VISIBLE);
                reviewEmailEdit.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares plain text built by ApiDataLoader.buildShareText through the system chooser.
     */
    private void shareProduct() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The share text is built from the current product.
            shareIntent.putExtra(Intent.EXTRA_TEXT, ApiDataLoader.buildShareText(product));
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(com.qualaro.phulkari.R.string.share_via_text)));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Subscribes an email to a back-in-stock alert for the currently selected variant. The
     * server's "message" is shown as a toast on success, and only the progress popup closes on
     * error.
     */
    private void submitBackInStockAlert() {
        try {
            showProgressDelayed();
            // The variant id is decoded from product.optionString, which selectVariantByTitle sets
            // when a variant title matches.
            String variantId  = AppUtils.decodeProductVariant(product.optionString);
            String email      = notifyEmailEdit.getText().toString();
            JSONObject params = new JSONObject();
            params.put("variant_id", variantId);
            params.put("product_id", product.getProductID());
            params.put("email", email);
            params.put("alert_type", "email");

            ApiClient.post(AppConstants.BASE_API_URL + "/subscribe_backtostock_alert?appid=" + AppConstants.APP_ID,
                    params, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgressDialog();
                    try {
                        String message = response.getString("message");
                        Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) { e.printStackTrace(); }
                }

                @Override
                public void onError(String errorMessage) { dismissProgressDialog(); }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Finds the notify views. The click handler is installed only when bactToStockFlagEnabled is
     * set, so otherwise the button does nothing.
     */
    public void setupNotifyViews() {
        try {
            notifyEmailEdit = (EditText) findViewById(com.qualaro.phulkari.R.id.notify_email_edittext);
            notifyEmailButton = (FontButton) findViewById(com.qualaro.phulkari.R.id.email_button);
            notifyEmailButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            notifyFrameLayout = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.notify_frame_layout);
            // The button takes the buy colour only when the feature is on.
            if (FeatureFlags.bactToStockFlagEnabled) {
                notifyEmailButton.setBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                notifyEmailButton.setOnClickListener(view -> submitBackInStockAlert());
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows the notify form only when the feature flag is on and the product is out of stock.
     * refreshBuyButtons calls this after each button update.
     */
    private void updateBackInStockVisibility() {
        try {
            // Views are looked up lazily in case refreshBuyButtons runs before setupNotifyViews.
            if (notifyFrameLayout == null) setupNotifyViews();
            if (FeatureFlags.bactToStockFlagEnabled) {
                if (product.isStockAvailable()) {
                    notifyFrameLayout.setVisibility(View.GONE);
                } else {
                    notifyFrameLayout.setVisibility(View.VISIBLE);
                }
            } else {
                notifyFrameLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Resets the selling price to basePrice, then adds or subtracts the price of each selected
     * value of a dynamic-pricing option.
     */
    private void applyDynamicPricing() {
        product.setSellingPrice(basePrice);
        // An option without a selection is skipped.
        if (product.getOptions() == null) return;
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() == null) continue;
            if (option.isDynamicPricing()) {
                // A "-" prefix subtracts and any other prefix adds. For example, base 500, a "+"
                // value of 50 and a "-" value of 20 give 530.
                if (option.getSelectedOptionValue().getPricePrefix().equals("-")) {
                    product.setSellingPrice(product.getSellingPrice()
                            - option.getSelectedOptionValue().getSellingPrice());
                } else {
                    product.setSellingPrice(product.getSellingPrice()
                            + option.getSelectedOptionValue().getSellingPrice());
                }
            }
        }
        // The buttons are refreshed after the price changes.
        refreshBuyButtons();
    }

    /**
     * Builds a title of the form "Red / L" from the selected values of the non-custom options,
     * then selects the matching variant on the "Shopify" platform. It does nothing until every
     * option is selected.
     */
    private void updateShopifyOptionTitle() {
        if (product.isAllOptionsSelected()) {
            String optionTitle = "";
            for (ProductOption option : product.getOptions()) {
                if (option.isCustomOption()) {
                    continue;
                }
                String name = option.getSelectedOptionValue().getName();
                // With quantity breaks on and a quantity above 1, each value gets the quantity and
                // a plus sign, for example "Red 3+".
                if (FeatureFlags.quantityBreaksEnabled && product.quantity.intValue() > 1) {
                    name = name + " " + product.quantity + "+";
                }
                optionTitle = optionTitle + " " + name + " /";
            }
            // " Red /" + " L /" gives " Red / L /". substring(1, length − 2) drops the leading
            // space and the trailing " /", giving "Red / L".
            if (optionTitle.length() > 0 && AppConstants.STORE_PLATFORM.equals("Shopify")) {
                selectVariantByTitle(optionTitle.substring(1, optionTitle.length() - 2).trim());
            }
        }
    }

    /**
     * Finds the variant whose title matches the selected option values. On a match, it marks the
     * options valid, refreshes the button, attributes and message, and copies that variant's
     * prices.
     */
    private void updateVariantSelection() {
        optionsValid = false;
        // The price is reset first, so a match applies the variant's price and a miss leaves
        // basePrice.
        product.setSellingPrice(basePrice);
        boolean allOptionsSelected = product.isAllOptionsSelected();
        String variantTitle = "";
        if (allOptionsSelected) {
            for (ProductOption option : product.getOptions()) {
                if (option.isCustomOption()) {
                    continue;
                }
                String name = option.getSelectedOptionValue().getName();
                if (FeatureFlags.quantityBreaksEnabled && product.quantity.intValue() > 1) {
                    name = name + " " + product.quantity + "+";
                }
                variantTitle = variantTitle + " " + name + " /";
            }
            // Same title format as updateShopifyOptionTitle, but without trimming. If not all
            // options are selected, the title stays "", and only a variant with an empty title can
            // match.
            variantTitle = variantTitle.substring(1, variantTitle.length() - 2);
        }
        // Titles are compared without regard to case. The first match wins.
        for (ProductVariant variant : product.getVariants()) {
            if (!variant.getVariantTitle().equalsIgnoreCase(variantTitle)) {
                continue;
            }
            optionsValid = true;
            refreshBuyButtons();
            showProductAttributes();
            showVariantMessage();
            // The prices are set after refreshBuyButtons, which bases its choice on stock and cart
            // state, not price.
            product.setSellingPrice(variant.getSellingPrice());
            product.setRetailPrice(variant.getRetailPrice());
            break;
        }
        // A complete selection that matched no variant redraws the button as sold out. An
        // incomplete selection leaves the drawn button as it is, while optionsValid stays false
        // for the next refresh.
        if (variantTitle.length() > 0 && !optionsValid) {
            refreshBuyButtons();
            showVariantMessage();
            showProductAttributes();
        }
    }

    /**
     * Copies the first variant whose title equals optionTitle, ignoring case, onto the product:
     * id, title, stock flag, available quantity, SKU, barcode and message. It swaps the pager
     * images when option-specific images are on and the variant has any.
     */
    private void selectVariantByTitle(String optionTitle) {
        for (ProductVariant variant : product.getVariants()) {
            if (!variant.getVariantTitle().toLowerCase().equalsIgnoreCase(optionTitle.toLowerCase())) {
                continue;
            }
            // The variant id is stored in optionString, which submitBackInStockAlert decodes and
            // the cart uses to tell variants apart.
            product.optionString = variant.variantId;
            product.optionTitle = optionTitle;
            product.isStockAvailable = variant.isStockAvailable();
            product.availableQuantity = variant.availableQuantity;
            product.sku = variant.sku;
            product.barcode = variant.barcode;
            product.variantBasedMessage = variant.variantBasedMessage;
            // The first variant image also becomes the product's main image URL, so the cart entry
            // shows the chosen variant.
            if (optionSpecificImage && variant.imagesArray.size() > 0) {
                try {
                    List<String> images = variant.imagesArray;
                    applyProductImages(images);
                    product.setImageUrl(images.get(0));
                } catch (Exception e) { e.printStackTrace(); }
            }
            break;
        }
    }

    /**
     * Builds the option string for KartRocket/Opencart: "optionId":"valueId" pairs joined by
     * "^,^", with checkbox options as "optionId":["v1"^,^"v2"]. It also sets product.optionTitle
     * to "Name: Value" pairs joined the same way.
     */
    private String buildOptionString() {
        if (product.getOptions().size() == 0) {
            product.setOptionTitle("");
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The "Dpo" selection, when present, is put first in the builder.
        ProductOption dpo = dpoOption;
        if (dpo != null && dpo.getSelectedOptionValue() != null) {
            builder.append(String.format("\"%s\":\"%s\"^,^", dpoOption.getProductOptionId(),
                    dpoOption.getSelectedOptionValue().getProductOptionValueId()));
        }
        String optionTitle = "";
        String optionString = "";
        for (ProductOption option : product.getOptions()) {
            // A checkbox option with an empty selection list is skipped.
            if (option.getOptionType().equals(ProductOption.OptionType.CHECK_BOX) && option.getSelectedOptionValues() != null) {
                if (option.getSelectedOptionValues().size() == 0) {
                    continue;
                }
                builder.append(String.format("\"%s\":[", option.getProductOptionId()));
                Iterator<OptionValue> iterator = option.getSelectedOptionValues().iterator();
                while (iterator.hasNext()) {
                    builder.append(String.format("\"%s\"^,^", iterator.next().getProductOptionValueId()));
                }
                // Removes the trailing "^,^" after the last value before closing the bracket. For
                // example, ids 7 and 8 under option 5 give "5":["7"^,^"8"].
                builder.setLength(builder.length() - 3);
                builder.append("]^,^");
                // optionString is taken each time an option is appended, minus the trailing
                // separator. It stays "" when no option besides "Dpo" is selected.
                optionString = builder.substring(0, builder.length() - 3).trim();
                continue;
            }
            // For example, option 12 with value 34 adds "12":"34", and the title gains "Size: L"
            // when the option is named Size and the value L.
            if (option.getSelectedOptionValue() != null) {
                optionTitle = optionTitle + option.getName() + ": " + option.getSelectedOptionValue().getName() + "^,^";
                builder.append(String.format("\"%s\":\"%s\"^,^", option.getProductOptionId(),
                        option.getSelectedOptionValue().getProductOptionValueId()));
                optionString = builder.substring(0, builder.length() - 3).trim();
            }
        }
        // The trailing "^,^" is removed from the title. With no selections, the title is "".
        if (optionTitle.length() > 0) {
            product.setOptionTitle(optionTitle.substring(0, optionTitle.length() - 3).trim());
        } else {
            product.setOptionTitle("");
        }
        return optionString;
    }

    /**
     * Builds the option list and its platform-specific listener. A null or empty option list hides
     * the section. For an empty list, the size chart link shows when hasSizeChart is set and the
     * size chart image string is longer than 2 characters.
     */
    void loadOptions() {
        if (product.getOptions() == null) {
            variantsLayout.setVisibility(View.GONE);
            return;
        }
        if (product.getOptions().size() <= 0) {
            variantsLayout.setVisibility(View.GONE);
            if (hasSizeChart) {
                if (product.getSizechartImage().length() > 2) {
                    sizeChartText.setVisibility(View.VISIBLE);
                } else {
                    sizeChartText.setVisibility(View.GONE);
                }
            }
            return;
        }
        variantsLayout.setVisibility(View.VISIBLE);

        // The adapter receives the product itself, so selections it makes change the same object
        // the listeners read.
        final ProductOptionAdapter optionAdapter =
                new ProductOptionAdapter(this, product, hasSizeChart, sizeChartJson, "ProductDetails");

        // Grid mode needs both gridLayoutEnabled and columnCount under widgets.options. A missing
        // key throws, is printed, and leaves the adapter in its default layout.
        try {
            if (widgetsJson.has("options")) {
                final Boolean gridLayout = widgetsJson.getJSONObject("options").getBoolean("gridLayoutEnabled");
                final int columns        = widgetsJson.getJSONObject("options").getInt("columnCount");
                optionAdapter.setMultiSelect(gridLayout, columns);
            }
        } catch (Exception e) { e.printStackTrace(); }

        // "Shopify": custom options store their choices as custom attributes, and regular options
        // select a variant by title and then redraw price and quantity.
        if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
            /**
             * =================================
             * -- Shopify handling starts here --
             * =================================
             */
            optionAdapter.setOptionSelectListener(
                    new ProductOptionAdapter.OptionSelectListener() {
                        @Override
                        public void onOptionSelected(ProductOption option,
                                                     OptionValue optionValue,
                                                     int position,
                                                     String customAttributes) {
                            // A null option or value means the selection was cleared at that
                            // position. Price labels are redrawn and the title and selection are
                            // reset.
                            if (option == null || optionValue == null) {
                                updatePriceLabels();
                                product.setOptionTitle("");
                                product.getOptions().get(position).setSelectedOptionValue(null);
                                return;
                            }
                            try {
                                // Custom options do not pick a variant. They only record their
                                // choice in product.customAttributes, which customAttributes is
                                // created for on first use.
                                if (option.isCustomOption()) {
                                    if (product.customAttributes == null) {
                                        product.customAttributes = new JSONObject();
                                    }
                                    // Checkbox custom options toggle the tapped value and store
                                    // the adapter's customAttributes string. The hidden-products
                                    // key is removed and then rebuilt from each value still
                                    // selected.
                                    if (option.getType().equalsIgnoreCase("checkbox")) {
                                        product.getOptions().get(position)
                                                .addOrRemoveSelectedOptionValue(optionValue);
                                        product.customAttributes.put(option.getName(), customAttributes);
                                        if (product.customAttributes.has("vjr_hidden_products")) {
                                            product.customAttributes.remove("vjr_hidden_products");
                                        }
                                        if (product.getOptions().get(position)
                                                .getSelectedOptionValues().size() > 0) {
                                            for (OptionValue value : product.getOptions()
                                                    .get(position).getSelectedOptionValues()) {
                                                product.setCustomAttributesForHiddenProducts(value, option, true);
                                            }
                                        }
                                    } else {
                                        // Single-choice custom options store the value's name
                                        // under the option's name and record its hidden product.
                                        product.getOptions().get(position).setSelectedOptionValue(optionValue);
                                        product.customAttributes.put(option.getName(), optionValue.getName());
                                        product.setCustomAttributesForHiddenProducts(optionValue, option, false);
                                    }
                                    refreshBuyButtons();
                                } else {
                                    // Regular options take stock from the tapped value, then pick
                                    // the matching variant, which can override stock, then redraw
                                    // price and quantity.
                                    product.getOptions().get(position).setSelectedOptionValue(optionValue);
                                    product.setIsStockAvailable(optionValue.isStockAvailable());
                                    if (product.getOptions() != null) {
                                        if (product.getOptions().size() > 0) {
                                            updateShopifyOptionTitle();
                                        }
                                    } else {
                                        product.setOptionString("");
                                        product.setOptionTitle("");
                                    }
                                    // updateVariantSelection runs after updateShopifyOptionTitle,
                                    // so both the variant fields and the prices come from the same
                                    // selection.
                                    updateVariantSelection();
                                    updatePriceLabels();
                                    setupQuantityInput();
                                }
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
            );
        } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")
                || AppConstants.STORE_PLATFORM.equals("Opencart")) {
            /**
             * ===================================
             * -- KartRocket handling starts here --
             * ===================================
             */
            for (int i = 0; i < product.getOptions().size(); i++) {
                // Options named "Dpo" are taken out of the list and kept in dpoOption. The adapter
                // receives dpoOption through setSelectedOption, and buildOptionString puts it
                // first.
                if (product.getOptions().get(i).getName().equals("Dpo")) {
                    dpoOption = product.getOptions().get(i);
                    product.getOptions().remove(i);
                }
            }
            optionAdapter.setSelectedOption(dpoOption);
            optionAdapter.setValueListener(
                    new ProductOptionAdapter.OptionValueListener() {
                        @Override
                        public void onValueSelected(ProductOption option,
                                                    OptionValue optionValue,
                                                    int position) {
                            // A null option or value clears that position's selection, the same as
                            // in the first platform branch.
                            if (option == null || optionValue == null) {
                                updatePriceLabels();
                                product.setOptionTitle("");
                                product.getOptions().get(position).setSelectedOptionValue(null);
                                return;
                            }
                            // Tapping the value that is already selected, the same object, clears
                            // it. Any other value becomes the selection.
                            if (product.getOptions().get(position).getSelectedOptionValue() == optionValue) {
                                product.getOptions().get(position).setSelectedOptionValue(null);
                            } else {
                                product.getOptions().get(position).setSelectedOptionValue(optionValue);
                            }
                            // The option string and title are rebuilt so the price and quantity
                            // redraw use the new selection.
                            buildOptionString();
                            updatePriceLabels();
                            setupQuantityInput();
                        }

                        // This callback sets the given value as selected. It also copies the
                        // value's quantity when optionSpecificQuantity is on and swaps images when
                        // the value has its own.
                        @Override
                        public void onValueDeselected(ProductOption option,
                                                      OptionValue optionValue,
                                                      int position) {
                            if (option == null || optionValue == null) {
                                updatePriceLabels();
                                product.setOptionTitle("");
                                product.getOptions().get(position).setSelectedOptionValue(null);
                                return;
                            }
                            try {
                                product.getOptions().get(position).setSelectedOptionValue(optionValue);
                                if (optionSpecificQuantity) {
                                    product.setAvailableQuantity(Integer.valueOf(optionValue.getQuantity()));
                                }
                                if (optionSpecificImage && optionValue.getImagesArray().size() > 0) {
                                    List<String> images = optionValue.getImagesArray();
                                    applyProductImages(images);
                                    product.setImageUrl(images.get(0));
                                }
                                // The same rebuild, price and quantity sequence as
                                // onValueSelected.
                                buildOptionString();
                                updatePriceLabels();
                                setupQuantityInput();
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
            );
        } else if (AppConstants.STORE_PLATFORM.equals("WooCommerce")) {
            /**
             * ========================================
             * -- WooCommerce handling starts here --
             * ========================================
             */
            optionAdapter.setOptionClickListener(new ProductOptionAdapter.OptionClickListener() {});
        }

        // The adapter is attached after its listener is set, so the first selections already reach
        // the listener.
        variantsList.setAdapter(optionAdapter);
        optionAdapter.notifyDataSetChanged();
        AppUtils.fitListViewHeightFixedWidth(variantsList);
    }

    /**
     * Replaces the pager images with the given URLs. The KartRocket platform rewrites URLs on its
     * storage host into a resizing fetch URL built from the decoded remainder of the address;
     * other URLs are used as they are.
     */
    private void applyProductImages(List<String> imageUrls) {
        try {
            final List<Product2.ProductImage> images = new ArrayList<>();
            if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
                for (int i = 0; i < imageUrls.size(); i++) {
                    String url        = imageUrls.get(i).toString();
                    // For URLs without the storage host, indexOf returns −1, so they are added
                    // unchanged.
                    final Integer pos = url.indexOf("kartrocket-mtp.s3.amazonaws.com");
                    if (pos > -1) {
                        try {
                            String cdnUrl = "http://img.kartrocket.co/image/fetch/w_512/http://"
                                    + URLDecoder.decode(url.substring(pos), "UTF-8");
                            images.add(new Product2.ProductImage(cdnUrl));
                        } catch (UnsupportedEncodingException e) {
                            images.add(new Product2.ProductImage(url));
                        }
                    } else {
                        images.add(new Product2.ProductImage(url));
                    }
                }
            } else {
                for (String url : imageUrls) {
                    images.add(new Product2.ProductImage(url));
                }
            }
            indicatorList.setVisibility(View.VISIBLE);
            // A single image that already exists in the product's image list only moves the pager
            // and indicator to that index, keeping the full gallery, unless viaEnabled is set.
            if (images.size() == 1) {
                int indexInAll = product.findImagePosition(images.get(0).url);
                // With viaEnabled, the indicator is hidden and the code goes on to replace the
                // gallery with the single image.
                if (FeatureFlags.viaEnabled) {
                    indicatorList.setVisibility(View.GONE);
                } else if (indexInAll != -1) {
                    indicatorAdapter.setSelectedIndex(indexInAll);
                    imagePager.setCurrentItem(indexInAll, false);
                    indicatorList.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Otherwise the indicator count is reset to the new list, selection returns to the
            // first dot, and a fresh adapter replaces the pager's images.
            indicatorAdapter.setCount(images.size());
            indicatorAdapter.setSelectedIndex(0);
            indicatorList.setAdapter(indicatorAdapter);
            imageAdapter = new ProductImagesAdapter(this, product, images, widgetsJson);
            imagePager.setAdapter(imageAdapter);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds the bottom banner from widgets.banner. A missing config, data, id, title, sort or
     * show key throws, and the error is printed after the banner layout may already be visible.
     */
    private void addBannerWidget() {
        try {
            AddOnProvider addOn = new AddOnProvider();
            JSONObject config   = widgetsJson.getJSONObject("banner");
            addOn.setAddOnConfig(config.getJSONObject("config"));
            addOn.setDataJSONArray(config.getJSONArray("data"));
            addOn.setAddOnId(config.getInt("id"));
            addOn.setTitle(config.getJSONObject("title"));
            addOn.setSort(config.getInt("sort"));
            addOn.setShow(config.getBoolean("show"));
            bannerLayout.setVisibility(View.VISIBLE);
            // The title header is added only when the add-on says to show it and the title name is
            // not empty.
            if (addOn.isShowTitle() && addOn.getTitle().getString("name").length() > 0) {
                bannerLayout.addView(createBannerHeader(addOn.getTitle(), false));
            }
            // parseBannerItems returns null when any entry is incomplete.
            final List<ActionData> bannerItems = parseBannerItems(addOn.getDataJSONArray());
            final BannerAdapter bannerAdapter = new BannerAdapter(this);
            bannerAdapter.setData(bannerItems, addOn.getAddOnConfig(), AppUtils.randomPaletteColor());
            // A tap sends type, name, value and app name to analytics, then opens the tapped item
            // through NavigationHelper with source "Banner".
            bannerAdapter.addOnItemTouchListener(new BannerTouchListener(this,
                    new BannerTouchListener.BannerItemListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            ActionData actionData = bannerItems.get(position);
                            JSONObject clickProps = new JSONObject();
                            try {
                                clickProps.put("Type", actionData.getType());
                                clickProps.put("Name", actionData.getName());
                                clickProps.put("Value", actionData.getValue());
                                clickProps.put("App Name", AppConstants.APP_NAME);
                            } catch (Exception e) { e.printStackTrace(); }
                            AnalyticsHelper.trackEvent("Banner Clicked", clickProps, ProductDetailsActivity.this);
                            NavigationHelper.openMenuItem(ProductDetailsActivity.this,
                                    getApplicationContext(),
                                    bannerItems.get(position), "Banner");
                        }
                    }));
            // The banner list is attached only when the add-on's show flag is true.
            if (addOn.isShow()) bannerLayout.addView(bannerAdapter);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns true when every option without a selection is optional, including when the product
     * has no options. The plus/minus buttons use this check before changing the cart.
     */
    private boolean areAllOptionsSelected(Product2 product) {
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() == null) {
                if (!option.getOptional()) return false;
            }
        }
        return true;
    }

    /**
     * Builds a title view for the banner from headerType "left", "centre" or "default". Any other
     * type leaves the views null, the next setText throws, and the method returns null.
     */
    private View createBannerHeader(JSONObject titleJson, boolean carousel) {
        try {
            View rootView;
            FontTextView mainTitle;
            FontTextView subTitle;
            // "left" uses the left-aligned template. "centre" uses the centred template without
            // its background line. "default" uses the centred template with the line.
            if (titleJson.getString("headerType").equals("left")) {
                rootView  = View.inflate(this, com.qualaro.phulkari.R.layout.template_title_left, null);
                mainTitle = (FontTextView) rootView.findViewById(com.qualaro.phulkari.R.id.tv_title_left);
                subTitle  = (FontTextView) rootView.findViewById(com.qualaro.phulkari.R.id.viewmore_textview);
                subTitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            } else if (titleJson.getString("headerType").equals("centre")) {
                rootView  = View.inflate(this, com.qualaro.phulkari.R.layout.template_title_center, null);
                mainTitle = (FontTextView) rootView.findViewById(com.qualaro.phulkari.R.id.tv_title_center);
                subTitle  = (FontTextView) rootView.findViewById(com.qualaro.phulkari.R.id.viewmore_textview);
                subTitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
                rootView.findViewById(com.qualaro.phulkari.R.id.bg_line).setVisibility(View.GONE);
            } else if (titleJson.getString("headerType").equals("default")) {
                rootView  = View.inflate(this, com.qualaro.phulkari.R.layout.template_title_center, null);
                mainTitle = (FontTextView) rootView.findViewById(com.qualaro.phulkari.R.id.tv_title_center);
                subTitle  = (FontTextView) rootView.findViewById(com.qualaro.phulkari.R.id.viewmore_textview);
                subTitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            } else {
                mainTitle = null;
                subTitle  = null;
                rootView  = null;
            }
            mainTitle.setText(titleJson.getString("name"));
            subTitle.setVisibility(View.GONE);
            // fontSize is a string holding an integer, for example "16", applied in sp to both
            // texts. A non-integer throws and returns null.
            mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) Integer.parseInt(titleJson.getString("fontSize")));
            subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) Integer.parseInt(titleJson.getString("fontSize")));
            mainTitle.setTypeface(AppConstants.TYPEFACE_BOLD);
            subTitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            if (titleJson.has("textColor")) {
                mainTitle.setTextColor(Color.parseColor(titleJson.getString("textColor")));
                subTitle.setTextColor(Color.parseColor(titleJson.getString("textColor")));
            } else {
                mainTitle.setTextColor(getResources().getColor(com.qualaro.phulkari.R.color.secondary_text_color));
                subTitle.setTextColor(getResources().getColor(com.qualaro.phulkari.R.color.secondary_text_color));
            }
            // fontType "bold" switches the subtitle to bold too. The main title is bold either
            // way.
            if (titleJson.getString("fontType").equals("bold")) {
                mainTitle.setTypeface(AppConstants.TYPEFACE_BOLD);
                subTitle.setTypeface(AppConstants.TYPEFACE_BOLD);
            }
            return rootView;
        } catch (JSONException e) { e.printStackTrace(); }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Runs the pincode availability request off the main thread. doInBackground stores the
     * response, and onPostExecute on the main thread parses it into deliveryPromises and updates
     * the UI.
     */
    public class ProductFetchTask extends AsyncTask<String, Integer, Void> {
        /**
         * Written by doInBackground and read in onPostExecute. A null response leaves the screen
         * unchanged.
         */
        JSONObject response;

        @Override
        protected void onPostExecute(Void result) {
            JSONObject pincodeResponse = response;
            if (pincodeResponse != null) {
                deliveryPromises = StoreConfigParser.parseAvailability(pincodeResponse);
                handlePincodeResponse(response);
            }
        }

        /**
         * Uses productId and pincode as they are when the task runs.
         */
        @Override
        protected Void doInBackground(String... params) {
            response = ApiClient.checkPincode(productId, pincode);
            return null;
        }
    }

    /**
     * A status of "success" switches to the stored-pincode layout, saves the pincode and lists the
     * delivery rows. Any other status shows the invalid-pincode popup. A missing "status" key is
     * printed and ignored.
     */
    private void handlePincodeResponse(JSONObject response) {
        try {
            if (response.getString("status").equals("success")) {
                View currentView = getCurrentFocus();
                if (currentView != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                }
                // The keyboard is hidden and focus cleared before the layout change, so the sticky
                // bar check does not see an active input.
                pincodeEditText.clearFocus();
                newPincodeLayout.setVisibility(View.GONE);
                existingPincodeLayout.setVisibility(View.VISIBLE);
                pincodeText.setText(pincode);
                // The pincode is saved only after the server accepts it, which differs from the
                // keyboard Done path in setupPincodeChecker.
                AppUtils.savePincode(this, pincode);
                DeliveryInfoAdapter infoAdapter = new DeliveryInfoAdapter(this);
                infoAdapter.setItems(deliveryPromises);
                deliveryInfoList.setAdapter(infoAdapter);
                infoAdapter.notifyDataSetChanged();
                AppUtils.fitListViewHeight(deliveryInfoList);
            } else {
                showInvalidPincodePopup();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry callback from the no-internet dialog. "SubmitReview" resends the review, and any other
     * action reloads the product.
     */
    @Override
    public void onRetry(String action) {
        if (action.equals("SubmitReview")) {
            submitReview();
        } else {
            loadProductFromIntent();
        }
    }

    /**
     * Adds one titled HTML block per entry in widgets.customPara.data. A failure part-way keeps
     * the blocks added so far.
     */
    private void showCustomParagraphs() {
        try {
            JSONObject paraConfig = widgetsJson.getJSONObject("customPara");
            for (int i = 0; i < paraConfig.getJSONArray("data").length(); i++) {
                JSONObject entry = paraConfig.getJSONArray("data").getJSONObject(i);
                // Each block's content is loaded into its own WebView, with a viewport meta tag in
                // front so it scales to the device width.
                View paraView = View.inflate(this, com.qualaro.phulkari.R.layout.template_custom_para, null);
                FontTextView paraTitle = (FontTextView) paraView.findViewById(com.qualaro.phulkari.R.id.para_title);
                paraTitle.setTypeface(AppConstants.TYPEFACE_BOLD);
                paraTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                ((WebView) paraView.findViewById(com.qualaro.phulkari.R.id.para_content))
                        .loadDataWithBaseURL(null, "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> "
                                + entry.getString("content"), "text/html", "utf-8", null);
                paraTitle.setText(entry.getString("title"));
                customParaLayout.addView(paraView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fixed delivery-promise rows from widgets.deliveryPromise.data. Each needs
     * "available" and "message", and a missing key stops the list from being shown.
     */
    private void showDeliveryPromises() {
        try {
            List<AvailabilityResult> promises = new ArrayList<>();
            JSONObject promiseConfig = widgetsJson.getJSONObject("deliveryPromise");
            for (int i = 0; i < promiseConfig.getJSONArray("data").length(); i++) {
                JSONObject entry = promiseConfig.getJSONArray("data").getJSONObject(i);
                AvailabilityResult result = new AvailabilityResult();
                result.setAvailable(entry.getBoolean("available"));
                result.setMessage(entry.getString("message"));
                promises.add(result);
            }
            DeliveryInfoAdapter promiseAdapter = new DeliveryInfoAdapter(this);
            promiseAdapter.setItems(promises);
            promiseAdapter.notifyDataSetChanged();
            deliveryPromiseList.setAdapter(promiseAdapter);
            AppUtils.fitListViewHeight(deliveryPromiseList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dispatch time is shown as HTML in the accent colour when it is not empty, and hidden
     * otherwise.
     */
    private void showDispatchTime() {
        String dispatchTime = product.getDispatchTime();
        if (dispatchTime.length() > 0) {
            dispatchTimeText.setVisibility(View.VISIBLE);
            dispatchTimeText.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
            dispatchTimeText.setText(Html.fromHtml(dispatchTime));
        } else {
            dispatchTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the HTML message of the currently selected variant. selectVariantByTitle sets the
     * message, and updateVariantSelection calls this after each match.
     */
    private void showVariantMessage() {
        try {
            if (product.variantBasedMessage.length() > 0) {
                variantBasedText.setText(Html.fromHtml(product.variantBasedMessage));
                variantBasedText.setVisibility(View.VISIBLE);
            } else {
                variantBasedText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Title/Value rows under the name. Each row needs its flag present and true and its
     * product value present. Labels come from widgets.shortDescription, overridden by a non-empty
     * translation where one is looked up. An exception stops adding rows, but the rows collected
     * so far are still shown.
     */
    private void showProductAttributes() {
        ArrayList<HashMap<String, String>> metaItems = new ArrayList<>();
        HashMap<String, String> itemMap;

        try {
            // The brand row uses the vendor name and appears only when it is not empty.
            if (productFlags.has("brand") && productFlags.getBoolean("brand")) {
                if (product.getVendor() != null && product.getVendor().length() > 0) {
                    itemMap = new HashMap<>();
                    String brandLabel = widgetsJson.getJSONObject("shortDescription").getString("brand");
                    try {
                        String translated = LanguageManager.translate("static_key_brand");
                        if (translated.length() > 0) brandLabel = translated;
                    } catch (Exception e) { e.printStackTrace(); }
                    itemMap.put("Title", brandLabel);
                    itemMap.put("Value", product.getVendor());
                    metaItems.add(itemMap);
                }
            }
            if (productFlags.has("barcode") && productFlags.getBoolean("barcode")) {
                if (product.barcode != null && product.barcode.length() > 0) {
                    itemMap = new HashMap<>();
                    String barcodeLabel = widgetsJson.getJSONObject("shortDescription").getString("barcode");
                    try {
                        String translated = LanguageManager.translate("static_key_barcode");
                        if (translated.length() > 0) barcodeLabel = translated;
                    } catch (Exception e) { e.printStackTrace(); }
                    itemMap.put("Title", barcodeLabel);
                    itemMap.put("Value", product.barcode);
                    metaItems.add(itemMap);
                }
            }
            if (productFlags.has("model") && productFlags.getBoolean("model")) {
                if (product.getModel() != null && product.getModel().length() > 0) {
                    itemMap = new HashMap<>();
                    itemMap.put("Title", widgetsJson.getJSONObject("shortDescription").getString("model"));
                    itemMap.put("Value", product.getModel());
                    metaItems.add(itemMap);
                }
            }
            // availableQuantity adds an in-stock or out-of-stock row. displayAvailableQuantity
            // below adds the actual count when in stock, so both flags together give two rows.
            if (productFlags.has("availableQuantity") && productFlags.getBoolean("availableQuantity")) {
                if (product.getAvailableQuantity() != null) {
                    itemMap = new HashMap<>();
                    String stockLabel = widgetsJson.getJSONObject("shortDescription").getString("quantity");
                    try {
                        String translated = LanguageManager.translate("static_key_availability");
                        if (translated.length() > 0) stockLabel = translated;
                    } catch (Exception e) { e.printStackTrace(); }
                    itemMap.put("Title", stockLabel);
                    if (product.isStockAvailable()) {
                        itemMap.put("Value", getResources().getString(com.qualaro.phulkari.R.string.in_stock));
                    } else {
                        itemMap.put("Value", getResources().getString(com.qualaro.phulkari.R.string.out_of_stock_text));
                    }
                    metaItems.add(itemMap);
                }
            }
            if (productFlags.has("displayAvailableQuantity") && productFlags.getBoolean("displayAvailableQuantity")) {
                if (product.getAvailableQuantity() != null) {
                    itemMap = new HashMap<>();
                    itemMap.put("Title", widgetsJson.getJSONObject("shortDescription").getString("quantity"));
                    if (product.isStockAvailable()) {
                        itemMap.put("Value", product.getAvailableQuantity().toString());
                    } else {
                        itemMap.put("Value", getResources().getString(com.qualaro.phulkari.R.string.out_of_stock_text));
                    }
                    metaItems.add(itemMap);
                }
            }
            if (productFlags.has("sku") && productFlags.getBoolean("sku")) {
                if (product.getSku() != null) {
                    itemMap = new HashMap<>();
                    String skuLabel = widgetsJson.getJSONObject("shortDescription").getString("sku");
                    try {
                        String translated = LanguageManager.translate("static_key_sku");
                        if (translated.length() > 0) skuLabel = translated;
                    } catch (Exception e) { e.printStackTrace(); }
                    itemMap.put("Title", skuLabel);
                    itemMap.put("Value", product.getSku());
                    metaItems.add(itemMap);
                }
            }
            if (productFlags.has("rewardPoint") && productFlags.getBoolean("rewardPoint")) {
                if (product.getRewardPoints() != null) {
                    itemMap = new HashMap<>();
                    String rewardLabel = widgetsJson.getJSONObject("shortDescription").getString("rewardpoints");
                    try {
                        String translated = LanguageManager.translate("static_key_rewardpoints");
                        if (translated.length() > 0) rewardLabel = translated;
                    } catch (Exception e) { e.printStackTrace(); }
                    itemMap.put("Title", rewardLabel);
                    itemMap.put("Value", product.getRewardPoints());
                    metaItems.add(itemMap);
                }
            }
            if (productFlags.has("priceInRewardPoint") && productFlags.getBoolean("priceInRewardPoint")) {
                if (product.getPriceInRewardPoint() != null) {
                    itemMap = new HashMap<>();
                    itemMap.put("Title", widgetsJson.getJSONObject("shortDescription").getString("pinrewardpoints"));
                    itemMap.put("Value", product.getPriceInRewardPoint());
                    metaItems.add(itemMap);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // A new layout manager and adapter are created on each call, replacing the previous rows
        // when a variant change calls this again.
        layoutManager  = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        extraDetailsList.setLayoutManager(layoutManager);
        productInfoAdapter = new ProductInfoAdapter(this, metaItems);
        extraDetailsList.setAdapter(productInfoAdapter);
    }

    /**
     * Shows the specification list when the product has attributes. It hides the list again when
     * spec_min_enabled is true, leaving it to expandAttrButton, whose toggle is installed here.
     */
    private void showAttributes() {
        if (product.getAttributes() == null) {
            attributesList.setVisibility(View.GONE);
        } else if (product.getAttributes().size() > 0) {
            attributesTitle.setVisibility(View.VISIBLE);
            attributesList.setVisibility(View.VISIBLE);
            AttributesAdapter attributesAdapter = new AttributesAdapter(this);
            attributesAdapter.setItems(product.getAttributes());
            attributesList.setAdapter(attributesAdapter);
            // The collapsed start state is reapplied here because this method makes the list
            // visible above.
            if (productFlags.has("spec_min_enabled")) {
                try {
                    if (productFlags.getBoolean("spec_min_enabled"))
                        attributesList.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The toggle shows the list with a minus icon, or hides it with a plus icon, depending
            // on whether the list is currently shown.
            expandAttrButton.setOnClickListener(view -> {
                if (attributesList.isShown()) {
                    expandAttrButton.setImageDrawable(getResources().getDrawable(com.qualaro.phulkari.R.drawable.ic_add_black));
                    attributesList.setVisibility(View.GONE);
                } else {
                    expandAttrButton.setImageDrawable(getResources().getDrawable(com.qualaro.phulkari.R.drawable.ic_remove_black));
                    attributesList.setVisibility(View.VISIBLE);
                }
            });
        } else {
            attributesList.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bulk discount tiers when the product has any, and hides the section otherwise.
     */
    private void showBulkDiscounts() {
        if (product.getDiscountArrayList() != null
                && product.getDiscountArrayList().size() > 0) {
            DiscountAdapter discountAdapter = new DiscountAdapter(this);
            if (product.getDiscountArrayList() != null) {
                discountAdapter.setItems(product.getDiscountArrayList());
                discountList.setAdapter(discountAdapter);
                discountAdapter.notifyDataSetChanged();
                AppUtils.fitListViewHeight(discountList);
            }
            discountList.setVisibility(View.VISIBLE);
            bulkDiscountsLayout.setVisibility(View.VISIBLE);
        } else {
            discountList.setVisibility(View.GONE);
            bulkDiscountsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records the product in the local recently viewed table. An existing entry is removed and
     * added again rather than left in place, which refreshes its position in the timestamp-ordered
     * list showRecentlyViewed reads.
     */
    private void saveProductToDb() {
        if (localDatabase.isOpen()) {
            if (!CartRepository.isRecentlyViewed(product.getProductID(), localDatabase)) {
                CartRepository.addRecentlyViewed(product, localDatabase);
            } else {
                CartRepository.removeRecentlyViewed(product.getProductID(), localDatabase);
                CartRepository.addRecentlyViewed(product, localDatabase);
            }
        } else {
            Log.e("Error:", "Sqlite");
        }
    }

    /**
     * For each custom option with dynamic pricing, adds the hidden product of every selected value
     * to the cart, or raises its quantity. This is called after the main cart write in
     * addToCartFlow, whether or not that write succeeded.
     */
    private void addCustomOptionDetails() {
        try {
            if (FeatureFlags.customProductOptionsEnabled) {
                for (ProductOption option : product.options) {
                    if (option.isCustomOption() && option.isDynamicPricing()) {
                        if (option.getSelectedOptionValue() != null) {
                            addHiddenProductToCart(option.getSelectedOptionValue());
                        } else if (option.getSelectedOptionValues() != null) {
                            for (OptionValue value : option.getSelectedOptionValues()) {
                                addHiddenProductToCart(value);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Handles a tap on either buy button. Subscription purchases stop here. A "view in cart" label
     * opens the cart. Otherwise the platform's checks run before addToCartFlow.
     */
    private void onBuyButtonClicked() {
        try {
            if (isSubscriptionPurchase()) return;

            // The label is the state here: refreshBuyButtons writes viewInCartText when the
            // product is already in the cart.
            if (addCartText.getText().equals(viewInCartText)) {
                startActivity(new Intent(ProductDetailsActivity.this, CartActivity.class));
                return;
            }

            // "Shopify" and "StoreHippo" use canAddToCart. A null quantity, which the quantity
            // watcher sets when the field is empty, shows the invalid-quantity popup.
            if (AppConstants.STORE_PLATFORM.equals("Shopify")
                    || AppConstants.STORE_PLATFORM.equals("StoreHippo")) {
                if (canAddToCart()) {
                    if (product.getQuantity() != null) {
                        // A quantity below 1, such as the 0 that setupQuantityControls can set, is
                        // raised to 1 before adding.
                        if (product.getQuantity() < 1) product.setQuantity(1);
                        addToCartFlow();
                    } else {
                        PopupDialogs dialog = new PopupDialogs();
                        dialog.showMessage(ProductDetailsActivity.this,
                                getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                                getResources().getString(com.qualaro.phulkari.R.string.invalid_quantity_message));
                    }
                }
            } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")
                    || AppConstants.STORE_PLATFORM.equals("Opencart")) {
                // KartRocket and Opencart use canAddKrToCart, with the same quantity handling.
                if (canAddKrToCart()) {
                    if (product.getQuantity() != null) {
                        if (product.getQuantity() < 1) product.setQuantity(1);
                        addToCartFlow();
                    } else {
                        PopupDialogs dialog = new PopupDialogs();
                        dialog.showMessage(ProductDetailsActivity.this,
                                getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                                getResources().getString(com.qualaro.phulkari.R.string.invalid_quantity_message));
                    }
                }
            } else if (AppConstants.STORE_PLATFORM.equals("WooCommerce")) {
                // WooCommerce checks its own option completeness and cart presence here, with no
                // quantity check.
                if (product.getOptions() != null && product.getOptions().size() != 0) {
                    if (product.isAllWooCcommerceOptionsSelected() && product.getOptions().size() > 0) {
                        if (CartRepository.existsInCart(product, localDatabase)) {
                            showProductExistsPopup();
                        } else {
                            addToCartFlow();
                        }
                    } else {
                        PopupDialogs dialog = new PopupDialogs();
                        dialog.showMessage(ProductDetailsActivity.this,
                                getResources().getString(com.qualaro.phulkari.R.string.popup_title_error),
                                getResources().getString(com.qualaro.phulkari.R.string.invalid_option_message));
                    }
                } else {
                    // Products without options clear the option fields, so the cart entry and the
                    // existsInCart check do not carry stale values.
                    product.setOptionValueWooCommerce("");
                    product.setOptionName("");
                    product.setOptionString("");
                    if (CartRepository.existsInCart(product, localDatabase)) {
                        showProductExistsPopup();
                    } else {
                        addToCartFlow();
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Adds an option value's hidden product to the cart. A decoded variant id of "0" is skipped.
     * An existing entry gets its cart quantity plus 1; for example, 2 in the cart becomes 3.
     */
    private void addHiddenProductToCart(OptionValue optionValue) {
        try {
            Product2 hiddenProduct = optionValue.getHiddenProduct();
            if (hiddenProduct != null) {
                if (AppUtils.decodeProductVariant(hiddenProduct.optionString).equals("0")) return;
                if (CartRepository.existsInCart(hiddenProduct, localDatabase)) {
                    hiddenProduct.quantity =
                            CartRepository.getCartQuantity(hiddenProduct, localDatabase).intValue() + 1;
                    CartRepository.updateCartItem(hiddenProduct);
                } else {
                    CartRepository.addToCart(hiddenProduct, localDatabase);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Writes the product to the cart after the platform's option fields are finalised, then
     * navigates or confirms, refreshes the buttons and badge, adds hidden option products, and
     * records the event in analytics.
     */
    private void addToCartFlow() {
        if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
            if (product.getOptions() != null) {
                if (product.getOptions().size() > 0) updateShopifyOptionTitle();
            } else {
                product.setOptionString("");
                product.setOptionTitle("");
            }
        } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")
                || AppConstants.STORE_PLATFORM.equals("Opencart")) {
            product.setOptionString(buildOptionString());
        } else if (AppConstants.STORE_PLATFORM.equals("WooCommerce")) {
            // WooCommerce copies extraValues only when the object has keys.
            if (extraValues.length() > 0) product.extra_values = extraValues.toString();
        }

        // Subscription attributes are attached just before the cart write so they are stored with
        // the item.
        attachSubscriptionAttributes();

        // Navigation depends on autoCartNavigate: a missing key or true opens the cart, and false
        // shows a success popup and stays on this screen.
        if (CartRepository.addToCart(product, localDatabase)) {
            try {
                if (productFlags.has("autoCartNavigate")) {
                    if (!productFlags.getBoolean("autoCartNavigate")) {
                        PopupDialogs dialog = new PopupDialogs();
                        dialog.showMessage(ProductDetailsActivity.this,
                                getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                                getResources().getString(com.qualaro.phulkari.R.string.addcart_success_message));
                    } else {
                        startActivity(new Intent(ProductDetailsActivity.this, CartActivity.class));
                    }
                } else {
                    startActivity(new Intent(ProductDetailsActivity.this, CartActivity.class));
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Once in the cart, the label switches to viewInCartText.
            refreshBuyButtons();
            AppUtils.setupCartBadge(this, this);
        }

        JSONObject properties = new JSONObject();
        try {
            properties.put("Name", product.getName());
            properties.put("App Name", AppConstants.APP_NAME);
        } catch (Exception e) { e.printStackTrace(); }

        // Hidden option products and analytics follow even if addToCart returned false.
        addCustomOptionDetails();
        AnalyticsHelper.trackAddToCart(product, sourceName, this);
    }

    /**
     * Gate for the first two platforms. An out-of-stock product returns false without a message.
     * Incomplete options show a popup. A product already in the cart opens the cart. Only a
     * product passing all three checks returns true.
     */
    private boolean canAddToCart() {
        PopupDialogs dialog = new PopupDialogs();
        if (!product.isStockAvailable()) return false;
        if (!product.isAllOptionsSelected()) {
            dialog.showMessage(ProductDetailsActivity.this,
                    getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                    getResources().getString(com.qualaro.phulkari.R.string.invalid_option_message));
            dialog.setPopupCallback(new PopupDialogs.PopupCallback() {
                @Override public void onCancel() {}
                @Override public void onConfirm() {}
            });
            return false;
        }
        if (CartRepository.existsInCart(product, localDatabase)) {
            startActivity(new Intent(ProductDetailsActivity.this, CartActivity.class));
            return false;
        }
        return true;
    }

    /**
     * Gate for KartRocket/Opencart. The option string is rebuilt first, so the selection checks
     * see the current choices. The checks, in order, are all options chosen, stock and option
     * availability, and not already in the cart.
     */
    private boolean canAddKrToCart() {
        try { buildOptionString(); } catch (Exception e) { e.printStackTrace(); }
        if (!product.isKRAllOptionsSelected()) {
            new PopupDialogs().showMessage(ProductDetailsActivity.this,
                    getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                    getResources().getString(com.qualaro.phulkari.R.string.invalid_option_message));
            return false;
        }
        // Out-of-stock products and unavailable options share one alert.
        if (!product.isStockAvailable() || !product.isAllOptionsAvailable()) {
            new PopupDialogs().showAlert(ProductDetailsActivity.this,
                    getResources().getString(com.qualaro.phulkari.R.string.popup_title_message),
                    getResources().getString(com.qualaro.phulkari.R.string.option_outofstock_message),
                    false);
            return false;
        }
        if (CartRepository.existsInCart(product, localDatabase)) {
            showProductExistsPopup();
            return false;
        }
        return true;
    }

    /**
     * Builds the description HTML, configures the description WebView and loads it. The load is
     * either direct, or measured first in a hidden WebView when minimiseDescription is on. Any
     * exception leaves the WebView empty.
     */
    private void loadDescription() {
        try {
            // With allowEmptyDescription false, an empty description hides the WebView and its
            // title and returns before any WebView setup.
            if (!allowEmptyDescription && product.description.length() == 0) {
                descriptionWebView.setVisibility(View.GONE);
                descriptionTitleContainer.setVisibility(View.GONE);
                return;
            }

            // The custom JavaScript from the language configuration is placed in the head with the
            // CSS.
            String jsCode     = LanguageManager.LanguageConfig.getCustomJs();
            String cssHead    = "";

            // custom_css is inserted as it is, in place of the default style block, so it must
            // include its own style tags.
            if (customCss.length() > 0) {
                cssHead += customCss;
            } else {
                cssHead += "<style>" +
                        "div,img,iframe,ul,li,p,body,table{max-width:100% !important; font-size:15px;} " +
                        "div{margin-bottom: 20px; padding-left: 20px; padding-right: 20px;}" +
                        "p{margin-bottom:20px; padding:0px;}" +
                        "div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                        "div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                        "div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                        "</style>";
            }

            final String htmlContent;
            // A description that is already a full document, containing both </body> and </head>,
            // gets the CSS and JS inserted before </head>. Anything else is wrapped in a new
            // document with a UTF-8 charset and a device-width viewport.
            if (product.description.contains("</body>") && product.description.contains("</head>")) {
                htmlContent = product.description.replace("</head>", cssHead + jsCode + "</head>");
            } else {
                htmlContent = "<!doctype html>" +
                        "<html><head>" +
                        "<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" +
                        cssHead + jsCode + "</head><body>" + product.description + "</body></html>";
            }

            String processedHtml = htmlContent;
            // For Arabic, a bare <body> tag gains dir="rtl". A body tag that already has
            // attributes does not match.
            if (LanguageManager.getCurrentLanguage().equalsIgnoreCase("ar")) {
                processedHtml = processedHtml.replaceAll("<body>", "<body dir=\"rtl\">");
            }
            // Protocol-relative URLs become https, first for the quoted storefront CDN prefix and
            // then for any src="//, because content loaded from a string has no page scheme to
            // inherit.
            processedHtml = processedHtml.replaceAll("\"//cdn.shopify", "\"https://cdn.shopify");
            processedHtml = processedHtml.replaceAll("src=\"//", "src=\"https://");

            try {
                // Inside iframes, the gesture="media" attribute is replaced by allow="autoplay".
                if (processedHtml.contains("gesture=\"media\"") && processedHtml.contains("<iframe")) {
                    processedHtml = processedHtml.replace("gesture=\"media\"", "allow=\"autoplay\"");
                }
            } catch (Exception e) { e.printStackTrace(); }

            // Kept final so the click handler and the measuring callback use the same processed
            // HTML.
            final String renderedHtml = processedHtml;

            FrameLayout fullDescBtn = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.view_full_description_layout);
            // The full-description button opens HTMLActivity with the same HTML and the
            // description title without colons, in upper case.
            fullDescBtn.setOnClickListener(view -> {
                Intent htmlIntent = new Intent(ProductDetailsActivity.this, HTMLActivity.class);
                htmlIntent.putExtra("title",
                        getResources().getString(com.qualaro.phulkari.R.string.description_text_title)
                                .replace(":", "").toUpperCase());
                htmlIntent.putExtra("html", renderedHtml);
                startActivity(htmlIntent);
            });

            // JavaScript and DOM storage are on for the custom scripts. File access is off, and
            // caching is disabled so each load fetches fresh content.
            descriptionWebView.setWebChromeClient(new WebChromeClient());
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            descriptionWebView.getSettings().setLoadsImagesAutomatically(true);
            descriptionWebView.getSettings().setAllowContentAccess(true);
            descriptionWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            descriptionWebView.getSettings().setAllowFileAccess(false);
            descriptionWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            descriptionWebView.getSettings().setLoadsImagesAutomatically(true);
            descriptionWebView.getSettings().setDomStorageEnabled(true);
            descriptionWebView.getSettings().setUseWideViewPort(true);
            descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Both the WebView and the surrounding scroll view use the same layer type.
            if (disableSoftLayer) {
                descriptionWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                descriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Certificate errors show a dialog naming the primary error. Both buttons cancel the
            // load.
            descriptionWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailsActivity.this);
                    AlertDialog dialog = builder.create();
                    String errorMessage;
                    int errorType = error.getPrimaryError();
                    switch (errorType) {
                        case SslError.SSL_NOTYETVALID:
                            errorMessage = "The certificate is not yet valid.";
                            break;
                        case SslError.SSL_EXPIRED:
                            errorMessage = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            errorMessage = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            errorMessage = "The certificate authority is not trusted.";
                            break;
                        default:
                            errorMessage = "SSL Certificate error.";
                            break;
                    }
                    // Each message ends with the same note that the content cannot be loaded
                    // securely.
                    errorMessage += " The content cannot be loaded securely.";
                    dialog.setTitle("SSL Certificate Error");
                    dialog.setMessage(errorMessage);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> handler.cancel());
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialogInterface, i) -> handler.cancel());
                    dialog.show();
                }

                // Links tapped in the description go to NavigationHelper.openStoreLink with source
                // "Product Description". Returning true stops the WebView from loading the URL
                // itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        NavigationHelper.openStoreLink(new URI(url), ProductDetailsActivity.this, ProductDetailsActivity.this, "Product Description", "");
                    } catch (URISyntaxException e) { e.printStackTrace(); }
                    catch (Exception e) { e.printStackTrace(); }
                    return true;
                }

                // The request-based overload hands the URL on only from API 21, and still returns
                // true on older versions.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        if (Build.VERSION.SDK_INT >= 21) {
                            String urlStr = request.getUrl().toString();
                            NavigationHelper.openStoreLink(new URI(urlStr), ProductDetailsActivity.this, ProductDetailsActivity.this, "Product Description", "");
                        }
                    } catch (URISyntaxException e) { e.printStackTrace(); }
                    catch (Exception e) { e.printStackTrace(); }
                    return true;
                }
            });

            // Text autosizing needs API 19 or later.
            if (Build.VERSION.SDK_INT >= 19) {
                descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
            descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // The expand button toggles the description's visibility and swaps between the plus
            // and minus icons.
            expandDescButton.setOnClickListener(view -> {
                if (descriptionWebView.isShown()) {
                    expandDescButton.setImageDrawable(getResources().getDrawable(com.qualaro.phulkari.R.drawable.ic_add_black));
                    descriptionWebView.setVisibility(View.GONE);
                } else {
                    expandDescButton.setImageDrawable(getResources().getDrawable(com.qualaro.phulkari.R.drawable.ic_remove_black));
                    descriptionWebView.setVisibility(View.VISIBLE);
                }
            });

            if (minimiseDescription) {
                // An unset or non-positive maximum becomes 500 dp.
                if (descriptionMaxHeight <= 0) descriptionMaxHeight = 500f;
                // Hidden web view measures the content height before the real one is sized
                final WebView testWebView = (WebView) findViewById(com.qualaro.phulkari.R.id.test_webview);
                testWebView.setVisibility(View.GONE);
                testWebView.setWebChromeClient(new WebChromeClient() {});
                // After the hidden page finishes, the code waits one second and then calls
                // loadDescriptionWebView with the measured view. The visibility check lets only
                // the first finished load through, because the reload below fires onPageFinished a
                // second time.
                testWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        super.onPageFinished(webView, url);
                        new Handler().postDelayed(() -> {
                            if (testWebView.getVisibility() != View.VISIBLE) {
                                testWebView.setVisibility(View.VISIBLE);
                                loadDescriptionWebView(webView, renderedHtml);
                            }
                        }, 1000L);
                    }
                });
                testWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                testWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                testWebView.getSettings().setJavaScriptEnabled(true);
                testWebView.getSettings().setDomStorageEnabled(true);
                testWebView.getSettings().setUseWideViewPort(true);
                testWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                testWebView.getSettings().setAllowFileAccess(false);
                testWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                testWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Loaded with a null base URL, since only the content height matters for
                // measuring.
                testWebView.loadDataWithBaseURL(null, renderedHtml, "text/html; charset=utf-8", "UTF-8", null);
                // reload() triggers a second load of the same data, and the visibility guard above
                // ignores its callback.
                testWebView.reload();
            } else {
                // Without minimising, the HTML loads directly with a base URL built from
                // product.handle, so relative links resolve against that address.
                descriptionWebView.loadDataWithBaseURL(
                        LanguageManager.LanguageConfig.buildProductUrl(product.handle),
                        renderedHtml, "text/html; charset=utf-8", "UTF-8", "");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Compares the measured content height with descriptionMaxHeight converted to pixels. If the
     * content is taller, the description WebView is fixed to that height and the full-description
     * button is shown when the description flag is on. The HTML is then loaded into the
     * description WebView.
     */
    void loadDescriptionWebView(WebView webView, String html) {
        try {
            FrameLayout fullDescBtn = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.view_full_description_layout);
            // getContentHeight reports the measured page height of the hidden WebView passed in
            // from onPageFinished.
            int contentHeight = webView.getContentHeight();
            Log.d("WEBVIEW HEIGHT", "" + webView.getContentHeight());
            Log.d("WEBVIEW MAX HEIGHT", "" + AppUtils.dpToPx(descriptionMaxHeight));
            // For example, a maximum of 500 dp is 1500 px at 3× density. A content height of 2000
            // is clamped to 1500 px, while 1200 keeps the natural height and hides the button.
            if (contentHeight > AppUtils.dpToPx(descriptionMaxHeight)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        AppUtils.dpToPx(descriptionMaxHeight));
                descriptionWebView.setLayoutParams(params);
                // getBoolean throws if "description" is missing. The catch then skips the load
                // below.
                if (productFlags.getBoolean("description")) {
                    fullDescBtn.setVisibility(View.VISIBLE);
                }
            } else {
                fullDescBtn.setVisibility(View.GONE);
            }
            descriptionWebView.loadDataWithBaseURL(
                    LanguageManager.LanguageConfig.buildProductUrl(product.handle),
                    html, "text/html; charset=utf-8", "UTF-8", "");
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Lists locally stored recently viewed products, newest first, under a title in recentsLayout.
     * When there are none, or the database is closed, the layout is hidden.
     */
    private void showRecentlyViewed() {
        List<Product2> products;
        if (localDatabase.isOpen()) {
            products = CartRepository.getProducts(" ORDER BY timestamp DESC", localDatabase);
        } else {
            products = null;
        }
        final HorizontalRecyclerView recyclerView = new HorizontalRecyclerView(this);
        if (products != null && products.size() > 0) {
            FontTextView titleView = new FontTextView(this);
            // −2 and −1 are WRAP_CONTENT and MATCH_PARENT. The title is indented 10 dp from the
            // left.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(AppUtils.dpToPx(10.0), 0, 0, 0);
            titleView.setLayoutParams(params);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            titleView.setTextColor(getResources().getColor(com.qualaro.phulkari.R.color.primary_text_color));
            titleView.setText(getResources().getString(com.qualaro.phulkari.R.string.recently_viewed_label));
            titleView.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            titleView.setLayoutParams(params);
            recentsLayout.addView(titleView);
            recyclerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            recyclerView.setItems(products, AppUtils.randomPaletteColor());
            recentsLayout.addView(recyclerView);
            recyclerView.setHasFixedSize(true);
            // A final copy is kept for the click listener, which opens a new instance of this
            // activity with source "Recently Viewed".
            final List<Product2> finalProducts = products;
            recyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
                @Override
                public void onItemClick(int position) {
                    Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                    Product2 selected = finalProducts.get(position);
                    intent.putExtra("source", "Recently Viewed");
                    intent.putExtra("productID", selected.getProductID());
                    startActivity(intent);
                }

                @Override public void onItemCheck(Product2 p, boolean checked) {}
                @Override public void onItemLongClick(int position) {}
            });
            recentsLayout.setVisibility(View.VISIBLE);
        } else {
            recentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows FeatureFlags.relatedProducts in recentsLayout with a bold title. Taps open a new
     * instance of this activity with source "Related Products".
     */
    private void showRelatedProducts() {
        final List relatedProducts = FeatureFlags.relatedProducts;
        final HorizontalRecyclerView recyclerView  = new HorizontalRecyclerView(this);
        if (relatedProducts != null && relatedProducts.size() > 0) {
            FontTextView titleView = new FontTextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(AppUtils.dpToPx(10.0), 0, 0, 0);
            titleView.setLayoutParams(params);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            titleView.setTextColor(getResources().getColor(com.qualaro.phulkari.R.color.primary_text_color));
            titleView.setText(getResources().getString(com.qualaro.phulkari.R.string.related_products_label));
            titleView.setTypeface(AppConstants.TYPEFACE_BOLD);
            titleView.setLayoutParams(params);
            recentsLayout.addView(titleView);
            recyclerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            recyclerView.setItems(relatedProducts, AppUtils.randomPaletteColor());
            recentsLayout.addView(recyclerView);
            // A transparent text view adds vertical space below the related list.
            TextView spacer = new TextView(this);
            spacer.setLayoutParams(params);
            spacer.setText("   .  ");
            spacer.setTextColor(Color.TRANSPARENT);
            recentsLayout.addView(spacer);
            recyclerView.setHasFixedSize(true);
            recyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnHorizontalItemListener() {
                @Override
                public void onItemClick(int position) {
                    Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                    Product2 selected = (Product2) relatedProducts.get(position);
                    intent.putExtra("source", "Related Products");
                    intent.putExtra("productID", selected.getProductID());
                    startActivity(intent);
                }

                @Override public void onItemCheck(Product2 p, boolean checked) {}
                @Override public void onItemLongClick(int position) {}
            });
            recentsLayout.setVisibility(View.VISIBLE);
        } else {
            recentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the buy buttons' state. Invalid options give sold out with no action, out of stock
     * gives out of stock with no action, and in stock gives the buy or view-in-cart label with
     * onBuyButtonClicked. The drawing is posted 50 ms later, then the back-in-stock form is
     * updated.
     */
    private void refreshBuyButtons() {
        int backgroundColor;
        String label;
        // The disabled states install empty click handlers instead of removing the listener, so
        // earlier handlers cannot fire.
        if (!optionsValid) {
            label            = getResources().getString(com.qualaro.phulkari.R.string.sold_out_button_title);
            backgroundColor  = getResources().getColor(com.qualaro.phulkari.R.color.out_of_stock_color);
            buyButton.setOnClickListener(view -> {});
            secondaryBuyButton.setOnClickListener(view -> {});
        } else if (product.isStockAvailable()) {
            label           = buyButtonText;
            backgroundColor = Color.parseColor(AppConstants.BUY_BUTTON_COLOR);
            // An in-stock product already in the cart shows viewInCartText, which
            // onBuyButtonClicked treats as "open cart".
            if (CartRepository.existsInCart(product, localDatabase)) {
                label = viewInCartText;
            }
            buyButton.setOnClickListener(view -> onBuyButtonClicked());
            secondaryBuyButton.setOnClickListener(view -> onBuyButtonClicked());
        } else {
            label           = getResources().getString(com.qualaro.phulkari.R.string.out_of_stock_text);
            backgroundColor = getResources().getColor(com.qualaro.phulkari.R.color.out_of_stock_color);
            buyButton.setOnClickListener(view -> {});
            secondaryBuyButton.setOnClickListener(view -> {});
        }
        // The chosen colour and label are stored in fields for the delayed runnable. The label
        // first passes through the subscription override.
        buttonColor = backgroundColor;
        buttonLabel = resolveBuyButtonText(label);
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                secondaryBuyButton.setBackgroundColor(buttonColor);
                buyButton.setBackgroundColor(buttonColor);
                addCartText.setText(buttonLabel);
                addCartSecondaryText.setText(buttonLabel);
                // After drawing, every pending callback on uiHandler is removed, so a burst of
                // refresh calls draws once with the latest fields.
                uiHandler.removeCallbacks(this);
                uiHandler.removeCallbacksAndMessages(null);
            }
        };
        // The 50 ms delay lets several calls within one selection share a single redraw.
        uiHandler.postDelayed(updateRunnable, 50L);
        updateBackInStockVisibility();
    }

    /**
     * Overrides the label when the subscription feature has a selection. Pre-order wins first,
     * then active or pending subscriptions. This applies to the sold-out and out-of-stock labels
     * too, since every label passes through here.
     */
    private String resolveBuyButtonText(String defaultText) {
        try {
            if (FeatureFlags.boldSubscriptionEnabled
                    && subscriptionHelper != null
                    && subscriptionHelper.selection != null) {
                if (subscriptionHelper.selection.isPreOrder) {
                    return LanguageManager.translateOrDefault("static_key_pre_order_text", "Pre Order");
                }
                if (subscriptionHelper.selection.isSubscriptionActive
                        || subscriptionHelper.selection.isSubscriptionPending) {
                    return LanguageManager.translateOrDefault(
                            "static_key_complete_subscription_text", "Complete Subscription");
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return defaultText;
    }

    /**
     * Finds the pincode views and sets their listeners. Each Done, Check or Change action sets
     * pincode and calls this method again, which rebuilds the listeners and starts a new check
     * whenever pincode is not empty.
     */
    private void setupPincodeChecker() {
        RelativeLayout editorLayout = (RelativeLayout) findViewById(com.qualaro.phulkari.R.id.pincode_input_layout);
        newPincodeLayout            = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.new_pincode_layout);
        existingPincodeLayout       = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.existing_pincode_layout);
        pincodeEditText             = (EditText) findViewById(com.qualaro.phulkari.R.id.pincode_edittext);
        pincodeText                 = (TextView) findViewById(com.qualaro.phulkari.R.id.pincode_textview);
        TextView changePincodeText  = (TextView) findViewById(com.qualaro.phulkari.R.id.change_pincode_textview);
        Button checkButton          = (Button) findViewById(com.qualaro.phulkari.R.id.check_button);

        // An empty pincode shows the input. Otherwise the stored pincode is shown and a
        // ProductFetchTask verifies it with the server.
        if (pincode.length() == 0) {
            newPincodeLayout.setVisibility(View.VISIBLE);
            existingPincodeLayout.setVisibility(View.GONE);
        } else {
            pincodeText.setText(pincode);
            new ProductFetchTask().execute(new String[0]);
            newPincodeLayout.setVisibility(View.GONE);
            existingPincodeLayout.setVisibility(View.VISIBLE);
        }

        pincodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // 6 is EditorInfo.IME_ACTION_DONE. The keyboard Done action saves the typed
                // pincode immediately, before the server check runs.
                if (actionId == 6) {
                    View currentView = getCurrentFocus();
                    if (currentView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                    }
                    newPincodeLayout.setVisibility(View.GONE);
                    existingPincodeLayout.setVisibility(View.VISIBLE);
                    pincodeText.setText(pincodeEditText.getText().toString());
                    pincode = pincodeEditText.getText().toString();
                    AppUtils.savePincode(ProductDetailsActivity.this, pincode);
                    setupPincodeChecker();
                    return true;
                }
                return false;
            }
        });

        // The Check button takes the typed pincode without saving it. handlePincodeResponse saves
        // it only on success.
        checkButton.setOnClickListener(view -> {
            pincode = pincodeEditText.getText().toString();
            setupPincodeChecker();
        });

        // Change clears the pincode, so the re-run shows the input layout.
        changePincodeText.setOnClickListener(view -> {
            pincode = "";
            setupPincodeChecker();
        });
    }

    /**
     * Sets up the plus/minus control when showPlusMinus is on. The product's quantity is loaded
     * from the cart, and each tap writes straight to the cart and shows a toast. With the control
     * off, its layout is hidden.
     */
    private void setupQuantityControls() {
        try {
            LinearLayout plusMinusLayout = (LinearLayout) findViewById(com.qualaro.phulkari.R.id.minus_plus_layout);
            if (showPlusMinus) {
                plusMinusLayout.setVisibility(View.VISIBLE);
                product.quantity = 0;
                FrameLayout minusContainer  = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.minus_container);
                FrameLayout plusContainer   = (FrameLayout) findViewById(com.qualaro.phulkari.R.id.plus_container);
                FontTextView quantityText   = (FontTextView) findViewById(com.qualaro.phulkari.R.id.quantity_textview);
                CardView buttonCard         = (CardView) findViewById(com.qualaro.phulkari.R.id.plus_minus_cardview);
                buttonCard.setCardBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                // The starting quantity is the product's current cart quantity, so the counter
                // matches the cart.
                product.quantity            = CartRepository.getCartQuantity(product, localDatabase);
                quantityText.setText(product.quantity.toString());

                plusContainer.setOnClickListener(view -> {
                    try {
                        // Taps do nothing until every required option is chosen.
                        if (!areAllOptionsSelected(product)) return;
                        // When incrementQuantity returns false, a limited-stock toast is shown
                        // instead. Otherwise an existing cart item is updated, a new one is added,
                        // and the counter and notification tag are refreshed.
                        if (product.incrementQuantity()) {
                            if (CartRepository.existsInCart(product, localDatabase)) {
                                CartRepository.updateCartItem(product);
                                showToast(LanguageManager
                                        .translateOrDefault("static_key_toast_update_cart", "You have {{count}} units of this product")
                                        .replace("{{count}}", product.quantity.toString()));
                            } else if (CartRepository.addToCart(product, MyApplication.getInstance().database)) {
                                showToast(LanguageManager
                                        .translateOrDefault("static_key_toast_add_cart", "Product has been added to your Cart"));
                            }
                            NotificationTags.addCartItemTag(product);
                            quantityText.setText(product.quantity.toString());
                        } else {
                            showToast(LanguageManager
                                    .translateOrDefault("static_key_toast_no_stock", "Limited stock available. Please use our search for more products"));
                        }
                        AppUtils.setupCartBadge(context, activity);
                    } catch (Exception e) { e.printStackTrace(); }
                });

                // A decrement that reaches 0 removes the item from the cart. A larger result
                // updates it. The counter text follows in both cases.
                minusContainer.setOnClickListener(view -> {
                    try {
                        if (!areAllOptionsSelected(product)) return;
                        if (product.decrementQuantity()) {
                            if (product.getQuantity().intValue() == 0) {
                                CartRepository.removeItem(product);
                                showToast(LanguageManager
                                        .translateOrDefault("static_key_toast_remove_cart", "Product is removed from cart"));
                            } else if (product.getQuantity().intValue() != 0) {
                                CartRepository.updateCartItem(product);
                                showToast(LanguageManager
                                        .translateOrDefault("static_key_toast_update_cart", "You have {{count}} units of this product")
                                        .replace("{{count}}", product.quantity.toString()));
                            }
                            quantityText.setText(product.quantity.toString());
                        }
                        AppUtils.setupCartBadge(context, activity);
                    } catch (Exception e) { e.printStackTrace(); }
                });
            } else {
                plusMinusLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * For KartRocket only, sets the selling price from the bulk discount tiers. Every tier whose
     * quantity the product's quantity reaches replaces the price, so the last matching tier in
     * list order wins.
     */
    private void updateDiscountedPrice() {
        if (!AppConstants.STORE_PLATFORM.equals("KartRocket")) return;
        Float sellingPrice      = product.getSellingPrice();
        int   checkedItems      = 0;
        if (product.getDiscountArrayList() == null || product.getDiscountArrayList().size() == 0) {
            sellingPrice = product.getSellingPrice();
        } else {
            // For example, tiers (5 → 90) and (10 → 80) in that order give 80 for quantity 12 and
            // 90 for quantity 7. Quantity 3 matches none and keeps the current price.
            for (DiscountTier tier : product.getDiscountArrayList()) {
                if (product.getQuantity().intValue() >= tier.getDiscountQuantity().intValue()) {
                    sellingPrice = tier.getDiscountPrice();
                    checkedItems = 1;
                }
            }
            if (checkedItems == 0) sellingPrice = product.getSellingPrice();
        }
        product.setSellingPrice(sellingPrice);
    }

    /**
     * Fills the image pager. A null or empty extra image list becomes a one-image list built from
     * the main image URL and is stored back on the product. More than one image also sets up the
     * indicator dots.
     */
    private void setupProductImages() {
        try {
            List<Product2.ProductImage> images = new ArrayList<>();
            if (product.getExtraImages() == null) {
                images.add(new Product2.ProductImage(product.getImageUrl()));
                product.setExtraImages(images);
            } else if (product.getExtraImages().size() == 0) {
                images.add(new Product2.ProductImage(product.getImageUrl()));
                product.setExtraImages(images);
            } else if (product.getExtraImages().size() > 1) {
                images = product.extraImages;
                RecyclerView.LayoutManager indicatorLayoutManager =
                        new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                indicatorLayoutManager.setAutoMeasureEnabled(true);
                indicatorList.setLayoutManager(indicatorLayoutManager);
                indicatorAdapter = new ImageIndicatorAdapter(this);
                indicatorAdapter.setSelectedIndex(0);
                indicatorAdapter.setCount(product.getExtraImages().size());
                indicatorList.setAdapter(indicatorAdapter);
            }
            // The indicator shows only when more than one image is displayed.
            if (images.size() > 1) {
                indicatorList.setVisibility(View.VISIBLE);
            } else {
                indicatorList.setVisibility(View.GONE);
            }
            imageAdapter = new ProductImagesAdapter(this, product, images, widgetsJson);
            imagePager.setAdapter(imageAdapter);
            try {
                // The height computed in onCreate is applied only when it is positive.
                if (productImageHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = imagePager.getLayoutParams();
                    layoutParams.height = (int) productImageHeight;
                    imagePager.setLayoutParams(layoutParams);
                }
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Syncs the quantity field with the cart and clamps it to stock. When the item is in the cart,
     * the field shows the cart quantity and is locked. Otherwise it is editable, and a watcher
     * keeps the product's quantity within 1 and the available quantity.
     */
    private void setupQuantityInput() {
        try {
            Integer totalQuantity = CartRepository.getCartQuantity(product, localDatabase);
            if (CartRepository.existsInCart(product, localDatabase)) {
                // A cart quantity of 0 or below is shown as 1 and copied to the product.
                if (totalQuantity.intValue() <= 0) {
                    quantityEditText.setText(String.valueOf(1));
                    product.setQuantity(Integer.parseInt(quantityEditText.getText().toString()));
                } else {
                    quantityEditText.setText(totalQuantity.toString());
                }
                quantityEditText.setEnabled(false);
            } else {
                quantityEditText.setEnabled(true);
            }
            // Clamping only applies when the product's quantity is above 1. For example, an
            // available quantity of 5 with 8 entered sets the field and quantity to 5, and the
            // bulk discount price is then recomputed.
            if (product.getQuantity().intValue() > 1) {
                Integer quantity = Integer.parseInt(quantityEditText.getText().toString());
                if (quantity.intValue() > product.getAvailableQuantity().intValue()) {
                    quantityEditText.setText(String.format(product.getAvailableQuantity().toString()));
                    product.setQuantity(Integer.parseInt(quantityEditText.getText().toString()));
                } else if (quantity.intValue() < 1) {
                    quantityEditText.setText("1");
                    product.setQuantity(1);
                } else {
                    product.setQuantity(quantity);
                }
                updateDiscountedPrice();
            }
            // Editing handlers are installed only while stock is available.
            if (product.getAvailableQuantity().intValue() > 0) {
                quantityEditText.setSelectAllOnFocus(true);
                quantityEditText.setOnClickListener(view -> {
                    quantityEditText.requestFocus();
                    quantityEditText.setCursorVisible(true);
                });
                // 6 is IME_ACTION_DONE. It hides the cursor and the keyboard, which also lets
                // updateStickyCheckout show the bar again.
                quantityEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    if (actionId == 6) {
                        View currentView = getCurrentFocus();
                        if (currentView != null) {
                            quantityEditText.setCursorVisible(false);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                        }
                        return true;
                    }
                    return false;
                });
                // The previous watcher is removed so that repeated calls keep exactly one watcher.
                if (quantityWatcher != null) quantityEditText.removeTextChangedListener(quantityWatcher);
                quantityEditText.addTextChangedListener(quantityWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            quantityEditText.setCursorVisible(true);
                            if (quantityEditText.getText().length() > 0) {
                                // Setting the text inside the watcher fires it again. For example,
                                // with 5 available, typing 8 writes "5", the second call sees 5 in
                                // range, and the quantity becomes 5. A value below 1 becomes 1
                                // while stock exists.
                                Integer entered = Integer.parseInt(quantityEditText.getText().toString());
                                if (entered.intValue() > product.getAvailableQuantity().intValue()) {
                                    quantityEditText.setText(String.format(product.getAvailableQuantity().toString()));
                                    product.setQuantity(Integer.parseInt(quantityEditText.getText().toString()));
                                } else if (entered.intValue() < 1 && product.getAvailableQuantity().intValue() > 0) {
                                    quantityEditText.setText("1");
                                    product.setQuantity(1);
                                } else {
                                    product.setQuantity(entered);
                                }
                                updateDiscountedPrice();
                            } else {
                                // An empty field sets the quantity to null, and onBuyButtonClicked
                                // reports a null quantity as invalid.
                                product.setQuantity(null);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows the rating bar when the product already has an average above 0. Otherwise it fetches
     * reviews. The write-review actions open the review dialog whenever reviews are enabled.
     */
    private void setupReviews() {
        try {
            if (FeatureFlags.productReviewsEnabled) {
                RelativeLayout ratingLayout = (RelativeLayout) findViewById(com.qualaro.phulkari.R.id.rating_layout);
                CustomRatingBar ratingBar   = (CustomRatingBar) findViewById(com.qualaro.phulkari.R.id.rating_bar);
                FontTextView ratingCountView = (FontTextView) findViewById(com.qualaro.phulkari.R.id.rating_count_textview);
                if (product.getAverageRating() > 0.0f) {
                    ratingBar.setScore(product.getAverageRating());
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingLayout.setVisibility(View.VISIBLE);
                } else {
                    // With no rating, the bar is hidden until the fetch returns a positive
                    // average. Otherwise the write-review button is shown.
                    ratingBar.setVisibility(View.GONE);
                    ratingLayout.setVisibility(View.GONE);
                    ((ApiClient) null).fetchReviews(product.getProductID(), new ApiCallback<Product2>() {
                        @Override
                        public void onSuccess(Product2 updated) {
                            // The fetched reviews, counts and average are copied onto the current
                            // product before the bar is drawn.
                            product.setReviews(updated.getReviews());
                            product.setRatingCount(updated.getRatingCount());
                            product.setReviewCount(updated.getReviewCount());
                            product.setAverageRating(updated.getAverageRating());
                            if (product.getAverageRating() > 0.0f) {
                                ratingBar.setScore(product.getAverageRating());
                                ratingBar.setVisibility(View.VISIBLE);
                                ratingLayout.setVisibility(View.VISIBLE);
                                ratingCountView.setText(" (" + product.getReviewCount() + " reviews) ");
                                ratingBar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // ReviewActivity receives the product through its static
                                        // field before it starts, so both the bar and the count
                                        // link pass the same object.
                                        ReviewActivity.product = product;
                                        startActivity(new Intent(ProductDetailsActivity.this, ReviewActivity.class));
                                    }
                                });
                                ratingCountView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ReviewActivity.product = product;
                                        startActivity(new Intent(ProductDetailsActivity.this, ReviewActivity.class));
                                    }
                                });
                            } else {
                                writeReviewButton.setVisibility(View.VISIBLE);
                            }
                        }

                        // A failed review fetch leaves the bar hidden and shows no message.
                        @Override public void onError(String error) {}
                    });
                }
                writeReviewButton.setOnClickListener(view -> showWriteReviewDialog());
                writeReviewText.setOnClickListener(view -> showWriteReviewDialog());
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Converts banner entries into ActionData objects. Each entry needs name, imageUrl, type,
     * value and an aspectRatio string that parses as a double, such as "1.5".
     */
    private List<ActionData> parseBannerItems(JSONArray bannerArray) {
        ActionData action;
        List<ActionData> actions = new ArrayList<>();
        int i = 0;
        try {
            while (i < bannerArray.length()) {
                JSONObject entry = (JSONObject) bannerArray.get(i);
                action = new ActionData();
                action.setName(entry.getString("name"));
                action.setImageUrl(entry.getString("imageUrl"));
                action.setType(entry.getString("type"));
                action.setValue(entry.getString("value"));
                action.setAspectRatio(Double.valueOf(entry.getString("aspectRatio")));
                actions.add(action);
                i++;
            }
            return actions;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
