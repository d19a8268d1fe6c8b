/*
 * Shows the signed-in user's orders in a vertical list, or an empty-state layout when there are
 * none. onCreate binds the views and then calls loadOrders. With a connection, loadOrders first
 * renders any orders already held on the current user, then shows a progress popup while
 * ApiClient.getOrders fetches a fresh list. The callback dismisses the popup and either renders
 * the result or hides the wheel and shows a toast. Without a connection a no-internet dialog
 * appears, and its retry hook onRetry runs loadOrders again.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.core.model.Order;
import app.core.model.UserSession;
import app.live.ui.OrderStatusAdapter;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;

import java.util.List;

public class MyOrdersActivity extends LocalizationActivity implements AppUtils.RetryCallback  {

    OrderStatusAdapter adapter;

    RecyclerView ordersRecyclerView;

    ProgressWheel progressWheel;

    LinearLayout emptyOrdersLayout;

    AlertDialog progressDialog;

    
    /**
     * Dismisses only when a popup exists and is still showing, so it does nothing if
     * showProgressDialog failed or the user already cancelled the popup.
     */
    private void dismissProgressDialog() {

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Inflates a new cancelable popup on every call and stores it in progressDialog, replacing any
     * earlier reference. An exception while inflating or showing is only logged.
     */
    private void showProgressDialog() {

        try {
            LayoutInflater e = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = e.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(MyOrdersActivity.this, R.style.MyDialogTheme);
            builder.setView(view);
            builder.setCancelable(true);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadOrders() {

        // Every path out of this check ends in visible feedback: the cached list, the fetched
        // list, an error toast, or the no-internet dialog.
        if(AppUtils.hasNetworkConnection(this)) {

            // Show the orders already held by the current user while fresh ones load
            if (UserSession.getCurrentUser() != null) {

                // An exception while reading the cached list, for example a null orders field, is
                // only logged, so the network fetch below still starts.
                try {

                    // A zero-size cached list is skipped, so the empty layout does not appear
                    // before the server has answered.
                    if (UserSession.getCurrentUser().orders.size() > 0) {

                        showOrders(UserSession.getCurrentUser().orders);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            showProgressDialog();

            // The callback runs later, after this method has returned. On success, showOrders
            // builds a new adapter, which replaces the cached list drawn above.
            ApiClient.getOrders(UserSession.getCurrentUser().id, new ApiCallback<List<Order>>() {
                @Override
                public void onSuccess(List<Order> orders) {

                    dismissProgressDialog();
                    showOrders(orders);
                }

                @Override
                public void onError(String error) {
                    dismissProgressDialog();
                    // The wheel is hidden here because showOrders, which normally hides it, is not
                    // reached on error.
                    progressWheel.setVisibility(View.GONE);
                    Toast.makeText(MyOrdersActivity.this, getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
            AppUtils.showNoInternetDialog(this, this, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        b(LanguageManager.getCurrentLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        getIntent();

        String email = UserSession.getCurrentUser().id;

        ordersRecyclerView = (RecyclerView)findViewById(R.id.orders_listview);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        emptyOrdersLayout = (LinearLayout) findViewById(R.id.empty_orders_layout);

        AppUtils.setupToolbarWithTitle(this, "My Orders");


        loadOrders();
    }

    @Override
    public void onResume() {

        super.onResume();
        AnalyticsHelper.trackScreen("My Orders", this);
    }

    /**
     * Each call creates a new adapter and layout manager instead of updating the old ones, so a
     * second call fully replaces the list. orderList must not be null. Zero items hide the
     * RecyclerView and show emptyOrdersLayout; any other count does the reverse.
     */
    private void showOrders(List<Order> orderList) {

        progressWheel.setVisibility(View.GONE);

        if(orderList.size() == 0) {

            ordersRecyclerView.setVisibility(View.GONE);
            emptyOrdersLayout.setVisibility(View.VISIBLE);
        }
        else {

            ordersRecyclerView.setVisibility(View.VISIBLE);
            emptyOrdersLayout.setVisibility(View.GONE);

            // The adapter receives orderList itself. The activity keeps no separate copy of the
            // items.
            adapter = new OrderStatusAdapter(this, orderList);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            ordersRecyclerView.setLayoutManager(linearLayoutManager);
            ordersRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * retryType is ignored, so every retry reloads the orders.
     */
    @Override
    public void onRetry(String retryType) {

        loadOrders();
    }
}
