// Stands in for the store platform's backend (AppConstants.BASE_API_URL): store config and
// directory, catalogue listings, search by text and by picture, reviews, size charts, Bold subscription
// frequencies, customers, addresses, orders, store credits, delivery, content, currency rates, live sale and
// analytics, for the one store held in stubs/data.
// Its customers are the Storefront stand-in shop's: it creates them there and knows those made there;
// it opens the shop afresh on the same catalogue and accounts, and the store credit it redeems is a
// discount code of the shop.
package standin.backend;

import standin.backend.StandInServer.Call;
import standin.backend.StandInServer.HttpError;

import com.shopify.buy3.StorefrontService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {

    static final int PAGE_SIZE = 3;
    /** Where uploaded search pictures are served. */
    static final String UPLOADS = "/uploads/";
    /** How far (RGB distance of the mean colours) a product picture may be from a searched one. */
    private static final double SIMILAR_COLOUR = 64;
    private static final int REVIEW_PAGE_SIZE = 10;
    /** Stock counted for a variant whose inventory is not tracked or may be oversold. */
    private static final int UNTRACKED_STOCK = 100;
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    final JSONObject config;
    final String appId;
    final String storeUrl;
    final Map<String, JSONObject> products = new LinkedHashMap<>();
    final Map<String, JSONObject> variants = new LinkedHashMap<>();
    private final JSONArray collections;
    private final JSONArray cartCrossSell;
    private final JSONArray subscriptions;
    private final JSONArray customers;
    private final JSONArray orders;
    private final JSONObject content;
    private final TimeZone timeZone;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, Integer> searchedKeywords = new LinkedHashMap<>();
    private final List<JSONObject> stockAlerts = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int leads;
    private int nextId = 10001;

    Backend(File dataDir) throws IOException, JSONException {
        config = read(dataDir, "config.json");
        JSONObject catalog = read(dataDir, "catalog.json");
        JSONObject accounts = read(dataDir, "accounts.json");
        content = read(dataDir, "content.json");
        appId = config.getString("appid");
        storeUrl = config.getString("storeUrl");
        collections = catalog.getJSONArray("collections");
        cartCrossSell = catalog.getJSONArray("cart_cross_sell");
        subscriptions = catalog.getJSONArray("subscriptions");
        JSONArray productArray = catalog.getJSONArray("products");
        for (int i = 0; i < productArray.length(); i++) {
            JSONObject product = productArray.getJSONObject(i);
            products.put(product.getString("id"), product);
            JSONArray productVariants = product.getJSONArray("variants");
            for (int j = 0; j < productVariants.length(); j++) {
                variants.put(productVariants.getJSONObject(j).getString("id"), productVariants.getJSONObject(j));
            }
        }
        customers = accounts.getJSONArray("customers");
        orders = accounts.getJSONArray("orders");
        StorefrontService.open(catalog, accounts);
        timeZone = TimeZone.getTimeZone(content.getString("timezone"));
    }

    private static JSONObject read(File dir, String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** The answer for a backend path, or null when the path is not the backend's. */
    JSONObject handle(Call call) throws JSONException {
        String path = call.path;
        if (path.equals("/v1/checkouts") || path.equals("/pushorder")) {
            return null;
        }
        if (path.startsWith("/examplecorp/live_video/")) {
            checkApp(call);
            return reportLive(call, path.substring("/examplecorp/live_video/".length()));
        }
        switch (path) {
            case "/store_details":
                return storeDetails(call);
            case "/search_stores":
                return searchStores(call);
            case "/v4/appinfo":
                return appInfo(call);
            default:
                break;
        }
        if (!isBackendPath(path)) {
            return null;
        }
        checkApp(call);
        switch (path) {
            case "/store_config": return storeConfig();
            case "/product": return product(call);
            case "/products": return productsByIds(call);
            case "/search": return search(call);
            case "/v1/image_search/upload": return uploadImage(call);
            case "/v1/image_search": return imageSearch(call);
            case "/collection_products": return collectionProducts(call);
            case "/category_products": return categoryProducts(call);
            case "/vendor_products": return vendorProducts(call);
            case "/check_pincode": return checkPincode(call);
            case "/delivery_areas": return deliveryAreas();
            case "/delivery_slots": return deliverySlots(call);
            case "/orders": return customerOrders(call);
            case "/notifications": return new JSONObject().put("data", content.getJSONArray("notifications"));
            case "/v1/reviews": return call.method.equals("POST") ? postReview(call) : reviews(call);
            case "/v3/cross-sell": return crossSell(call);
            case "/v1/bold_subscriptions": return subscriptionFrequencies(call);
            case "/v1/search_category_by_id": return categoryUrl(call);
            case "/v1/login": return login(call);
            case "/v1/register": return register(call);
            case "/v4/login/fb": return socialLogin(call);
            case "/putAddress": return putAddress(call);
            case "/v1/updateAddress": return updateAddress(call);
            case "/v1/deleteAddress": return deleteAddress(call);
            case "/v1/getCountryCode": return new JSONObject().put("countries", content.getJSONArray("countries"));
            case "/v1/getOrdersById": return orderById(call);
            case "/v1/get_store_credits": return storeCredits(call);
            case "/v1/apply_store_credits": return applyStoreCredits(call);
            case "/v1/retrieve_store_credits": return retrieveStoreCredits(call);
            case "/delivery_options": return deliveryOptions(call);
            case "/telrivel/store_pickup/fetchcalendar": return pickupCalendar(call);
            case "/fetch_shopify_article": return articles(call);
            case "/currency_rates": return currencyRates();
            case "/get_translations": return new JSONObject(content.getJSONObject("translations").toString()).put("status", "success");
            case "/subscribe_backtostock_alert": return subscribeStockAlert(call);
            case "/v1/live_video/current_live": return currentLive("live");
            case "/v1/live_video/current_pending": return currentLive("pending");
            case "/v4/analytics/record": return recordEvent(call);
            case "/v4/analytics/fetchAll": return analytics();
            case "/v4/sendPushNotification": return pushNotification(call);
            case "/trackShopifyLeads": leads++; return success();
            default: return null;
        }
    }

    private static boolean isBackendPath(String path) {
        return !path.startsWith("/cart") && !path.startsWith("/account") && !path.startsWith("/collections/")
                && !path.startsWith("/products/") && !path.startsWith("/orders/");
    }

    /** Every backend call names the store by appid, in the query or in the JSON body. */
    private void checkApp(Call call) throws JSONException {
        String id = call.param("appid");
        if (id == null && call.method.equals("POST")) {
            id = call.json().optString("appid", null);
        }
        if (id == null) {
            throw new HttpError(400, "Missing appid");
        }
        if (!id.equals(appId)) {
            throw new HttpError(404, "Unknown app " + id);
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    // ---- store config and directory ----

    /** The config with each product widget's data filled from its collection (data_collection). */
    private JSONObject storeConfig() throws JSONException {
        JSONObject served = new JSONObject(config.toString());
        JSONObject pages = served.getJSONObject("pages");
        for (String page : names(pages)) {
            JSONArray addons = pages.getJSONObject(page).getJSONArray("addons");
            for (int i = 0; i < addons.length(); i++) {
                JSONObject addon = addons.getJSONObject(i);
                if (addon.has("data_collection")) {
                    JSONArray data = new JSONArray();
                    for (JSONObject product : collectionProducts(collection("handle", addon.getString("data_collection")))) {
                        data.put(summary(product));
                    }
                    addon.put("data", data);
                    addon.remove("data_collection");
                }
            }
        }
        return served;
    }

    private JSONArray stores(String query, boolean byName) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray stores = content.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            boolean match = byName
                    ? store.getString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    || store.getString("website").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    : store.getString("appid").equals(query);
            if (match && query.length() > 0) {
                found.put(store);
            }
        }
        return found;
    }

    private JSONObject storeDetails(Call call) throws JSONException {
        String shopName = call.param("shop_name");
        JSONArray apps = shopName != null ? stores(shopName, true) : stores(call.require("appid"), false);
        return success().put("apps", apps);
    }

    private JSONObject searchStores(Call call) throws JSONException {
        String query = call.require("q");
        return success().put("q", query).put("apps", stores(query, !"appid".equals(call.param("by"))));
    }

    private JSONObject appInfo(Call call) throws JSONException {
        JSONArray apps = stores(call.require("appid"), false);
        if (apps.length() == 0) {
            throw new HttpError(404, "Unknown app");
        }
        return success().put("apps", apps);
    }

    // ---- products ----

    JSONObject productOrNull(String id) throws JSONException {
        return id == null ? null : products.get(id);
    }

    JSONObject productOf(JSONObject variant) throws JSONException {
        for (JSONObject product : products.values()) {
            JSONArray productVariants = product.getJSONArray("variants");
            for (int i = 0; i < productVariants.length(); i++) {
                if (productVariants.getJSONObject(i).getString("id").equals(variant.getString("id"))) {
                    return product;
                }
            }
        }
        return null;
    }

    /** The product as the Shopify REST API shows it, without the store's own keys. */
    static JSONObject shopifyProduct(JSONObject product) throws JSONException {
        JSONObject served = new JSONObject(product.toString());
        served.remove("cross_sell");
        served.remove("shipping_time");
        served.remove("discounts");
        return served;
    }

    static int stock(JSONObject variant) throws JSONException {
        if (!"shopify".equals(variant.optString("inventory_management")) || "continue".equals(variant.optString("inventory_policy"))) {
            return UNTRACKED_STOCK;
        }
        return variant.getInt("inventory_quantity");
    }

    private static int totalStock(JSONObject product) throws JSONException {
        int total = 0;
        JSONArray productVariants = product.getJSONArray("variants");
        for (int i = 0; i < productVariants.length(); i++) {
            total += stock(productVariants.getJSONObject(i));
        }
        return total;
    }

    private static double price(JSONObject product) {
        return Double.parseDouble(product.optJSONArray("variants").optJSONObject(0).optString("price"));
    }

    /** The short form of a product used by home widgets and the cart refresh. */
    private JSONObject summary(JSONObject product) throws JSONException {
        JSONObject first = product.getJSONArray("variants").getJSONObject(0);
        JSONObject summary = new JSONObject()
                .put("productId", product.getString("id"))
                .put("productName", product.getString("title"))
                .put("imageUrl", product.getJSONObject("image").getString("src"))
                .put("sellingPrice", Double.parseDouble(first.getString("price")))
                .put("retailPrice", first.isNull("compare_at_price") ? Double.parseDouble(first.getString("price"))
                        : Double.parseDouble(first.getString("compare_at_price")))
                .put("url", storeUrl + "/products/" + product.getString("handle"))
                .put("hasOptions", product.getJSONArray("variants").length() > 1)
                .put("quantity", totalStock(product))
                .put("available_quantity", stock(first))
                .put("vendor", product.getString("vendor"))
                .put("productType", product.getString("product_type"))
                .put("shippingTime", product.getString("shipping_time"));
        // A cell's quick add puts the product's first variant in the cart.
        summary.put("option_string", first.getString("id"));
        if (product.getJSONArray("variants").length() > 1) {
            summary.put("option_value", first.getString("title"));
        }
        if (product.has("discounts")) {
            summary.put("discounts", product.getJSONArray("discounts"));
        }
        return summary;
    }

    private JSONObject product(Call call) throws JSONException {
        JSONObject found = null;
        String handle = call.param("product_handle");
        if (handle != null) {
            for (JSONObject product : products.values()) {
                if (product.getString("handle").equals(handle)) {
                    found = product;
                }
            }
        } else {
            found = productOrNull(call.require("productID"));
        }
        if (found == null) {
            throw new HttpError(404, "Product not found");
        }
        return new JSONObject().put("product", shopifyProduct(found));
    }

    private JSONObject productsByIds(Call call) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray full = new JSONArray();
        for (String id : call.require("ids").split(",")) {
            JSONObject product = productOrNull(id.trim());
            if (product != null) {
                data.put(summary(product));
                full.put(shopifyProduct(product));
            }
        }
        return success().put("data", data).put("products", full);
    }

    private JSONObject crossSell(Call call) throws JSONException {
        String productId = call.param("productid");
        JSONArray ids = cartCrossSell;
        if (productId != null) {
            JSONObject product = productOrNull(productId);
            ids = product == null ? new JSONArray() : product.getJSONArray("cross_sell");
        }
        JSONArray served = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject product = productOrNull(ids.getString(i));
            if (product != null) {
                served.put(shopifyProduct(product));
            }
        }
        return new JSONObject().put("products", served);
    }

    /** The delivery frequencies at which the store offers the product as a subscription: none when it is not offered. */
    private JSONObject subscriptionFrequencies(Call call) throws JSONException {
        String productId = call.require("productid");
        if (productOrNull(productId) == null) {
            throw new HttpError(404, "Product not found");
        }
        JSONArray frequencies = new JSONArray();
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject offer = subscriptions.getJSONObject(i);
            if (contains(offer.getJSONArray("products"), productId)) {
                JSONArray offered = offer.getJSONArray("frequencies");
                for (int j = 0; j < offered.length(); j++) {
                    frequencies.put(offered.getJSONObject(j));
                }
            }
        }
        return success().put("frequencies", frequencies);
    }

    // ---- listings ----

    private JSONObject collection(String key, String value) throws JSONException {
        for (int i = 0; i < collections.length(); i++) {
            if (collections.getJSONObject(i).getString(key).equals(value)) {
                return collections.getJSONObject(i);
            }
        }
        throw new HttpError(404, "Collection not found");
    }

    private List<JSONObject> collectionProducts(JSONObject collection) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = collection.getJSONArray("products");
        for (int i = 0; i < ids.length(); i++) {
            list.add(products.get(ids.getString(i)));
        }
        return list;
    }

    private JSONObject collectionProducts(Call call) throws JSONException {
        JSONObject collection = collection("handle", call.require("handle"));
        return listing(call, collectionProducts(collection))
                .put("title", collection.getString("title")).put("collectionid", collection.getString("id"));
    }

    private JSONObject categoryProducts(Call call) throws JSONException {
        JSONObject collection = collection("id", call.require("id"));
        return listing(call, collectionProducts(collection)).put("title", collection.getString("title"));
    }

    private JSONObject vendorProducts(Call call) throws JSONException {
        String vendor = call.require("vendor");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject product : products.values()) {
            if (product.getString("vendor").equalsIgnoreCase(vendor)) {
                list.add(product);
            }
        }
        return listing(call, list).put("title", vendor);
    }

    /** Products matching every word of q (title, tags, vendor, type, description), best matches first. */
    private JSONObject search(Call call) throws JSONException {
        final String query = call.param("q") == null ? "" : call.param("q").trim().toLowerCase(Locale.ROOT);
        if (query.length() > 0) {
            searchedKeywords.merge(query, 1, Integer::sum);
        }
        final Map<JSONObject, Integer> scores = new LinkedHashMap<>();
        for (JSONObject product : products.values()) {
            int score = 0;
            boolean all = true;
            for (String word : query.split("\\s+")) {
                if (word.length() == 0) {
                    continue;
                }
                int wordScore = 0;
                if (product.getString("title").toLowerCase(Locale.ROOT).contains(word)) {
                    wordScore += 3;
                }
                if (product.getString("tags").toLowerCase(Locale.ROOT).contains(word)
                        || product.getString("vendor").toLowerCase(Locale.ROOT).contains(word)
                        || product.getString("product_type").toLowerCase(Locale.ROOT).contains(word)) {
                    wordScore += 2;
                }
                if (product.getString("body_html").toLowerCase(Locale.ROOT).contains(word)) {
                    wordScore += 1;
                }
                all &= wordScore > 0;
                score += wordScore;
            }
            if (all && query.length() > 0) {
                scores.put(product, score);
            }
        }
        List<JSONObject> found = new ArrayList<>(scores.keySet());
        found.sort((a, b) -> scores.get(b) - scores.get(a));
        JSONObject answer = listing(call, found).put("q", call.param("q"));
        if ("true".equals(call.param("keywords"))) {
            answer.put("keywords", keywords(query));
        }
        return answer;
    }

    // ---- search by image ----

    /** Keeps the posted picture (base64 in "image") and answers the URL it is served at. */
    private JSONObject uploadImage(Call call) throws JSONException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(call.json().optString("image"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "The image is not base64");
        }
        picture(bytes);
        String path = UPLOADS + (uploads.size() + 1) + ".jpg";
        uploads.put(path, bytes);
        return success().put("url", "http://" + call.header("Host") + path);
    }

    byte[] upload(String path) {
        if (!uploads.containsKey(path)) {
            throw new HttpError(404, "No such image");
        }
        return uploads.get(path);
    }

    private static BufferedImage picture(byte[] bytes) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            throw new HttpError(400, "The image is not a picture");
        }
        return image;
    }

    private static String path(String url) {
        try {
            return new URI(url).getPath();
        } catch (URISyntaxException e) {
            throw new HttpError(400, "Bad image URL " + url);
        }
    }

    private static double[] meanColour(BufferedImage image) {
        double[] mean = new double[3];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                mean[0] += (rgb >> 16) & 0xFF;
                mean[1] += (rgb >> 8) & 0xFF;
                mean[2] += rgb & 0xFF;
            }
        }
        for (int i = 0; i < 3; i++) {
            mean[i] /= image.getWidth() * image.getHeight();
        }
        return mean;
    }

    /** Products whose picture is close in colour to the image at image_url (an upload or a served image), closest first. */
    private JSONObject imageSearch(Call call) throws JSONException {
        String path = path(call.require("image_url"));
        double[] wanted = meanColour(uploads.containsKey(path) ? picture(uploads.get(path)) : StandInServer.image(path));
        final Map<JSONObject, Double> distances = new LinkedHashMap<>();
        for (JSONObject product : products.values()) {
            double[] colour = meanColour(StandInServer.image(path(product.getJSONObject("image").getString("src"))));
            double distance = Math.sqrt(Math.pow(wanted[0] - colour[0], 2) + Math.pow(wanted[1] - colour[1], 2)
                    + Math.pow(wanted[2] - colour[2], 2));
            if (distance <= SIMILAR_COLOUR) {
                distances.put(product, distance);
            }
        }
        List<JSONObject> found = new ArrayList<>(distances.keySet());
        found.sort(Comparator.comparingDouble(distances::get));
        return listing(call, found);
    }

    /** Title words and tags of the catalogue that contain the query's last word. */
    private JSONArray keywords(String query) throws JSONException {
        String[] words = query.split("\\s+");
        String last = words[words.length - 1];
        JSONArray keywords = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject product : products.values()) {
            List<String> candidates = new ArrayList<>();
            for (String tag : product.getString("tags").split(",")) {
                candidates.add(tag.trim().toLowerCase(Locale.ROOT));
            }
            for (String word : product.getString("title").split("\\s+")) {
                candidates.add(word.toLowerCase(Locale.ROOT));
            }
            for (String candidate : candidates) {
                if (last.length() > 0 && candidate.contains(last) && !seen.contains(candidate) && seen.size() < 5) {
                    seen.add(candidate);
                    keywords.put(candidate);
                }
            }
        }
        return keywords;
    }

    /**
     * One page of a product list after the filter (JSON object of alias to value or values) and
     * the sort (recent, pricea, priced; anything else keeps the list's order). The cursor names
     * the offset of the next page; without one the page number decides.
     */
    private JSONObject listing(Call call, List<JSONObject> list) throws JSONException {
        JSONObject filter = new JSONObject();
        String filterText = call.param("filter");
        if (filterText != null && filterText.trim().length() > 0) {
            filter = new JSONObject(filterText);
        }
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject product : list) {
            if (matches(product, filter)) {
                kept.add(product);
            }
        }
        String sort = call.param("sort") == null ? "" : call.param("sort");
        if (sort.equals("pricea")) {
            kept.sort(Comparator.comparingDouble(Backend::price));
        } else if (sort.equals("priced")) {
            kept.sort(Comparator.comparingDouble(Backend::price).reversed());
        } else if (sort.equals("recent")) {
            kept.sort(Comparator.comparing((JSONObject p) -> p.optString("created_at")).reversed());
        }
        int offset;
        String cursor = call.param("cursor");
        if (cursor != null && cursor.length() > 0) {
            try {
                offset = Integer.parseInt(new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8).substring(7));
            } catch (RuntimeException e) {
                throw new HttpError(400, "Bad cursor");
            }
        } else {
            String page = call.param("page");
            offset = (page == null ? 0 : Math.max(0, Integer.parseInt(page) - 1)) * PAGE_SIZE;
        }
        JSONArray served = new JSONArray();
        for (int i = offset; i < Math.min(kept.size(), offset + PAGE_SIZE); i++) {
            served.put(shopifyProduct(kept.get(i)));
        }
        boolean hasNextPage = offset + PAGE_SIZE < kept.size();
        String next = hasNextPage ? Base64.getEncoder().encodeToString(("offset:" + (offset + PAGE_SIZE)).getBytes(StandardCharsets.UTF_8)) : "";
        return new JSONObject().put("products", served).put("cursor", next).put("hasNextPage", hasNextPage)
                .put("filters", filters(list));
    }

    private static List<String> facet(JSONObject product, String alias) throws JSONException {
        List<String> values = new ArrayList<>();
        if (alias.equals("vendor") || alias.equals("product_type")) {
            values.add(product.getString(alias));
        } else {
            JSONArray options = product.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                if (options.getJSONObject(i).getString("name").toLowerCase(Locale.ROOT).equals(alias)) {
                    JSONArray optionValues = options.getJSONObject(i).getJSONArray("values");
                    for (int j = 0; j < optionValues.length(); j++) {
                        values.add(optionValues.getString(j));
                    }
                }
            }
        }
        return values;
    }

    private static boolean matches(JSONObject product, JSONObject filter) throws JSONException {
        for (String alias : names(filter)) {
            Object wanted = filter.get(alias);
            List<String> wantedValues = new ArrayList<>();
            if (wanted instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) wanted).length(); i++) {
                    wantedValues.add(((JSONArray) wanted).getString(i));
                }
            } else {
                wantedValues.add(String.valueOf(wanted));
            }
            List<String> have = facet(product, alias);
            have.retainAll(wantedValues);
            if (have.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Vendor, type and option filters of a list, each value with the number of products having it. */
    private static JSONArray filters(List<JSONObject> list) throws JSONException {
        Map<String, String> groups = new LinkedHashMap<>();
        groups.put("vendor", "Vendor");
        groups.put("product_type", "Type");
        for (JSONObject product : list) {
            JSONArray options = product.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                String name = options.getJSONObject(i).getString("name");
                if (!name.equals("Title")) {
                    groups.put(name.toLowerCase(Locale.ROOT), name);
                }
            }
        }
        JSONArray filters = new JSONArray();
        for (Map.Entry<String, String> group : groups.entrySet()) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject product : list) {
                for (String value : new java.util.LinkedHashSet<>(facet(product, group.getKey()))) {
                    counts.merge(value, 1, Integer::sum);
                }
            }
            JSONArray values = new JSONArray();
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                values.put(new JSONObject().put("name", count.getKey()).put("alias", count.getKey()).put("count", count.getValue()));
            }
            if (values.length() > 0) {
                filters.put(new JSONObject().put("title", group.getValue()).put("alias", group.getKey()).put("values", values));
            }
        }
        return filters;
    }

    /** The category's path on the store website; the app puts the store's address before it. */
    private JSONObject categoryUrl(Call call) throws JSONException {
        JSONObject collection = collection("id", call.require("id"));
        return success().put("url", "/collections/" + collection.getString("handle"));
    }

    // ---- reviews ----

    private List<JSONObject> reviewsOf(String productId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = content.getJSONArray("reviews");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("product_id").equals(productId)) {
                list.add(all.getJSONObject(i));
            }
        }
        list.sort(Comparator.comparing((JSONObject r) -> r.optString("date")).reversed());
        return list;
    }

    private JSONObject reviews(Call call) throws JSONException {
        List<JSONObject> list = reviewsOf(call.require("productid"));
        int page = call.param("page") == null ? 1 : Math.max(1, Integer.parseInt(call.param("page")));
        double sum = 0;
        for (JSONObject review : list) {
            sum += review.getDouble("rating");
        }
        JSONArray served = new JSONArray();
        for (int i = (page - 1) * REVIEW_PAGE_SIZE; i < Math.min(list.size(), page * REVIEW_PAGE_SIZE); i++) {
            JSONObject review = new JSONObject(list.get(i).toString());
            review.remove("email");
            review.remove("product_id");
            served.put(review);
        }
        String rating = list.isEmpty() ? "0" : String.format(Locale.ROOT, "%.1f", sum / list.size());
        return success().put("rating", rating).put("review_count", String.valueOf(list.size())).put("reviews", served);
    }

    private JSONObject postReview(Call call) throws JSONException {
        JSONObject body = call.json();
        String productId = body.optString("productId");
        if (productOrNull(productId) == null) {
            throw new HttpError(404, "Product not found");
        }
        double rating;
        try {
            rating = Double.parseDouble(body.optString("reviewRating"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "The rating must be a number");
        }
        if (rating < 1 || rating > 5) {
            throw new HttpError(400, "The rating must be from 1 to 5");
        }
        if (body.optString("author").trim().length() == 0 || body.optString("reviewMessage").trim().length() == 0) {
            throw new HttpError(400, "Name and review are required");
        }
        content.getJSONArray("reviews").put(new JSONObject()
                .put("product_id", productId)
                .put("customer_name", body.getString("author").trim())
                .put("email", body.optString("email"))
                .put("title", body.optString("reviewTitle"))
                .put("content", body.getString("reviewMessage").trim())
                .put("rating", rating)
                .put("date", today()));
        return success().put("message", "Thank you for your review");
    }

    // ---- customers and addresses ----

    /** A customer id as sent by the app: plain, or a Storefront id encoded in base64. */
    private static String plainCustomerId(String id) throws JSONException {
        try {
            String text = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
            if (text.contains("/Customer/")) {
                return text.substring(text.indexOf("/Customer/") + "/Customer/".length());
            }
        } catch (IllegalArgumentException ignored) {
        }
        return id;
    }

    JSONObject customerById(String id) throws JSONException {
        String plain = plainCustomerId(id);
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("id").equals(plain)) {
                return customers.getJSONObject(i);
            }
        }
        JSONObject customer = held(StorefrontService.SHOP.customer(plain));
        if (customer == null) {
            throw new HttpError(404, "Customer not found");
        }
        return customer;
    }

    JSONObject customerByEmail(String email) throws JSONException {
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) {
                return customers.getJSONObject(i);
            }
        }
        return held(StorefrontService.SHOP.customer(email.trim()));
    }

    /** A customer of the shop that this list has not held yet (one registered in the app): held from now on, with no store credit. */
    private JSONObject held(JSONObject customer) throws JSONException {
        if (customer != null) {
            customers.put(customer.put("addresses", new JSONArray())
                    .put("store_credits", new JSONObject().put("current_points", 0).put("spent_points", 0)
                            .put("total_points", 0).put("history", new JSONArray())));
        }
        return customer;
    }

    /** The customer as the app reads it after a login or a registration. */
    private static JSONObject customerAnswer(JSONObject customer) throws JSONException {
        return success().put("id", customer.getString("id")).put("email", customer.getString("email"))
                .put("first_name", customer.getString("first_name")).put("last_name", customer.getString("last_name"))
                .put("phone", customer.getString("phone")).put("addresses", customer.getJSONArray("addresses"));
    }

    private JSONObject login(Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject customer = customerByEmail(body.optString("email"));
        if (customer == null || !customer.getString("password").equals(body.optString("password"))) {
            throw new HttpError(401, "Incorrect email or password");
        }
        return customerAnswer(customer);
    }

    /** A new customer is a customer of the shop: created there, then held here. */
    private JSONObject newCustomer(String email, String password, String firstName, String lastName, String phone) throws JSONException {
        return held(StorefrontService.SHOP.createCustomer(email.trim(), password, firstName, lastName, phone));
    }

    private JSONObject register(Call call) throws JSONException {
        JSONObject body = call.json();
        String email = body.optString("email").trim();
        if (!email.contains("@")) {
            throw new HttpError(400, "A valid email is required");
        }
        if (body.optString("password").length() < 5) {
            throw new HttpError(400, "The password needs at least 5 characters");
        }
        if (customerByEmail(email) != null) {
            throw new HttpError(409, "An account with this email already exists");
        }
        return customerAnswer(newCustomer(email, body.getString("password"), body.optString("first_name"),
                body.optString("last_name"), body.optString("phone")));
    }

    /** A social sign-in: the account of that email (made on first use, in the shop too); data is its store password. */
    private JSONObject socialLogin(Call call) throws JSONException {
        if (!signedWithUrl(call)) {
            throw new HttpError(401, "The request is not signed");
        }
        JSONObject body = call.json();
        String email = body.optString("email").trim();
        if (!email.contains("@")) {
            throw new HttpError(400, "A valid email is required");
        }
        JSONObject customer = customerByEmail(email);
        if (customer == null) {
            customer = newCustomer(email, UUID.randomUUID().toString().substring(0, 12), body.optString("firstname"),
                    body.optString("lastname"), "");
        }
        return success().put("data", customer.getString("password"));
    }

    /** Authorization is the SHA-256 of the URL called (as http or https), in hex. */
    private static boolean signedWithUrl(Call call) {
        String signature = call.header("Authorization");
        String url = "://" + call.header("Host") + call.exchange.getRequestURI().getRawPath() + "?" + call.exchange.getRequestURI().getRawQuery();
        try {
            for (String scheme : new String[] {"http", "https"}) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((scheme + url).getBytes(StandardCharsets.UTF_8));
                if (signature != null && new BigInteger(1, hash).equals(new BigInteger(signature, 16))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException | NumberFormatException e) {
            return false;
        }
        return false;
    }

    private static final String[] ADDRESS_FIELDS = {"full_name", "address1", "address2", "city", "state", "country", "zip", "phone"};

    private JSONObject putAddress(Call call) throws JSONException {
        JSONObject address = call.json().getJSONObject("address");
        JSONObject customer = customerById(address.optString("user_id"));
        JSONObject stored = new JSONObject().put("address_id", String.valueOf(nextId++));
        for (String field : ADDRESS_FIELDS) {
            stored.put(field, address.optString(field));
        }
        customer.getJSONArray("addresses").put(stored);
        return success().put("address", stored);
    }

    private JSONObject updateAddress(Call call) throws JSONException {
        JSONObject address = call.json().getJSONObject("address");
        JSONArray addresses = customerById(address.optString("user_id")).getJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject stored = addresses.getJSONObject(i);
            if (stored.getString("address_id").equals(address.optString("address_id"))) {
                for (String field : ADDRESS_FIELDS) {
                    stored.put(field, address.optString(field));
                }
                return success().put("address", stored);
            }
        }
        throw new HttpError(404, "Address not found");
    }

    private JSONObject deleteAddress(Call call) throws JSONException {
        String addressId = call.json().optString("address_id");
        for (int c = 0; c < customers.length(); c++) {
            JSONArray addresses = customers.getJSONObject(c).getJSONArray("addresses");
            for (int i = 0; i < addresses.length(); i++) {
                if (addresses.getJSONObject(i).getString("address_id").equals(addressId)) {
                    addresses.remove(i);
                    return success();
                }
            }
        }
        throw new HttpError(404, "Address not found");
    }

    // ---- orders ----

    private static JSONObject orderSummary(JSONObject order) throws JSONException {
        JSONObject summary = new JSONObject(order.toString());
        summary.remove("line_items");
        summary.remove("customer_id");
        summary.remove("email");
        return summary;
    }

    private JSONObject customerOrders(Call call) throws JSONException {
        String customerId = customerById(call.require("customer_id")).getString("id");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("customer_id").equals(customerId)) {
                list.add(orders.getJSONObject(i));
            }
        }
        list.sort(Comparator.comparing((JSONObject o) -> o.optString("created_at")).reversed());
        JSONArray served = new JSONArray();
        for (JSONObject order : list) {
            served.put(orderSummary(order));
        }
        return success().put("orders", served);
    }

    private JSONObject orderById(Call call) throws JSONException {
        String orderId = call.require("order_id");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("order_id").equals(orderId)) {
                JSONObject order = new JSONObject(orders.getJSONObject(i).toString());
                order.remove("customer_id");
                return success().put("order", order);
            }
        }
        throw new HttpError(404, "Order not found");
    }

    /** Keeps an order placed through the payment service, as a pending order of the customer of that email. */
    JSONObject placeOrder(JSONObject body) throws JSONException {
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) {
            throw new HttpError(400, "The order has no items");
        }
        String orderId = String.valueOf(nextId++);
        JSONObject customer = customerByEmail(body.optString("email"));
        JSONArray lines = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject product = productOrNull(item.optString("product_id"));
            lines.put(new JSONObject().put("product_id", item.optString("product_id"))
                    .put("variant_id", item.optString("variant_id", item.optString("sku")))
                    .put("name", product != null ? product.getString("title") : item.optString("sku"))
                    .put("variant_title", "").put("sku", item.optString("sku"))
                    .put("price", item.optString("price")).put("total_discount", "0.00")
                    .put("quantity", String.valueOf(item.optInt("quantity", 1)))
                    .put("vendor", product != null ? product.getString("vendor") : "")
                    .put("fulfillable_quantity", String.valueOf(item.optInt("quantity", 1))));
        }
        JSONObject order = new JSONObject().put("order_id", orderId).put("order_name", "#" + (orders.length() + 1001))
                .put("customer_id", customer != null ? customer.getString("id") : "")
                .put("email", body.optString("email")).put("total_price", body.optString("order_amount"))
                .put("created_at", now()).put("financial_status", "pending")
                .put("order_status_url", storeUrl + "/orders/" + orderId + "/status").put("line_items", lines);
        orders.put(order);
        return order;
    }

    JSONArray paymentGateways() throws JSONException {
        return content.getJSONArray("payment_gateways");
    }

    // ---- store credits ----

    private JSONObject storeCredits(Call call) throws JSONException {
        JSONObject credits = customerById(call.require("customer_id")).getJSONObject("store_credits");
        return success().put("current_points", credits.get("current_points")).put("spent_points", credits.get("spent_points"))
                .put("total_points", credits.get("total_points")).put("history", credits.getJSONArray("history"));
    }

    private JSONObject applyStoreCredits(Call call) throws JSONException {
        JSONObject credits = customerById(call.require("customer_id")).getJSONObject("store_credits");
        double amount;
        try {
            amount = Double.parseDouble(call.json().optString("credit_redeem_amount"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "credit_redeem_amount must be a number");
        }
        if (amount <= 0 || amount > credits.getDouble("current_points")) {
            throw new HttpError(400, "Not enough store credit");
        }
        String code = "CREDIT-" + UUID.randomUUID().toString().substring(0, 4).toUpperCase(Locale.ROOT);
        String discountId = String.valueOf(nextId++);
        credits.put("current_points", credits.getDouble("current_points") - amount);
        credits.put("spent_points", credits.getDouble("spent_points") + amount);
        credits.getJSONArray("history").put(new JSONObject().put("title", "Store credit redeemed").put("code", code)
                .put("discount_id", discountId).put("amount", String.valueOf(amount)).put("date", today()));
        StorefrontService.SHOP.addCreditCode(code, String.valueOf(amount));
        return success().put("discount_code", code).put("discount_id", discountId);
    }

    /** Cancels a redeemed discount code and gives its amount back. */
    private JSONObject retrieveStoreCredits(Call call) throws JSONException {
        JSONObject credits = customerById(call.require("customer_id")).getJSONObject("store_credits");
        String discountId = call.json().optString("discount_id");
        JSONArray history = credits.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if (entry.getString("discount_id").equals(discountId)) {
                double amount = Double.parseDouble(entry.getString("amount"));
                credits.put("current_points", credits.getDouble("current_points") + amount);
                credits.put("spent_points", credits.getDouble("spent_points") - amount);
                history.remove(i);
                StorefrontService.SHOP.cancelCreditCode(entry.getString("code"));
                return success();
            }
        }
        throw new HttpError(404, "No such discount code");
    }

    // ---- delivery ----

    private JSONObject areaBy(String key, String value) throws JSONException {
        JSONArray areas = content.getJSONArray("delivery_areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (key.equals("pincode") ? contains(area.getJSONArray("pincodes"), value) : area.getString(key).equals(value)) {
                return area;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject checkPincode(Call call) throws JSONException {
        JSONObject product = productOrNull(call.require("productid"));
        if (product == null) {
            throw new HttpError(404, "Product not found");
        }
        String pincode = call.require("pincode");
        JSONObject area = areaBy("pincode", pincode);
        if (area == null) {
            return new JSONObject().put("status", "failure").put("message", "We do not deliver to " + pincode + " yet")
                    .put("data", new JSONArray());
        }
        JSONArray data = new JSONArray();
        if (totalStock(product) > 0) {
            data.put(new JSONObject().put("available", true)
                    .put("message", "Delivery to " + area.getString("name") + " by " + dateAfter(area.getInt("lead_days") + 1)));
        } else {
            data.put(new JSONObject().put("available", false).put("message", "Out of stock"));
        }
        data.put(new JSONObject().put("available", area.getBoolean("cod"))
                .put("message", area.getBoolean("cod") ? "Cash on delivery available" : "Cash on delivery not available"));
        return success().put("data", data);
    }

    private JSONObject deliveryAreas() throws JSONException {
        JSONArray served = new JSONArray();
        JSONArray areas = content.getJSONArray("delivery_areas");
        for (int i = 0; i < areas.length(); i++) {
            served.put(new JSONObject().put("name", areas.getJSONObject(i).getString("name")));
        }
        return success().put("areas", served);
    }

    private Calendar calendar() {
        return Calendar.getInstance(timeZone, Locale.ROOT);
    }

    private String format(Calendar day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(timeZone);
        return format.format(day.getTime());
    }

    private String today() {
        return format(calendar());
    }

    private String dateAfter(int days) {
        Calendar day = calendar();
        day.add(Calendar.DAY_OF_MONTH, days);
        return format(day);
    }

    private String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(timeZone);
        return format.format(new Date());
    }

    /** The slots of an area on a day: none before its lead time, on a blackout date or a day without slots. */
    private JSONArray slotsOn(JSONObject area, Calendar day) throws JSONException {
        String date = format(day);
        if (date.compareTo(dateAfter(area.getInt("lead_days"))) < 0 || contains(area.getJSONArray("blackouts"), date)) {
            return new JSONArray();
        }
        JSONArray slots = area.getJSONObject("slots").optJSONArray(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
        return slots == null ? new JSONArray() : slots;
    }

    private JSONObject deliverySlots(Call call) throws JSONException {
        JSONObject area = areaBy("name", call.require("area"));
        if (area == null) {
            throw new HttpError(404, "Unknown delivery area");
        }
        Calendar day = calendar();
        day.setTimeInMillis(Long.parseLong(call.require("date")) * 1000L);
        JSONArray slots = slotsOn(area, day);
        JSONArray labels = new JSONArray();
        for (int i = 0; i < slots.length(); i++) {
            labels.put(slots.getJSONObject(i).getString("from") + " - " + slots.getJSONObject(i).getString("until"));
        }
        return success().put("slots", labels);
    }

    private JSONObject pickupLocation(String id) throws JSONException {
        JSONArray locations = content.getJSONArray("pickup_locations");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getString("id").equals(id)) {
                return locations.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject deliveryOptions(Call call) throws JSONException {
        String method = call.require("method_name");
        if (method.equals("store_pickup")) {
            int page = call.param("page") == null ? 1 : Math.max(1, Integer.parseInt(call.param("page")));
            JSONArray locations = content.getJSONArray("pickup_locations");
            JSONArray served = new JSONArray();
            for (int i = (page - 1) * 10; i < Math.min(locations.length(), page * 10); i++) {
                JSONObject location = new JSONObject(locations.getJSONObject(i).toString());
                location.remove("closed_dates");
                served.put(location);
            }
            return success().put("locations", served).put("calendar", new JSONObject().put("minDate", dateAfter(1)));
        }
        if (method.equals("local_delivery")) {
            JSONObject area = areaBy("pincode", call.json().optString("pincode"));
            if (area == null) {
                throw new HttpError(404, "No local delivery to " + call.json().optString("pincode"));
            }
            JSONObject delivery = new JSONObject().put("blackouts", area.getJSONArray("blackouts"));
            for (String day : DAYS) {
                JSONArray slots = area.getJSONObject("slots").optJSONArray(day);
                if (slots != null) {
                    delivery.put(day, new JSONObject().put("slots", new JSONObject().put("slots", slots)));
                }
            }
            Calendar first = calendar();
            first.add(Calendar.DAY_OF_MONTH, area.getInt("lead_days"));
            while (slotsOn(area, first).length() == 0) {
                first.add(Calendar.DAY_OF_MONTH, 1);
            }
            JSONArray minDateSlots = new JSONArray();
            JSONArray slots = slotsOn(area, first);
            for (int i = 0; i < slots.length(); i++) {
                minDateSlots.put(new JSONObject().put("day_of_week", DAYS[first.get(Calendar.DAY_OF_WEEK) - 1])
                        .put("available_from", slots.getJSONObject(i).getString("from"))
                        .put("available_until", slots.getJSONObject(i).getString("until")));
            }
            return success().put("locations", new JSONObject().put("id", area.getString("id")).put("delivery", delivery))
                    .put("calendar", new JSONObject().put("minDate", format(first)).put("minDateSlots", minDateSlots));
        }
        throw new HttpError(400, "Unknown method_name " + method);
    }

    /** Hourly pickup times of each open day, and the closed dates as [year, month from 0, day]. */
    private JSONObject pickupCalendar(Call call) throws JSONException {
        JSONObject location = pickupLocation(call.require("store_id"));
        if (location == null) {
            return new JSONObject().put("status", "failure").put("message", "Unknown pickup location");
        }
        JSONArray days = new JSONArray();
        JSONArray hours = location.getJSONArray("opening_hours");
        for (int i = 0; i < hours.length(); i++) {
            JSONObject hour = hours.getJSONObject(i);
            if (hour.getBoolean("closed")) {
                continue;
            }
            JSONArray intervals = new JSONArray();
            int open = Integer.parseInt(hour.getString("open").substring(0, 2));
            int close = Integer.parseInt(hour.getString("close").substring(0, 2));
            for (int h = open; h < close; h++) {
                intervals.put(String.format(Locale.ROOT, "%02d:00 - %02d:00", h, h + 1));
            }
            days.put(new JSONObject().put("day", hour.getString("day")).put("timeInterval", intervals));
        }
        JSONArray disabled = new JSONArray();
        JSONArray closed = location.getJSONArray("closed_dates");
        for (int i = 0; i < closed.length(); i++) {
            String[] parts = closed.getString(i).split("-");
            disabled.put(new JSONArray().put(Integer.parseInt(parts[0])).put(Integer.parseInt(parts[1]) - 1).put(Integer.parseInt(parts[2])));
        }
        return success().put("calendar", new JSONObject().put("daysOfWeek", days).put("disabled", disabled));
    }

    // ---- content ----

    private JSONObject articles(Call call) throws JSONException {
        JSONArray blogs = content.getJSONArray("blogs");
        String articleHandle = call.param("handle");
        for (int i = 0; i < blogs.length(); i++) {
            JSONObject blog = blogs.getJSONObject(i);
            JSONArray articles = blog.getJSONArray("articles");
            if (articleHandle != null) {
                for (int j = 0; j < articles.length(); j++) {
                    if (articles.getJSONObject(j).getString("handle").equals(articleHandle)) {
                        return success().put("articles", new JSONArray().put(articles.getJSONObject(j)));
                    }
                }
            } else if (blog.getString("id").equals(call.param("blogId")) || blog.getString("handle").equals(call.param("blog_handle"))) {
                List<JSONObject> list = new ArrayList<>();
                for (int j = 0; j < articles.length(); j++) {
                    list.add(articles.getJSONObject(j));
                }
                list.sort(Comparator.comparing((JSONObject a) -> a.optString("created_at")).reversed());
                return success().put("articles", new JSONArray(list));
            }
        }
        throw new HttpError(404, articleHandle != null ? "Article not found" : "Blog not found");
    }

    /** The size chart page of a product: the chart of its product type as an HTML table. */
    String sizeChart(Call call) throws JSONException {
        checkApp(call);
        JSONObject product = productOrNull(call.require("productid"));
        JSONArray chart = product == null ? null
                : content.getJSONObject("size_charts").optJSONArray(product.getString("product_type"));
        if (chart == null) {
            throw new HttpError(404, "No size chart for this product");
        }
        StringBuilder html = new StringBuilder("<!doctype html><html><head><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"></head><body><h3>")
                .append(product.getString("title").replace("&", "&amp;").replace("<", "&lt;")).append("</h3><table>");
        for (int i = 0; i < chart.length(); i++) {
            String cell = i == 0 ? "th" : "td";
            html.append("<tr>");
            for (int j = 0; j < chart.getJSONArray(i).length(); j++) {
                html.append('<').append(cell).append('>').append(chart.getJSONArray(i).getString(j)).append("</").append(cell).append('>');
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private JSONObject subscribeStockAlert(Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject variant = variants.get(body.optString("variant_id"));
        JSONObject product = productOrNull(body.optString("product_id"));
        if (variant == null || product == null || productOf(variant) != product) {
            throw new HttpError(404, "Product not found");
        }
        String email = body.optString("email").trim();
        if (!email.contains("@")) {
            throw new HttpError(400, "A valid email is required");
        }
        if (stock(variant) > 0) {
            return success().put("message", "This item is in stock now.");
        }
        for (JSONObject alert : stockAlerts) {
            if (alert.getString("variant_id").equals(variant.getString("id")) && alert.getString("email").equalsIgnoreCase(email)) {
                return success().put("message", "You are already on the list for this item.");
            }
        }
        stockAlerts.add(new JSONObject().put("variant_id", variant.getString("id")).put("email", email)
                .put("alert_type", body.optString("alert_type")));
        return success().put("message", "We will email you when it is back in stock.");
    }

    private JSONObject pushNotification(Call call) throws JSONException {
        JSONObject body = call.json();
        if (body.optString("msg").length() == 0 && body.optString("title").length() == 0) {
            throw new HttpError(400, "The notification is empty");
        }
        JSONArray list = content.getJSONArray("notifications");
        JSONArray updated = new JSONArray().put(new JSONObject().put("title", body.optString("title"))
                .put("message", body.optString("msg")).put("type", body.optString("type"))
                .put("value", body.optString("value")));
        for (int i = 0; i < list.length(); i++) {
            updated.put(list.get(i));
        }
        content.put("notifications", updated);
        return success().put("message", "Notification sent");
    }

    /**
     * The multi-currency rates as the app converts with them (price x rates[base] / rates[chosen]):
     * the worth of one unit of each currency in the quote currency, from the exchange's units per
     * quote unit; base is the store's currency (its priceFormat code); formats are the symbols.
     */
    private JSONObject currencyRates() throws JSONException {
        JSONObject exchange = content.getJSONObject("exchange");
        JSONObject unitsPerQuote = exchange.getJSONObject("units_per_quote");
        JSONObject rates = new JSONObject();
        for (Iterator<String> codes = unitsPerQuote.keys(); codes.hasNext(); ) {
            String code = codes.next();
            rates.put(code, 1.0 / unitsPerQuote.getDouble(code));
        }
        String base = config.getString("priceFormat");
        if (!rates.has(base)) {
            throw new HttpError(404, "No exchange rate for the store currency " + base);
        }
        return success().put("base", base).put("rates", rates).put("formats", exchange.getJSONObject("formats"));
    }

    // ---- live sale ----

    private JSONObject currentLive(String status) throws JSONException {
        JSONObject live = content.getJSONObject("live_sale");
        if (!live.getString("status").equals(status)) {
            String message = status.equals("live") ? "No live video is on air" : "No live video is waiting to start";
            return new JSONObject().put("status", "failure").put("message", message)
                    .put("error_title", "Live sale").put("error_message", message);
        }
        JSONArray served = new JSONArray();
        JSONArray ids = live.getJSONArray("products");
        for (int i = 0; i < ids.length(); i++) {
            served.put(shopifyProduct(products.get(ids.getString(i))));
        }
        JSONObject video = new JSONObject().put("agora_appid", live.getString("agora_appid"))
                .put("campaign_id", live.getString("campaign_id")).put("current_index", live.getInt("current_index"))
                .put("resource_uri", live.getString("resource_uri"));
        JSONObject data = new JSONObject().put("id", live.getString("id")).put("live_video", video).put("products", served)
                .put("show_add_cart", live.getBoolean("show_add_cart")).put("show_buy_button", live.getBoolean("show_buy_button"))
                .put("setup_done", live.getBoolean("setup_done"));
        return success().put("data", data);
    }

    /** start: the pending live goes on air with the broadcaster's uid; stop: it ends. */
    private JSONObject reportLive(Call call, String action) throws JSONException {
        JSONObject live = content.getJSONObject("live_sale");
        if (!live.getString("id").equals(call.param("live_id"))) {
            return new JSONObject().put("status", "failure").put("message", "Unknown live video");
        }
        if (action.equals("start")) {
            if (!live.getString("status").equals("pending") || call.param("agora_uid") == null || call.param("agora_uid").length() == 0) {
                return new JSONObject().put("status", "failure").put("message", "The live video cannot start");
            }
            live.put("status", "live").put("agora_uid", call.param("agora_uid"));
            return success();
        }
        if (action.equals("stop")) {
            live.put("status", "ended");
            return success();
        }
        throw new HttpError(404, "Unknown live video action " + action);
    }

    // ---- analytics ----

    private JSONObject recordEvent(Call call) throws JSONException {
        events.add(new JSONObject().put("id", call.require("id")).put("body", call.json()));
        return success();
    }

    private static JSONArray counted(Map<String, Integer> counts) throws JSONException {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Integer> entry : entries) {
            array.put(new JSONObject().put("key", entry.getKey()).put("doc_count", entry.getValue()));
        }
        return array;
    }

    /** The recorded events counted per product, collection and searched keyword. */
    private JSONObject analytics() throws JSONException {
        Map<String, Integer> favourites = new LinkedHashMap<>();
        Map<String, Integer> added = new LinkedHashMap<>();
        Map<String, Integer> sold = new LinkedHashMap<>();
        Map<String, Integer> collectionTitles = new LinkedHashMap<>();
        Map<String, Integer> collectionHandles = new LinkedHashMap<>();
        Map<String, String> handleOfTitle = new LinkedHashMap<>();
        for (JSONObject event : events) {
            JSONObject body = event.getJSONObject("body");
            switch (event.getString("id")) {
                case "recordMostFavoriteProduct":
                    favourites.merge(body.optString("title"), 1, Integer::sum);
                    break;
                case "recordAddToCartProducts":
                    added.merge(body.optString("title"), 1, Integer::sum);
                    break;
                case "orders":
                    JSONArray items = body.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        sold.merge(items.getJSONObject(i).optString("title"), items.getJSONObject(i).optInt("quantity", 1), Integer::sum);
                    }
                    break;
                case "recordMostVisitedCollection":
                    String title = body.optString("title", body.optString("handle"));
                    collectionTitles.merge(title, 1, Integer::sum);
                    collectionHandles.merge(body.optString("handle"), 1, Integer::sum);
                    handleOfTitle.put(title, body.optString("handle"));
                    break;
                default:
                    break;
            }
        }
        JSONArray visited = new JSONArray();
        List<String> titles = new ArrayList<>(collectionTitles.keySet());
        titles.sort((a, b) -> collectionTitles.get(b) - collectionTitles.get(a));
        for (String title : titles) {
            String handle = handleOfTitle.get(title);
            visited.put(new JSONObject().put("label", title).put("label_doc_count", collectionTitles.get(title))
                    .put("handle", handle).put("handle_doc_count", collectionHandles.get(handle)));
        }
        JSONObject data = new JSONObject().put("most_visited_products", visited)
                .put("most_favorite_product", counted(favourites)).put("most_added_cart_products", counted(added))
                .put("top_sold_products", counted(sold)).put("products_by_keyword_chart", counted(searchedKeywords));
        return success().put("data", data).put("leads", leads);
    }

    static List<String> names(JSONObject object) throws JSONException {
        List<String> names = new ArrayList<>();
        JSONArray array = object.names();
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.getString(i));
        }
        Collections.sort(names);
        return names;
    }
}
