/*
 * Wraps every network call the app makes to its backend and to the store website. Public methods
 * build a URL, and for most calls a parser. They either enqueue the request on a shared daemon
 * thread pool, which reports back through ApiCallback on the main thread, or call fetch
 * synchronously and return the JSON, or null. Each request goes through execute, which sets
 * timeouts and headers, writes any body, and turns a non-2xx status into an IOException. The
 * static initializer installs a process-wide cookie handler before any request, so the website
 * calls share one cookie session.
 */
package app.network;

import android.os.Handler;
import android.os.Looper;

import app.core.model.AppConstants;
import app.core.model.DeliveryArea;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.model.UserSession;

import com.qualaro.utils.AppUtils;
import com.qualaro.utils.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls to the store backend (AppConstants.BASE_API_URL, every call with the app id) and to
 * the store website. Requests go through HttpURLConnection, so the default CookieHandler keeps
 * the website's cart session. Bodies are JSON, except the website login form. Asynchronous calls
 * run on a background thread and report on the main thread; a transport error, a status outside
 * 2xx or a body that is not a JSON object goes to onError.
 */
public class ApiClient {

    /**
     * Receives the products of fetchProductsByIds: first the product summaries (price, stock,
     * shipping time, type, discount tiers), then the full products with their variants.
     */
    public interface ProductsCallback {
        /**
         * products comes from StoreConfigParser.parseProducts on the "data" array; allProducts
         * comes from ProductParser.parseProducts on the whole response.
         */
        void onLoaded(List<Product2> products, List<Product2> allProducts);
    }

    /**
     * Turns the response object into a call's result on the background thread; any exception it
     * throws is reported through onError.
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    /**
     * Used for both the connect and the read timeout, so a stalled call can wait up to 30 s for
     * each.
     */
    private static final int TIMEOUT_MS = 30000;

