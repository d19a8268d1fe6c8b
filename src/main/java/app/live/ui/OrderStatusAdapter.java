/*
 * Lists a customer's orders in a RecyclerView, one template_order_status row each, and lets the
 * user open an order's status page or reorder it. Binding colours and capitalises the status,
 * formats the total and wires two clicks: the status area opens BrowserActivity on the order's
 * status URL, and the reorder text, shown only when FeatureFlags.reorderEnabled is set, calls
 * reorder. reorder shows a progress dialog, fetches the full order from the API, adds each line
 * item not already in the cart through CartRepository and then restarts into CartActivity. The
 * cart database field belongs to the adapter but is set in the view holder constructor, so it
 * exists once any row has been created.
 */
package app.live.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;

import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderStatusAdapter extends RecyclerView
        .Adapter<OrderStatusAdapter.OrderViewHolder> {

    /**
     * Kept by reference from the constructor; getItemCount reads its size on each call, so a null
     * list throws there.
     */
    List<Order> orders;
    DatabaseHelper cartDatabase;
    Context context;
    /**
     * Holds only the dialog from the latest showProgress call, which is the one hideProgress
     * dismisses.
     */
    AlertDialog progressDialog;

    public OrderStatusAdapter(Context context, List<Order> orderses) {
        this.context = context;
        this.orders = orderses;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(OrderViewHolder viewHolder, int position) {
        try {

            final Order order = orders.get(position);
            // Status colour: pending and voided each have their own, while refunded, paid and
            // delivered share one; the comparison ignores case.
            if (order.getOrderStatus().equalsIgnoreCase("pending"))
                viewHolder.orderStatus.setTextColor(Color.parseColor("#DAA520"));
            else if (order.getOrderStatus().equalsIgnoreCase("refunded"))
                viewHolder.orderStatus.setTextColor(Color.parseColor("#008000"));
            else if (order.getOrderStatus().equalsIgnoreCase("voided"))
                viewHolder.orderStatus.setTextColor(Color.parseColor("#FF0000"));
            else if (order.getOrderStatus().equalsIgnoreCase("paid") || order.getOrderStatus().equalsIgnoreCase("delivered"))
                viewHolder.orderStatus.setTextColor(Color.parseColor("#008000"));

            // The track view and the reorder text are shown or hidden together by the same flag.
            if (FeatureFlags.reorderEnabled) {
                viewHolder.trackView.setVisibility(View.VISIBLE);
                viewHolder.reorderText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.trackView.setVisibility(View.GONE);
                viewHolder.reorderText.setVisibility(View.GONE);

            }
            // The listener is set even when the text is hidden, and it captures this row's order,
            // so a recycled row reorders the order it was last bound to.
            viewHolder.reorderText.setOnClickListener(view -> {
                reorder(order.getOrderID());
            });

            String status = order.getOrderStatus();
            // Capitalises only the first letter, so "pending" becomes "Pending". An empty status
            // is shown as it is.
            if (!status.isEmpty())
                status = status.substring(0, 1).toUpperCase() + status.substring(1);

            viewHolder.orderStatus.setText(status);
            viewHolder.orderNumber.setText(order.getOrderNumber());
            // The total goes through PriceFormatter; date and number are shown as received.
            viewHolder.orderTotal.setText(PriceFormatter.formatPrice(order.getTotalPrice()));
            viewHolder.orderDate.setText(order.getOrderDate());

            // Opens the order's status URL in BrowserActivity, titled "Order Status".
            viewHolder.statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("url", order.getOrderStatusUrl());
                    intent.putExtra("screenName", "Order Status");
                    context.startActivity(intent);
                }
            });
        } catch (Exception e) {
            // An exception partway through leaves the row only partly bound, with earlier fields
            // set and later ones unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.template_order_status, viewGroup, false);

        return new OrderViewHolder(itemView);
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        FontTextView orderNumber, orderStatus, orderTotal, orderDate,reorderText;
        FrameLayout statusLayout;
        View trackView;

        public OrderViewHolder(View view) {
            super(view);

            orderNumber = (FontTextView) view.findViewById(R.id.tv_orderid);
            orderDate = (FontTextView) view.findViewById(R.id.tv_orderdate);
            orderStatus = (FontTextView) view.findViewById(R.id.tv_orderstatus);
            orderTotal = (FontTextView) view.findViewById(R.id.tv_ordertotal);
            statusLayout = (FrameLayout) view.findViewById(R.id.orderstatus_layout);
            reorderText=view.findViewById(R.id.reorder_text);
            trackView=view.findViewById(R.id.view_track);
            // Each new holder assigns a new DatabaseHelper to the adapter's shared field, so
            // reorder uses the one from the most recently created row.
            cartDatabase = new DatabaseHelper(context);

        }
    }

    // Loads the order's line items, adds them to the cart and opens the cart
    private void reorder(String id) {
        // The dialog is shown before the request, and both callbacks hide it before doing anything
        // else.
        showProgress();
        try {
            // The request URL is BASE_API_URL + "/v1/getOrdersById?appid=" + APP_ID + "&order_id="
            // + id, with the id appended as given.
            ApiClient.get(AppConstants.BASE_API_URL + "/v1/getOrdersById?appid=" + AppConstants.APP_ID +
                            "&order_id=" + id,
                    new ApiCallback<JSONObject>() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onSuccess(JSONObject obj) {
                            hideProgress();
                            try {
                                JSONObject order = obj.getJSONObject("order");
                                JSONArray lineItems = order.getJSONArray("line_items");
                                // Builds one cart product per line item of the returned "order"
                                // object.
                                for (int i = 0; i < lineItems.length(); i++) {
                                    Product2 productObj = new Product2();
                                    productObj.setProductID(lineItems.getJSONObject(i).getString("product_id"));
                                    productObj.setName(lineItems.getJSONObject(i).getString("name"));
                                    productObj.setSku(lineItems.getJSONObject(i).getString("sku"));

                                    // The line's "price" string is parsed as a float and used as
                                    // selling, original and retail price, e.g. "12.50" gives 12.5f
                                    // for all three.
                                    productObj.setSellingPrice(Float.valueOf(lineItems.getJSONObject(i).getString("price")));
                                    productObj.setOriginalSellingPrice(Float.valueOf(lineItems.getJSONObject(i).getString("price")));

                                    productObj.setRetailPrice(Float.valueOf(lineItems.getJSONObject(i).getString("price")));
                                    // org.json's getString also returns numeric values as text, so
                                    // a quantity of 2 arrives as "2" before Integer.valueOf parses
                                    // it.
                                    productObj.setQuantity(Integer.valueOf(lineItems.getJSONObject(i).getString("quantity")));
                                    productObj.setVendor(lineItems.getJSONObject(i).getString("vendor"));
                                    // The variant id is stored as the option string, and the
                                    // variant title as the option title.
                                    productObj.setOptionString(lineItems.getJSONObject(i).getString("variant_id"));
                                    productObj.setOptionTitle(lineItems.getJSONObject(i).getString("variant_title"));

                                    productObj.setOptionTitle(lineItems.getJSONObject(i).getString("variant_title"));
                                    // fulfillable_quantity becomes the available quantity; a
                                    // missing key throws and ends the whole loop.
                                    productObj.setAvailableQuantity(Integer.valueOf(lineItems.getJSONObject(i).getString("fulfillable_quantity")));


                                    // Each reordered product gets an empty custom attributes
                                    // object.
                                    JSONObject customAttributesObj = new JSONObject();
                                    productObj.customAttributes = (customAttributesObj);

                                    // If variant already exist in cart don't add
                                    if (!CartRepository.existsInCart(productObj, cartDatabase)) {
                                        // A cart notification tag is added only for items that
                                        // were newly added to the cart.
                                        CartRepository.addToCart(productObj, cartDatabase);
                                        NotificationTags.addCartItemTag(productObj);
                                    }
                                }
                                // NEW_TASK with CLEAR_TASK clears the existing task, so
                                // CartActivity becomes its root and back does not return to this
                                // list.
                                Intent intent = new Intent(context, CartActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);

                            } catch (Exception e) {
                                // A failure on any line item stops the loop: items added before it
                                // stay in the cart, and the cart is not opened.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            // On error the dialog is closed without any message to the user.
                            hideProgress();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup is cancelable, so the user can dismiss it with back while the request is still
     * running.
     */
    private void showProgress() {
        try {
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewProgressbar = inflate.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setView(viewProgressbar);
            builder.setCancelable(true);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If showProgress failed, progressDialog may be null; the resulting exception is caught and
     * printed.
     */
    private void hideProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
