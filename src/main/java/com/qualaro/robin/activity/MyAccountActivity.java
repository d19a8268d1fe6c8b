/*
 * Shows the signed-in user's profile, latest order and default address, with entry points to
 * orders, rewards, addresses and logout. onCreate binds views, applies visuals driven by
 * FeatureFlags and AppConstants, and wires click handlers once. onResume refreshes the data each
 * time the screen returns, but only when UserSession has a current user. updateUserInfo fills the
 * profile and address views from the session user and asks ApiClient for the orders; the callback
 * stores them on the user and passes them to showLatestOrder. Offline, a retry dialog appears
 * instead, and onRetry runs updateUserInfo again.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import c.c.a.e_2;
import c.c.a.t.f_2;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.UserSession;
import app.core.data.prefs.PrefsStore;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

public class MyAccountActivity extends LocalizationActivity implements AppUtils.RetryCallback {
    FontTextView userNameView;
    FontTextView userPhoneView;
    FontTextView emailView;
    FontTextView orderStatusView;
    FontTextView orderIdView;
    FontTextView address1View;
    FontTextView address2View;
    FontTextView cityView;
    FontTextView stateView;
    FontTextView pincodeView;
    FontTextView countryView;
    FontTextView customerNameView;
    FontTextView phoneNumberView;
    LinearLayout addressLayout;
    LinearLayout logoutLayout;
    LinearLayout ordersLayout;
    LinearLayout recentOrderContainer;
    LinearLayout userDetailsLayout;
    LinearLayout defaultAddressLayout;
    LinearLayout addNewAddressLayout;
    LinearLayout rewardsLayout;
    ImageView storeLogoView;
    SnowfallView snowfallView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        String locale = LanguageManager.getCurrentLanguage();
        // b is called with the current language before super.onCreate, so it comes before the
        // layout is set.
        b(locale);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        userDetailsLayout = (LinearLayout) findViewById(R.id.userdetails_layout);

        recentOrderContainer = (LinearLayout) findViewById(R.id.recent_order_container);
        defaultAddressLayout = (LinearLayout) findViewById(R.id.default_address_layout);
        addNewAddressLayout = (LinearLayout) findViewById(R.id.addnew_address_layout);
        logoutLayout = (LinearLayout) findViewById(R.id.logout_layout);
        rewardsLayout = (LinearLayout) findViewById(R.id.rewards_layout);

        userNameView = (FontTextView) findViewById(R.id.user_name);
        phoneNumberView = (FontTextView)findViewById(R.id.tvPhoneNumber);
        userPhoneView = (FontTextView) findViewById(R.id.user_phone);
        emailView = (FontTextView) findViewById(R.id.email);


        ordersLayout = (LinearLayout) findViewById(R.id.orders_layout);
        orderStatusView = (FontTextView) findViewById(R.id.order_status);
        orderIdView = (FontTextView) findViewById(R.id.order_id);

        addressLayout = (LinearLayout) findViewById(R.id.address_layout);
        address1View = (FontTextView) findViewById(R.id.tv_address1);
        customerNameView = (FontTextView) findViewById(R.id.tv_customername);
        address2View = (FontTextView) findViewById(R.id.tv_address2);
        cityView = (FontTextView) findViewById(R.id.tv_city);
        stateView = (FontTextView) findViewById(R.id.tv_state);
        pincodeView = (FontTextView) findViewById(R.id.tv_pincode);
        countryView = (FontTextView) findViewById(R.id.tv_country);
        storeLogoView = (ImageView) findViewById(R.id.store_logo);

        AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_activity_my_account));
        e_2.a(this).a(
                getResources().getDrawable((R.mipmap.my_account)))
                .a(f_2.K())
                .a(storeLogoView);
        // The rewards row shows if either rewards flag is on; its title and view-all labels go
        // through translateOrDefault, with the string resource passed as the default.
        if (FeatureFlags.flitsEnabled || FeatureFlags.rewardifyFlagEnabled) {
            FontTextView fontTextView = (FontTextView) findViewById(R.id.my_rewards_title_textview);
            fontTextView.setText(LanguageManager.translateOrDefault("static_key_my_rewards_title", getResources().getString(R.string.my_rewards_title_text)));
            fontTextView = (FontTextView) findViewById(R.id.my_rewards_view_all_textview);
            fontTextView.setText(LanguageManager.translateOrDefault("static_key_my_rewards_view_all_text", getResources().getString(R.string.view_text)));
            rewardsLayout.setVisibility(View.VISIBLE);
        } else {
            rewardsLayout.setVisibility(View.GONE);
        }

        // Snowfall starts hidden and becomes visible only when christmasEnabled is set; the try
        // keeps a missing view or a failed cast from ending onCreate.
        try {
            snowfallView = (SnowfallView) findViewById(R.id.snowfall_view);
            snowfallView.setVisibility(View.GONE);

            if (FeatureFlags.christmasEnabled) {
                snowfallView.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A dark toolbar gives the header TOOLBAR_CONTENT_COLOR, otherwise SYSTEM_BAR_COLOR; both
        // must parse as colour strings or onCreate throws.
        if (AppUtils.isToolbarColorDark()) {
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR));
        } else {
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConstants.SYSTEM_BAR_COLOR));
        }

        ordersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent orderintent = new Intent(MyAccountActivity.this, MyOrdersActivity.class);
                // The user id is read when the row is clicked, so this needs a current user with a
                // non-null id at that moment.
                orderintent.putExtra("customerId", UserSession.getCurrentUser().id.toString());
                startActivity(orderintent);
            }
        });
        rewardsLayout.setOnClickListener(view -> {
            Intent rewardsIntent = new Intent(this, RewardsActivity.class);
            startActivity(rewardsIntent);
        });
        // Opening the address list with source "myaccount" makes MyAddressActivity hide its edit
        // controls and makes its done button just finish.
        addressLayout.setOnClickListener(view -> {
            Intent addressIntent = new Intent(this, MyAddressActivity.class);
            addressIntent.putExtra("source", "myaccount");
            startActivity(addressIntent);
        });
        addNewAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addressIntent = new Intent(MyAccountActivity.this, NewAddressActivity.class);
                addressIntent.putExtra("source", "myaccount");
                startActivity(addressIntent);
            }
        });
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored CustomerPassword preference is blanked before logoutUser, and this
                // screen then closes instead of refreshing.
                PrefsStore.putString("CustomerPassword", "");
                UserSession.logoutUser();
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("My Account", this);

        // Without a current user nothing is refreshed, and the views keep whatever they showed
        // before.
        if (UserSession.getCurrentUser() != null) {
            updateUserInfo();
        }
    }

    private void updateUserInfo() {

        // The connection check gates the whole refresh, including the profile and address fields
        // held locally, not just the orders request.
        if (AppUtils.hasNetworkConnection(this)) {

            try {
                userNameView.setText(UserSession.getCurrentUser().name);
                emailView.setText(UserSession.getCurrentUser().email);
                userPhoneView.setText(UserSession.getCurrentUser().phoneNumber);
                // An empty phone number hides its row. A null phoneNumber throws here, and the
                // outer catch then skips the orders request and the whole address section.
                if (UserSession.getCurrentUser().phoneNumber.isEmpty()) {
                    userPhoneView.setVisibility(View.GONE);
                }else {
                    userPhoneView.setVisibility(View.VISIBLE);
                }
                // Results arrive through the callback rather than being returned, so the order
                // view is updated from onSuccess, apart from the address fields set below.
                ApiClient.getOrders(UserSession.getCurrentUser().id, new ApiCallback<List<Order>>() {
                    @Override
                    public void onSuccess(List<Order> orders) {

                        try {

                            // Orders are stored on the session user before they are displayed, so
                            // the list is kept even if showLatestOrder throws; the catch only
                            // logs.
                            UserSession.getCurrentUser().orders = orders;
                            showLatestOrder(orders);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String err) {
                        // On failure only a debug log is written, and the recent-order container
                        // keeps its previous visibility.
                        Log.d("Latest order", err);

                    }
                });

                // A default address shows its details and hides the add-new row; without one it is
                // the other way round, so one of the two rows is visible.
                if (UserSession.getCurrentUser().defaultAddress != null) {
                    defaultAddressLayout.setVisibility(View.VISIBLE);
                    addNewAddressLayout.setVisibility(View.GONE);
                    address1View.setText(UserSession.getCurrentUser().defaultAddress.getAddress1());
                    address2View.setText(UserSession.getCurrentUser().defaultAddress.getAddress2());
                    // An empty address2 is hidden; otherwise it is shown.
                    if(UserSession.getCurrentUser().defaultAddress.getAddress2().length() == 0){
                        address2View.setVisibility(View.GONE);
                    } else {
                        address2View.setVisibility(View.VISIBLE);
                    }
                    customerNameView.setText(UserSession.getCurrentUser().defaultAddress.getName());
                    cityView.setText(UserSession.getCurrentUser().defaultAddress.getCity());
                    stateView.setText(UserSession.getCurrentUser().defaultAddress.getState());
                    countryView.setText(UserSession.getCurrentUser().defaultAddress.getCountry());
                    phoneNumberView.setText(UserSession.getCurrentUser().defaultAddress.getPhone());
                    // The zipcode has its own try, so a failure there is logged locally and the
                    // fields already set stay filled.
                    try{
                        pincodeView.setText(UserSession.getCurrentUser().defaultAddress.getZipcode());
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                } else {
                    defaultAddressLayout.setVisibility(View.GONE);
                    addNewAddressLayout.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            AppUtils.showNoInternetDialog(MyAccountActivity.this, MyAccountActivity.this, "");
        }

    }


    /**
     * The first list element is taken as the latest order; an empty list hides the recent-order
     * container.
     */
    private void showLatestOrder(List<Order> orders) {
        if (orders.size() > 0) {
            Order latestOrder = orders.get(0);
            String status = latestOrder.getOrderStatus();
            // Capitalises the first letter, e.g. "pending" becomes "Pending". An empty status is
            // shown as it is.
            if (!status.isEmpty())
                status = status.substring(0, 1).toUpperCase() + status.substring(1);
            // The colour comes from the raw status, compared case-insensitively. Refunded, paid
            // and delivered share one colour, and pending and voided each have their own. Any
            // other status leaves the text colour as it was before.
            if (latestOrder.getOrderStatus().equalsIgnoreCase("pending")) {
                orderStatusView.setTextColor(Color.parseColor("#DAA520"));
            } else if (latestOrder.getOrderStatus().equalsIgnoreCase("refunded")) {
                orderStatusView.setTextColor(Color.parseColor("#008000"));
            } else if (latestOrder.getOrderStatus().equalsIgnoreCase("voided")) {
                orderStatusView.setTextColor(Color.parseColor("#FF0000"));
            } else if (latestOrder.getOrderStatus().equalsIgnoreCase("paid") || latestOrder.getOrderStatus().equalsIgnoreCase("delivered")) {
                orderStatusView.setTextColor(Color.parseColor("#008000"));
            }
            orderStatusView.setText(status);
            orderIdView.setText(latestOrder.getOrderNumber());
            recentOrderContainer.setVisibility(View.VISIBLE);

        } else {
            recentOrderContainer.setVisibility(View.GONE);
        }
    }

    // implementing retry method
    @Override
    public void onRetry(String txt) {
        // Reruns the whole refresh, including the connection check, so a device that is still
        // offline gets the dialog again.
        updateUserInfo();

    }
}
