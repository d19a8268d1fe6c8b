/*
 * Drives the storefront's cart and login endpoints under AppConstants.STORE_URL through ApiClient,
 * sending a fixed browser User-Agent header with each request. replaceCart enables cookie
 * acceptance for both WebView and java.net, clears the cart, adds each product through add.js, and
 * once every add request has returned fetches cart.js and hands that JSON to the caller. Failures
 * while clearing or adding are absorbed so the sequence keeps going. loginCustomer posts the
 * stored email and password with cookies enabled and does not report its result.
 */
package app.session;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.core.model.AppConstants;
import app.core.model.Product2;
import app.core.model.UserSession;
import app.core.data.prefs.PrefsStore;
import app.network.AcceptAllCookieHandler;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.utils.AppUtils;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSession {

    /**
     * Built once in the static initializer and shared by every request. It stays null if parsing
     * fails.
     */
    static JSONObject headers;

    static {
        try {
            headers = new JSONObject("{'User-Agent': 'Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36'}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the cart or login requests so that cookies set by one response are kept and
     * sent with the next. It replaces the process-wide java.net default handler.
     */
    private static void initCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieHandler.setDefault(new AcceptAllCookieHandler(null, CookiePolicy.ACCEPT_ALL));
    }

    public static void replaceCart(Context context, final List<Product2> products, final ApiCallback<JSONObject> callback) {
        initCookies(context);

        // Both outcomes continue to addItems, so a failed clear never stops the new items from
        // being added.
        clearCart(new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                addItems(products, callback);
            }

            @Override
            public void onError(String s) {
                addItems(products, callback);
            }
        });
    }

    // Reports success even when clearing fails, so the caller always continues
    public static void clearCart(final ApiCallback callback) {
        try {
            String url = AppConstants.STORE_URL + "/cart/clear.js";
            ApiClient.get(url, headers, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    callback.onSuccess("");
                }

                @Override
                public void onError(String s) {
                    callback.onSuccess("");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onSuccess("");
        }
    }

    private static void addItems(final List<Product2> products, final ApiCallback<JSONObject> callback) {
        try {
            String urlBase = AppConstants.STORE_URL + "/cart/add.js?id=%s&quantity=%d";
            // Counts finished add requests; the cart is fetched once all of them are done
            final int[] counter = {0};
            // With no products, no add callback would ever reach the count, so the cart is fetched
            // directly.
            if (products.isEmpty()) {
                fetchCart(false, callback);
                return;
            }
            for (Product2 product : products) {
                // Example: a decoded variant ID of 123 with quantity 2 gives
                // ".../cart/add.js?id=123&quantity=2".
                String url = String.format(urlBase, AppUtils.decodeProductVariant(product.optionString), product.quantity);
                try {
                    if (product.customAttributes != null) {
                        // Each custom attribute is appended as properties[name]=value, with only
                        // the value URL-encoded. For example, Engraving = "Hi there" adds
                        // "&properties[Engraving]=Hi+there".
                        for (int i = 0; i < product.customAttributes.names().length(); i++) {
                            try {
                                String name = product.customAttributes.names().get(i).toString();
                                url += "&properties[" + name + "]=" + URLEncoder.encode(product.customAttributes.getString(name), "UTF-8");
                            } catch (Exception e) {
                                // A failing attribute is skipped and the remaining ones are still
                                // appended.
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // All add requests are sent without waiting for each other, so they may finish in
                // any order.
                ApiClient.get(url, headers, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Success and failure both count, so the cart is fetched once the last
                        // response of the batch arrives.
                        counter[0]++;
                        if (counter[0] == products.size()) {
                            fetchCart(false, callback);
                        }
                    }

                    @Override
                    public void onError(String s) {
                        counter[0]++;
                        if (counter[0] == products.size()) {
                            fetchCart(false, callback);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("Exception while Adding product to cart");
        }

    }

    public static void fetchCart(Boolean isUpSell , final ApiCallback callback) {
        try {
            String url = AppConstants.STORE_URL + "/cart.js";
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
            ApiClient.get(url, headers, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        if (isUpSell) {
                            callback.onSuccess(json);
                        } else {
                            callback.onSuccess(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError("Get Cart API issue");
                    }
                }

                @Override
                public void onError(String s) {
                    // The underlying error text is replaced with a fixed message.
                    callback.onError("Get Cart API issue");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("Get Cart API issue");
        }
    }

    public static void loginCustomer(Context context) {
        initCookies(context);

        // The login response is ignored, and both callbacks are empty.
        ApiClient.requestWithBody(AppConstants.STORE_URL + "/account/login.js", headers, buildLoginParams(), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Builds storefront login form fields from the current user's email and the password kept in
     * preferences under "CustomerPassword". With no current user, an empty body is returned.
     */
    private static JSONObject buildLoginParams() {
        JSONObject jsonBody = new JSONObject();
        try {
            if (UserSession.getCurrentUser() == null)
                return jsonBody;
            String password = PrefsStore.getString("CustomerPassword");
            jsonBody.put("customer[email]", UserSession.getCurrentUser().email);
            jsonBody.put("customer[password]", password);
            jsonBody.put("form_type", "customer_login");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonBody;
    }
}
