package app.shop.addons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.model.AppConstants;
import app.core.model.Product2;

import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.utils.AppUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Bold subscriptions. On the product page it holds the shopper's subscription selection (none
 * until one is made); cart lines bought as a subscription carry Bold's frequency_num line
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

    public BoldSubscriptionHelper(Activity activity, Context context, Product2 product) {
    }

    public boolean isSubscriptionMode() {
        return selection != null && (selection.isSubscriptionActive || selection.isSubscriptionPending);
    }

    /**
     * Line properties of a one-time purchase: the product's own attributes, unchanged.
     */
    public JSONObject buildAttributes(Product2 product) {
        return product.customAttributes;
    }

    public boolean hasSubscriptionSelection(Product2 product) {
        return selection != null && selection.isSubscriptionActive;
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
     * Opens the cart on the store website as a cart permalink (variant:quantity per line).
     */
    public static void openSubscriptionCheckout(Context context, Activity activity, List<Product2> items) {
        StringBuilder lines = new StringBuilder();
        for (Product2 item : items) {
            if (lines.length() > 0) {
                lines.append(',');
            }
            lines.append(AppUtils.decodeProductVariant(item.optionString)).append(':').append(item.quantity);
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", AppConstants.STORE_URL + "/cart/" + lines);
        intent.putExtra("screenName", "Checkout");
        activity.startActivity(intent);
    }
}
