/*
 * Sends analytics events to the backend. Each send method packs its data into a JSONObject and
 * passes it, with an event id, to recordAnalyticsEvent. That method builds the request URL, adds a
 * hash header and posts the request asynchronously. Results are only logged, and JSON or hashing
 * failures are printed and drop the event, so no caller learns whether a send worked.
 */
package com.qualaro.utils;

import android.util.Log;

import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import app.core.model.AppConstants;
import app.core.model.Order;
import app.core.model.Product2;
import app.network.ApiClient;
import app.network.ApiCallback;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Returns before the post completes and hands nothing back to the caller.
     */
    public static void recordAnalyticsEvent(JSONObject body, String id) {
        // The event id travels as the id query parameter, concatenated exactly as given.
        String endpoint = AppConstants.BASE_API_URL + "/v4/analytics/record?" + "id=" + id + "&appid=" + AppConstants.APP_ID;

        JSONObject header = new JSONObject();
        try {
            // The Authorization value is the hex SHA-256 of the full endpoint, query included, so
            // it changes with each event id; a NoSuchAlgorithmException here skips the post.
            String hash = AppUtils.toHex(AppUtils.sha256(endpoint));
            header.put("Authorization", hash);

            // Both callbacks only log; the try in onSuccess keeps a logging failure from escaping
            // the callback.
            ApiClient.post(endpoint, header, body, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.d("StoreAnalytics-Success", response.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.d("StoreAnalytics-Failure", error);
                }
            });
        } catch (NoSuchAlgorithmException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the product's id, name and handle under productid, title and handle.
     */
    public static void sendMostFavoriteProduct(Product2 p) {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("productid", p.productID);
            jsonData.put("title", p.name);
            jsonData.put("handle", p.handle);

            recordAnalyticsEvent(jsonData, "recordMostFavoriteProduct");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same keys as the favorite event, plus campaign_id.
     */
    public static void sendAddToCartProduct(Product2 p) {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("productid", p.productID);
            jsonData.put("title", p.name);
            jsonData.put("handle", p.handle);
            jsonData.put("campaign_id", p.campaignId);

            recordAnalyticsEvent(jsonData, "recordAddToCartProducts");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void sendAppSession(String user_id) {
        JSONObject jsonData = new JSONObject();

        try {
            // The id is put as given; org.json drops the key when the value is null.
            jsonData.put("unique_user_id", user_id);
            recordAnalyticsEvent(jsonData, "recordAppSession");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendMostVisitedCollection(JSONObject params) {
        // The caller's object is passed on unchanged as the body; no keys are added.
        JSONObject jsonData = params;
        try {
            recordAnalyticsEvent(jsonData, "recordMostVisitedCollection");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendOrderPlaced(Order order, String id) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("order_id", order.randomOrderID);
            // Currency is the price format with the amount placeholder removed and trimmed, e.g.
            // "$ {{amount}}" becomes "$".
            jsonData.put("currency", FeatureFlags.getPriceFormat().replace("{{amount}}", "").trim());
            jsonData.put("order_total", order.getTotalPrice());

            JSONArray items = new JSONArray();

            // One entry per ordered item with quantity, product id, name, selling price, handle
            // and campaign id; an order with no items gives an empty items array.
            for (int i = 0; i < order.orderedItems.size(); i++) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("quantity", order.orderedItems.get(i).getQuantity());
                itemObject.put("id", order.orderedItems.get(i).getProductID());
                itemObject.put("title", order.orderedItems.get(i).getName());
                itemObject.put("price", order.orderedItems.get(i).getSellingPrice());
                itemObject.put("handle", order.orderedItems.get(i).getHandle());
                itemObject.put("campaign_id", order.orderedItems.get(i).getCampaignId());
                items.put(itemObject);
            }

            jsonData.put("items", items);

            // Push attribution fields are always sent with fixed values: from_push false and empty
            // campaign id and title.
            jsonData.put("from_push", false);
            jsonData.put("campaign_id", "");
            jsonData.put("campaign_title", "");
            // Customer fields are added only for a signed-in user, with the id passed through
            // decodeCustomerId.
            if (UserSession.getCurrentUser() != null) {
                jsonData.put("customer_id", AppUtils.decodeCustomerId(UserSession.getCurrentUser().id));
                jsonData.put("customer_name", UserSession.getCurrentUser().name);
            }

            Log.d("PRINT CHECK JSON", jsonData.toString());
            // The caller supplies the event id here, while the other send methods fix their own.
            recordAnalyticsEvent(jsonData, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
