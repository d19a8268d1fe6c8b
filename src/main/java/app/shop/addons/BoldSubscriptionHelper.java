package app.shop.addons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.core.model.AppConstants;
import app.core.model.Product2;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.session.StoreSession;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BrowserActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bold subscriptions. On the product page of a product that the store offers as a subscription
 * (its delivery frequencies from the store backend's /v1/bold_subscriptions), the shopper chooses
 * a one-time purchase or a subscription and its frequency; the helper holds that selection (none
 * until one is made). Cart lines bought as a subscription carry Bold's frequency_num line
 * property, and such carts check out on the store website, where Bold runs its checkout.
 */
public class BoldSubscriptionHelper {

    public static class Selection {
        public boolean isPreOrder;
        public boolean isSubscriptionActive;
        public boolean isSubscriptionPending;
    }

    private static final String FREQUENCY_PROPERTY = "frequency_num";

    /**
     * Called when the selection changes, so the page can refresh its buy buttons.
     */
    public Runnable onUpdateListener;
    public Selection selection;

    public BoldSubscriptionHelper(Activity activity, final Context context, final Product2 product) {
        final View layout = activity.findViewById(R.id.bold_subscription_layout);
        final RadioGroup frequencies = (RadioGroup) activity.findViewById(R.id.bold_frequency_group);
        ApiClient.get(AppConstants.BASE_API_URL + "/v1/bold_subscriptions?appid=" + AppConstants.APP_ID
                + "&productid=" + product.getProductID(), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray offered = response.optJSONArray("frequencies");
                if (offered == null || offered.length() == 0) {
                    return;
                }
                for (int i = 0; i < offered.length(); i++) {
                    RadioButton button = new RadioButton(context);
                    button.setText(offered.optJSONObject(i).optString("label"));
                    button.setTag(offered.optJSONObject(i).optString(FREQUENCY_PROPERTY));
                    frequencies.addView(button);
                }
                layout.setVisibility(View.VISIBLE);
            }
        });
        ((RadioGroup) activity.findViewById(R.id.bold_purchase_group)).setOnCheckedChangeListener((group, checkedId) -> {
            selection = new Selection();
            selection.isSubscriptionPending = checkedId == R.id.bold_subscription_button;
            frequencies.clearCheck();
            frequencies.setVisibility(selection.isSubscriptionPending ? View.VISIBLE : View.GONE);
            onUpdateListener.run();
        });
        frequencies.setOnCheckedChangeListener((group, checkedId) -> {
            // clearCheck reports the button it unchecks before NO_ID
            if (checkedId == View.NO_ID || !((RadioButton) group.findViewById(checkedId)).isChecked()) {
                return;
            }
            try {
                if (product.customAttributes == null) {
                    product.customAttributes = new JSONObject();
                }
                product.customAttributes.put(FREQUENCY_PROPERTY, group.findViewById(checkedId).getTag());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selection.isSubscriptionPending = false;
            selection.isSubscriptionActive = true;
            onUpdateListener.run();
        });
    }

    public boolean isSubscriptionMode() {
        return selection != null && (selection.isSubscriptionActive || selection.isSubscriptionPending);
    }

    /**
     * Line properties of a one-time purchase: the product's own attributes, without a frequency
     * chosen before.
     */
    public JSONObject buildAttributes(Product2 product) {
        if (product.customAttributes != null) {
            product.customAttributes.remove(FREQUENCY_PROPERTY);
        }
        return product.customAttributes;
    }

    /**
     * Whether the buy waits on the shopper's subscription selection: a subscription is chosen but
     * no delivery frequency yet. With a frequency chosen the line is bought as the page buys it,
     * carrying the frequency.
     */
    public boolean hasSubscriptionSelection(Product2 product) {
        return selection != null && selection.isSubscriptionPending;
    }

    public static boolean isSubscriptionCart(List<Product2> items) {
        if (items == null) {
            return false;
        }
        for (Product2 item : items) {
            if (item.customAttributes != null && item.customAttributes.has(FREQUENCY_PROPERTY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the lines, with their properties, into the store website's cart session and opens the
     * website's cart page in that session.
     */
    public static void openSubscriptionCheckout(Context context, Activity activity, List<Product2> items) {
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", AppConstants.STORE_URL + "/cart");
        intent.putExtra("screenName", "Checkout");
        StoreSession.replaceCart(context, items, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject cart) {
                activity.startActivity(intent);
            }

            @Override
            public void onError(String error) {
                activity.startActivity(intent);
            }
        });
    }
}
