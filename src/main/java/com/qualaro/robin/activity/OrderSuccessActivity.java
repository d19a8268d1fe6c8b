/*
 * Confirms a placed order. It reads the order held by FeatureFlags, shows its number and items,
 * and builds a JSONObject of purchase details. onCreate must assign order before calling
 * setupViews, which dereferences it. Leaving through the done button or the back key runs
 * goToHome. goToHome empties the stored cart and then opens HomeActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.Product2;
import app.store.core.adapter.OrderedItemsAdapter;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupDialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSuccessActivity extends AppCompatActivity {

    /**
     * Assigned from FeatureFlags.getCurrentOrder() in onCreate. A null value makes setupViews
     * throw.
     */
    Order order;

    View loadingView;

    /**
     * Holds Name, Order Mode, Order Number, Total Price and App Name, filled in setupViews.
     */
    JSONObject orderDetails;

    /**
     * When true, back presses do nothing and the done button is the only way out.
     */
    boolean backDisabled = false;

    /**
     * Copied into orderDetails under "Order Mode".
     */
    String orderMode = "";

    /**
     * A failure while clearing the cart is only logged, so navigation to home still happens even
     * if the cart was not emptied.
     */
    private void goToHome() {

        try {

            CartRepository.clearCart(new DatabaseHelper(this));
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        Intent i = new Intent(OrderSuccessActivity.this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


    private void setupViews() {

        FontButton doneBtn = (FontButton)findViewById(R.id.done_button);
        TextView orderNumTextView = (TextView) findViewById(R.id.order_number_textview);
        ListView orderedItemsListView = (ListView) findViewById(R.id.ordered_items_listview);

        PopupDialogs popupDialogs = new PopupDialogs();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(R.layout.template_progress_popup, null, false);
        FontTextView loadingTextView = (FontTextView)loadingView.findViewById(R.id.loading_textview);

        doneBtn.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHome();
            }
        });

        // Prefixes the ID with "#"; for example, ID 1042 is shown as "#1042".
        orderNumTextView.setText("#" + order.getOrderID());

        OrderedItemsAdapter orderedItemsAdapter = new OrderedItemsAdapter(this);
        orderedItemsAdapter.setItems(order.getOrderedItems());
        orderedItemsListView.setAdapter(orderedItemsAdapter);

        // Runs after the adapter is set, so the height fit uses the ordered items.
        AppUtils.fitListViewHeight(orderedItemsListView);

        // Build the order details
        StringBuilder purchaseNameBuilder = new StringBuilder();

        // Every name is followed by ", ", so the final separator is trimmed below. For example,
        // items Shirt and Cap build "Shirt, Cap, ".
        for(Product2 orderedItem : order.getOrderedItems()) {

            purchaseNameBuilder.append(orderedItem.getName()+", ");
        }

        // Removes the trailing ", ". Example: "Shirt, Cap, " becomes "Shirt, Cap". With no items
        // the builder is empty and setLength(-2) throws StringIndexOutOfBoundsException.
        purchaseNameBuilder.setLength(purchaseNameBuilder.length()-2);
        orderDetails = new JSONObject();

        try {

            orderDetails.put("Name", purchaseNameBuilder.toString());
            orderDetails.put("Order Mode", orderMode);
            orderDetails.put("Order Number", order.getOrderID());
            // The total is stored as its string form, not as a JSON number.
            orderDetails.put("Total Price", order.getTotalPrice().toString());
            orderDetails.put("App Name", AppConstants.APP_NAME);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // With backDisabled false, back goes through goToHome, so the cart is cleared just as with
        // the done button.
        if(!backDisabled)
            goToHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);

        FontButton doneBtn = (FontButton)findViewById(R.id.done_button);

        AppUtils.setLightStatusBar(this);

        Bundle orderBundle = getIntent().getExtras();

        order = FeatureFlags.getCurrentOrder();
        // Must follow the assignment above, because setupViews reads order at once.
        setupViews();

    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreen("Order Success Page", this);
    }
}
