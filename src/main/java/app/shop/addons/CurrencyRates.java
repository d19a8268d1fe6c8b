package app.shop.addons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.phulkari.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Exchange rates of the multi-currency add-on, from the store backend's /currency_rates:
 * {"base": store currency, "rates": {code: value of one unit in a common currency},
 * "formats": {code: price format}}. The customer's choice is kept as selected_currency_code and
 * selected_currency_format, which PriceFormatter converts and prints with.
 */
public class CurrencyRates {

    public static String baseCurrency;
    public static JSONObject rates;
    private static JSONObject formats = new JSONObject();

    public static void load() {
        ApiClient.get(AppConstants.BASE_API_URL + "/currency_rates?appid=" + AppConstants.APP_ID, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                baseCurrency = response.optString("base");
                rates = response.optJSONObject("rates");
                JSONObject loadedFormats = response.optJSONObject("formats");
                formats = loadedFormats != null ? loadedFormats : new JSONObject();
            }
        });
    }

    /**
     * Lets the customer pick one of the loaded currencies; the screen is then rebuilt in it.
     */
    public static void show(Context context, final Activity activity) {
        if (rates == null) {
            return;
        }
        final List<String> codes = new ArrayList<>();
        Iterator<String> keys = rates.keys();
        while (keys.hasNext()) {
            codes.add(keys.next());
        }
        Collections.sort(codes);
        new AlertDialog.Builder(activity)
                .setTitle(context.getString(R.string.models_currency_title))
                .setItems(codes.toArray(new String[0]), (dialog, which) -> {
                    String code = codes.get(which);
                    PrefsStore.putString("selected_currency_code", code);
                    PrefsStore.putString("selected_currency_format", formats.optString(code));
                    activity.recreate();
                })
                .show();
    }
}
