/*
 * Shows the checkout summary for the order held by FeatureFlags and drives its checkout: shipping
 * address, ordered items, price breakup, coupon, shipping rates and payment. loadOrderSummary
 * fills the views. On the Shopify platform it also creates a checkout, and the answer to that
 * sends the pending or automatic coupon and fetches shipping rates; choosing a rate updates the
 * checkout's shipping line. Most server answers replace currentOrder, carrying custom attributes
 * and, for coupon answers, the rate list over from the previous order, while view work from
 * callbacks is posted to the main looper. Coupon flags make the first rate choice wait while a
 * coupon request is out. Completing the order opens the web checkout or posts the order to a
 * payment service and lists its gateways.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.model.Address;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.PaymentGateway;
import app.core.model.Product2;
import app.core.model.ShippingOption;
import app.core.model.UserSession;
import app.core.data.db.DatabaseHelper;

import app.store.core.adapter.GatewayAdapter;
import app.store.core.adapter.OrderedItemsAdapter;
import app.store.core.adapter.ShippingRatesAdapter;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.session.CheckoutApi;
import app.session.ShippingRates;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so that the no-internet dialogs opened here can call onRetry with the
 * action name they were given.
 */
public class OrderSummaryActivity extends LocalizationActivity implements AppUtils.RetryCallback {
	ListView shippingRatesListView;
	GatewayAdapter gatewayAdapter;
	/**
	 * Overwritten for each gateway parsed from the payment answer, so it ends up holding the last
	 * gateway's path.
	 */
	String gatewayPath;

	FontTextView totalPriceTextView, changeAddressTextView, addressHeadingTextView;
	FontButton couponButton;
	SnowfallView snowfallView;
	ListView orderedItemsListView;
	/**
	 * Rebuilt from scratch on each successful payment answer and shown through gatewayAdapter.
	 */
	List<PaymentGateway> gateways;
	/**
	 * One shared reference. showProgress and showProgressPopup each replace it, so the dismiss
	 * helpers close whichever dialog was created last.
	 */
	AlertDialog progressDialog;
	/**
	 * Replaced by the order in each checkout, rate and coupon answer. Those handlers copy
	 * customAttributes from the previous order, and the coupon handlers also copy shippingRates.
	 */
	Order currentOrder = null;
	Button completeOrderButton;
	CardView shippingRatesCardView;
	ShippingRatesAdapter shippingRatesAdapter;
	FrameLayout changeAddressLayout;
	/**
	 * Set before the network check in selectShippingRate, so the UpdateCheckout retry uses the
	 * same option.
	 */
	int selectedShippingRateIndex; //Selected Shipping options should be referenced via this variable
	CardView priceBreakupCardView;
	EditText couponEditText;
	/**
	 * couponApplied is set once a typed or automatic code goes out, so applyPendingCoupon sends
	 * only one. manualCouponApplied is set by every successful apply and cleared by removal.
	 * autoCouponApplied drives the auto-coupon banner. couponRefused is set when the discount and
	 * gift-card attempts both fail.
	 */
	Boolean couponApplied = false, autoCouponApplied = false, manualCouponApplied = false, couponRefused = false;
	/**
	 * Static, so it outlives this screen. A non-empty value is copied into the coupon field in
	 * onCreate and makes applyPendingCoupon send that field's text.
	 */
	public static String couponCode = "";
	/**
	 * Set when rates arrive after a coupon request has been sent but before its answer. The answer
	 * (onCouponApplied, or CouponApplyErrorCallback for a refused code) then selects rate 0 and
	 * clears it.
	 */
	private boolean pendingShippingRateSelection = false;

	/**
	 * Hands this screen to ShippingRateClickListener.
	 */
	static class ShippingRateOwner {
		final OrderSummaryActivity orderSummary;

