/*
 * Runs the cart screen: it reads cart lines from a local database, refreshes their prices,
 * discount tiers and stock from the server, and shows MRP, discount and payable totals. It also
 * offers an optional delivery area, date and time slot, a terms checkbox, reward-point redemption,
 * cross-sell products and a clear-cart button. The checkout button routes by the configured store
 * platform: WooCommerce, StoreHippo and Opencart open an address/order-summary flow, and Shopify
 * either builds a native Order or a web cart URL. KartRocket drives a hidden WebView that empties
 * the remote cart, posts the lines and then opens a checkout page in a browser activity. Most
 * methods share cartItems, totalPrice, the selected date, slot and area, and flags read once from
 * the "cart_page" config in onCreate, which must read them before setupClearCart and
 * setupPageAfterPermission run.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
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
import android.widget.Toast;

import app.media.loader.ImageRequestManager;
import app.shop.addons.BoldSubscriptionHelper;
import app.telrivel.PickupWidget;
import app.telrivel.TelrivelClient;
import app.core.model.Address;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.model.DeliveryArea;
import app.core.model.DiscountTier;
import app.core.model.Order;
import app.core.model.Product2;
import app.session.StoreSession;
import app.core.data.db.DatabaseHelper;
import app.core.data.db.CartRepository;
import app.network.ApiClient;
import app.network.ApiCallback;
import app.network.ProductParser;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jetradarmobile.snowfall.SnowfallView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.NavigationHelper;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;
import com.qualaro.widget.verticallist.cart.CartListView;

import java.lang.reflect.Method;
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

public class CartActivity extends LocalizationActivity implements AppUtils.RetryCallback {
    /**
     * Rebuilt on every checkout tap from the cart's item names, each followed by ", ", with the
     * last character then removed.
     */
    StringBuilder itemNames;
    /**
     * The "cart_page" object from the default pages JSON. onCreate reads its "flags" and "config"
     * children; checkout, clear-cart and delivery setup read "config" again later. It stays null
     * if the lookup throws.
     */
    JSONObject pageConfig;
    CartListView cartListView;
    /**
     * Current cart lines. loadCartItems and the list callbacks replace the whole list, and
     * removals mutate it in place. Totals, checkout URLs, Order objects and KartRocket payloads
     * are all built from it, so it must be current before any checkout path runs.
     */
    List<Product2> cartItems = new ArrayList<>();
    /**
     * Every product returned by the last server refresh, in stock or not. It is handed to the list
     * view together with cartItems, and the variant-price pass walks it.
     */
    List<Product2> refreshedItems = new ArrayList<>();
    /**
     * Sum of selling price times quantity, written only by updateTotals. The minimum-order check,
     * the store-credit cap and every Order built here read it.
     */
    Float totalPrice = 0f;
    ScrollView cartScrollView;
    LinearLayout emptyCartLayout;
    FrameLayout wishlistLayout;
    FontTextView topTotalText, bottomTotalText, mrpTotalText, discountTotalText, itemsCountText, dateText, cartTotalText, finalPayableText, discountText,
            emptyCartTitle, emptyCartDescription;
    Button checkoutButton;
    /**
     * Translated checkout label, restored by refreshEmptyState whenever the cart has lines,
     * because showEmptyCart swaps the button text to the start-shopping title.
     */
    String checkoutButtonTitle = "";
    /**
     * Set from the "alrKRCheckout" flag. When true, KartRocket lines are posted one request at a
     * time, driven by webViewClient's page-finished counter; when false, they all go in one
     * request.
     */
    boolean krCheckoutFlag = false;
    /**
     * Set from "alternate_checkout_flow". When true, Shopify checkout skips the native Order path
     * even if native checkout is enabled and uses the web cart URL instead.
     */
    boolean alternateCheckoutFlow = false;
    boolean wishlistEnabled = true;
    DatabaseHelper cartStore;
    boolean termsCheckboxEnabled = false;
    WebView webView;
    CheckBox termsCheckBox;
    /**
     * Set from "force_encode_cartitems". When true on the Shopify platform, loadCartItems rewrites
     * each line's optionString into its encoded variant form.
     */
    boolean forceEncodeCartItems = false;
    FrameLayout notesLayout;
    EditText orderNoteEdit;
    /**
     * Set from "cartMinValuePopupEnabled". onCheckoutClicked then compares totalPrice with config
     * "min_order_value", but only when checkout is not disabled.
     */
    boolean minValuePopupEnabled = false;
    /**
     * Set from "checkout_disabled". When true, every checkout tap only shows config
     * "checkout_disabled_text".
     */
    boolean checkoutDisabled = false;
    AlertDialog progressDialog;
    /**
     * Formatted delivery date as shown in dateText. An empty value means no date has been chosen,
     * and checkoutShopify rejects that when delivery slots are enabled.
     */
    String selectedDateText = "";
    /**
     * Chosen time slot text. An empty value means no slot has been chosen. buildDeliveryDateText
     * rewrites it in place, so it can differ from the spinner text after a confirmation dialog or
     * a URL build.
     */
    String selectedSlot = "";
    /**
     * When true, checkout first shows a dialog repeating the chosen date and slot, and it
     * continues only if the user confirms.
     */
    boolean requiresDeliveryConfirm = false;
    LinearLayout timeSlotLayout, areaLayout;
    DatePicker datePicker;
    /**
     * Areas from the last fetch. The area spinner shows a placeholder at position 0, so spinner
     * position p maps to deliveryAreas.get(p - 1).
     */
    List<DeliveryArea> deliveryAreas;
    /**
     * Slots for the chosen date and area. Unlike areas, spinner position p maps directly to
     * deliverySlots.get(p).
     */
    List<String> deliverySlots;
    AppCompatSpinner timeSlotSpinner, areaSpinner;
    /**
     * Area picked in the spinner. A null value blocks Shopify checkout when delivery regions are
     * enabled, and a non-null value adds a delivery_area attribute to the web cart URL.
     */
    DeliveryArea selectedArea = null;
    CheckBox rewardsCheckBox;
    CardView termsWebViewContainer, rewardsCheckboxLayout;
    /**
     * Copied from the signed-in user by setupRewards. It caps the redeem amount in
     * applyStoreCredit and fills the reward checkbox label in updateTotals.
     */
    Float rewardPoints = 0f;
    Context appContext;
    /**
     * Created by createTelrivelHelper only when setupPageAfterPermission runs with a network
     * connection. Until then it is null, and checkout paths that use it depend on that call having
     * happened.
     */
    PickupWidget telrivelHelper;
    /**
     * Captured from the note field at the start of checkoutShopify and sent as the URL-encoded
     * note parameter of the web cart URL.
     */
    String orderNote = "";

    /**
     * Shows the reward-redemption row only when rewardify or flits is enabled, a user is signed in
     * and that user has a non-zero point balance. It also wires the checkbox to request store
     * credit when it is ticked.
     */
    private void setupRewards() {
        try {

            // refreshEmptyState shows the empty layout for a null or empty list. The rewards row
            // is set up whether or not the cart already holds items.
            refreshEmptyState();
            if (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled) {
                if (UserSession.getCurrentUser() != null) {
                    if (UserSession.getCurrentUser().currentRewardPoints == 0) {
                        rewardsCheckboxLayout.setVisibility(View.GONE);
                    } else {
                        rewardsCheckboxLayout.setVisibility(View.VISIBLE);
                    }
                    rewardsCheckBox.setHighlightColor(Color.parseColor(AppConstants.ACCENT_COLOR));
                    // Cached here so that updateTotals and applyStoreCredit use the same balance
                    // the row was built with.
                    rewardPoints = UserSession.getCurrentUser().currentRewardPoints;
                    // Ticking requests store credit through applyStoreCredit. Unticking clears the
                    // coupon code shared with OrderSummaryActivity, which is the value
                    // buildShopifyCheckoutUrl appends as the discount parameter.
                    rewardsCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
                        if (isChecked) {
                            applyStoreCredit(new CartOrderCallback(this));
                        } else {
                            OrderSummaryActivity.couponCode = "";
                        }
                    });
                } else {
                    rewardsCheckboxLayout.setVisibility(View.GONE);
                }
            } else {
                rewardsCheckboxLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the store list and selected index held by StoreListActivity to the pickup widget. It
     * runs on every resume, and the catch absorbs a failure such as the widget not existing yet.
     */
    private void loadStoreList() {
        try {
            telrivelHelper.setStore(StoreListActivity.storeResponse, StoreListActivity.selectedStoreIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the bottom HTML block and the optional terms checkbox. The HTML comes from the
     * "static_key_bottom_html_content" translation, and links inside it open through the app's own
     * navigation instead of the WebView.
     */
    private void setupTerms() {
        try {
            termsWebViewContainer = findViewById(R.id.terms_webview_container);
            WebView tandc_webview = findViewById(R.id.terms_webview);
            termsCheckBox = findViewById(R.id.terms_conditions_check_box);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The tint is dark gray while unchecked and the accent colour while checked. It is
                // applied only on API 21 and up, where setButtonTintList exists.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{

                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_checked}  // checked
                        },
                        new int[]{

                                Color.DKGRAY,
                                Color.parseColor(AppConstants.ACCENT_COLOR),

                        }
                );

                termsCheckBox.setButtonTintList(colorStateList);
            }
            // The checkbox appears only with "tc_checkbox_enabled". Tapping anywhere on the
            // container ticks it, but tapping the container never unticks it. The HTML view is
            // made visible either way.
            if (termsCheckboxEnabled) {
                termsCheckBox.setVisibility(View.VISIBLE);
                tandc_webview.setVisibility(View.VISIBLE);
                termsWebViewContainer.setOnClickListener(v -> termsCheckBox.setChecked(true));
            } else {
                termsCheckBox.setVisibility(View.GONE);
                tandc_webview.setVisibility(View.VISIBLE);
            }
            String webPageText = LanguageManager.translateOrDefault("static_key_bottom_html_content", "");
            // An empty translation hides the whole container, terms checkbox included, even when
            // the checkbox flag is on.
            if (webPageText.length() > 0) {
                termsWebViewContainer.setVisibility(View.VISIBLE);
                tandc_webview.loadDataWithBaseURL(null, webPageText, "text/html", null, null);
                tandc_webview.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        super.onReceivedSslError(view, handler, error);
                    }

                    // Returning true keeps the WebView itself from navigating. Every tapped link
                    // is handed to NavigationHelper.openStoreLink, and a URL that cannot be parsed
                    // is logged and dropped.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            NavigationHelper.openStoreLink(new URI(url), CartActivity.this, CartActivity.this, "Product Description", "");
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    // This request-based overload only forwards the link on API 21 and up, but it
                    // returns true in every case, so the link never loads inside the terms view.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                NavigationHelper.openStoreLink(new
                                                URI(request.getUrl().toString()),
                                        CartActivity.this, CartActivity.this, "Product Description", "");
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
                termsWebViewContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            termsWebViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the cart list for the empty layout and turns the checkout button into a start-shopping
     * button. With no lines, onCheckoutClicked then sends the user to HomeActivity.
     */
    private void showEmptyCart() {
        cartScrollView.setVisibility(View.GONE);
        emptyCartLayout.setVisibility(View.VISIBLE);
        checkoutButton.setText(getResources().getString(R.string.start_shopping_button_title));
        checkoutButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        try {
            // The illustration is loaded with a cross-fade only when an empty-cart image URL is
            // configured; otherwise the layout keeps its default image.
            if (AppConstants.ConfigInitializer.EMPTY_CART_URL.length() > 0) {
                ImageView emptyCartImageView = findViewById(R.id.empty_cart_imageview);
                ImageRequestManager.with(this).load(AppConstants.ConfigInitializer.EMPTY_CART_URL).transition(DrawableTransitionOptions.withCrossFade()).into(emptyCartImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates delivery and terms choices, then picks a Shopify checkout route. Subscription
     * carts go to their own checkout; with native checkout on and no alternate flow, an Order is
     * built and passed on; otherwise the web cart URL is built and opened.
     */
    private void checkoutShopify() {
        // The note is read before any validation, so buildShopifyCheckoutUrl later uses whatever
        // text is in the field at tap time.
        orderNote = orderNoteEdit.getText().toString();
        // The region check runs first. With regions on and no area picked, the user sees the
        // region warning even if the date and slot are also missing.
        if (FeatureFlags.deliveryRegionEnabled && selectedArea == null) {
            showRegionError();
            return;
        }
        // The branches are exclusive. With slots on, the pickup and terms checks are skipped; with
        // pickup on, the terms checkbox is not checked. Example: slots off, pickup off, terms flag
        // on and box unticked, so the popup is shown and checkout stops.
        if (FeatureFlags.deliverySlotEnabled) {
            if (selectedDateText.length() == 0) {
                showInvalidDeliveryDateWarning();
                return;
            }
            if (selectedSlot.length() == 0) {
                showInvalidDeliverySlotWarning();
                return;
            }
        } else if (FeatureFlags.telrivelDeliveryOptionsEnabled) {
            // If the pickup choice is incomplete, the tap is dropped; the helper says what is missing.
            if (!telrivelHelper.isValid()) {
                return;
            }
        } else if (termsCheckboxEnabled && !termsCheckBox.isChecked()) {
            String termsCheckboxWarningText = LanguageManager.translateOrDefault("static_key_tc_checkbox_popup_text", "");
            PopupDialogs popupDialogs = new PopupDialogs();
            popupDialogs.showMessage(this, "", termsCheckboxWarningText);
            return;
        }
        // Subscription carts bypass every remaining branch, including native checkout and the web
        // cart URL.
        if (BoldSubscriptionHelper.isSubscriptionCart(cartItems)) {
            BoldSubscriptionHelper.openSubscriptionCheckout(this, this, cartItems);
            return;
        }
        if (FeatureFlags.nativeCheckoutEnabled && !alternateCheckoutFlow) {
            Order order = new Order();
            order.setOrderedItems(cartItems);
            order.setTotalPrice(totalPrice);
            order.note = order.note + orderNote;
            // The cart list is published globally as well, so screens opened from the native
            // checkout can read the same lines.
            FeatureFlags.cartProducts = cartItems;
            if (FeatureFlags.deliverySlotEnabled) {
                // The slot attributes reuse the text from buildDeliveryRequest, where spaces have
                // become '+', plus the current language code.
                String localDeliveryDate = buildDeliveryRequest();
                try {
                    if (order.customAttributes == null) {
                        order.customAttributes = new JSONObject();
                    }
                    order.customAttributes.put("local_delivery_request", localDeliveryDate);
                    order.customAttributes.put("language", LanguageManager.getCurrentLanguage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With confirmation required, only a confirm continues. The empty onError means
                // cancelling the dialog simply leaves the user on the cart.
                if (requiresDeliveryConfirm) {
                    confirmDeliveryDate(new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            proceedToShopifyCheckout(order);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                } else {
                    proceedToShopifyCheckout(order);
                }

            } else if (FeatureFlags.telrivelDeliveryOptionsEnabled) {

                // Pickup attributes replace any custom attributes already on the order, in both
                // branches.
                if (telrivelHelper.telrivelAttributes != null) {
                    if (order.customAttributes == null) {
                        order.customAttributes = telrivelHelper.telrivelAttributes;
                    } else {
                        order.customAttributes = telrivelHelper.telrivelAttributes;
                    }
                }
                // mode 2 is a store pickup, so the pickup address replaces the shipping address
                if (telrivelHelper.checkoutMethod == 2) {
                    Address address = telrivelHelper.getSelectedAddress();
                    if (address != null) {
                        order.setShippingAddress(address);
                        order.skipShippingAddress = true;
                        order.storePickup = true;
                    }
                }
                // The progress popup stays up during the cart sync and is dismissed in both
                // callbacks before checkout continues.
                showProgressPopup();
                // Checkout continues whether the sync succeeds or fails; only the success path
                // attaches the returned token.
                TelrivelClient.syncCart(telrivelHelper, cartItems, new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        String orderToken = (String) result;
                        storeOrderToken(orderToken);
                    }

                    // A non-empty token is stored as "_TelrivelId" on the order line at index
                    // cartItems.size() - 1, which is the last line because the order was built
                    // from cartItems. Example: three lines, so the token is attached to
                    // orderedItems[2].
                    public void storeOrderToken(String orderToken) {
                        try {
                            if (orderToken.length() > 0) {
                                if (order.orderedItems.get(cartItems.size() - 1).customAttributes != null) {
                                    order.orderedItems.get(cartItems.size() - 1).customAttributes.put("_TelrivelId", orderToken);
                                } else {
                                    order.orderedItems.get(cartItems.size() - 1).customAttributes = new JSONObject().put("_TelrivelId", orderToken);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dismissProgress();
                        proceedToShopifyCheckout(order);
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("Telrivel", error);
                        dismissProgress();
                        proceedToShopifyCheckout(order);
                    }
                });
            } else {

                proceedToShopifyCheckout(order);

            }
        } else {
            // Used when native checkout is off or the alternate flow is set.
            checkoutWithCallback();
        }
    }

    /**
     * Builds the web cart URL, then either confirms the delivery date or goes straight to
     * placeOrder. A URL-building error is ignored, so nothing happens on screen in that case.
     */
    private void checkoutWithCallback() {
        buildShopifyCheckoutUrl(new ApiCallback() {

            @Override
            public void onSuccess(Object result) {
                String checkOutUrl = (String) result;
                storeOrderToken(checkOutUrl);
            }

            @Override
            public void onError(String error) {
            }

            public void storeOrderToken(String shopifyWebCheckoutURL) {
                if (FeatureFlags.deliverySlotEnabled && requiresDeliveryConfirm) {
                    confirmDeliveryDate(new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            placeOrder(shopifyWebCheckoutURL);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                } else {
                    placeOrder(shopifyWebCheckoutURL);
                }
            }
        });
    }

    /**
     * Order-summary route for WooCommerce, StoreHippo and Opencart. Guests go to LoginActivity.
     * Signed-in users without a default address go to MyAddressActivity, and the rest go to
     * OrderSummaryActivity, all tagged with source "cart".
     */
    private void openOrderSummary() {
        int[] indices = new int[1];
        indices[0] = 0;
        Order order = new Order();
        order.setOrderedItems(cartItems);
        order.setTotalPrice(totalPrice);
        // The order is published before any screen opens, so the next screen finds the current
        // lines and total.
        FeatureFlags.setCurrentOrder(order);
        try {
            if (UserSession.getCurrentUser() != null) {
                if (UserSession.getCurrentUser().defaultAddress != null)
                    order.setShippingAddress(UserSession.getCurrentUser().defaultAddress);

                // The address is still null only when the user has no default address, because it
                // was just copied from that field when present.
                if (order.getShippingAddress() == null) {
                    Intent myAddressActivity = new Intent(this,
                            MyAddressActivity.class);
                    myAddressActivity.putExtra("source", "cart");
                    startActivity(myAddressActivity);
                } else {
                    Address defaultAddress = new Address();
                    defaultAddress.setAddress1(UserSession.getCurrentUser().defaultAddress.getAddress1());
                    defaultAddress.setAddress2(UserSession.getCurrentUser().defaultAddress.getAddress2());
                    defaultAddress.setCity(UserSession.getCurrentUser().defaultAddress.getCity());
                    defaultAddress.setState(UserSession.getCurrentUser().defaultAddress.getState());
                    defaultAddress.setCountry(UserSession.getCurrentUser().defaultAddress.getCountry());
                    defaultAddress.setZipcode(UserSession.getCurrentUser().defaultAddress.getZipcode());
                    defaultAddress.setPhone(UserSession.getCurrentUser().defaultAddress.getPhone());
                    defaultAddress.setEmail(UserSession.getCurrentUser().defaultAddress.getEmail());
                    defaultAddress.setFirstName(UserSession.getCurrentUser().defaultAddress.getFirstName());
                    defaultAddress.setLastName(UserSession.getCurrentUser().defaultAddress.getLastName());

                    Intent orderSummarActivity = new Intent(this,
                            OrderSummaryActivity.class);
                    orderSummarActivity.putExtra("source", "cart");
                    startActivity(orderSummarActivity);
                }

            } else {
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("source", "cart");
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches delivery areas and fills the area spinner behind a placeholder entry. Picking a real
     * area reveals the date and slot options, and picking the placeholder hides them again. The
     * area row stays hidden until a non-empty list arrives.
     */
    private void setupDeliveryRegion() {
        LinearLayout deliveryOptionsLayout = findViewById(R.id.delivery_options_layout);
        deliveryOptionsLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        ApiCallback<List<DeliveryArea>> areaCallback = new ApiCallback<List<DeliveryArea>>() {
            @Override
            public void onSuccess(List<DeliveryArea> result) {
                List<DeliveryArea> areas = result;
                // An empty result keeps the area row hidden. Because regions are enabled,
                // checkoutShopify will then keep showing the region warning.
                if (areas.size() > 0) {
                    areaLayout.setVisibility(View.VISIBLE);
                    deliveryAreas.clear();
                    deliveryAreas.addAll(areas);
                    List<String> areaStrings = new ArrayList<>();
                    // The translated placeholder is always entry 0, which is why spinner positions
                    // are shifted by one against deliveryAreas.
                    areaStrings.add(LanguageManager.translateOrDefault("static_key_delivery_region_placeholder", getResources().getString(R.string.choose_area_text)));
                    for (DeliveryArea area : deliveryAreas) {
                        areaStrings.add(area.name);
                    }
                    ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(CartActivity.this,
                            android.R.layout.simple_spinner_item, areaStrings) {

                        // Dropdown rows use gray for the placeholder and the primary text colour
                        // for real areas, both at 14sp.
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            AppCompatCheckedTextView isAreaSelected = (AppCompatCheckedTextView) view;
                            if (position == 0) {
                                isAreaSelected.setTextColor(Color.GRAY);
                            } else {
                                isAreaSelected.setTextColor(Color.parseColor(AppConstants.PRIMARY_TEXT_COLOR));
                            }
                            isAreaSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                            return view;
                        }

                        // Returning false for position 0 keeps the placeholder from being chosen
                        // in the dropdown, so a user-picked position is always at least 1.
                        @Override
                        public boolean isEnabled(int position) {
                            if (position == 0)
                                return false;
                            return true;
                        }

                        // The closed spinner reuses the dropdown row view, so the collapsed field
                        // matches the list styling, including the gray placeholder.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            AppCompatCheckedTextView isAreaSelected = (AppCompatCheckedTextView) view;
                            if (position == 0) {
                                isAreaSelected.setTextColor(Color.GRAY);
                            } else {
                                isAreaSelected.setTextColor(Color.parseColor(AppConstants.PRIMARY_TEXT_COLOR));
                            }
                            isAreaSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                            return view;
                        }
                    };
                    areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    areaSpinner.setAdapter(areaAdapter);
                    areaAdapter.notifyDataSetChanged();
                } else {
                    areaLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                Log.d("Error", error);
            }
        };
        ApiClient.fetchDeliveryAreas(areaCallback);
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Example: position 3 selects deliveryAreas.get(2). If a date was already
                    // chosen, its slots are reloaded for the new area from selectedDate, and the
                    // slot row is hidden until they arrive.
                    if (position > 0 && deliveryAreas != null) {
                        selectedArea = deliveryAreas.get(position - 1);
                        deliveryOptionsLayout.setVisibility(View.VISIBLE);
                        if (selectedDateText.length() > 0) {
                            timeSlotLayout.setVisibility(View.GONE);
                            loadDeliverySlots(selectedDate);
                        }
                    } else {
                        // Choosing the placeholder hides the options but leaves selectedArea as it
                        // was.
                        deliveryOptionsLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Prepares the hidden WebView used by the KartRocket platform. JavaScript and file access are
     * on, file-URL universal access is off, and webViewClient drives the empty-cart, post-items
     * and checkout sequence.
     */
    private void setupWebView() {

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.setWebViewClient(this.webViewClient);
    }

    /**
     * Loads the lines from the database when it is open, wires the list callbacks, draws the list
     * and totals, and then optionally refreshes from the server and encodes variant ids. It runs
     * on every resume and on retry.
     */
    private void loadCartItems() {
        try {
            if (cartStore.isOpen()) {
                cartItems = CartRepository.getCartItems(cartStore, "");
                refreshEmptyState();

                // Row clicks do nothing here; opening a product goes through onProductSelected.
                cartListView.setOnItemClickListener((adapterView, view, i, l) -> {
                });


                cartListView.setCartListener(new CartListView.CartActionListener() {


                    @Override
                    public void onItemsChanged(List<Product2> updatedItems) {
                        // An empty cart shows the empty layout instead, so totals are recomputed
                        // only when lines remain.
                        cartItems = updatedItems;
                        if(!refreshEmptyState()){
                            updateTotals();
                        }

                    }

                    @Override
                    public void onProductSelected(Product2 product2) {
                        NavigationHelper.openProductDetails(CartActivity.this, product2.productID, "Cart Page");
                    }

                    @Override
                    public void onProductRemoved(Product2 product2, int position) {
                        try {
                            PopupDialogs popupDialogs = new PopupDialogs();
                            popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm() {
                                    // Removal runs only after the user confirms the dialog.
                                    try {
                                        // A position of -1 means the row is not in the list, so
                                        // nothing is removed.
                                        if (position == -1) {
                                            return;
                                        }

                                        // The order matters: the database row and tags are updated
                                        // first, then the in-memory list, then the list view,
                                        // totals and empty state, so the screen reflects the
                                        // shortened list.
                                        CartRepository.removeItem(product2);
                                        NotificationTags.trackCartRemove(product2);
                                        NotificationTags.updateCartItemTag(appContext);

                                        cartItems.remove(position);
                                        Product2 updatedProduct = product2;
                                        updatedProduct.updateHiddenProductInDB(cartItems, Product2.UpdateAction.DELETE);
                                        cartListView.updateItems(cartItems, refreshedItems, CartActivity.this);
                                        updateTotals();
                                        refreshEmptyState();
                                        AnalyticsHelper.trackCartRemove(product2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            String translationKey = "def_key_remove_product_alert";
                            // The default message concatenates resource text around the product
                            // name. A translated template may instead contain {{PRODUCT_NAME}},
                            // which is replaced with the name.
                            String defaultMessage = getResources().getString(R.string.ur_about_to_remove_message) + product2.getName() + getResources().getString(R.string.are_you_sure_message);
                            String deleteMessage = LanguageManager.translateOrDefault(translationKey, defaultMessage);
                            popupDialogs.showConfirmation(CartActivity.this, "", deleteMessage.replace("{{PRODUCT_NAME}}", product2.getName()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The stored lines are drawn before the server refresh, which later redraws with
                // updated prices and stock.
                cartListView.updateItems(cartItems, refreshedItems, this);

                updateTotals();
                // Quantity-break prices are taken from the fetched products too.
                if (FeatureFlags.refreshCartEnabled || FeatureFlags.quantityBreaksEnabled) {
                    refreshCartFromServer();
                }
                if (this.forceEncodeCartItems) {
                    // The platform comparison ignores case, so "shopify" also matches.
                    if (AppConstants.STORE_PLATFORM.equalsIgnoreCase("Shopify")) {
                        encodeVariantIds();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-prices and re-stocks every cart line from the server. It runs a product pass, then a
     * variant pass, then drops out-of-stock lines and redraws. The early return on an empty cart
     * keeps the trailing-comma trim below from running on an empty string.
     */
    private void refreshCartFromServer() {
        if (cartItems.size() == 0) {
            return;
        }
        // Checkout stays disabled until the products arrive, so stale prices cannot be checked out
        // during the refresh.
        checkoutButton.setEnabled(false);

        String productIDs = "";
        for (Product2 product : cartItems) {
            productIDs = productIDs + product.getProductID() + ",";
        }
        // Example: ids 11 and 12 give "11,12," and the trim leaves "11,12".
        productIDs = productIDs.substring(0, productIDs.length() - 1).trim();

        ApiClient.fetchProductsByIds(productIDs, new ApiClient.ProductsCallback() {
            @Override
            public void onLoaded(List<Product2> activeProducts, List<Product2> allProducts) {
                checkoutButton.setEnabled(true);
                refreshedItems = allProducts;

                // Product pass: each line matching an active product takes its shipping time,
                // type, retail price and discount tiers, takes its image only if it has none, and
                // has its selling price lowered, never raised, to the fresh original selling
                // price.
                for (Product2 storedItem : cartItems) {
                    for (Product2 freshItem : activeProducts) {
                        if (storedItem.getProductID().equals(freshItem.getProductID())) {
                            storedItem.setShippingTime(freshItem.getShippingTime());
                            storedItem.setProductType(freshItem.getProductType());

                            if (storedItem.getImageUrl().length() == 0) {
                                storedItem.setImageUrl(freshItem.getImageUrl());
                            }
                            if (storedItem.getSellingPrice() > freshItem
                                    .getOriginalSellingPrice()) {
                                storedItem.setSellingPrice(freshItem
                                        .getOriginalSellingPrice());
                            }
                            storedItem.setRetailPrice(freshItem.getRetailPrice());

                            storedItem.setDiscountArrayList(freshItem
                                    .getDiscountArrayList());

                            // Tier choice keeps the last tier in list order whose quantity the
                            // line reaches, not the largest one. Example: tiers 2→90 and 5→80 with
                            // quantity 6 give 80; quantity 1 matches none and falls back to the
                            // original selling price.
                            float tierPrice = 0;
                            Boolean matched = false;
                            if (storedItem.getDiscountArrayList() != null
                                    && storedItem.getDiscountArrayList()
                                    .size() != 0) {
                                for (DiscountTier tier : storedItem.getDiscountArrayList()) {
                                    if (storedItem.getQuantity() >= tier
                                            .getDiscountQuantity()) {
                                        tierPrice = tier.getDiscountPrice();
                                        matched = true;
                                    }
                                }
                                if (!matched) {
                                    tierPrice = storedItem.getOriginalSellingPrice();
                                }
                            } else {
                                tierPrice = storedItem.getOriginalSellingPrice();
                            }

                            // The tier price is applied only when it is below the original selling
                            // price, so tiers never raise a line's price.
                            if (storedItem.getOriginalSellingPrice() > tierPrice)
                                storedItem.setSellingPrice(tierPrice);
                        }
                    }
                }

                // The variant pass runs after the product pass and matches the line's variant id,
                // plain or encoded (force_encode_cartitems), to variantId regardless of case. It
                // walks all fetched products, not only the active ones.
                for (Product2 storedItem : cartItems) {
                    for (Product2 freshItem : refreshedItems) {
                        if (freshItem.getVariants() != null) {
                            for (int vIdx = 0; vIdx < freshItem.getVariants().size(); vIdx++) {
                                if (AppUtils.decodeProductVariant(storedItem.optionString)
                                        .equalsIgnoreCase(freshItem.getVariants().get(vIdx).variantId)) {
                                    // The first assignment is overwritten at once by the variant's
                                    // selling price, so the variant price becomes the line's
                                    // original selling price.
                                    storedItem.setOriginalSellingPrice(freshItem.getOriginalSellingPrice());
                                    storedItem.setOriginalSellingPrice(freshItem.getVariants().get(vIdx).sellingPrice);

                                    // Like the product pass, the variant pass only lowers the
                                    // selling price. Example: stored 120 and variant 100 give 100,
                                    // while stored 90 and variant 100 keep 90.
                                    if (storedItem.getSellingPrice() > freshItem
                                            .getVariants().get(vIdx).sellingPrice)
                                        storedItem.setSellingPrice(freshItem
                                                .getVariants().get(vIdx).sellingPrice);
                                    storedItem.setRetailPrice(freshItem.getVariants().get(vIdx).retailPrice);
                                }
                            }
                        }
                    }
                }

                // The loop walks a copy taken before any removal, so removing lines from cartItems
                // does not shift the indices being read.
                int cartSize = cartItems.size();
                List<Product2> itemsList = new ArrayList<>();
                itemsList.addAll(cartItems);
                boolean showPopup = false;
                for (int idx = 0; idx < cartSize; idx++) {
                    Product2 item = itemsList.get(idx);

                    for (Product2 freshItem : activeProducts) {
                        if (item.getProductID().equals(freshItem.getProductID())) {
                            // An out-of-stock active product is removed from the database, the
                            // tags and the list. A product absent from the active list keeps its
                            // line unchanged.
                            if (!freshItem.isStockAvailable) {
                                CartRepository.removeItem(item);
                                NotificationTags.trackCartRemove(item);
                                NotificationTags.updateCartItemTag(appContext);
                                cartItems.remove(item);
                                showPopup = true;
                            } else {
                                item.setAvailableQuantity(freshItem.availableQuantity);
                            }
                        }
                    }
                }
                // A single toast covers any number of removed lines.
                if (showPopup) {
                    Toast.makeText(CartActivity.this, getResources().getText(R.string.cart_products_auto_remove_message), Toast.LENGTH_LONG).show();
                }

                // The list is redrawn and totals recomputed from the refreshed prices before
                // checkout is re-enabled.
                cartListView.updateItems(cartItems, refreshedItems, CartActivity.this);
                cartListView.refresh();
                updateTotals();
                checkoutButton.setEnabled(true);
            }
        });
    }

    /**
     * Shows a horizontal list of cross-sell products when the feature is on, with a spinner while
     * loading. The section is hidden on error or when the response parses to null or an empty
     * list.
     */
    private void setupCrossSell() {
        ProgressWheel pw = findViewById(R.id.crosssell_progress_wheel);
        HorizontalRecyclerView rcv = findViewById(R.id.crosssell_listview);
        LinearLayout llRoot = findViewById(R.id.content_container);
        FrameLayout linearLayout = findViewById(R.id.linear_horrizontal_list);
        FontTextView tcrossTitle = findViewById(R.id.cross_sell_title);
        // The content root starts hidden and is shown only after a non-empty product list arrives.
        llRoot.setVisibility(View.GONE);
        rcv.setHasFixedSize(true);
        if (FeatureFlags.crossSellEnabled) {
            linearLayout.setVisibility(View.VISIBLE);
            String crossTitle = LanguageManager.translateOrDefault("static_key_cart_crosssell_title", getResources().getString(R.string.cross_sell_title) + ":");
            tcrossTitle.setText(crossTitle);
            tcrossTitle.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            pw.spin();
            pw.setVisibility(View.VISIBLE);
            // The endpoint takes only the app id, so the same cross-sell list is requested
            // whatever the cart holds.
            String url = AppConstants.BASE_API_URL + "/v3/cross-sell?appid=" + AppConstants.APP_ID;
            ApiCallback<JSONObject> apiCallback = new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    pw.stopSpinning();
                    pw.setVisibility(View.GONE);
                    List<Product2> productsList;
                    try {
                        productsList = ProductParser.parseProducts(result);
                        if (productsList == null) {
                            linearLayout.setVisibility(View.GONE);
                            return;
                        }
                        if (productsList.size() == 0) {
                            linearLayout.setVisibility(View.GONE);
                            return;
                        }
                        // Tapping an item opens ProductDetailsActivity with its productID and
                        // source "Cross Sell Cart".
                        llRoot.setVisibility(View.VISIBLE);
                        rcv.setItems(productsList, R.color.transparent);
                        rcv.setOnItemClickedListener(new
                                                             HorizontalRecyclerView.OnHorizontalItemListener() {
                                                                 @Override
                                                                 public void onItemCheck(Product2 product, boolean isAddBtn) {

                                                                 }

                                                                 @Override
                                                                 public void onItemClick(int position) {
                                                                     try {
                                                                         Intent intent = new Intent(CartActivity.this, ProductDetailsActivity.class);
                                                                         Product2 product2 = productsList.get(position);
                                                                         intent.putExtra("source", "Cross Sell Cart");
                                                                         intent.putExtra("productID", product2.getProductID());
                                                                         startActivity(intent);
                                                                     } catch (Exception e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }

                                                                 @Override
                                                                 public void onItemLongClick(int position) {

                                                                 }
                                                             }
                        );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String type) {
                    pw.stopSpinning();
                    pw.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.GONE);
                }
            };
            ApiClient apiClient = null;
            apiClient.get(url, apiCallback);

        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views, reads the "cart_page" flags and config, styles the buttons and decides
     * which platform-specific setup runs. The flags must be read before setupClearCart and
     * setupPageAfterPermission, both of which depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        AppUtils.setLightStatusBar(this);
        appContext = this;

        cartStore = new DatabaseHelper(this);
        webView = findViewById(R.id.webview);
        cartScrollView = findViewById(R.id.cart_items_scrollview);
        cartListView = findViewById(R.id.cartlist);
        checkoutButton = findViewById(R.id.checkout_button);
        emptyCartLayout = findViewById(R.id.empty_cart_layout);
        wishlistLayout = findViewById(R.id.wishlist_layout);
        topTotalText = findViewById(R.id.top_total_textview);
        bottomTotalText = findViewById(R.id.bottom_total_textview);
        discountTotalText = findViewById(R.id.discount_total_textview);
        mrpTotalText = findViewById(R.id.mrp_total_textview);
        itemsCountText = findViewById(R.id.items_count_textview);
        dateText = findViewById(R.id.date_text);
        timeSlotSpinner = findViewById(R.id.time_slot_spinner);
        timeSlotLayout = findViewById(R.id.time_slot_layout);
        areaLayout = findViewById(R.id.area_layout);
        areaSpinner = findViewById(R.id.area_spinner);
        notesLayout = findViewById(R.id.notes_layout);
        orderNoteEdit = findViewById(R.id.add_comments_edit);
        cartTotalText = findViewById(R.id.cart_total_text);
        finalPayableText = findViewById(R.id.final_payable_text);
        discountText = findViewById(R.id.discount_text);
        FontTextView rewardsText = findViewById(R.id.text_rewards);
        rewardsCheckBox = findViewById(R.id.check_box);
        rewardsCheckboxLayout = findViewById(R.id.checkbox_rewards);
        emptyCartTitle = findViewById(R.id.empty_cart_title_textview);
        emptyCartDescription = findViewById(R.id.empty_cart_description_textview);

        deliveryAreas = new ArrayList<>();
        deliverySlots = new ArrayList<>();
        // Cookies are accepted through the shared CookieManager, so the WebView requests keep any
        // cookies the store sets.
        CookieManager.getInstance().setAcceptCookie(true);


        SnowfallView snow = findViewById(R.id.snowfall_view);
        // The snowfall overlay is shown only while the christmas flag is on.
        if (FeatureFlags.christmasEnabled) {
            snow.setVisibility(View.VISIBLE);
        } else {
            snow.setVisibility(View.GONE);
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.template_progress_popup, null, false);
        cartStore = new DatabaseHelper(this);
        // The cart starts empty; onResume fills it from the database.
        cartItems = new ArrayList<>();
        FontTextView toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        toolbarTitle.setText(LanguageManager.translateOrDefault("cart_name", getResources().getString(R.string.title_activity_cart)));

        cartTotalText.setText(LanguageManager.translateOrDefault("static_key_cart_total_text", getResources().getString(R.string.cart_total_text)));
        itemsCountText.setText(LanguageManager.translateOrDefault("static_key_cart_items_text", getResources().getString(R.string.cart_items_title)));
        finalPayableText.setText(LanguageManager.translateOrDefault("static_key_final_price_text", getResources().getString(R.string.final_payable_text)));
        discountText.setText(LanguageManager.translateOrDefault("static_key_discount_text", getResources().getString(R.string.cart_discounts_text)));
        orderNoteEdit.setHint(LanguageManager.translateOrDefault("static_key_order_note_hint", getResources().getString(R.string.add_comments_text)));
        orderNoteEdit.setTypeface(AppConstants.TYPEFACE_DEFAULT);
        emptyCartTitle.setText(LanguageManager.translateOrDefault("static_key_empty_cart_title", getResources().getString(R.string.empty_cart_title)));
        emptyCartDescription.setText(LanguageManager.translateOrDefault("static_key_empty_cart_description", getResources().getString(R.string.empty_cart_action_text)));

        try {
            // The translated checkout label replaces the button text only when non-empty, and it
            // is kept for refreshEmptyState to restore later.
            checkoutButtonTitle = LanguageManager.translateOrDefault("static_key_checkout_button_text", getResources().getString(R.string.checkout_button_title));
            if (checkoutButtonTitle.length() > 0) {
                this.checkoutButton.setText(checkoutButtonTitle);
                checkoutButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{

                            Color.DKGRAY,
                            Color.parseColor(AppConstants.ACCENT_COLOR),

                    }
            );

            rewardsCheckBox.setButtonTintList(colorStateList);
        }
        // The order-note field appears only on the Shopify platform with notes enabled; on other
        // platforms the note is never read.
        if (FeatureFlags.orderNotesEnabled && AppConstants.STORE_PLATFORM.equals("Shopify")) {
            notesLayout.setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
        }
        try {
            // Each flag overrides its default only when its key is present. A missing "flags"
            // object throws on the first lookup, leaving every later flag and the page title at
            // their defaults.
            pageConfig = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page");
            if (pageConfig != null) {
                if (pageConfig.getJSONObject("flags").has("cartMinValuePopupEnabled")) {
                    minValuePopupEnabled = pageConfig.getJSONObject("flags").getBoolean
                            ("cartMinValuePopupEnabled");
                }

                if ((pageConfig.getJSONObject("flags").has("checkout_disabled"))) {
                    checkoutDisabled = pageConfig.getJSONObject("flags").getBoolean
                            ("checkout_disabled");
                }

                if (pageConfig.getJSONObject("flags").has("alrKRCheckout")) {
                    krCheckoutFlag = pageConfig.getJSONObject("flags").getBoolean("alrKRCheckout");
                }

                if (pageConfig.getJSONObject("flags").has("add_wishlist_enabled")) {
                    this.wishlistEnabled = pageConfig.getJSONObject("flags").getBoolean
                            ("add_wishlist_enabled");
                }

                if (pageConfig.getJSONObject("flags").has("alternate_checkout_flow")) {
                    this.alternateCheckoutFlow = pageConfig.getJSONObject("flags").getBoolean
                            ("alternate_checkout_flow");
                }
                if (pageConfig.getJSONObject("flags").has("force_encode_cartitems")) {
                    this.forceEncodeCartItems = pageConfig.getJSONObject("flags").getBoolean("force_encode_cartitems");
                }
                if (pageConfig.getJSONObject("flags").has("show_line_price")) {
                    // This flag is written to the global FeatureFlags, so it also affects other
                    // screens that read it.
                    FeatureFlags.showLineItemPriceInCart = pageConfig.getJSONObject("flags").getBoolean("show_line_price");
                }
                if (pageConfig.getJSONObject("flags").has("tc_checkbox_enabled")) {
                    this.termsCheckboxEnabled = pageConfig.getJSONObject("flags").getBoolean("tc_checkbox_enabled");
                }
                // A configured page title replaces the translated toolbar title set above.
                if (pageConfig.getJSONObject("config").has("page_title")) {
                    String cartToolbarTitle = pageConfig.getJSONObject("config").getString("page_title");
                    AppUtils.setToolbarTitle(this, cartToolbarTitle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkoutButton.setOnClickListener(view -> onCheckoutClicked());
            // The wishlist shortcut is shown by default and hidden only when
            // "add_wishlist_enabled" is false.
            if (this.wishlistEnabled) {
                this.wishlistLayout.setOnClickListener(view -> startActivity(new Intent(CartActivity.this, WishlistActivity.class)));
                this.wishlistLayout.setVisibility(View.VISIBLE);
            } else {
                this.wishlistLayout.setVisibility(View.GONE);
            }
            // Recolouring assumes the button background is a GradientDrawable; any other drawable
            // throws here, is caught and keeps its own colour, while the listeners above are
            // already set.
            GradientDrawable drawable = (GradientDrawable) checkoutButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only KartRocket needs the hidden WebView configured; the other platforms need no extra
        // setup here.
        if (AppConstants.STORE_PLATFORM.equals("WooCommerce") || AppConstants.STORE_PLATFORM.equals("Shopify")) {
        } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {
            setupWebView();
        } else if (AppConstants.STORE_PLATFORM.equals("Opencart")) {
        }

        // The clear-cart row needs pageConfig, which is why it comes after the flags are read.
        // setupPageAfterPermission creates the pickup widget that loadStoreList uses in onResume.
        setupClearCart();
        setupPageAfterPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database helper opened in onCreate is closed here; onResume checks isOpen before
        // reading it.
        cartStore.close();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
            // process, not only this one, so resumeTimers in onResume is needed to undo it.
            webView.onPause();
            pauseWebView();
            webView.pauseTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the cart and resets delivery choices each time the screen returns, so lines changed
     * elsewhere appear here. It also resumes the WebView paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("Cart", this);
        // telrivelHelper exists only after setupPageAfterPermission has run online. The catch covers
        // the case where it is not yet created.
        loadStoreList();
        try {
            if (cartStore.isOpen()) {
                loadCartItems();
                // Delivery options are rebuilt after the cart loads, which clears any previously
                // chosen date, slot and area.
                setupDeliveryOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If loading fails, the empty state is decided from whatever cartItems currently
            // holds.
            refreshEmptyState();
        }
        try {

            webView.onResume();
            webView.resumeTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String extractVariantId(String optionString) {
        try {
            byte[] data = Base64.decode(optionString, Base64.DEFAULT);
            String decodedVariantId = new String(data, StandardCharsets.UTF_8);
            if (decodedVariantId.contains("ProductVariant")) {
                optionString = decodedVariantId.split("/ProductVariant/")[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optionString;
    }

    /**
     * Builds the store's web cart URL and always reports it through callback.onSuccess, never
     * onError. With custom product options on, it first replaces the remote cart and reports the
     * same URL whether that call succeeds or fails.
     */
    private void buildShopifyCheckoutUrl(ApiCallback<String> callback) {
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://" + AppConstants.SHOPIFY_DOMAIN + "/cart/");
        for (Product2 item : cartItems) {
            // Each line adds "variantId:quantity,". Example: variants 111×2 and 222×1 give
            // "/cart/111:2,222:1," before the "?" and the query parameters.
            urlBuilder.append(extractVariantId(item.optionString) + ":" + item.quantity + ",");
        }
        // Every parameter after this starts with "&", including the first, so the query always
        // begins "?&".
        urlBuilder.append("?");
        if (FeatureFlags.shopifyMobileSalesChannelEnabled) {
            urlBuilder.append("&channel_id=" + AppConstants.SHOPIFY_CHANNEL_ID + "&channel=mobile_app&os=android");
        }
        if (FeatureFlags.deliverySlotEnabled) {
            // The date text has spaces turned into '+' by buildDeliveryRequest, but it is
            // otherwise not URL-encoded.
            String localDeliveryDate = buildDeliveryRequest();
            urlBuilder.append("&attributes[local_delivery_request]=" + localDeliveryDate);
            urlBuilder.append("&attributes[language]=" + LanguageManager.getCurrentLanguage());
        }
        if (selectedArea != null && selectedArea.name != null) {
            urlBuilder.append("&attributes[delivery_area]=");
            // Only spaces in the area name are escaped, as %20; other characters go into the URL
            // as they are.
            urlBuilder.append(selectedArea.name.replaceAll(" ", "%20"));
        }

        // The note is fully URL-encoded, so any characters the user typed are carried through.
        urlBuilder.append("&note=" + Uri.encode(orderNote));
        // The coupon is the code shared through OrderSummaryActivity, for example one set by
        // store-credit redemption. A null or empty code adds no discount parameter.
        String orderString = OrderSummaryActivity.couponCode;
        if (orderString == null) orderString = "";

        if (orderString.length() > 0)
            urlBuilder.append("&discount=" + orderString);
        // The storefront access token is appended only when one is configured.
        if (AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN != null && AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN.length() > 0) {
            urlBuilder.append("&access_token=" + AppConstants.SHOPIFY_STOREFRONT_ACCESSTOKEN);
        }
        urlBuilder.append("&locale=" + LanguageManager.getCurrentLanguage());
        // The progress popup covers the remote cart replacement and is dismissed after the
        // callback has been handed the URL.
        if (FeatureFlags.customProductOptionsEnabled) {
            showProgressPopup();
            StoreSession.replaceCart(getApplicationContext(), cartItems, new
                    ApiCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            String url = AppConstants.STORE_URL + "/checkout";
                            callback.onSuccess(urlBuilder.toString());
                            dismissProgress();
                        }

                        @Override
                        public void onError(String error) {
                            Log.d("Shopify Checkout", error);
                            callback.onSuccess(urlBuilder.toString());
                            dismissProgress();
                        }
                    });
        } else {
            callback.onSuccess(urlBuilder.toString());
        }
    }


    /**
     * Asks the user to confirm the delivery date and slot. Confirm calls onSuccess(true) and
     * cancel calls onError(""). Building the message goes through buildDeliveryDateText, which
     * rewrites selectedSlot in place.
     */
    private void confirmDeliveryDate(ApiCallback callback) {
        try {
            PopupDialogs popupDialogs = new PopupDialogs();
            popupDialogs.showConfirmation(this, getResources().getString(R.string.please_confirm_message), getResources().getString(R.string.ur_order_would_be_delivered_on_message) + " " + buildDeliveryDateText());
            // The callback is set after the dialog is shown; it works because the callback is only
            // read when a button is pressed.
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
     * Checks run in this order: network, checkout disabled, minimum order value, empty cart, then
     * the platform route. Without a network connection, the retry dialog is shown with an empty
     * tag, which onRetry maps back to this method.
     */
    public void onCheckoutClicked() {
        if (AppUtils.hasNetworkConnection(this)) {
            try {
                if (pageConfig != null) {
                    // Checkout-disabled takes priority, so the minimum-value check never runs
                    // while checkout is disabled.
                    if (checkoutDisabled) {
                        String checkoutDisabledText = pageConfig.getJSONObject("config").getString
                                ("checkout_disabled_text");
                        PopupDialogs popupDialogs = new PopupDialogs();
                        popupDialogs.showMessage(this, getResources().getString(R.string.title_message_text),
                                checkoutDisabledText);
                        return;

                    } else if (minValuePopupEnabled) {
                        try {
                            float minOrderValue = (float) pageConfig.getJSONObject("config")
                                    .getDouble("min_order_value");
                            // Example: min_order_value 500 and totalPrice 420 show
                            // min_order_popup_text and stop. If either config key is missing, the
                            // exception is caught and checkout continues.
                            if (totalPrice < minOrderValue) {
                                String minOrderPopup = pageConfig.getJSONObject("config").getString
                                        ("min_order_popup_text");
                                PopupDialogs popupDialogs = new PopupDialogs();
                                popupDialogs.showMessage(this, getResources().getString(R.string.title_message_text), minOrderPopup);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // With no lines, the button acts as start shopping and returns to HomeActivity,
                // clearing activities above it.
                if (cartItems.size() == 0) {
                    Intent i = new Intent(this, HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    itemNames = new StringBuilder();
                    for (Product2 item : cartItems) {
                        itemNames.append(item.getName() + ", ");
                    }
                    // Only the final character, the trailing space, is removed. Example: lines "A"
                    // and "B" give "A, B,".
                    itemNames.deleteCharAt(itemNames.length() - 1);
                    if (AppConstants.STORE_PLATFORM.equals("WooCommerce")) {
                        openOrderSummary();
                    } else if (AppConstants.STORE_PLATFORM.equals("StoreHippo")) {
                        openOrderSummary();
                    } else if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                        checkoutShopify();
                    } else if (AppConstants.STORE_PLATFORM.equals("KartRocket")) {

                        // KartRocket checkout starts by emptying the remote cart; webViewClient
                        // then posts the lines and opens checkout once the pages finish loading.
                        emptyKrCart();
                    } else if (AppConstants.STORE_PLATFORM.equals("Opencart")) {
                        openOrderSummary();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    /**
     * Returns true and shows the empty layout when cartItems is null or empty. Otherwise it shows
     * the list, restores the checkout label and returns false, which callers use to skip total
     * updates.
     */
    final boolean refreshEmptyState() {
            if (cartItems != null) {
                if (cartItems.size() == 0) {
                    showEmptyCart();
                    return true;
                } else {
                    cartScrollView.setVisibility(View.VISIBLE);
                    emptyCartLayout.setVisibility(View.GONE);
                    checkoutButton.setText(checkoutButtonTitle);
                    checkoutButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
                    return false;
                }
            } else {

                showEmptyCart();
                return true;
            }
    }

    /**
     * Shows the clear-cart row when the "empty_cart" flag is true or developer mode is on, using
     * config "empty_cart_text" or a built-in default. Its button asks for confirmation, and
     * CartPopupListener receives the answer.
     */
    void setupClearCart() {

        CardView clearCartView = findViewById(R.id.clear_cart_view);
        FontTextView emptyCartTextView = findViewById(R.id.tv_clearcart);
        CardView emptyCartButton = findViewById(R.id.empty_cart_button);

        clearCartView.setVisibility(View.GONE);

        try {
            // Without a page config the row stays hidden, even in developer mode.
            if (pageConfig == null) return;
            boolean isEmptyCartButtonEnabled = false;
            if (pageConfig.getJSONObject("flags").has("empty_cart"))
                isEmptyCartButtonEnabled = pageConfig.getJSONObject("flags").getBoolean("empty_cart");
            if (isEmptyCartButtonEnabled || FeatureFlags.developerModeEnabled) {

                String emptyCartText = "Want to clear your Cart";
                if (pageConfig.getJSONObject("config").has("empty_cart_text"))
                    emptyCartText = pageConfig.getJSONObject("config").getString("empty_cart_text");

                emptyCartTextView.setText(emptyCartText);
                clearCartView.setVisibility(View.VISIBLE);

                emptyCartButton.setCardBackgroundColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
                emptyCartButton.setOnClickListener(v -> {
                    PopupDialogs popupDialogs = new PopupDialogs();
                    popupDialogs.setCallback(new CartPopupListener(this));
                    popupDialogs.showConfirmation(this, "",
                            getResources().getString(R.string.empty_cart_warning_message));
                });
            } else {
                clearCartView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the progress popup and loads the remote empty-cart route in the hidden WebView. The
     * popup stays up until goToCheckoutPage dismisses it at the end of the sequence.
     */
    private void emptyKrCart() {
        showProgressPopup();
        try {
            String url = AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_EMPTY_CART;
            this.webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the order a random id, publishes it and opens the next screen. Multi-vendor checkout
     * comes first, then orders marked to skip the shipping address, then users with a default
     * address; users without one go to the address screen, and guests go to login.
     */
    private void proceedToCheckout(Order order) {
        try {
            order.generateRandomOrderID();
            FeatureFlags.setCurrentOrder(order);

            if (FeatureFlags.multiVendorCheckoutEnabled) {
                startActivity(new Intent(this, MultiVendorActivity.class));
            } else if (UserSession.getCurrentUser() != null) {

                // Store-pickup orders already carry the pickup address, so they go straight to the
                // summary without the default address replacing it.
                if (order.skipShippingAddress) {
                    Intent orderSummaryActivity = new Intent(this,
                            OrderSummaryActivity.class);
                    orderSummaryActivity.putExtra("source", "cart");
                    startActivity(orderSummaryActivity);
                } else if (UserSession.getCurrentUser().defaultAddress != null) {
                    FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser()
                            .defaultAddress);
                    Intent orderSummaryActivity = new Intent(this,
                            OrderSummaryActivity.class);
                    orderSummaryActivity.putExtra("source", "cart");
                    startActivity(orderSummaryActivity);
                } else {
                    Intent myAddressActivity = new Intent(this,
                            MyAddressActivity.class);
                    myAddressActivity.putExtra("source", "cart");
                    startActivity(myAddressActivity);
                }
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("source", "cart");
                startActivity(intent);
            }
            // Checkout is tracked on every route, including the login redirect for guests.
            AnalyticsHelper.trackCheckout(order, 1, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the web cart URL to the native order before proceedToCheckout. An error or
     * exception still calls proceedToCheckout, then without a URL.
     */
    private void proceedToShopifyCheckout(Order order) {
        try {
            buildShopifyCheckoutUrl(new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    String shopifyWebCheckoutURL = (String) result;
                    storeOrderToken(shopifyWebCheckoutURL);
                }

                @Override
                public void onError(String error) {
                    proceedToCheckout(order);
                }

                public void storeOrderToken(String shopifyWebCheckoutURL) {
                    order.shopifyWebCheckoutURL = shopifyWebCheckoutURL;
                    proceedToCheckout(order);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            proceedToCheckout(order);
        }
    }

    /**
     * Builds a fresh order from the current lines with the web cart URL, gives it a random id,
     * tracks it and opens the checkout through NavigationHelper.
     */
    private void placeOrder(String url) {
        try {

            Order order = new Order();
            order.setOrderedItems(cartItems);
            order.setTotalPrice(totalPrice);
            order.shopifyWebCheckoutURL = url;
            order.generateRandomOrderID();
            FeatureFlags.setCurrentOrder(order);
            AnalyticsHelper.trackCheckout(order, 1, this);
            NavigationHelper.openCheckout(order, this, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Date chosen in the picker. The area listener reloads slots for it when an area is picked
     * after a date.
     */
    Calendar selectedDate = null;

    private void showInvalidDeliveryDateWarning() {
        String deliveryDateTitle = getResources().getString(R.string.popup_title_warning);
        String deliveryDateMessage = getResources().getString(R.string.
                invalid_delivery_date_message);
        PopupDialogs popupDialogs = new PopupDialogs();

        popupDialogs.showWarning(this, deliveryDateTitle, deliveryDateMessage, false);
    }

    private void showInvalidDeliverySlotWarning() {
        String deliverySlotTitle = getResources().getString(R.string.popup_title_warning);
        String deliverySlotMessage = getResources().getString(R.string.invalid_delivery_slot_message);
        PopupDialogs popupDialogs = new PopupDialogs();
        popupDialogs.showWarning(this, deliverySlotTitle, deliverySlotMessage, false);
    }

    /**
     * Shows the date in the format "EEE MMM dd yyyy", copies that text into selectedDateText and
     * fetches slots for the date and area. Non-empty results fill the spinner with the first slot
     * selected; an empty result clears the slot and shows the unavailable message.
     */
    void loadDeliverySlots(Calendar date) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy");
        dateText.setText(formatter.format(date.getTime()));
        selectedDateText = dateText.getText().toString();
        ApiCallback<List<String>> callback = new ApiCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                List<String> slots = result;
                if (slots.size() > 0) {
                    timeSlotLayout.setVisibility(View.VISIBLE);
                    deliverySlots.clear();
                    deliverySlots.addAll(slots);
                    ArrayAdapter<String> slotAdapter = new ArrayAdapter<String>(CartActivity.this,
                            android.R.layout.simple_spinner_item,
                            slots);
                    slotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    timeSlotSpinner.setAdapter(slotAdapter);
                    // Selecting position 0 triggers the slot listener, so selectedSlot becomes the
                    // first slot without any user action.
                    timeSlotSpinner.setSelection(0);
                    slotAdapter.notifyDataSetChanged();
                } else {
                    deliverySlots.clear();
                    timeSlotLayout.setVisibility(View.GONE);
                    selectedSlot = "";
                    PopupDialogs popupDialogs = new PopupDialogs();
                    popupDialogs.showMessage(CartActivity.this,
                            LanguageManager.translate("static_key_local_delivery_unavailable_title"),
                            LanguageManager.translate("static_key_local_delivery_unavailable_msg"));
                }
            }

            // A failed request leaves the previous slots and selection as they were.
            @Override
            public void onError(String error) {
            }
        };
        // The date goes to the server as whole seconds. Example: 90,500 milliseconds is sent as
        // "90".
        ApiClient.fetchDeliverySlots(date.getTimeInMillis() / 1000 + "", selectedArea, callback);
    }

    void showRegionError() {
        PopupDialogs popupDialogs = new PopupDialogs();
        popupDialogs.showWarning(this, "", LanguageManager.translateOrDefault("static_key_delivery_region_error_message",
                getResources().getString(R.string.invalid_delivery_area_message)), false);
    }

    /**
     * Joins the date and slot as "<date> between <slot>". It first rewrites selectedSlot itself,
     * turning "-" and every "to" into "and". Example: slot "10-12" becomes "10and12", giving
     * "<date> between 10and12".
     */
    private String buildDeliveryDateText() {
        String date = "";
        try {

            selectedSlot = selectedSlot.replace("-", "and");
            selectedSlot = selectedSlot.replace("to", "and");
            date = selectedDateText + " between " + selectedSlot;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same text as buildDeliveryDateText with every space turned into '+', for use in URL
     * parameters and order attributes.
     */
    private String buildDeliveryRequest() {
        String dateText = "";
        try {

            dateText = buildDeliveryDateText();
            dateText = dateText.replaceAll(" ", "+");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateText;
    }

    private void dismissProgress() {
        try {
            // If no popup was ever created, progressDialog is null; the resulting exception is
            // caught, so the call does nothing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the date, slot and area and sets up the delivery section; only the Shopify platform
     * gets region and slot controls. It runs on every resume, so choices made before leaving the
     * screen are cleared.
     */
    private void setupDeliveryOptions() {
        try {
            LinearLayout deliveryOptionsLayout = findViewById(R.id.delivery_options_layout);
            LinearLayout deliverySlotsLayout = findViewById(R.id.deliveryslots_layout);
            FontTextView deliveryOptionsTextView = findViewById(R.id.delivery_option_textview);
            String chooseDateHint = LanguageManager.translateOrDefault("static_key_choose_date_text", getResources().getString(R.string.choose_date_hint));
            dateText.setText(chooseDateHint);
            selectedDateText = "";
            selectedSlot = "";
            selectedArea = null;
            deliveryOptionsTextView.setText(LanguageManager.translateOrDefault("static_key_delivery_slot_header_text", getResources().getString(R.string.delivery_area_slot_title)));
            FontTextView deliveryRegionTextView = findViewById(R.id.delivery_region_textview);
            deliveryRegionTextView.setText(LanguageManager.translateOrDefault("static_key_delivery_region_title", getResources().getString(R.string.delivery_time_slot_title)));
            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                if (FeatureFlags.deliveryRegionEnabled) {
                    setupDeliveryRegion();
                } else {
                    areaLayout.setVisibility(View.GONE);
                }
                if (FeatureFlags.deliverySlotEnabled) {

                    try {
                        if (pageConfig.getJSONObject("config").has("delivery_slot_header_bold") && pageConfig.getJSONObject("config").getBoolean("delivery_slot_header_bold")) {
                            deliveryOptionsTextView.setTypeface(AppConstants.TYPEFACE_BOLD);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    timeSlotLayout.setVisibility(View.GONE);
                    // With regions on, the date and slot options stay hidden until an area is
                    // picked in setupDeliveryRegion's listener.
                    if (FeatureFlags.deliveryRegionEnabled) {
                        deliveryOptionsLayout.setVisibility(View.GONE);
                    } else {
                        deliveryOptionsLayout.setVisibility(View.VISIBLE);
                    }
                    // The picker opens on today and its minimum date is today, so past days cannot
                    // be chosen. CartDateListener receives the picked date.
                    dateText.setOnClickListener(view -> {
                        Calendar calendar = Calendar.getInstance();
                        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        int monthOfYear = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(CartActivity.this,
                                new CartDateListener(CartActivity.this), year, monthOfYear, dayOfMonth);
                        Calendar minCalendar = Calendar.getInstance();
                        datePicker = datePickerDialog.getDatePicker();
                        minCalendar.set(Calendar.YEAR, year);
                        minCalendar.set(Calendar.MONTH, monthOfYear);
                        minCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        datePicker.setMinDate(minCalendar.getTimeInMillis());
                        datePickerDialog.onDateChanged(datePicker,
                                year, monthOfYear, dayOfMonth);
                        datePickerDialog.setTitle(getResources().getString(R.string.continue_button_title));
                        datePickerDialog.show();
                    });
                    timeSlotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A position of -1 or a null slot list clears the slot, so checkout
                            // treats it as unchosen.
                            if (position == -1 || deliverySlots == null) {
                                selectedSlot = "";
                            } else {
                                selectedSlot = deliverySlots.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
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


    /**
     * Network-dependent setup: terms, the pickup widget, rewards and cross-sell. Offline, it shows
     * the retry dialog tagged "StoreCreditAndCrossSell", which onRetry uses to rerun this method
     * along with the cart load.
     */
    public void setupPageAfterPermission() {
        if (AppUtils.hasNetworkConnection(CartActivity.this)) {
            setupTerms();
            createTelrivelHelper();
            setupRewards();
            setupCrossSell();

        } else {
            AppUtils.showNoInternetDialog(CartActivity.this, this, "StoreCreditAndCrossSell");
        }
    }

    /**
     * Asks the server to redeem store credit for the signed-in customer, capped at the cart total.
     * Example: 300 points with a 250 total sends "250.0". The checkout button is disabled until
     * the reply, and a reply without "discount_code" goes to onError.
     */
    private void applyStoreCredit(ApiCallback<String> callback) {
        try {
            showProgressPopup();
            checkoutButton.setEnabled(false);
            // A null current user throws here; the catch re-enables checkout and reports onError.
            String customerID = AppUtils.decodeCustomerId(UserSession.getCurrentUser().id);
            String points = rewardPoints + "";
            if (totalPrice < rewardPoints) points = totalPrice + "";

            JSONObject postParams = new JSONObject();
            postParams.put("credit_redeem_amount", points);

            String url = AppConstants.BASE_API_URL + "/v1/" +
                    "apply_store_credits?appid=" + AppConstants.APP_ID +
                    "&customer_id=" + customerID;

            ApiClient.post(url, postParams, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject result) {
                    dismissProgress();
                    checkoutButton.setEnabled(true);
                    try {
                        String discount = result.getString("discount_code");

                        callback.onSuccess(discount);
                    } catch (Exception e) {
                        callback.onError("");
                    }
                }

                @Override
                public void onError(String error) {
                    dismissProgress();
                    checkoutButton.setEnabled(true);
                    callback.onError("");
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            checkoutButton.setEnabled(true);
            callback.onError("");
        }
    }

    /**
     * Calls WebView.onPause through reflection, the same method onPause already calls directly,
     * and logs any reflection failure.
     */
    private void pauseWebView() {
        try {

            @SuppressWarnings("rawtypes")
            Method pause = Class.forName("android.webkit.WebView")
                    .getMethod("onPause");
            pause.invoke(webView);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Recomputes the MRP, payable and discount totals and the reward label from cartItems.
     * Example: retail 100/selling 80 ×2 plus 50/50 ×1 gives MRP 250, payable 210 and discount
     * "-40". Points 300 against a 210 total use the partial template with points 210 and max 300.
     */
    private void updateTotals() {
        try {
            float mrp = 0f, selling = 0f;
            for (Product2 product : this.cartItems) {
                mrp += product.getRetailPrice() * product.getQuantity();
                selling += product.getSellingPrice() * product.getQuantity();
            }
            this.mrpTotalText.setText(PriceFormatter.formatPrice(mrp));
            this.totalPrice = selling;
            this.bottomTotalText.setText(PriceFormatter.formatPrice(selling));
            this.topTotalText.setText(PriceFormatter.formatPrice(selling));
            this.discountTotalText.setText("-" + PriceFormatter.formatPrice(mrp - selling));
            this.discountTotalText.setTextColor(Color.parseColor(AppConstants.DISCOUNT_TEXT_COLOR));
            // The stored count is the number of lines, not the sum of quantities.
            AppConstants.previousCartItemsCount = this.cartItems.size();

            // When the total exceeds the balance, the full balance can be redeemed, so both
            // placeholders show the balance; otherwise only the total can be redeemed.
            if (totalPrice > rewardPoints) {
                String rewardCheckboxLabel = LanguageManager.translate("static_key_redeem_full_points_template")
                        .replace("{{points}}", PriceFormatter.formatPriceRoundedDown(rewardPoints))
                        .replace("{{max_points}}", PriceFormatter.formatPriceRoundedDown(rewardPoints));

                rewardsCheckBox.setText(rewardCheckboxLabel);
            } else {

                String rewardCheckboxLabel = LanguageManager.translate("static_key_redeem_partial_points_template")
                        .replace("{{points}}", PriceFormatter.formatPriceRoundedDown(totalPrice))
                        .replace("{{max_points}}", PriceFormatter.formatPriceRoundedDown(rewardPoints));
                rewardsCheckBox.setText(rewardCheckboxLabel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress popup unless one is already showing, so repeated calls never
     * stack dialogs. Each one must be closed through dismissProgress.
     */
    private void showProgressPopup() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) return;

            LayoutInflater inflater = (LayoutInflater) this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.MyDialogTheme);
            builder.setView(dialogView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * The "StoreCreditAndCrossSell" tag reruns the page setup and reloads the cart. Any other tag,
     * including the empty one from onCheckoutClicked, retries checkout.
     */
    @Override
    public void onRetry(String callback) {
        if (callback.equals("StoreCreditAndCrossSell")) {
            setupPageAfterPermission();
            if (cartStore.isOpen()) {
                loadCartItems();
                setupDeliveryOptions();
            }
        } else {
            onCheckoutClicked();
        }
    }

    /**
     * The widget is attached to the activity's root content view.
     */
    void createTelrivelHelper() {
        this.telrivelHelper = new PickupWidget(this, this, findViewById(android.R.id.content));
    }

    void encodeVariantIds() {
        try {
            for (Product2 cartItem : this.cartItems) {
                try {
                    byte[] data;
                    data = Base64.decode(cartItem.optionString, Base64.DEFAULT);
                    String variantId = new String(data, StandardCharsets.UTF_8);
                    if (!variantId.contains("ProductVariant")) {
                        data = ("gid://shopify/ProductVariant/" + cartItem.optionString).getBytes(StandardCharsets.UTF_8);
                        cartItem.optionString = Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\n", "");
                    }
                } catch (Exception e) {
                    try {
                        String value = cartItem.optionString;
                        // When decoding throws, only all-digit values longer than two characters
                        // are wrapped; anything else stays unchanged.
                        if (value.matches("[0-9]+") && value.length() > 2) {
                            byte[] encodedBytes = ("gid://shopify/ProductVariant/" + cartItem.optionString).getBytes(StandardCharsets.UTF_8);
                            cartItem.optionString = Base64.encodeToString(encodedBytes, Base64.DEFAULT).replaceAll("\n", "");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }

            }
        } catch (Exception ex) {
            // encoding stops silently when the cart cannot be iterated
        }
    }

    /**
     * Opens the KartRocket checkout page in BrowserActivity, dismisses the progress popup and
     * tracks the order. Without the mobile sales channel, the path keeps only the part before
     * "&mapp=1"; a trailing slash on the store URL is dropped so the joined URL has a single
     * slash.
     */
    void goToCheckoutPage() {
        String path = "";
        String checkoutUrl = "";
        if (AppConstants.DEFAULT_PAGES_JSON.has("cart_page")) {
            try {
                if (!FeatureFlags.krMobileSalesChannelEnabled)
                    path = AppConstants.KR_ROUTE_CHECKOUT.split("\\&mapp=1")[0];
                else
                    path = AppConstants.KR_ROUTE_CHECKOUT;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            path = AppConstants.KR_ROUTE_CHECKOUT;
        }
        String storeUrl = AppConstants.STORE_URL;
        if (storeUrl.endsWith("/"))
            storeUrl = storeUrl.substring(0, storeUrl.length() - 1);
        checkoutUrl = storeUrl + path;
        Intent checkoutIntent = new Intent(this, BrowserActivity.class);
        checkoutIntent.putExtra("url", checkoutUrl);
        checkoutIntent.putExtra("screenName", LanguageManager.translateOrDefault("static_key_checkout_button_text", getResources().getString(R.string.checkout_button_title)));
        startActivity(checkoutIntent);
        dismissProgress();
        try {
            Order order = new Order();
            order.setOrderedItems(cartItems);
            order.setTotalPrice(totalPrice);
            order.generateRandomOrderID();
            FeatureFlags.setCurrentOrder(order);
            AnalyticsHelper.trackCheckout(order, 1, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        // Counts finished cart-page loads in per-item mode; each checkout starts it again.
        int index = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.contains(AppConstants.KR_ROUTE_CART)) {
                if (krCheckoutFlag) {
                    if (++index == cartItems.size()) {
                        goToCheckoutPage();
                    } else {
                        postKrCartItem(index);
                    }
                } else {
                    goToCheckoutPage();
                }

            } else if (url.contains(AppConstants.KR_ROUTE_EMPTY_CART)) {
                // The counter restarts at zero on every empty-cart load, so each checkout attempt
                // walks the lines from the start.
                index = 0;
                submitKrCart();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            super.onReceivedSslError(view, handler, error);

        }

    };

    /**
     * Posts a single line to the remote cart route as "payload=" plus JSON. Example: product 7
     * quantity 2 without options gives payload={"products":[{"product_id":"7","quantity":"2"}]}.
     */
    private void postKrCartItem(int index) {
        try {
            String url = AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_CART;
            String reqData = "";
            Product2 item = this.cartItems.get(index);
            StringBuilder sb = new StringBuilder();
            sb.append("{\"products\":[");
            // The option object is added only when the option title is longer than one character,
            // and optionString is inserted as it is between braces.
            if (item.getOptionTitle().length() > 1) {
                sb.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},", item.getProductID(), item.getQuantity().toString(), item.getOptionString()));
            } else {
                sb.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},", item.getProductID(), item.getQuantity().toString()));
            }
            // Removes the comma after the single product object so the array closes correctly.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]}");
            reqData = sb.toString();
            reqData = "payload=" + reqData;
            this.webView.postUrl(url, EncodingUtils.getBytes(reqData, "BASE64"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses per-line or batch posting from krCheckoutFlag once the remote cart has been emptied.
     */
    private void submitKrCart() {
        if (krCheckoutFlag) {
            postKrCartItem(0);
        } else {
            postKrCart();
        }
    }

    /**
     * Posts every line in one request, in the same JSON shape as postKrCartItem. It is reached
     * only from a checkout with lines in the cart, so the deleteCharAt below removes the comma
     * after the last product object.
     */
    private void postKrCart() {
        try {
            String url = AppConstants.KR_STORE_BASE_URL + AppConstants.KR_ROUTE_CART;
            String reqData = "";
            StringBuilder sb = new StringBuilder();
            sb.append("{\"products\":[");
            for (Product2 item : this.cartItems) {
                if (item.getOptionTitle().length() > 1) {
                    sb.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},", item.getProductID(), item.getQuantity().toString(), item.getOptionString()));
                } else {
                    sb.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},", item.getProductID(), item.getQuantity().toString()));
                }
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]}");
            reqData = sb.toString();
            reqData = "payload=" + reqData;
            this.webView.postUrl(url, EncodingUtils.getBytes(reqData, "BASE64"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
