/*
 * Builds a list of these objects from the "history" array of the store-credit response. The fields
 * have no setters, so parseHistoryList is the only way they get filled.
 */
package app.core.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the customer's store-credit history: a discount code and its amount.
 */
public class RewardTransaction {

    private String title;
    private String code;
    private String discountCodeID;
    private String amount;
    private String date;

    public RewardTransaction() {
    }

    /**
     * The lines of the store-credit response's "history" array (title, code, discount_id,
     * amount, date); empty when it has none.
     */
    public static List<RewardTransaction> parseHistoryList(JSONObject response) {
        List<RewardTransaction> list = new ArrayList<>();
        // optJSONArray returns null when the key is missing or is not an array, and both cases
        // give back the empty list.
        JSONArray history = response.optJSONArray("history");
        if (history == null) {
            return list;
        }
        for (int i = 0; i < history.length(); i++) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            JSONObject item = history.optJSONObject(i);
            if (item == null) {
                continue;
            }
            RewardTransaction transaction = new RewardTransaction();
            // optString gives "" for a missing key, so no field is null after parsing. The amount
            // and the date stay as the text that was received.
            transaction.title = item.optString("title");
            transaction.code = item.optString("code");
            transaction.discountCodeID = item.optString("discount_id");
            transaction.amount = item.optString("amount");
            transaction.date = item.optString("date");
            list.add(transaction);
        }
        return list;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getDiscountCodeID() {
        return discountCodeID;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