    static {
        // The store website keeps the cart in a cookie session; calls made before StoreSession
        // installs its handler (the pickup sync of a guest's cart) share one session as well.
        if (CookieHandler.getDefault() == null) {
            // An existing default handler is kept, so a handler installed earlier is not replaced.
            CookieHandler.setDefault(new AcceptAllCookieHandler(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    /**
     * Threads are created as needed and reused when idle. They are daemon threads, so pending
     * calls never keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ApiClient");
        thread.setDaemon(true);
        return thread;
    });

    // ---- transport ----

    /** Sends the request and drops the answer. */
    public static void get(String url) {
        get(url, null, null);
    }

    /**
     * Omits extra headers; Accept is still set to application/json.
     */
    public static void get(String url, ApiCallback<JSONObject> callback) {
        get(url, null, callback);
    }

    /**
     * The identity parser hands the parsed response object to the callback unchanged.
     */
    public static void get(String url, JSONObject headers, ApiCallback<JSONObject> callback) {
        enqueue("GET", url, headers, null, null, callback, json -> json);
    }

    public static void post(String url, JSONObject body, ApiCallback<JSONObject> callback) {
        post(url, null, body, callback);
    }

    public static void post(String url, JSONObject headers, JSONObject body, ApiCallback<JSONObject> callback) {
        // body must not be null, since it is serialised with toString before the request is
        // queued.
        enqueue("POST", url, headers, body.toString(), "application/json", callback, json -> json);
    }

    /** Posts the body's keys and values as a form, as the store website's forms take them. */
    public static void requestWithBody(String url, JSONObject headers, JSONObject body, ApiCallback<JSONObject> callback) {
        // Keys and values are URL-encoded and joined in the JSONObject's key order: {"a":"x
        // y","b":"1"} becomes a=x+y&b=1.
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(key)).append('=').append(encode(body.optString(key)));
        }
        enqueue("POST", url, headers, form.toString(), "application/x-www-form-urlencoded", callback, json -> json);
    }

    // ---- store configuration and the preview directory ----

    public static void fetchStoreConfig(ApiCallback<JSONObject> callback) {
        get(backendUrl("store_config", "/store_config") + "?appid=" + encode(AppConstants.APP_ID), callback);
    }

    /** Looks a store up by its shop name, or by its app id. */
    public static void fetchStoreDetails(String query, boolean isShopName, ApiCallback<JSONObject> callback) {
        get(backendUrl("store_details", "/store_details") + (isShopName ? "?shop_name=" : "?appid=") + encode(query), callback);
    }

    /** Searches the store directory by shop name, or by app id; the answer repeats the query as q. */
    public static void searchStores(String query, boolean isShopName, ApiCallback<JSONObject> callback) {
        get(backendUrl("search_stores", "/search_stores") + "?q=" + encode(query) + "&by=" + (isShopName ? "name" : "appid"), callback);
    }

    // ---- products ----

    /** key is "product_handle" or "productID". */
    public static void fetchProductBy(String key, String value, ApiCallback<Product2> callback) {
        // key is appended without encoding, so it must already be a valid parameter name.
        String url = backendUrl("product", "/product") + "?appid=" + encode(AppConstants.APP_ID) + "&" + key + "=" + encode(value);
        enqueue("GET", url, null, null, null, callback, ProductParser::parseProduct);
    }

    public static void fetchProductsByIds(final String productIds, final ProductsCallback callback) {
        // The whole ids string is encoded as a single parameter value.
        final String url = backendUrl("products", "/products") + "?appid=" + encode(AppConstants.APP_ID) + "&ids=" + encode(productIds);
        executor.execute(() -> {
            try {
                JSONObject json = execute("GET", url, null, null, null);
                final List<Product2> products = StoreConfigParser.parseProducts(json.getJSONArray("data"), null);
                final List<Product2> allProducts = ProductParser.parseProducts(json);
                runOnMain(() -> callback.onLoaded(products, allProducts));
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a missing "data" array, gives two empty lists, so the
                // callback never receives null.
                runOnMain(() -> callback.onLoaded(new ArrayList<Product2>(), new ArrayList<Product2>()));
            }
        });
    }

    public static void fetchReviews(String productId, ApiCallback<Product2> callback) {
        // The path is fixed here rather than built by backendUrl, and only the first page is
        // requested.
        String url = AppConstants.BASE_API_URL + "/v1/reviews?appid=" + encode(AppConstants.APP_ID) + "&productid=" + encode(productId) + "&page=1";
        enqueue("GET", url, null, null, null, callback, StoreConfigParser::parseProductReviews);
    }

    /** Called off the main thread; null when the call fails. keywords asks for keyword suggestions too. */
    public static JSONObject searchProducts(String query, int page, String filterJson, String sortAlias, String cursor, boolean keywords) {
        // keywords is appended as "true" or "false".
        return fetch(listingUrl("search", "/search", "q", query, page, filterJson, sortAlias, cursor) + "&keywords=" + keywords);
    }

    public static JSONObject getCollectionProducts(String handle, int page, String filterJson, String sortAlias, String cursor) {
        return fetch(listingUrl("collection_products", "/collection_products", "handle", handle, page, filterJson, sortAlias, cursor));
    }

    public static JSONObject getCategoryProducts(String categoryId, int page, String filterJson, String sortAlias, String cursor) {
        return fetch(listingUrl("category_products", "/category_products", "id", categoryId, page, filterJson, sortAlias, cursor));
    }

    public static JSONObject getVendorProducts(String vendor, int page, String filterJson, String sortAlias, String cursor) {
        return fetch(listingUrl("vendor_products", "/vendor_products", "vendor", vendor, page, filterJson, sortAlias, cursor));
    }

    /**
     * Blocking like the listing calls; null on any failure.
     */
    public static JSONObject checkPincode(String productId, String pincode) {
        return fetch(backendUrl("check_pincode", "/check_pincode") + "?appid=" + encode(AppConstants.APP_ID)
                + "&productid=" + encode(productId) + "&pincode=" + encode(pincode));
    }

    // ---- delivery ----

    public static void fetchDeliveryAreas(ApiCallback<List<DeliveryArea>> callback) {
        String url = backendUrl("delivery_areas", "/delivery_areas") + "?appid=" + encode(AppConstants.APP_ID);
        // A response without an "areas" array, or an area without "name", throws here and goes to
        // onError.
        enqueue("GET", url, null, null, null, callback, json -> {
            List<DeliveryArea> areas = new ArrayList<>();
            JSONArray array = json.getJSONArray("areas");
            for (int i = 0; i < array.length(); i++) {
                DeliveryArea area = new DeliveryArea();
                area.name = array.getJSONObject(i).getString("name");
                areas.add(area);
            }
            return areas;
        });
    }

    /** date is in seconds since the epoch; an empty list means no slot that day. */
    public static void fetchDeliverySlots(String date, DeliveryArea area, ApiCallback<List<String>> callback) {
        String url = backendUrl("delivery_slots", "/delivery_slots") + "?appid=" + encode(AppConstants.APP_ID) + "&date=" + encode(date);
        // With no area, or an area with no name, slots are asked for the whole store.
        if (area != null && area.name != null) {
            url += "&area=" + encode(area.name);
        }
        enqueue("GET", url, null, null, null, callback, json -> {
            List<String> slots = new ArrayList<>();
            JSONArray array = json.getJSONArray("slots");
            for (int i = 0; i < array.length(); i++) {
                slots.add(array.getString(i));
            }
            return slots;
        });
    }

    // ---- customer ----

    /** The customer's orders, newest first. */
    public static void getOrders(String customerId, ApiCallback<List<Order>> callback) {
        // The id is passed through AppUtils.decodeCustomerId before it is sent.
        String url = backendUrl("orders", "/orders") + "?appid=" + encode(AppConstants.APP_ID)
                + "&customer_id=" + encode(AppUtils.decodeCustomerId(customerId));
        enqueue("GET", url, null, null, null, callback, ProductParser::parseOrders);
    }

    /**
     * Raw List because the result type comes from StoreConfigParser.parseNotifications.
     */
    @SuppressWarnings("rawtypes")
    public static void getNotifications(ApiCallback<List> callback) {
        String url = backendUrl("notifications", "/notifications") + "?appid=" + encode(AppConstants.APP_ID);
        enqueue("GET", url, null, null, null, callback, StoreConfigParser::parseNotifications);
    }

    /**
     * Run after a sign-in: drops the Storefront responses cached on disk (MyApplication's
     * GraphClient cache), so the signed-in customer's data is fetched fresh.
     */
    public static void clearCache() {
        // listFiles returns null when the directory is missing, and then nothing is deleted.
        File[] files = new File(MyApplication.getInstance().getCacheDir(), "http").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Reloads the signed-in customer's store credit into currentRewardPoints. */
    public static void syncRewards() {
        final UserSession user = UserSession.getCurrentUser();
        // With nobody signed in, no request is made.
        if (user == null) {
            return;
        }
        String url = AppConstants.BASE_API_URL + "/v1/get_store_credits?appid=" + encode(AppConstants.APP_ID)
                + "&customer_id=" + encode(AppUtils.decodeCustomerId(user.id));
        get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing or non-numeric current_points is caught and also leaves the
                    // previous value.
                    user.currentRewardPoints = Float.valueOf(response.getString("current_points"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ---- internals ----

    private static String backendUrl(String name, String defaultPath) {
        // The path comes from ApiDataLoader.path given the endpoint name and its default path.
        return AppConstants.BASE_API_URL + ApiDataLoader.path(name, defaultPath);
    }

    private static String listingUrl(String name, String defaultPath, String key, String value, int page,
                                     String filterJson, String sortAlias, String cursor) {
        // Every parameter is always present, and null values are sent empty; for example q "red
        // shoes" on page 2 gives ...&q=red+shoes&page=2&filter=&sort=&cursor=.
        return backendUrl(name, defaultPath) + "?appid=" + encode(AppConstants.APP_ID) + "&" + key + "=" + encode(value)
                + "&page=" + page + "&filter=" + encode(filterJson) + "&sort=" + encode(sortAlias) + "&cursor=" + encode(cursor);
    }

    /**
     * Runs on the caller's thread, so it must not be called on the main thread; errors are logged
     * and return null.
     */
    private static JSONObject fetch(String url) {
        try {
            return execute("GET", url, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static <T> void enqueue(final String method, final String url, final JSONObject headers, final String body,
                                    final String contentType, final ApiCallback<T> callback, final Parser<T> parser) {
        executor.execute(() -> {
            try {
                // Both transport and parse failures land in the catch, so callers see one error
                // path.
                final T result = parser.parse(execute(method, url, headers, body, contentType));
                // A null callback makes the call fire-and-forget, as in get(url).
                if (callback != null) {
                    runOnMain(() -> callback.onSuccess(result));
                }
            } catch (Exception e) {
                // Some exceptions have no message, so the exception's toString is used as the
                // message.
                final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                if (callback != null) {
                    runOnMain(() -> callback.onError(message));
                }
            }
        });
    }

    private static JSONObject execute(String method, String url, JSONObject headers, String body, String contentType)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // Content-Type is sent only with a body, which keeps it off GET requests.
            if (body != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Caller headers are applied after the defaults, and setRequestProperty replaces a
            // value, so a caller can override Accept or Content-Type.
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    connection.setRequestProperty(key, headers.getString(key));
                }
            }
            if (body != null) {
                // setDoOutput must be set before getOutputStream, or the connection refuses to
                // give a stream for writing the body.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status.
            int status = connection.getResponseCode();
            // For statuses of 400 and above getInputStream throws, so the error stream is read
            // instead; it may be null, which read treats as an empty body.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // A 404 with body {"message":"Not found"} throws IOException("Not found"); a body that
            // is not JSON gives "HTTP 404".
            if (status < 200 || status > 299) {
                String message = "HTTP " + status;
                try {
                    message = new JSONObject(text).optString("message", message);
                } catch (JSONException ignored) {
                }
                throw new IOException(message);
            }
            // A body that is an array or not JSON throws JSONException, which enqueue reports
            // through onError.
            return new JSONObject(text);
        } finally {
            // The connection is released on every path, including thrown errors.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two reads is decoded correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * null becomes an empty value, and spaces become "+" under form encoding.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runOnMain(Runnable task) {
        // Posting to the main looper lets callbacks touch views; each call creates its own Handler
        // on that looper.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