		ShippingRateOwner(OrderSummaryActivity orderSummary) {
			this.orderSummary = orderSummary;
		}
	}
	public OrderSummaryActivity() {
	}
	/**
	 * Binds the views, tints the buttons and wires the address, coupon and payment listeners. It
	 * ends with loadOrderSummary, which starts the network flow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		b(LanguageManager.getCurrentLanguage());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_summary);
		FrameLayout addressLayout = findViewById(R.id.shipping_address_layout);
		changeAddressLayout = findViewById(R.id.change_address_layout);
		changeAddressTextView = findViewById(R.id.change_address_textview);
		completeOrderButton = findViewById(R.id.complete_order_button);
		orderedItemsListView = findViewById(R.id.ordered_items_listview);
		totalPriceTextView = findViewById(R.id.total_price_textview);
		 addressHeadingTextView = findViewById(R.id.address_heading_text);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = inflater.inflate(R.layout.template_progress_popup, null,
				false);
		FontTextView loadingTextView = toastView.findViewById(R.id.loading_textview);
		couponEditText = findViewById(R.id.coupon_edittext);
		couponButton = findViewById(R.id.coupon_button);
		couponButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
		priceBreakupCardView = findViewById(R.id.price_breakup_cardview);
		shippingRatesListView = findViewById(R.id.shipping_rates_listview);
		LinearLayout shippingRatesLayout = findViewById(R.id.shipping_rates_layout);
		shippingRatesCardView = findViewById(R.id.shipping_rates_cardview);
		LinearLayout couponEditorLayout = findViewById(R.id.coupon_code_editor_layout);

		DatabaseHelper db = new DatabaseHelper(this);
		snowfallView = findViewById(R.id.snowfall_view);
		couponEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
		couponButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
		// The field is prefilled because applyTypedCoupon reads the code from the field, not from
		// couponCode.
		try {
			if (couponCode != null && couponCode.length() > 0) {
				couponEditText.setText(couponCode);
				couponEditText.setTypeface(AppConstants.TYPEFACE_DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (FeatureFlags.christmasEnabled)
		{
			snowfallView.setVisibility(View.VISIBLE);
		} else {
			snowfallView.setVisibility(View.GONE);
		}
		// The cast fails if a background is not a GradientDrawable, and parseColor throws on a
		// malformed colour string. Either way the buttons keep their default look and the screen
		// still loads.
		try {
			GradientDrawable shape = (GradientDrawable) completeOrderButton.getBackground();
			shape.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
			shape = (GradientDrawable) couponButton.getBackground();
			shape.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		AppUtils.setupToolbar(this);

		// Request code 1 is the one onActivityResult checks to pick up a changed address.
		changeAddressLayout.setOnClickListener(v -> {
			Intent myAddresses = new Intent(OrderSummaryActivity.this, MyAddressActivity.class);
			myAddresses.putExtra("source","order_summary");
			startActivityForResult(myAddresses, 1);
		});
		couponButton.setOnClickListener(view -> onApplyCouponClicked());
		completeOrderButton.setOnClickListener(view -> onCompleteOrderClicked());
		loadOrderSummary();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Tracked on every resume, not just on creation.
		AnalyticsHelper.trackScreen("Order Summary", this);
	}

	public void onApplyCouponClicked()
	{
		// Without a connection the dialog is given the action "Coupon", which onRetry maps back to
		// this method.
		if (AppUtils.hasNetworkConnection(this)) {
			applyTypedCoupon();
		} else {
			AppUtils.showNoInternetDialog(this, this, "Coupon");
		}

	}

	public void onCompleteOrderClicked()
	{
		if(AppUtils.hasNetworkConnection(this))
		{
			// Shopify orders go to the web checkout and other platforms to the payment-service
			// post. Tracking follows either way, even when startWebCheckout returns without
			// opening anything.
			try {
				// Trigger payment system  checkout
				if (AppConstants.STORE_PLATFORM.equals("Shopify"))
				{
					startWebCheckout();
				} else
				{
					submitOrderToPaymentSystem();
				}
				if (FeatureFlags.multiVendorCheckoutEnabled)
				{
					AnalyticsHelper.trackCheckout(currentOrder, 3, this);
				}
				else
				{
					AnalyticsHelper.trackCheckout(currentOrder, 2, this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			AppUtils.showNoInternetDialog(this, this, "Payment");
		}
	}

	/**
	 * Shows or hides the coupon card according to HIDE_COUPONCODE_BOX. A lookup failure is caught,
	 * and the card is left as it was.
	 */
	void updateCouponVisibility()
	{
		try {
			CardView couponView = findViewById(R.id.couponcode_cardview);
			if(AppConstants.HIDE_COUPONCODE_BOX)
			{
				couponView.setVisibility(View.GONE);
			}
			else
			{
				couponView.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Called after the checkout answer and after each rate answer, whether it succeeded or failed.
	 * The first call sends the saved code, or the configured auto coupon when no code is saved.
	 * Once a code has gone out, couponApplied makes later calls do nothing; the auto branch sets
	 * that flag inside applyOrRemoveCoupon.
	 */
	private void applyPendingCoupon()
	{
		try {
			if (couponCode.length()>0 && couponApplied == false)
			{
				couponApplied=true;
				applyTypedCoupon();
			}
			else if (couponApplied == false && FeatureFlags.autoApplyCouponEnabled)
			{
				applyAutoCoupon();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * A disabled field means a coupon is on the order, since showCouponRemovedState disables it.
	 * The same button then sends an empty code, which applyOrRemoveCoupon treats as a removal.
	 */
	private void applyTypedCoupon() {
		if (couponEditText.isEnabled())
		{
			applyCoupon(couponEditText.getText().toString());
		} else
		{
			applyCoupon("");
		}

	}
	/**
	 * Reloads currentOrder from FeatureFlags and fills the screen. Only the Shopify path creates a
	 * checkout, and the coupon and rate requests come with it.
	 */
	void loadOrderSummary()
	{
		if (AppUtils.hasNetworkConnection(this)) {
			try {
				currentOrder = FeatureFlags.getCurrentOrder();
				updateCouponVisibility();
				populateShippingAddress();
				updateOrderView();
				if (AppConstants.STORE_PLATFORM.equals("Shopify"))
				{
					initiateShopifyCheckout();
				}
				// Pickup orders hide the change link and drop the listener set in onCreate, so the
				// address cannot be changed.
				if (currentOrder.storePickup)
				{
					changeAddressTextView.setVisibility(View.GONE);
					changeAddressLayout.setOnClickListener(null);
				}
				else
				{
					changeAddressTextView.setTextColor(Color.parseColor(AppConstants.ACCENT_COLOR));
					changeAddressTextView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			AppUtils.showNoInternetDialog(this, this, "LoadEveryThing");
		}
	}
	/**
	 * Reads the auto_coupon object from the add-on config. If success_message or coupon_code is
	 * missing, the exception is caught and no coupon is sent. The message is kept for
	 * showAutoCouponMessage.
	 */
	private void applyAutoCoupon() {
		try {
			if (FeatureFlags.addonConfigJson.has("auto_coupon")) {
				JSONObject autoCoupon = FeatureFlags.addonConfigJson.getJSONObject("auto_coupon");
				autoCouponSuccessMessage = autoCoupon.getString("success_message");
				String code = autoCoupon.getString("coupon_code");
				applyOrRemoveCoupon(code,true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Puts the coupon controls back in their apply state after a removal: apply title, buy colour,
	 * full opacity and an enabled field.
	 */
	private void showCouponAppliedState() {
		couponButton.setText(getResources().getString(R.string.apply_button_title));
		couponButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
		couponEditText.setAlpha(1.0f);
		try {
			GradientDrawable shape = (GradientDrawable) couponButton.getBackground();
			shape.setColor(Color.parseColor(AppConstants.BUY_BUTTON_COLOR));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		couponEditText.setEnabled(true);
	}

	/**
	 * Puts the controls in their remove state after a typed coupon is applied: remove title, grey
	 * button, and a dimmed, disabled field. The disabled field makes the next tap remove the
	 * coupon.
	 */
	private void showCouponRemovedState() {
		couponButton.setText(getResources().getString(R.string.remove_button_title));
		couponButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
		couponEditText.setAlpha(0.5f);
		try {
			GradientDrawable shape = (GradientDrawable) couponButton.getBackground();
			shape.setColor(Color.parseColor("#474747"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		couponEditText.setEnabled(false);
	}

	String autoCouponSuccessMessage = "";
	/**
	 * Banner text is chosen in this order: the translated key, then the config message from
	 * applyAutoCoupon, then the bundled string. The first two are rendered as HTML by
	 * Html.fromHtml.
	 */
	private void showAutoCouponMessage() {
		try {
			CardView autoCouponView = findViewById(R.id.auto_couponcode_cardview);
			FontTextView autoCouponTextView = findViewById(R.id.auto_coupon_success_textview);
			if (autoCouponApplied) {
				autoCouponView.setVisibility(View.VISIBLE);
				String translatedString = LanguageManager.translate("static_key_auto_coupon_success_message");
				if (translatedString.length() > 0)
				{
					autoCouponTextView.setText(Html.fromHtml(translatedString), TextView.BufferType.SPANNABLE);
				} else if (autoCouponSuccessMessage.length() > 0)
				{
					autoCouponTextView.setText(Html.fromHtml(autoCouponSuccessMessage), TextView.BufferType.SPANNABLE);
				}
				else {
					autoCouponTextView.setText(getResources().getString(R.string.autocoupon_success_message));
				}
			} else {
				autoCouponView.setVisibility(View.GONE);
				autoCouponTextView.setText("");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the calling thread. If no dialog was ever shown, progressDialog is null, and the
	 * exception is caught.
	 */
	private void dismissProgressDialog() {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts the check to the main looper, so network callbacks can call it. It closes whatever
	 * dialog progressDialog refers to when the post runs.
	 */
	final void dismissProgressDialogOnMain() {
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	/**
	 * Opens the stored checkout URL in BrowserActivity; an empty URL returns silently. The
	 * extended URL is written back to currentOrder, and the contains check stops the locale
	 * parameter from being added twice.
	 */
	private void startWebCheckout() {
		try {
			if (currentOrder != null) {
				if (currentOrder.shopifyCheckoutURL.length() == 0) {
					return;
				}
				if (FeatureFlags.webAppleGooglePayEnabled) {
					// Joins with "&" when a query already exists. For example, a URL without "?"
					// becomes URL?step=contact_information and then gets &locale= plus the current
					// language.
					if (currentOrder.shopifyCheckoutURL.contains("?")) {
						currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + "&step=contact_information";
					} else {
						currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + "?step=contact_information";
					}
				}
				String locale = "&locale=" + LanguageManager.getCurrentLanguage();
				if (!currentOrder.shopifyCheckoutURL.contains(locale)) {
					currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + locale;
				}
				Intent browserIntent = new Intent(OrderSummaryActivity.this, BrowserActivity.class);
				browserIntent.putExtra("url", currentOrder.shopifyCheckoutURL);
				browserIntent.putExtra("screenName", LanguageManager.translateOrDefault("static_key_complete_payment_text", getResources().getString(R.string.payment_method_title)));
				startActivity(browserIntent);
			} else {
				// With no order, a popup asks the user to try later, and confirming it clears the
				// coupon field.
				try {
					PopupDialogs dialogBox = new PopupDialogs();
					dialogBox.showBasicPopup(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.try_payment_later_msg));
					dialogBox.setCallback(new PopupDialogs.PopupCallback() {
						@Override
						public void onConfirm() {
							couponEditText.setText("");
						}

						@Override
						public void onCancel() {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces currentOrder with FeatureFlags' order and builds a JSON body from the user, totals,
	 * shipping address and each ordered item, then posts it. A success answer lists the returned
	 * gateways in a dialog. Any other answer, or an error, shows a popup whose confirm closes the
	 * screen.
	 */
	private void submitOrderToPaymentSystem() {
		try {

			showProgressPopup();
			currentOrder = FeatureFlags.getCurrentOrder();
			Address shipping = currentOrder.getShippingAddress();

			JSONObject obj = new JSONObject();
			obj.put("appid", AppConstants.APP_ID);
			obj.put("merchant_name", AppConstants.APP_NAME);

			obj.put("customer_id", UserSession.getCurrentUser().id);
			obj.put("order_amount", String.valueOf(currentOrder.getTotalPrice()));
			obj.put("currency", "INR");
			obj.put("platform", AppConstants.STORE_PLATFORM);
			obj.put("tax", "12.2");
			obj.put("pre_tax", 5);
			obj.put("referrer", "dude");
			obj.put("country", shipping.getCountry());
			obj.put("tags", "test");
			obj.put("phone_number", shipping.getPhone());
			obj.put("name", UserSession.getCurrentUser().name);
			obj.put("email", UserSession.getCurrentUser().email);
			obj.put("lastname", shipping.getName());
			obj.put("domain", AppConstants.STORE_URL);
			obj.put("item_count", currentOrder.getOrderedItems().size());
			JSONObject addresses = new JSONObject();
			addresses.put("address_1", shipping.getAddress1());
			addresses.put("address_2", shipping.getAddress2());
			addresses.put("city", shipping.getCity());
			addresses.put("country", shipping.getCountry());
			addresses.put("state", shipping.getState());
			addresses.put("zip", shipping.getZipcode());
			obj.put("address", addresses);
			JSONArray proarr = new JSONArray();
			// A JSONException on one field leaves that item's object with the fields put so far,
			// and the object is still added.
			for (Product2 item : currentOrder.getOrderedItems()) {
				JSONObject prod = new JSONObject();
				try {
					prod.put("product_id", item.getProductID());
					prod.put("quantity", item.getQuantity());
					prod.put("price", String.valueOf(item.getSellingPrice()));
					prod.put("sku", item.getSku());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				proarr.put(prod);
			}
			obj.put("items", proarr);
			obj.toString();
			String url = "https://payments.example/pushorder";
			ApiCallback<JSONObject> callBack = new ApiCallback<JSONObject>() {
				@Override
				@SuppressLint("NewApi")
				public void onSuccess(JSONObject obj) {
					dismissProgressDialog();
					String msg = null;
					try {
						// A missing status leaves msg null, which fails the equals check and leads
						// to the failure popup.
						msg = obj.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if ("success".equals(msg)) {
						try {

							gateways = new ArrayList<>();

							String paymentid = obj.getString("orderid");
							String gateway = obj.getString("base_gateway_url");
							// The returned order id is stored on the shared order in FeatureFlags.
							FeatureFlags.getCurrentOrder().setOrderID(paymentid);
							JSONArray gate = obj.getJSONArray("gateways");
							// A gateway entry missing its name, path or logo is skipped. The base
							// URL and order id are shared by every gateway built.
							for (int i = 0; i < gate.length(); i++) {
								try {
									String gateName = gate.getJSONObject(i).getString("gateway_name");
									gatewayPath = gate.getJSONObject(i).getString("gateway_path");
									String gatelogo = gate.getJSONObject(i).getString("gateway_logo");
									gateways.add(new PaymentGateway(gateName, gatewayPath, gatelogo, gateway, paymentid));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							final Dialog dialog = new Dialog(OrderSummaryActivity.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.gateway_dialog);
							ListView listView = dialog.findViewById(R.id.gateway_list);
							ImageView close_icon = dialog.findViewById(R.id.close_icon);
							gatewayAdapter = new GatewayAdapter(OrderSummaryActivity.this, gateways);
							listView.setAdapter(gatewayAdapter);
							dialog.show();
							close_icon.setOnClickListener(v -> dialog.dismiss());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						dismissProgressDialog();
						PopupDialogs dialogBox = new PopupDialogs();
						dialogBox.showBasicPopup(OrderSummaryActivity.this,getResources().getString(R.string.title_message_text), getResources().getString(R.string.payment_response_failed_msg));
						dialogBox.setCallback(new PopupDialogs.PopupCallback() {
							@Override
							public void onConfirm() {
								finish();
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
				@Override
				public void onError(String response) {
					dismissProgressDialog();

					PopupDialogs dialogBox = new PopupDialogs();
					dialogBox.showBasicPopup(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.payment_response_failed_msg));
					dialogBox.setCallback(new PopupDialogs.PopupCallback() {
						@Override
						public void onConfirm() {
							finish();
						}

						@Override
						public void onCancel() {
						}
					});
				}
			};
			ApiClient.post(url, obj, callBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fetches rates for the checkout and then hands control to the coupon step. If rates are
	 * disabled, the list is empty or the request fails, applyPendingCoupon runs directly.
	 * Otherwise the list is shown and the first rate is chosen at once or after the coupon answer.
	 */
	private void fetchShippingRates()
	{
		try {
			if (AppConstants.DISABLE_SHIPPING_RATES)
			{
				applyPendingCoupon();
				return;
			}
			//check if shipping rates are available for given address
			Log.d("shippingrate", "fetch shipping rate called");
			ShippingRates.fetchShippingRates(currentOrder.checkoutID, new ApiCallback<List<ShippingOption>>() {
				@Override
				public void onSuccess(List<ShippingOption> result) {

					// Stored on currentOrder. The coupon answers copy this list onto the orders
					// that replace it.
					currentOrder.shippingRates = result;
					if (currentOrder.shippingRates.size() == 0)
					{
						Log.d("shippingrate", "list empty in callback");
						applyPendingCoupon();
						return;
					}
					Log.d("shippingrate", "success");
					// Trace with a saved code. The checkout answer has already sent the coupon, so
					// couponApplied is true. If the rates land first, selection is deferred, and
					// onCouponApplied later calls selectPendingShippingRate. That rate answer then
					// calls applyPendingCoupon, which does nothing by then.
					new Handler(Looper.getMainLooper()).post(() -> {
						shippingRatesCardView.setVisibility(View.VISIBLE);
						shippingRatesAdapter = new ShippingRatesAdapter(OrderSummaryActivity.this, currentOrder.shippingRates);
						shippingRatesListView.setAdapter(shippingRatesAdapter);
						AppUtils.fitListViewHeight(shippingRatesListView);
						// couponApplied without manualCouponApplied or couponRefused means a coupon
						// request is out and unanswered. Rate selection waits for it.
						if (couponApplied)
						{
							if (manualCouponApplied || couponRefused)
							{
								selectShippingRate(0);
							} else
							{
								pendingShippingRateSelection = true;
							}
						} else
						{
							selectShippingRate(0);
						}

						shippingRatesListView.setOnItemClickListener(new ShippingRateClickListener(new ShippingRateOwner(OrderSummaryActivity.this)));
					});
				}
				@Override
				public void onError(String errorMessage) {
					// The coupon step still runs when the rate request fails, so a saved or auto
					// coupon is not lost.
					applyPendingCoupon();
					Log.e("shippingrate", errorMessage);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Works like showProgress without a message, and the new dialog replaces progressDialog.
	 */
	private void showProgressPopup()
	{
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastView = inflater.inflate(R.layout.template_progress_popup, null,
					false);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					this, R.style.MyDialogTheme);
			dialogBuilder.setView(toastView);
			dialogBuilder.setCancelable(false);
			progressDialog = dialogBuilder.create();

			progressDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Fills the address card from the order's shipping address. The name falls back to the
	 * company, and the name row hides if both are empty. Visibilities are reset each time because
	 * onActivityResult refills the card for a new address.
	 */
	void populateShippingAddress()
	{
		try {
			Address shipping = currentOrder.getShippingAddress();
			Address currentAddress = currentOrder.getShippingAddress();
			currentAddress.setCountryCode("IN");
			TextView name,address1, address2, city, state, countrytext, phone, pincode;

			name = findViewById(R.id.name_textview);
			address1 = findViewById(R.id.address1_textview);
			address2 = findViewById(R.id.address2_textview);
			city = findViewById(R.id.city_textview);
			state = findViewById(R.id.state_textview);
			countrytext = findViewById(R.id.country_textview);
			phone = findViewById(R.id.phonenumber_textview);
			pincode = findViewById(R.id.pincode_textview);

			name.setVisibility(View.VISIBLE);
			if (shipping.getName().isEmpty()) {
				if (!shipping.getCompany().isEmpty()) {
					name.setText(shipping.getCompany());
				} else {
					name.setVisibility(View.GONE);
				}
			} else {
				name.setText(shipping.getName());
			}

			address1.setText(shipping.getAddress1());
			address2.setText(shipping.getAddress2());
			city.setText(shipping.getCity());
			state.setText(shipping.getState());
			countrytext.setText(shipping.getCountry());
			// The phone row gets the label prefix even when the number is empty, and the check
			// below then hides it.
			phone.setText(getResources().getString(R.string.phone_string_text) + shipping.getPhone());
			pincode.setText(shipping.getZipcode().toString());

			if (shipping.getPhone().length() == 0) {
				phone.setVisibility(View.GONE);
			} else {
				phone.setVisibility(View.VISIBLE);
			}

			// Shown again for an address that has one, as the summary's address can be changed.
			address2.setVisibility(shipping.getAddress2().length() == 0 ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds the item list, heading, total and pay button from currentOrder, then refreshes the
	 * price breakup. Called after every rate change and coupon change.
	 */
	void updateOrderView()
	{
		try {
			OrderedItemsAdapter adapter = new OrderedItemsAdapter(this);
			adapter.setItems(currentOrder.getOrderedItems());
			orderedItemsListView.setAdapter(adapter);
			AppUtils.fitListViewHeight(orderedItemsListView);
			if (currentOrder.storePickup) {
				addressHeadingTextView.setText(getResources().getString(R.string.pickup_address_text));
			} else {
				addressHeadingTextView.setText(getResources().getString(R.string.delivery_address_text));
			}
			currentOrder.setTotalPrice(currentOrder.getTotalPrice() + 0.00f);
			totalPriceTextView.setText(PriceFormatter.formatPrice(currentOrder.getTotalPrice()));
			String priceString = LanguageManager.translateOrDefault("static_key_make_payment_text", getResources().getString(R.string.make_payment_text));
			// The button reads the translated pay label, a dash and the formatted total.
			completeOrderButton.setText(priceString + " - " + PriceFormatter.formatPrice(currentOrder.getTotalPrice()));
			completeOrderButton.setTypeface(AppConstants.TYPEFACE_DEFAULT);
			updatePriceBreakupValues();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets the breakup labels, using translations that fall back to bundled strings. A non-zero
	 * discount without a manual coupon gets the automatic-discount label; otherwise the coupon
	 * label is used. On any failure the card is hidden.
	 */
	void fillPriceBreakup()
	{
		try {
			FontTextView priceBreakupTitleTextView, cartTotalTextView, shippingCostTitleTextView, taxesTitleTextView, totalFinalPayableTextView;
			priceBreakupTitleTextView = findViewById(R.id.price_breakup_title_textview);
			FontTextView discountTitleTextView = findViewById(R.id.price_breakup_discount_textview);
			FontTextView discountTitleTextView2 = findViewById(R.id.price_breakup_auto_discount_textview);
			cartTotalTextView = findViewById(R.id.price_breakup_cart_total_text);
			shippingCostTitleTextView = findViewById(R.id.price_breakup_shipping_rate_text);
			totalFinalPayableTextView = findViewById(R.id.price_breakup_final_payable_text);
			taxesTitleTextView = findViewById(R.id.price_breakup_tax_textview);

			priceBreakupTitleTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_title", getResources().getString(R.string.price_breakup_text)));
			cartTotalTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_cart_price", getResources().getString(R.string.cart_total_text)));
			discountTitleTextView2.setText(LanguageManager.translateOrDefault("static_key_price_breakup_auto_discount", getResources().getString(R.string.auto_discount_text)));
			shippingCostTitleTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_shipping_charges", getResources().getString(R.string.shipping_cost_text)));
			totalFinalPayableTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_final_price", getResources().getString(R.string.final_payable_text)));


			if (!manualCouponApplied && currentOrder.couponDiscount != 0)
			{
				discountTitleTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_auto_discount", getResources().getString(R.string.auto_discount_text)));
			} else {
				discountTitleTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_coupon_discount", getResources().getString(R.string.coupon_discount_text)));
			}
			if (currentOrder.inclusiveTax) {
				taxesTitleTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_tax_inclusive",getResources().getString(R.string.estimated_tax_text)));
			} else {
				taxesTitleTextView.setText(LanguageManager.translateOrDefault("static_key_price_breakup_tax_exclusive",getResources().getString(R.string.estimated_tax_text)));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			priceBreakupCardView.setVisibility(View.GONE);
		}
	}
	/**
	 * Creates the checkout for currentOrder behind a progress dialog, and on success the answer
	 * replaces currentOrder. The pending coupon is sent before the rates are fetched, so
	 * couponApplied is already set when the rates arrive and selection can wait for the coupon.
	 * Errors show a popup that closes the screen, with "generic" mapped to a bundled message.
	 */
	void initiateShopifyCheckout()
	{
		ApiCallback<Order> callback = null;
		showProgress(getResources().getString(R.string.initiate_checkoutdetails_text));
		callback = new ApiCallback<Order>() {
			@Override
			public void onSuccess(Order result) {
				OrderSummaryActivity.this.currentOrder = result;

				updatePriceBreakupValues();

				applyPendingCoupon();

				fetchShippingRates();
				dismissProgressDialogOnMain();
			}

			@Override
			public void onError(String errorMessage) {
				new Handler(Looper.getMainLooper()).post(() -> {
					try {
						String msg=errorMessage;
						if(errorMessage.equals("generic"))
						{
							msg = getResources().getString(R.string.generic_create_order_error_message);
						}
						showErrorDialog(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});

				Log.e("Shopify Checkout Error", errorMessage);
				dismissProgressDialogOnMain();
			}
		};
		CheckoutApi.createCheckout(currentOrder, callback);
	}
	/**
	 * Works out the discount as whatever the totals leave over. With exclusive tax, cart 1000 +
	 * shipping 50 + tax 90 − total 990 gives 150. With inclusive tax the tax term is dropped, so
	 * cart 1000 + shipping 50 − total 950 gives 100. A negative result is clamped to 0, and a zero
	 * cartTotal skips the update.
	 */
	void updatePriceBreakupValues()
	{
		try {
			if (currentOrder.cartTotal == 0)
				return;

			new Handler(Looper.getMainLooper()).post(() -> {
				FrameLayout shippingRateLayout, autoDiscountLayout;
				TextView cartTotalValueTextView, discountValueTextView, shipingRateTextView,
						autoDiscountTextView;
				TextView taxView;
				TextView totalFinalPayableTextView;

				shippingRateLayout = findViewById(R.id.price_breakup_shipping_rate_layout);
				autoDiscountLayout = findViewById(R.id.price_breakup_auto_discount_layout);
				cartTotalValueTextView = findViewById(R.id.price_breakup_value_cart_total_text);
				discountValueTextView = findViewById(R.id.price_breakup_value_discount_textview);
				autoDiscountTextView = findViewById(R.id.price_breakup_value_auto_discount_text);
				totalFinalPayableTextView = findViewById(R.id.price_breakup_value_final_payable_text);
				taxView = findViewById(R.id.price_breakup_value_tax_textview);
				shipingRateTextView = findViewById(R.id.price_breakup_value_shipping_rate_text);

				if (currentOrder.inclusiveTax)
				{
					currentOrder.couponDiscount = currentOrder.cartTotal + currentOrder.shippingRate - currentOrder.totalPrice;
				} else
				{
					currentOrder.couponDiscount = currentOrder.cartTotal + currentOrder.shippingRate + currentOrder.tax - currentOrder.totalPrice;
				}

				if (currentOrder.couponDiscount < 0)
				{
					currentOrder.couponDiscount = 0.0f;
				}
				cartTotalValueTextView.setText(PriceFormatter.formatPrice(currentOrder.cartTotal));
				discountValueTextView.setText(String.format("- %s", PriceFormatter.formatPrice(currentOrder.couponDiscount)));

				totalFinalPayableTextView.setText(PriceFormatter.formatPrice(currentOrder.totalPrice));
				taxView.setText(PriceFormatter.formatPrice(currentOrder.tax));
				// Called after couponDiscount is set, because the discount label it picks depends
				// on that value.
				fillPriceBreakup();
				// A shipping rate of zero or less hides the shipping row.
				if (currentOrder.shippingRate > 0) {
					shipingRateTextView.setText(PriceFormatter.formatPrice(currentOrder.shippingRate));
					shippingRateLayout.setVisibility(View.VISIBLE);
				} else {
					shippingRateLayout.setVisibility(View.GONE);
				}
				priceBreakupCardView.setVisibility(View.VISIBLE);
			});
		} catch (Exception e) {
			e.printStackTrace();
			priceBreakupCardView.setVisibility(View.GONE);
		}
	}
	/**
	 * Handles the address picker opened with request code 1. A changed address is copied from
	 * FeatureFlags' order and redrawn, and on Shopify the checkout is created again so that rates
	 * and totals follow the new address. couponApplied stays set, so that rerun sends no coupon.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				try {
					Boolean isChanged = data.getBooleanExtra("address_changed", false);
					if (isChanged)
					{
						currentOrder.shippingAddress = FeatureFlags.getCurrentOrder().shippingAddress;
						populateShippingAddress();
						if (AppConstants.STORE_PLATFORM.equals("Shopify"))
						{
							initiateShopifyCheckout();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Confirming closes the screen; cancelling leaves it open.
	 */
	private void showErrorDialog(String message)
	{
		PopupDialogs dialogBox = new PopupDialogs();
		dialogBox.showBasicPopup(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), message);
		dialogBox.setCallback(new PopupDialogs.PopupCallback() {
			@Override
			public void onConfirm() {
				finish();
			}

			@Override
			public void onCancel() {
			}
		});
	}
	/**
	 * Records the index, then asks the checkout to use that option's handle. On success the
	 * returned order keeps the old customAttributes and takes the chosen option's price from its
	 * own rate list. The main thread then closes the dialog, runs the coupon step and redraws. A
	 * failure still runs the coupon step.
	 */
	void selectShippingRate(int index)
	{
		selectedShippingRateIndex = index;
		if (AppUtils.hasNetworkConnection(this)) {

			// The index is read from the current rate list; callers pass 0 or the stored index.
			List<ShippingOption> options = currentOrder.shippingRates;
			String handle = options.get(index).handle;
			ApiCallback<Order> callback = new ApiCallback<Order>() {
				@Override
				public void onSuccess(Order result) {
					Order oldOrder = OrderSummaryActivity.this.currentOrder;
					result.customAttributes = oldOrder.customAttributes;
					OrderSummaryActivity.this.currentOrder = result;
					currentOrder.shippingRate = currentOrder.shippingRates.get(index).price;
					new Handler(Looper.getMainLooper()).post(() -> {
						dismissProgressDialog();
						applyPendingCoupon();
						updateOrderView();
					});
				}

				@Override
				public void onError(String errorMessage) {
					applyPendingCoupon();
					Log.e("error", errorMessage);
					dismissProgressDialogOnMain();
				}
			};
			CheckoutApi.updateShippingLine(currentOrder.checkoutID, options, handle, callback);
		} else {
			AppUtils.showNoInternetDialog(this, this, "UpdateCheckout");
		}
	}
	/**
	 * Builds a non-cancellable dialog with the given text and stores it in progressDialog,
	 * replacing any earlier reference.
	 */
	final void showProgress(String message)
	{
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastView = inflater.inflate(R.layout.template_progress_popup, null,
					false);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					this, R.style.MyDialogTheme);
			FontTextView loadingTextView = toastView.findViewById(R.id.loading_textview);
			loadingTextView.setText(message);
			dialogBuilder.setView(toastView);
			dialogBuilder.setCancelable(false);
			progressDialog = dialogBuilder.create();

			progressDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void applyCoupon(String code) {
		applyOrRemoveCoupon(code, false);
	}
	/**
	 * A non-empty code is applied. Typed codes get a progress dialog, while an auto code sets
	 * couponApplied instead and stays silent. The answer goes to CouponApplyCallback, which falls
	 * back to a gift card. An empty code removes the discount.
	 */
	private void applyOrRemoveCoupon(String code, boolean isAutoCoupon)
	{
		try {
			if (code.length() > 0)
			{
				if (!isAutoCoupon)
					showProgress(getResources().getString(R.string.coupon_applying_loading_text));
				else {
					couponApplied = true;
				}
				CheckoutApi.applyDiscountCode(code, currentOrder, new CouponApplyCallback(this, isAutoCoupon, code));
			}
			else
			{
				showProgress(getResources().getString(R.string.coupon_removing_loading_text));
				CheckoutApi.removeDiscountCode(currentOrder, new ApiCallback<Order>() {
					@Override
					public void onSuccess(Order updatedOrder) {
						try {
							dismissProgressDialog();
							// The removal answer takes over the rate list and custom attributes of
							// the order it replaces.
							updatedOrder.shippingRates = currentOrder.shippingRates;
							Order oldOrder = OrderSummaryActivity.this.currentOrder;
							updatedOrder.customAttributes = oldOrder.customAttributes;
							OrderSummaryActivity.this.currentOrder = updatedOrder;
							// Cleared so that fillPriceBreakup labels any remaining discount as
							// automatic.
							manualCouponApplied = false;
							new Handler(Looper.getMainLooper()).post(() -> {
								updateOrderView();
								// A removal also ends the auto-coupon banner and puts the controls
								// back in their apply state.
								if (autoCouponApplied) {
									autoCouponApplied = false;
									showAutoCouponMessage();
								}
								showCouponAppliedState();
								Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.coupon_remove_success_message), Toast.LENGTH_SHORT).show();
							});
							dismissProgressDialogOnMain();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					@Override
					public void onError(String errorMessage) {
						new Handler(Looper.getMainLooper()).post(() -> {
							// An invalid_coupon answer maps to a bundled message; any other error
							// text is shown as received.
							if (errorMessage.equals("invalid_coupon") && !isAutoCoupon) {
								Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.invalid_coupon_remove_message), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OrderSummaryActivity.this, errorMessage, Toast.LENGTH_LONG).show();
							}
						});
						dismissProgressDialogOnMain();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached from CouponApplyCallback or CouponApplyErrorCallback once a discount or gift card is
	 * applied. The answer replaces currentOrder, keeping the rates and attributes, and
	 * manualCouponApplied is set even for an auto coupon. Auto codes show the banner; typed codes
	 * hide it, switch the controls to the remove state and show a toast. Last, any rate selection
	 * deferred in fetchShippingRates is run.
	 */
	void onCouponApplied(Order updatedOrder, boolean isAutoCoupon)
	{
		try {
			dismissProgressDialog();
			updatedOrder.shippingRates = currentOrder.shippingRates;
			Order oldOrder = OrderSummaryActivity.this.currentOrder;
			updatedOrder.customAttributes = oldOrder.customAttributes;
			currentOrder = updatedOrder;
			manualCouponApplied = true;
			new Handler(Looper.getMainLooper()).post(() -> {
				updateOrderView();
				if (isAutoCoupon) {
					autoCouponApplied = true;
					showAutoCouponMessage();
				} else {
					if (autoCouponApplied)
					{
						autoCouponApplied = false;
						showAutoCouponMessage();
					}
					showCouponRemovedState();
					Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.coupon_success_message), Toast.LENGTH_SHORT).show();
				}
			});
			dismissProgressDialogOnMain();
			selectPendingShippingRate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Finishes the rate selection deferred in fetchShippingRates, once the coupon is applied or
	 * refused. The flag is cleared first so it runs once.
	 */
	void selectPendingShippingRate()
	{
		if (pendingShippingRateSelection)
		{
			pendingShippingRateSelection = false;
			selectShippingRate(0);
		}
	}
	/**
	 * Maps the action names given to showNoInternetDialog back to the call that failed.
	 * UpdateCheckout retries the stored rate index, and any other name does nothing.
	 */
	@Override
	public void onRetry(String action) {
		if (action.equals("Coupon"))
		{
			onApplyCouponClicked();
		} else if (action.equals("Payment"))
		{
			onCompleteOrderClicked();
		} else if(action.equals("UpdateCheckout"))
		{
			selectShippingRate(selectedShippingRateIndex);
		} else if (action.equals("LoadEveryThing"))
		{
			loadOrderSummary();
		}
	}
}
