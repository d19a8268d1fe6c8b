/*
 * Converts backend JSON into the app's model objects and applies the store configuration response
 * to static settings held in AppConstants, FeatureFlags and several add-on classes. Most parsers
 * build a new list or object, catch their own exceptions and return whatever was built before a
 * failure, so callers get partial results rather than errors. A few publish into shared static
 * state instead: parseCategories stores a category tree, the filter parsers assign
 * FilterActivity.filterGroups, and applyStoreConfig stores the pages object that loadPageConfig
 * later reads. applyStoreConfig therefore has to run first, and applyCategoryTranslations rewrites
 * names in the tree it left behind.
 */
package app.network;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import app.shop.addons.AddonInitializer;
import app.shop.addons.ChatLauncher;
import app.shop.addons.QuantityBreakConfig;
import app.core.model.ActionData;
import app.core.model.AppConstants;
import app.core.model.AppInfo;
import app.core.model.AvailabilityResult;
import app.core.model.BottomBarItem;
import app.core.model.BottomNavItem;
import app.core.model.Category;
import app.core.model.Country;
import app.core.model.DiscountTier;
import app.core.model.FeatureFlags;
import app.core.model.FilterGroup;
import app.core.model.NotificationItem;
import app.core.model.PageConfig;
import app.core.model.Product2;
import app.core.model.Review;
import app.core.model.AddOnProvider;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;
import app.core.data.prefs.PrefsStore;

import com.crashlytics.android.Crashlytics;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.FilterActivity;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.PriceFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses backend JSON responses into model objects and applies the store configuration.
 */
public class StoreConfigParser {

    /**
     * Holds the DatabaseHelper from the most recent product parsed with a context; parseProducts
     * replaces it for each such product, and the field is shared by every call.
     */
    static DatabaseHelper cartDatabase;

    /**
     * Parses each array element in its own try block, so a malformed product is logged with its
     * index and skipped while the rest still come back in input order. The result can be shorter
     * than the input but is never null. context may be null, in which case no cart lookup is made
     * and the product quantity is left as Product2 sets it.
     */
    public static List<Product2> parseProducts(JSONArray productsArray, Context context) {
        List<Product2> productsList = new ArrayList<>();
        try {
            List<DiscountTier> discountsList = new ArrayList<>();
            for (int i = 0; i < productsArray.length(); i++) {
                try {
                    // A non-object element fails this cast and, like any missing required key
                    // below, lands in the per-product catch, dropping only that entry.
                    JSONObject o = (JSONObject) productsArray.get(i);
                    Product2 product = new Product2();

                    // productName and imageUrl are required, because getString throws when either
                    // is absent. The name is HTML-stripped here and may be replaced by a
                    // translation further down.
                    product.setName(AppUtils.stripHtml(o.getString("productName")));
                    product.setImageUrl(o.getString("imageUrl"));

                    if(o.has("vendor")){
                        product.setVendor(o.getString("vendor"));
                    }
                    if (o.has("sub_title"))
                        product.setSubTitle(o.getString("sub_title"));
                    if(o.has("option_value")){
                        product.setOptionTitle(o.getString("option_value"));
                    }
                    if (o.has("option_string")) {
                        product.setOptionString(o.getString("option_string"));
                    }

                    // sellingPrice is required and narrowed from double to float; a separate copy
                    // is kept as the original selling price, holding the value as received.
                    product.setSellingPrice(Float.valueOf((float) o.getDouble("sellingPrice")));
                    product.setOriginalSellingPrice(product.getSellingPrice());
                    // Without retailPrice the retail price is set equal to the selling price.
                    if (o.has("retailPrice")) {
                        product.setRetailPrice(Float.valueOf((float) o.getDouble("retailPrice")));
                    } else {
                        product.setRetailPrice(product.getSellingPrice());
                    }
                    // Retail is raised to at least the selling price: sellingPrice 450 with
                    // retailPrice 400 ends with both at 450, so retail minus selling is never
                    // negative.
                    if (product.retailPrice < product.sellingPrice) {
                        product.retailPrice = product.sellingPrice;
                    }

                    // productId wins over id; with neither key the product ID is left unset rather
                    // than failing the entry.
                    if(o.has("productId")){
                        product.setProductID(o.getString("productId"));
                    } else if (o.has("id")) {
                        product.setProductID(o.getString("id"));
                    }

                    // A missing url becomes an empty string instead of leaving the product URL
                    // unset.
                    if(o.has("url")){
                        product.setProductURL(o.getString("url"));
                    } else {
                        product.setProductURL("");
                    }

                    if(o.has("hasOptions")){
                        product.setHasOptions(o.getBoolean("hasOptions"));
                    }

                    // Stock comes from quantity first and is then overridden by available_quantity
                    // when that key exists. Example: quantity 5 with available_quantity 0 leaves
                    // an available quantity of 0 and the product out of stock; any count above 0
                    // marks it in stock.
                    if(o.has("quantity")){
                        product.setAvailableQuantity(Integer.valueOf(o.getInt("quantity")));
                        if(product.getAvailableQuantity().intValue()>0){
                            product.setIsStockAvailable(true);
                        } else {
                            product.setIsStockAvailable(false);
                        }
                    }else{
                        product.setIsStockAvailable(true);
                    }

                    if(o.has("available_quantity")){
                        product.setAvailableQuantity(Integer.valueOf(o.getInt("available_quantity")));
                        if(product.getAvailableQuantity().intValue()>0){
                            product.setIsStockAvailable(true);
                        } else {
                            product.setIsStockAvailable(false);
                        }
                    }else if(!o.has("quantity")){
                        product.setIsStockAvailable(true);
                    }

                    if(o.has("shippingTime")){
                        product.setShippingTime(o.getString("shippingTime"));
                    }

                    if(o.has("productType")){
                        product.setProductType(o.getString("productType"));
                    }

                    // The translation lookup sits in its own try so a failure keeps the stripped
                    // productName instead of dropping the product.
                    try {
                        if(o.has("translate_key")){
                            product.setName(LanguageManager.translateOrDefault(o.getString("translate_key"), product.getName()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Each discount tier needs a quantity that Integer.parseInt accepts and a
                    // price that goes through PriceFormatter.extractNumber before Float.valueOf. A
                    // single bad tier throws out to the per-product catch, so the whole product is
                    // skipped, not just the tier.
                    if(o.has("discounts")){
                        // A new list per product keeps products from sharing one discount list.
                        discountsList =  new ArrayList<DiscountTier>();
                        JSONArray discountsArray = o.getJSONArray("discounts");
                        for (int index = 0; index < discountsArray.length(); index++) {
                            DiscountTier discount = new DiscountTier();
                            JSONObject discountObject = (JSONObject) discountsArray.get(index);

                            discount.setDiscountQuantity(Integer.parseInt(discountObject.getString("quantity")));
                            discount.setDiscountPrice(Float.valueOf(PriceFormatter.extractNumber(discountObject.getString("price"))));

                            discountsList.add(discount);
                        }

                        product.setDiscountArrayList(discountsList);
                    }

                    // With a context, the quantity already in the local cart for this product is
                    // read through CartRepository and stored on the product; cartDatabase is
                    // replaced with a new helper for every product on this path.
                    if (context != null) {
                        cartDatabase = new DatabaseHelper(context);
                        CartRepository.getCartQuantity(product, cartDatabase);
                        int count = CartRepository.getCartQuantity(product,cartDatabase);
                        product.setQuantity(count);
                    }
                    // A product is added only after every step above succeeds, so each entry in
                    // the list is fully parsed.
                    productsList.add(product);
                }
                catch (Exception e){
                    e.printStackTrace();
                    // The logged index is the position in productsArray, which differs from the
                    // position in the returned list once an earlier entry has been skipped.
                    Log.d("Product exception",i+" is the index where exception is happening");
                }
            }
        } catch (Exception e) {
            // A null productsArray fails on length() and ends here, returning the empty list.
            e.printStackTrace();
        }
        return productsList;
    }

    /**
     * Builds bottom bar tabs from the tabs array; each tab needs android_icon, page_handle,
     * selected_icon and title. There is no per-tab catch, so the first incomplete tab stops the
     * loop and only the tabs before it are returned; a missing tabs key gives an empty list.
     */
    private static ArrayList<BottomBarItem> parseBottomTabs(JSONObject jsonObject) {
        // initialize json objects
        JSONArray tabsArray;
        ArrayList<BottomBarItem> tabsList = new ArrayList<>();

        try {
            tabsArray = jsonObject.getJSONArray("tabs");

            for(int n = 0; n < tabsArray.length(); n++)
            {
                BottomBarItem attrItem = new BottomBarItem();
                JSONObject object = tabsArray.getJSONObject(n);
                attrItem.setIcon(object.getString("android_icon"));
                attrItem.setPage_handle(object.getString("page_handle"));
                attrItem.setSelected_icon(object.getString("selected_icon"));
                attrItem.setTitle(object.getString("title"));
                tabsList.add(attrItem);
                Log.d("test", "test" + n );
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return tabsList;
    }

    /**
     * Builds the category tree from results and stores it with FeatureFlags.setCategories instead
     * of returning it. Inactive entries are dropped, the rest are sorted with Category's own
     * ordering, and each is then attached to its parent or kept as a root. Any earlier tree is
     * replaced, even by an empty one when results is absent or every entry fails.
     */
    public static void parseCategories(JSONObject response) {
        List<Category> categories = new ArrayList<Category>();
        HashMap<String, Integer> categoriesMap = new HashMap<>();
        // Maps category id to the Category object so children can find their parent in one lookup.
        // With a duplicate id the later entry overwrites the earlier one here, so children attach
        // to the later one while both stay in the sorted list.
        HashMap<String, Category> category_map = new HashMap<>();
        Category category;
        List<Category> categoryTree = new ArrayList<>();
        JSONArray categoriesArray;
        try {
            int index = 0;
            // skip_translation true makes names come from the raw name field, HTML-decoded and
            // then stripped, and clears the translation key so applyCategoryTranslations leaves
            // those names alone.
            Boolean skipTranslation = false;
            if(response.has("skip_translation")){
                skipTranslation = response.getBoolean("skip_translation");
            }

            if (response.has("results")) {
                categoriesArray = response.getJSONArray("results");
                for (int i = 0; i < categoriesArray.length(); i++) {
                    try {
                        JSONObject o = (JSONObject) categoriesArray.get(i);
                        category = new Category();

                        // isActive is read first, so an inactive entry is skipped before any other
                        // required key is checked and cannot fail on a missing one.
                        category.setIsActive(o.getBoolean("isActive"));
                        if (!category.getIsActive()) {
                            continue;
                        }

                        // parentId, alias, type, categoryId, value, description and image are all
                        // required; a missing one sends the entry to the catch below and it is
                        // left out.
                        category.setParentId(o.getString("parentId"));
                        category.setAlias(o.getString("alias"));
                        category.setType(o.getString("type"));
                        category.setCategoryId(o.getString("categoryId"));
                        category.setValue(o.getString("value"));
                        category.setDesc(o.getString("description"));
                        category.setImageUrl(o.getString("image"));
                        if(category.getImageUrl() == null){
                            category.setImageUrl("");
                        }
                        if(skipTranslation){
                            category.setTranslationKey("");
                            category.setName(AppUtils.stripHtml(Html.fromHtml(o.getString("name")).toString()));
                        } else {
                            if(o.has("translate_key")){
                                category.setTranslationKey(o.getString("translate_key"));
                            }
                            // Without skip_translation the name comes from
                            // LanguageManager.getTranslatedName on the whole entry, and
                            // translate_key, when given, is stored for later re-translation.
                            category.setName(LanguageManager.getTranslatedName(o));
                        }
// sort is optional; without it the category keeps its default sort order value.
if(o.has("sort")){
    category.setSortOrder(o.getInt("sort"));
}
                        categoriesMap.put(category.getCategoryId(), index);
                        category_map.put(category.getCategoryId(), category);
                        index += 1;
                        categories.add(category);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Entries that fail are reported to Crashlytics and skipped, so the tree
                        // is built from the remaining ones.
                        Crashlytics.logException(e);
                    }
                }
                // Sorting happens before linking, so children are appended to their parent, and
                // roots to the tree, in sorted order.
                Collections.sort(categories);
            }

            for (Category inner_category : categories) {
                try {
                    // A parentId of "-1" marks a root. A child whose parent was inactive or failed
                    // to parse has no entry in category_map and is left out of the tree, along
                    // with any children attached to it.
                    if (!inner_category.getParentId().equals("-1")) {
                        if (category_map.containsKey(inner_category.getParentId()))
                            category_map.get(inner_category.getParentId()).addChild(inner_category);
                    } else {
                        categoryTree.add(inner_category);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FeatureFlags.setCategories(categoryTree);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the eight required string fields in order and stops at the first missing one, so later
     * fields stay unset; the object is returned anyway and is never null. links.android is read
     * with optString, and email is optional.
     */
    public static AppInfo parseStoreInfo(JSONObject response) {
        AppInfo appInfo = new AppInfo();
        try {
            appInfo.setAppID(response.getString("appid"));
            appInfo.setCode(response.getString("code"));
            appInfo.setCompanyName(response.getString("name"));
            appInfo.setLogoURL(response.getString("logo"));
            appInfo.setStoreURL(response.getString("website"));
            appInfo.setPlatform(response.getString("platform"));
            appInfo.setDescription(response.getString("desc"));
            appInfo.setCustomerName(response.getString("customer_name"));
            if (response.has("links")) {
                JSONObject links = response.getJSONObject("links");
                if (links.has("android")) {
                    appInfo.setPlayStoreLink(links.optString("android"));
                }
            }
            if (response.has("email")) {
                appInfo.setEmail(response.getString("email"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * Returns stores only when status is "success". Any exception, including a missing status or a
     * non-object entry, is swallowed and the stores collected so far are returned; parseStoreInfo
     * catches its own errors, so partly filled entries are included.
     */
    public static ArrayList<AppInfo> parseStoreList(JSONObject response) {
        ArrayList<AppInfo> stores = new ArrayList<>();
        try {
            if (response.getString("status").equals("success")) {
                JSONArray storesArr = response.getJSONArray("apps");
                for (int i = 0; i < storesArr.length(); i++) {
                    stores.add(parseStoreInfo((JSONObject) storesArr.get(i)));
                }
            }
        } catch (Exception ignored) {}
        return stores;
    }



    /**
     * Each country needs name, code and a provinces array whose items have name and code. There is
     * no per-country catch, so the first bad entry ends parsing and only the countries before it
     * are returned, each with its provinces in input order.
     */
    public static List<Country> parseCountries(JSONObject response) {
        List<Country> countriesList = new ArrayList<>();
        try {
            JSONArray countriesArray = response.getJSONArray("countries");

            for(int i = 0; i < countriesArray.length(); ++i) {
                Country countryModel = new Country();
                countryModel.setName(countriesArray.getJSONObject(i).getString("name"));
                countryModel.setCode(countriesArray.getJSONObject(i).getString("code"));

                JSONArray provinceArray = countriesArray.getJSONObject(i).getJSONArray("provinces");
                ArrayList<Country.Province> provinces = new ArrayList<>();
                for (int j = 0; j < provinceArray.length(); j++) {
                    String name = provinceArray.getJSONObject(j).getString("name");
                    String code = provinceArray.getJSONObject(j).getString("code");
                    provinces.add(new Country.Province(name, code));
                }
                countryModel.setProvincesList(provinces);
                countriesList.add(countryModel);
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        return countriesList;
    } // Countries end

    /**
     * Each item needs available and message; the first incomplete item ends the loop with earlier
     * results kept. Only JSONException is caught, so the response passed in must be non-null.
     */
    public static List<AvailabilityResult> parseAvailability(JSONObject response) {
        List<AvailabilityResult> availabilityList = new ArrayList<AvailabilityResult>();
        try {
            JSONArray availabilityArray = response.getJSONArray("data");

            for(int i = 0; i < availabilityArray.length(); ++i) {
                JSONObject object = availabilityArray.getJSONObject(i);
                AvailabilityResult availabilityModel = new AvailabilityResult();
                availabilityModel.setAvailable (object.getBoolean("available"));
                availabilityModel.setMessage(object.getString("message"));
                availabilityList.add(availabilityModel);
            }
        }

        catch (JSONException e) {
            e.printStackTrace();
        }

        return availabilityList;
    }

    /**
     * Decides whether to rebuild FilterActivity.filterGroups: with rememberChosenFilters on and
     * hasFilter true nothing is parsed and the current groups are kept. Otherwise a non-empty
     * filters array goes to parseFilterList, and failing that the facets object is converted. If
     * rememberChosenFilters is on but hasFilter is missing, getBoolean throws, hasFilter stays
     * false and the groups are replaced with an empty list.
     */
    public static void parseFilters(JSONObject jsonObject) {
        List<FilterGroup> filterGroupList = new ArrayList<>();

        boolean hasFilter = false;

        try {
            if(FeatureFlags.rememberChosenFilters){
                hasFilter = jsonObject.getBoolean("hasFilter");
            }
            if(!hasFilter){
                // A non-empty filters array takes priority over facets; parseFilterList assigns
                // the groups itself, and the early return skips the assignment at the end of this
                // method.
                if(jsonObject.has("filters")) {
                    JSONArray  availableFilters= jsonObject.getJSONArray("filters");
                    if(availableFilters.length() > 0){
                        parseFilterList(jsonObject);
                        return;
                    }
                }

                if(jsonObject.has("facets")){
                    // From here jsonObject is the facets object, whose keys are group names. An
                    // empty facets object has null names(), which throws and publishes the groups
                    // built so far, here none.
                    jsonObject = jsonObject.getJSONObject("facets");
                    for(int i = 0; i < jsonObject.names().length(); i++){
                        String filterName = jsonObject.names().get(i).toString();
                        JSONObject filterGroup;
                        FilterGroup group;
                        JSONArray filterGroupArray;
                        FilterGroup.FilterValue filterValue;
                        JSONObject facetObject;
                        List<FilterGroup.FilterValue> filterValueList = new ArrayList<>();
                        // The price group is an array; each value's name is the element's full
                        // JSON text and its count is the element's count field, which must be
                        // present.
                        if(filterName.equals("price")){
                            group = new FilterGroup();
                            filterGroupArray = jsonObject.getJSONArray("price");
                            group.setFilterTitle("price");
                            for(int j = 0; j < filterGroupArray.length(); j++){
                                facetObject = filterGroupArray.getJSONObject(j);
                                filterValue = new FilterGroup.FilterValue();
                                filterValue.setName(facetObject.toString());
                                filterValue.setCount(facetObject.getInt("count"));
                                filterValueList.add(filterValue);
                            }


                        } else {
                            // Any other group is an object mapping value name to count. Example:
                            // {"color":{"red":4,"blue":2}} yields a color group with red (4) and
                            // blue (2). A count getInt cannot read throws to the outer catch and
                            // ends the facets loop.
                            filterGroup = jsonObject.getJSONObject(filterName);
                            group = new FilterGroup();
                            group.setFilterTitle(filterName);
                            filterGroupArray = filterGroup.names();

                            for(int j =0 ; j < filterGroupArray.length(); j++){
                                String filterValueName = filterGroupArray.get(j).toString();
                                filterValue = new FilterGroup.FilterValue();
                                filterValue.setName(filterValueName);
                                filterValue.setCount(filterGroup.getInt(filterValueName));
                                filterValueList.add(filterValue);
                            }
                        }
                        // Groups with no values are not added.
                        if(filterValueList.size()>0){
                            group.setFilterValues(filterValueList);
                            filterGroupList.add(group);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Groups finished before an exception are still published below when hasFilter is
            // false.
            e.printStackTrace();
        }

        // Skipped when hasFilter is true, so previously chosen filters survive.
        if(!hasFilter){
            FilterActivity.filterGroups = filterGroupList;
        }
    }



    /**
     * Converts the filters array into groups and always assigns FilterActivity.filterGroups, even
     * an empty list when filters is missing. Each group needs title, alias and values; each value
     * needs alias and count. A bad value is skipped on its own, a bad group likewise, and groups
     * left with no values are dropped.
     */
    public static void parseFilterList(JSONObject jsonObject) {
        List<FilterGroup> filterGroupList = new ArrayList<>();
        try {
            JSONArray filterArray = jsonObject.getJSONArray("filters");
            for(int i = 0; i < filterArray.length(); i++){
                try {
                    JSONObject filterGroup = (JSONObject) filterArray.get(i);
                    List<FilterGroup.FilterValue> filterValueList = new ArrayList<>();
                    FilterGroup.FilterValue filterValue;
                    FilterGroup group = new FilterGroup();
                    JSONArray filterGroupArray;
                    JSONObject facetObject;

                    group.setFilterTitle(filterGroup.getString("title"));
                    group.setFilterAlias(filterGroup.getString("alias"));

                    filterGroupArray = filterGroup.getJSONArray("values");
                    for(int j = 0; j < filterGroupArray.length(); j++){
                        try {
                            facetObject = (JSONObject) filterGroupArray.get(j);
                            filterValue = new FilterGroup.FilterValue();
                            // The value name comes from name, else title, else an empty string, so
                            // a value with neither key is kept with a blank name.
                            if(facetObject.has("name")) {
                                filterValue.setName(facetObject.getString("name"));
                            } else if(facetObject.has("title")) {
                                filterValue.setName(facetObject.getString("title"));
                            } else {
                                filterValue.setName("");
                            }
                            filterValue.setAlias(facetObject.getString("alias"));
                            filterValue.setCount(facetObject.getInt("count"));
                            filterValueList.add(filterValue);
                        } catch ( Exception e) {
                            e.printStackTrace();
                        } }

                    if(filterValueList.size()>0){
                        group.setFilterValues(filterValueList);
                        filterGroupList.add(group);
                    }


                } catch (Exception e) { e.printStackTrace();
                } }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FilterActivity.filterGroups = filterGroupList;
    }

    /**
     * getJSONArray sits outside the try, so a missing keywords key throws JSONException to the
     * caller instead of returning an empty list. Each element is turned into text with toString,
     * so a number such as 42 becomes "42".
     */
    public static List<String> parseKeywords(JSONObject obj) throws JSONException {
        List<String> keywordList = new ArrayList<>();
        JSONArray productArray = obj.getJSONArray("keywords");
        try {
            for (int i = 0; i < productArray.length(); i++) {
                keywordList.add(productArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keywordList;
    }

    /**
     * Each notification needs title, message, type and value; the first incomplete item ends the
     * loop and the earlier ones are returned.
     */
    public static List<NotificationItem> parseNotifications(JSONObject obj){
        List<NotificationItem> notificationList = new ArrayList<NotificationItem>();
        try {
            JSONArray data = obj.getJSONArray("data");

            for(int i = 0; i < data.length(); ++i) {
                NotificationItem notifModel = new NotificationItem();
                JSONObject notifObj = data.getJSONObject(i);
                notifModel.setNotificationTitle(notifObj.getString("title"));
                notifModel.setNotificationMessage(notifObj.getString("message"));
                notifModel.setNotificationType(notifObj.getString("type"));
                notifModel.setNotificationValue(notifObj.getString("value"));
                notificationList.add(notifModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notificationList;
    }

    /**
     * Defaults are set before the try so any failure still returns an object with a zero rating,
     * zero counts and an empty review list. rating is required and parsed from its string form;
     * without it the defaults stand.
     */
    public static Product2 parseProductReviews(JSONObject response){
        Product2 product2 = new Product2();
        product2.setAverageRating(Float.valueOf(0));
        product2.setRatingCount(Integer.valueOf(0));
        product2.setReviewCount(Integer.valueOf(0));
        product2.setReviews(new ArrayList<Review>());
        try {
            Float rating = Float.parseFloat(response.getString("rating"));
            product2.setAverageRating(rating);
            List<Review> reviews = new ArrayList<Review>();
            // A missing reviews array throws here after the rating is already set, leaving the
            // empty review list from the defaults. Each review is parsed in its own try, so one
            // bad review drops only that review.
            for (int i = 0; i < response.getJSONArray("reviews").length(); ++i) {
                try {
                    Review r = new Review();
                    JSONObject o = response.getJSONArray("reviews").getJSONObject(i);
                    r.setCustomerName(o.getString("customer_name"));
                    r.setReviewContent(o.getString("content"));
                    r.setReviewTitle(o.getString("title"));
                    r.setTimestamp(o.getString("date"));
                    r.setRating((float) o.getDouble("rating"));
                    reviews.add(r);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            product2.setReviews(reviews);

            // review_count, when present, must be text Integer.parseInt accepts; otherwise the
            // count is the number of reviews that parsed. Example: five reviews with one lacking
            // title and no review_count give a count of 4. A non-numeric review_count throws after
            // the reviews are stored, so they are kept while the count stays 0.
            if(response.has("review_count")){
                product2.setReviewCount(Integer.parseInt(response.getString("review_count")));
            } else {
                product2.setReviewCount(reviews.size());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return product2;
    }

    /**
     * Applies the configuration response to static settings and returns false for a null response
     * or for any exception reaching the outer catch, which is logged to Crashlytics. Nothing is
     * rolled back, so a false result can leave settings partly updated. It returns true when it
     * finishes, including when the force-update check or an inactive store skips the page,
     * analytics, branding, currency and category setup. context must be non-null.
     */
    public static boolean applyStoreConfig(JSONObject response, Context context) {
        JSONObject flags = null;
        // Set only from the brandPlaceholderEnabled flag below and read when the global
        // placeholder URL is chosen in the addon config section.
        Boolean BRAND_PLACEHOLDER_ENABLED = false;
        if(response == null){
            return false;
        }

        try {

            // appid is preferred over appId; with neither the method returns false.
            if (response.has("appid")) {
                AppConstants.APP_ID = response.getString("appid");
            } else {
                AppConstants.APP_ID = response.getString("appId");
            }

            // Reset before the flags are read, so force update stays off unless this response has
            // addonflags carrying isForceUpdate true.
            AppConstants.SHOULD_FORCE_UDPATE = false;

            if(response.has("addonflags")) {
                try {
                    // abandonedCartEnabled, rateUsEnabled, sortFilterEnabled and
                    // suggestionsEnabled are required. A missing one throws to the inner catch,
                    // which skips every later flag, isForceUpdate included, while the rest of the
                    // method continues. Optional flags that are absent keep the value they already
                    // had.
                    flags = response.getJSONObject("addonflags");
                    FeatureFlags.abandonedCartEnabled = flags.getBoolean("abandonedCartEnabled");
                    FeatureFlags.rateUsEnabled = flags.getBoolean("rateUsEnabled");
                    FeatureFlags.sortFilterEnabled = flags.getBoolean("sortFilterEnabled");
                    FeatureFlags.suggestionsEnabled = flags.getBoolean("suggestionsEnabled");

                    if(flags.has("cleverTapEnabled")){
                        FeatureFlags.cleverTapEnabled = flags.getBoolean("cleverTapEnabled");
                    }
                    if(flags.has("deliveryOptionsEnabled")){
                        // The key deliveryOptionsEnabled feeds telrivelDeliveryOptionsEnabled;
                        // several keys below also differ from their field names, so search by key
                        // when tracing a flag.
                        FeatureFlags.telrivelDeliveryOptionsEnabled = flags.getBoolean("deliveryOptionsEnabled");
                    }

                    if(flags.has("nativeCheckoutProcessEnabled")){
                        FeatureFlags.nativeCheckoutEnabled = flags.getBoolean("nativeCheckoutProcessEnabled");
                    }

                    if(flags.has("agePopupEnabled")){
                        FeatureFlags.agePopupEnabled = flags.getBoolean("agePopupEnabled");

                    }

                    if(flags.has("deliveryRegionEnabled")) {
                        FeatureFlags.deliveryRegionEnabled = flags.getBoolean("deliveryRegionEnabled");
                    }
                    if(flags.has("deliverySlotEnabled")) {
                        FeatureFlags.deliverySlotEnabled = flags.getBoolean("deliverySlotEnabled");
                    }
                    if(flags.has("webAppleGooglePayEnabled")) {
                        FeatureFlags.webAppleGooglePayEnabled = flags.getBoolean("webAppleGooglePayEnabled");
                    }
                    if(flags.has("rewardEnabled")) {
                        FeatureFlags.loyaltyRewardEnabled = flags.getBoolean("rewardEnabled");
                    }

                    if(flags.has("showLineItemCount")) {
                        FeatureFlags.showLineItemCount = flags.getBoolean("showLineItemCount");
                    }

                    if(flags.has("branchSDKEnabled")){
                        FeatureFlags.branchSDKEnabled = flags.getBoolean("branchSDKEnabled");
                    }

                    if(flags.has("customerChatEnabled")){
                        FeatureFlags.chatEnabled = flags.getBoolean("customerChatEnabled");
                    }

                    if(flags.has("viaEnabled")){
                        FeatureFlags.viaEnabled = flags.getBoolean("viaEnabled");
                    }

                    if (flags.has("nativeCheckoutProcessEnabled")) {
                        FeatureFlags.nativeCheckoutEnabled = flags.getBoolean("nativeCheckoutProcessEnabled");
                    }

                    if (flags.has("postAffiliateProEnabled")) {
                        FeatureFlags.postAffiliateProEnabled = flags.getBoolean("postAffiliateProEnabled");
                    }

                    if (flags.has("quantityBreaksEnabled")) {
                        FeatureFlags.quantityBreaksEnabled = flags.getBoolean("quantityBreaksEnabled");
                    }

                    if(flags.has("blogEnabled")){
                        FeatureFlags.blogEnabled = flags.getBoolean("blogEnabled");
                    }

                    if(flags.has("fbLoginEnabled")){
                        FeatureFlags.fbLoginEnabled = flags.getBoolean("fbLoginEnabled");
                    }

                    if(flags.has("googleLoginEnabled")){
                        FeatureFlags.googleLoginEnabled = flags.getBoolean("googleLoginEnabled");
                    }

                    if(flags.has("shareCollectionEnabled")){
                        FeatureFlags.shareCollectionEnabled = flags.getBoolean("shareCollectionEnabled");
                    }

                    if(flags.has("browserDeeplinkEnabled")){
                        FeatureFlags.browserDeeplinkEnabled = flags.getBoolean("browserDeeplinkEnabled");
                    }

                    if(flags.has("refreshCartEnabled")){
                        FeatureFlags.refreshCartEnabled = flags.getBoolean("refreshCartEnabled");
                    }
                    if(flags.has("autoApplyCouponEnabled")){
                        FeatureFlags.autoApplyCouponEnabled = flags.getBoolean("autoApplyCouponEnabled");
                    }
                    if(flags.has("productReviewsEnabled")){
                        FeatureFlags.productReviewsEnabled = flags.getBoolean("productReviewsEnabled");
                    }
                    if(flags.has("customProductOptionsEnabled")){
                        FeatureFlags.customProductOptionsEnabled = flags.getBoolean("customProductOptionsEnabled");
                    }

                    if(flags.has("multiVendorCheckoutEnabled")){
                        FeatureFlags.multiVendorCheckoutEnabled = flags.getBoolean("multiVendorCheckoutEnabled");
                    }

                    if(flags.has("multiLanguageEnabled")){
                        FeatureFlags.multiLanguageEnabled = flags.getBoolean("multiLanguageEnabled");
                    }

                    if(flags.has("multiCurrencyEnabled")){
                        FeatureFlags.multiCurrencyEnabled = flags.getBoolean("multiCurrencyEnabled");
                    }
                    if(flags.has("crossSellEnabled")){
                        FeatureFlags.crossSellEnabled = flags.getBoolean("crossSellEnabled");
                    }
                    if(flags.has("imageSearchEnabled")){
                        FeatureFlags.imageSearchEnabled = flags.getBoolean("imageSearchEnabled");
                    }
                    if(flags.has("firebaseAnalyticsEnabled")){
                        FeatureFlags.firebaseAnalyticsEnabled = flags.getBoolean("firebaseAnalyticsEnabled");
                    }
                    if(flags.has("orderNoteEnabled")){
                        FeatureFlags.orderNotesEnabled = flags.getBoolean("orderNoteEnabled");
                    }
                    if(flags.has("guestCheckoutEnabled")){
                        FeatureFlags.guestCheckoutEnabled = flags.getBoolean("guestCheckoutEnabled");
                    }
                    if(flags.has("pullToRefreshEnabled")){
                        // This flag and one further down are stored in AppConstants rather than
                        // FeatureFlags.
                        AppConstants.PULL_TO_REFRESH_ENABLED = flags.getBoolean("pullToRefreshEnabled");
                    }
                    if(flags.has("christmasModeEnabled")){
                        FeatureFlags.christmasEnabled = flags.getBoolean("christmasModeEnabled");
                    }
                    if(flags.has("flitsEnabled")){
                        FeatureFlags.flitsEnabled = flags.getBoolean("flitsEnabled");
                    }
                    if(flags.has("rewardifyEnabled")){
                        FeatureFlags.rewardifyFlagEnabled = flags.getBoolean("rewardifyEnabled");
                    }
                    // The key is matched exactly as backToStockAlertEnaled and sets
                    // bactToStockFlagEnabled.
                    if(flags.has("backToStockAlertEnaled")){
                        FeatureFlags.bactToStockFlagEnabled = flags.getBoolean("backToStockAlertEnaled");
                    }
                    if(flags.has("productGridWishlistEnabled")){
                        FeatureFlags.productWishlistFlagEnabled = flags.getBoolean("productGridWishlistEnabled");
                    }
                    if(flags.has("reorderEnabled")){
                        FeatureFlags.reorderEnabled = flags.getBoolean("reorderEnabled");
                    }
                    if(flags.has("appsflyerEnabled")){
                        AppConstants.APPSFLYER_ENABLED = flags.getBoolean("appsflyerEnabled");
                    }
                    if(flags.has("brandPlaceholderEnabled")){
                        // Read as a string so booleans and text both work: true becomes "true" and
                        // enables it, as does "0"; only an empty string or "false" leave it off.
                        if(flags.getString("brandPlaceholderEnabled").length() > 0 && !flags.getString("brandPlaceholderEnabled").equals("false")){
                            BRAND_PLACEHOLDER_ENABLED = true;
                        }
                    }
                    if(flags.has("boldSubscriptionEnabled")){
                        FeatureFlags.boldSubscriptionEnabled = flags.getBoolean("boldSubscriptionEnabled");
                    }
                    if(flags.has("related_products_enabled")){
                        FeatureFlags.relatedProductsEnabled = flags.getBoolean("related_products_enabled");
                    }
                    // isForceUpdate is required and read last; if it or any earlier required flag
                    // is missing, SHOULD_FORCE_UDPATE keeps the false set above.
                    AppConstants.SHOULD_FORCE_UDPATE = flags.getBoolean("isForceUpdate");
                }

                catch ( Exception e)
                {
                    e.printStackTrace();
                }

                // Runs even when flag parsing failed, using whatever nativeCheckoutEnabled holds.
                // Only true is written, so a later response with the flag off does not clear the
                // stored preference here.
                if (FeatureFlags.nativeCheckoutEnabled) {
                    PrefsStore.putBoolean("NativeCheckoutPrefs", true);
                }

            }

            AppConstants.initFonts(response, context);

            // These four store-level keys are optional; an absent one keeps its previous value.
            if(response.has("default_country")) {
                AppConstants.DEFAULT_COUNTRY = response.getString("default_country");
            }
            if(response.has("text_zipcode_enabled")) {
                FeatureFlags.textZipcodeEnabled = response.getBoolean("text_zipcode_enabled");
            }
            if(response.has("force_default_country")){
                AppConstants.FORCE_DEFAULT_COUNTRY = response.getBoolean("force_default_country");
            }
            if(response.has("default_language")){
                FeatureFlags.defaultLanguage = response.getString("default_language");
            }

// checking Preview Mode
            if(response.has("storedata")){
                // In preview mode the package name from storedata is ignored and PACKAGE_NAME
                // keeps its current value.
                if(!AppConstants.HAS_PREVIEW_MODE_ENABLED){
                    if(response.getJSONObject("storedata").has("android_package_name")){
                        AppConstants.PACKAGE_NAME = response.getJSONObject("storedata").getString("android_package_name");
                    }
                }
            }

            if(response.has("logo")){
                AppConstants.APP_LOGO_URL = response.getString("logo");
            }
            AppConstants.ConfigInitializer.init(response);

            if(response.has("addonconfig")) {
                // The whole addonconfig object is kept in FeatureFlags.addonConfigJson; the
                // force-update check further down reads forcedupdate from it, so an older object
                // stays in use when this key is absent.
                FeatureFlags.addonConfigJson = response.getJSONObject("addonconfig");
                // Chat starts only when addonconfig has chat and the customerChatEnabled flag read
                // above is true, which needs the flags parsed first. tool and android_key are then
                // required; either missing makes the method return false.
                if (FeatureFlags.addonConfigJson.has("chat") && FeatureFlags.chatEnabled) {
                    ChatLauncher.setTool(FeatureFlags.addonConfigJson.getJSONObject("chat").getString("tool"));
                    ChatLauncher.androidKey = FeatureFlags.addonConfigJson.getJSONObject("chat").getString("android_key");
                    ChatLauncher.start();
                }

                if(FeatureFlags.addonConfigJson.has("custom_registration_url")){
                    // A non-empty URL turns URL-based registration on and an empty one turns it
                    // off; without the key both settings keep their previous values.
                    AppConstants.CUSTOM_REGISTRATION_URL = FeatureFlags.addonConfigJson.getString("custom_registration_url");
                    if(AppConstants.CUSTOM_REGISTRATION_URL.length() > 0){
                        AppConstants.URL_BASED_REGISTRATION_ENABLED = true;
                    } else {
                        AppConstants.URL_BASED_REGISTRATION_ENABLED = false;
                    }
                }
                AddonInitializer.initAddons();
                if (FeatureFlags.addonConfigJson.has("product_image")){
                    // product_image needs both aspect_ratio and aspect_fill; the ratio is narrowed
                    // to float.
                    AppConstants.PRODUCT_IMG_ASPECT_RATIO = (float) FeatureFlags.addonConfigJson.getJSONObject("product_image").getDouble("aspect_ratio");
                    AppConstants.PRODUCT_IMG_ASPECT_FILL = FeatureFlags.addonConfigJson.getJSONObject("product_image").getBoolean("aspect_fill");
                }

                if(FeatureFlags.addonConfigJson.has("pages")){
                    // When pages exists, custom_script is required; missing it returns false.
                    FeatureFlags.customPageJavascript = FeatureFlags.addonConfigJson.getJSONObject("pages").getString("custom_script");
                }

                // globalPlaceholderURL is assigned only when the brand placeholder flag is on and
                // global_placeholder_url is non-empty; otherwise it keeps its previous value.
                FeatureFlags.globalPlaceholder = null;
                if(BRAND_PLACEHOLDER_ENABLED) {
                    if (FeatureFlags.addonConfigJson.has("global_placeholder_url")) {
                        if(FeatureFlags.addonConfigJson.getString("global_placeholder_url").length() > 0){
                            FeatureFlags.globalPlaceholderURL = FeatureFlags.addonConfigJson.getString("global_placeholder_url");
                        }
                    }
                }


                // Both deeplink settings are optional inside deeplinks; invalid_keywords is kept
                // as a single string.
                if(FeatureFlags.addonConfigJson.has("deeplinks")){
                    if(FeatureFlags.addonConfigJson.getJSONObject("deeplinks").has("invalid_keywords")){
                        FeatureFlags.invalidDeeplinkKeywords = FeatureFlags.addonConfigJson.getJSONObject("deeplinks").getString("invalid_keywords");
                    }
                    if(FeatureFlags.addonConfigJson.getJSONObject("deeplinks").has("auto_mapp")){
                        AppConstants.AUTO_MAPP_ENABLED_KARTROCKET = FeatureFlags.addonConfigJson.getJSONObject("deeplinks").getBoolean("auto_mapp");
                    }
                }

                // Quantity breaks are enabled by the presence of quantity_break alone, even as an
                // empty object; group_product_type keeps its previous value when absent.
                QuantityBreakConfig.enabled = FeatureFlags.addonConfigJson.has("quantity_break");
                if(FeatureFlags.addonConfigJson.has("quantity_break")){
                    if(FeatureFlags.addonConfigJson.getJSONObject("quantity_break").has("group_product_type")){
                        QuantityBreakConfig.groupProductType = FeatureFlags.addonConfigJson.getJSONObject("quantity_break").getBoolean("group_product_type");
                    }
                }

                // Each of these nested values is copied only when both its section and its key
                // exist.
                if(FeatureFlags.addonConfigJson.has("postAffiliatePro")){
                    if(FeatureFlags.addonConfigJson.getJSONObject("postAffiliatePro").has("appTrackingLink")){
                        FeatureFlags.postAffiliateProAppTrackingLink = FeatureFlags.addonConfigJson.getJSONObject("postAffiliatePro").getString("appTrackingLink");
                    }
                }

                if(FeatureFlags.addonConfigJson.has("social_login")){
                    if(FeatureFlags.addonConfigJson.getJSONObject("social_login").has("google_client_id")){
                        FeatureFlags.google_client_id = FeatureFlags.addonConfigJson.getJSONObject("social_login").getString("google_client_id");
                    }
                }

                // bottom_bar is read from the top-level response, but only inside this addonconfig
                // block, so without addonconfig bottomBarObject keeps its previous value.
                // loadPageConfig uses it to override each page's bottom bar.
                if(response.has("bottom_bar")){
                    FeatureFlags.bottomBarObject = response.getJSONObject("bottom_bar");
                }

            } // addon config section ends



            // platform, storeUrl, name, isActive and isTrial are required; a missing one returns
            // false.
            AppConstants.STORE_PLATFORM = response.getString("platform");
            AppConstants.STORE_URL = response.getString("storeUrl");

            AppConstants.APP_NAME = response.getString("name");
            // trim removes only leading and trailing whitespace, so " My Shop " becomes "my shop".
            AppConstants.APP_NAME_NO_SPACE = response.getString("name").toLowerCase().trim();
            AppConstants.STORE_IS_ACTIVE = response.getBoolean("isActive");
            // Unlike most optional keys, an absent maintenanceMode resets the flag to false.
            if(response.has("maintenanceMode")){
                AppConstants.MAINTENANCE_MODE_ON = response.getBoolean("maintenanceMode");
            } else {
                AppConstants.MAINTENANCE_MODE_ON = false;
            }
            AppConstants.STORE_IS_TRIAL = response.getBoolean("isTrial");


            // versionCode of the installed app, compared with forcedupdate.minVersion below; a
            // getPackageInfo failure reaches the outer catch and returns false.
            int VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Setup continues unless force update is on, preview mode is off and the app is older
            // than minVersion. Example: force update on, versionCode 40 and minVersion 42 skip
            // everything below and still return true. forcedupdate.minVersion is read only when
            // the first two tests fail, and then it is required.
            if(!AppConstants.SHOULD_FORCE_UDPATE || AppConstants.HAS_PREVIEW_MODE_ENABLED || VERSION >= FeatureFlags.addonConfigJson.getJSONObject("forcedupdate").getInt("minVersion")){

                // An inactive store skips the remaining setup but still returns true, so a true
                // result alone does not mean the store is active.
                if(AppConstants.STORE_IS_ACTIVE) {

                    // default-pages is optional here, but DEFAULT_PAGES_JSON is read
                    // unconditionally below, so this or an earlier response must have set it, with
                    // product-page and its flags, or the method returns false.
                    if (response.has("default-pages")) {
                        AppConstants.DEFAULT_PAGES_JSON = response.getJSONObject("default-pages");
                    }


                    if(AppConstants.DEFAULT_PAGES_JSON.has("product-page")){
                        if(AppConstants.DEFAULT_PAGES_JSON.getJSONObject("product-page").has("flags")){
                            if(AppConstants.DEFAULT_PAGES_JSON.getJSONObject("product-page").getJSONObject("flags").has("auto_select_optionvalues")){
                                FeatureFlags.autoSelectOptionValues = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("product-page").getJSONObject("flags").getBoolean("auto_select_optionvalues");
                            }
                        }
                    }

                    // When cart_page exists, its flags object is required. Only two platform
                    // values read a sales channel flag, each matched exactly; any other platform
                    // sets neither.
                    if (AppConstants.DEFAULT_PAGES_JSON.has("cart_page")) {
                        if(AppConstants.STORE_PLATFORM.equals("Shopify")) {
                            FeatureFlags.shopifyMobileSalesChannelEnabled = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").getBoolean("shopify_mchannel_enabled");
                        } else if(AppConstants.STORE_PLATFORM.equals("KartRocket")) {
                            FeatureFlags.krMobileSalesChannelEnabled = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").getBoolean("kr_mapp_enabled");
                        }

                        if (AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").has("disable_shipping_method")) {
                            AppConstants.DISABLE_SHIPPING_RATES = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").getBoolean("disable_shipping_method");
                        }

                        if (AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").has("alternate_checkout_flow")) {
                            AppConstants.ALTERNATE_CHECKOUT_FLOW = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").getBoolean("alternate_checkout_flow");
                        }
                        if (AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").has("hide_couponcode_box")) {
                            AppConstants.HIDE_COUPONCODE_BOX = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags").getBoolean("hide_couponcode_box");
                        }
                        // A config section in cart_page requires route_cart.
                        if (AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").has("config")) {
                            AppConstants.ROUTE_WOOCOMMERCE_CART = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("config").getString("route_cart");

                        }

                    }else if(flags != null && flags.has("shopifyMobileSalesChannelEnabled")){

                        // Without cart_page, the addonflags key of the same name sets this flag;
                        // the null test covers responses that had no addonflags.
                        FeatureFlags.shopifyMobileSalesChannelEnabled = flags.getBoolean("shopifyMobileSalesChannelEnabled");

                    } else {
                        // With neither source, both sales channel flags are enabled and the cart
                        // route defaults to "cart".
                        FeatureFlags.shopifyMobileSalesChannelEnabled = true;
                        FeatureFlags.krMobileSalesChannelEnabled = true;
                        AppConstants.ROUTE_WOOCOMMERCE_CART = "cart";
                    }


                    // product-page and its flags are required here; auto_select_optionvalues keeps
                    // its previous value when absent.
                    JSONObject productPageFlags = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("product-page").getJSONObject("flags");
                    if(productPageFlags.has("auto_select_optionvalues")){
                        FeatureFlags.autoSelectOptionValues = productPageFlags.getBoolean("auto_select_optionvalues");
                    }


                    if (response.has("apidata")) {
                        // apidata is handed to ApiDataLoader only when present.
                        ApiDataLoader.load(response.getJSONObject("apidata"));
                    }



//   Analytics section starts

                    if (response.has("analytics")) {
                        // tool and android_key are required once analytics exists. An empty key
                        // blanks the tool too, so the pair saved below becomes two empty strings.
                        AppConstants.ANALYTICS = response.getJSONObject("analytics").getString("tool");
                        AppConstants.ANALYTIC_KEY = response.getJSONObject("analytics").getString("android_key");

                        if (AppConstants.ANALYTIC_KEY.length() == 0) {
                            AppConstants.ANALYTICS = "";
                        }

                        // The pair is persisted so it can be read without this response.
                        android.content.SharedPreferences pref = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
                        android.content.SharedPreferences.Editor editor = pref.edit();
                        editor.putString("Analytics", AppConstants.ANALYTICS);
                        editor.putString("AnalyticId", AppConstants.ANALYTIC_KEY);
                        editor.commit(); // written synchronously

                        if(response.getJSONObject("analytics").has("facebook_app_id")){
                            // An empty app id is ignored, keeping any earlier one.
                            if(!response.getJSONObject("analytics").getString("facebook_app_id").isEmpty()) {
                                AppConstants.FACEBOOK_SDK_APPID = response.getJSONObject("analytics").getString("facebook_app_id");
                            }
                        }
                        // The SDK is enabled whenever an app id is held, including one from an
                        // earlier response; nothing here turns it back off.
                        if(AppConstants.FACEBOOK_SDK_APPID.length() > 0){
                            AppConstants.FACEBOOK_SDK_ENABLED = true;
                        }
                        // Analytics starts only after the tool and key are saved, and only when
                        // analytics is present.
                        AnalyticsHelper.init(context.getApplicationContext(), MyApplication.getInstance());
                    }

//   Analytics section ends


                    // Branding Section Starts
                    if (response.has("colors")) {
                        // primary_color, toolbar_color, primary_color_dark and accent_color are
                        // required; a missing one returns false.
                        AppConstants.PRIMARY_COLOR = response.getJSONObject("colors").getString("primary_color");
                        AppConstants.TOOLBAR_COLOR = response.getJSONObject("colors").getString("toolbar_color");
                        AppConstants.SYSTEM_BAR_COLOR = response.getJSONObject("colors").getString("primary_color_dark");
                        AppConstants.ACCENT_COLOR = response.getJSONObject("colors").getString("accent_color");
                        // The remaining colors sit in their own try. badge_color and
                        // badge_text_color are required within it; if either is missing, every
                        // fallback below is skipped and those colors keep their previous values.
                        try {
                            AppConstants.BADGE_COLOR = response.getJSONObject("colors").getString("badge_color");
                            AppConstants.BADGE_TEXT_COLOR = response.getJSONObject("colors").getString("badge_text_color");

                            if (response.getJSONObject("colors").has("option_value_color")) {
                                AppConstants.OPTION_VALUE_COLOR = response.getJSONObject("colors").getString("option_value_color");
                            } else {
                                // Fallbacks use colors read just above: option value to primary,
                                // discount, vendor and buy button to accent, sub collection to
                                // toolbar, and toolbar content to white. Example: no
                                // buy_button_color with accent "#FF5722" gives a buy button of
                                // "#FF5722".
                                AppConstants.OPTION_VALUE_COLOR = AppConstants.PRIMARY_COLOR;
                            }
                            if (response.getJSONObject("colors").has("share_button_color")) {
                                // share_button_color has no fallback and keeps its previous value
                                // when absent.
                                AppConstants.SHARE_BUTTON_COLOR = response.getJSONObject("colors").getString("share_button_color");
                            }
                            if (response.getJSONObject("colors").has("discount_color")) {
                                AppConstants.DISCOUNT_TEXT_COLOR = response.getJSONObject("colors").getString("discount_color");
                            } else {
                                AppConstants.DISCOUNT_TEXT_COLOR = AppConstants.ACCENT_COLOR;
                            }
                            if (response.getJSONObject("colors").has("sub_collection_color")) {
                                AppConstants.SUB_COLLECTION_COLOR = response.getJSONObject("colors").getString("sub_collection_color");
                            } else {
                                AppConstants.SUB_COLLECTION_COLOR = AppConstants.TOOLBAR_COLOR;
                            }
                            if (response.getJSONObject("colors").has("vendor_color")) {
                                AppConstants.VENDOR_TEXT_COLOR = response.getJSONObject("colors").getString("vendor_color");
                            } else {
                                AppConstants.VENDOR_TEXT_COLOR = AppConstants.ACCENT_COLOR;
                            }
                            if (response.getJSONObject("colors").has("buy_button_color")) {
                                AppConstants.BUY_BUTTON_COLOR = response.getJSONObject("colors").getString("buy_button_color");
                            } else {
                                AppConstants.BUY_BUTTON_COLOR = AppConstants.ACCENT_COLOR;
                            }
                            if (response.getJSONObject("colors").has("toolbar_content_color")) {
                                AppConstants.TOOLBAR_CONTENT_COLOR = response.getJSONObject("colors").getString("toolbar_content_color");
                            } else {
                                AppConstants.TOOLBAR_CONTENT_COLOR = "#FFFFFF";
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Four known codes map to string resources. Any other value is used as the
                    // symbol text itself, so "Rs." is shown as "Rs.". priceFormat is required, and
                    // if it is missing the method returns false. The code itself is kept for the
                    // Facebook events.
                    FeatureFlags.currencyCode = response.getString("priceFormat");
                    if(response.getString("priceFormat").equals("INR"))
                    {
                        FeatureFlags.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.INR));

                    } else if(response.getString("priceFormat").equals("USD"))
                    {
                        FeatureFlags.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.USD));
                    } else if(response.getString("priceFormat").equals("GBP"))
                    {
                        FeatureFlags.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.GBP));
                    } else if(response.getString("priceFormat").equals("EUR"))
                    {
                        FeatureFlags.setPriceFormat(context.getApplicationContext().getResources().getString(R.string.EUR));
                    } else
                    {
                        FeatureFlags.setPriceFormat(response.getString("priceFormat"));
                    }

                    // rPriceFormat is cleared first. With priceSuffix true the chosen symbol moves
                    // there and the leading format becomes empty, so a code such as USD yields an
                    // empty prefix and the USD resource string as the suffix.
                    FeatureFlags.setrPriceFormat("");
                    if(response.has("priceSuffix")){
                        if(response.getBoolean("priceSuffix")){
                            FeatureFlags.setrPriceFormat(FeatureFlags.getPriceFormat());
                            FeatureFlags.setPriceFormat("");
                        }
                    }

                    // Unlike most optional keys, these currency settings are reset when absent: no
                    // comma, -1 decimal places, and empty grouping and decimal separators.
                    if(response.has("currency_comma_enabled")){
                        FeatureFlags.currency_comma_enabled = response.getBoolean("currency_comma_enabled");
                    }else {
                        FeatureFlags.currency_comma_enabled = false;
                    }

                    if(response.has("currency_decimal_places")){
                        FeatureFlags.currencyDecimalPlaces = response.getInt("currency_decimal_places");
                    } else {
                        FeatureFlags.currencyDecimalPlaces = -1;
                    }

                    if(response.has("currency_grouping_separator")){
                        PriceFormatter.groupingSeparator = response.getString("currency_grouping_separator");
                    } else {
                        PriceFormatter.groupingSeparator = "";
                    }

                    if(response.has("currency_decimal_separator")){
                        PriceFormatter.decimalSeparator = response.getString("currency_decimal_separator");
                    } else {
                        PriceFormatter.decimalSeparator = "";
                    }

                    // Branding Section Ends

                    // Deep Link section Starts
                    if(response.has("deeplinking")){
                        // mappings is required once deeplinking exists, and each entry needs type,
                        // value, title and path; title becomes the action's name. One bad entry
                        // returns false, and the stored mappings are replaced only after the whole
                        // array parses.
                        JSONArray deeplinkingArray = response.getJSONObject("deeplinking").getJSONArray("mappings");
                        ActionData actionItem;
                        JSONObject object;
                        List<ActionData> deepLinkingList = new ArrayList<ActionData>();
                        for(int i = 0;i < deeplinkingArray.length(); ++i){
                            object = deeplinkingArray.getJSONObject(i);
                            actionItem = new ActionData();
                            actionItem.setType(object.getString("type"));
                            actionItem.setValue(object.getString("value"));
                            actionItem.setName(object.getString("title"));
                            actionItem.setPath(object.getString("path"));
                            deepLinkingList.add(actionItem);
                        }
                        FeatureFlags.deepLinkMappings = deepLinkingList;
                    }
//Deep Links Section Ends

                    FeatureFlags.setPagesJSONObject(response.getJSONObject("pages"));

                    // pages, stored just above, is required and returns false when missing.
                    // categories is handled in its own try: a missing object is logged, the stored
                    // tree stays as it was, and the method still returns true.
                    try {
                        parseCategories(response.getJSONObject("categories"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // Settings written before the failure are not undone.
            return false;
        }

        return true;
    }

    /*
    This takes in the page flag from where the call is made and loads the corresponding page configuration.
     */
    public static PageConfig loadPageConfig(String flag) {
        // MAKE SURE IT IS CALLED AFTER PAGES JSON OBJECT HAS BEEN SET
        JSONObject pagesJsonobject = FeatureFlags.getPagesJSONObject();
        List<AddOnProvider> widgetList = new ArrayList<>();
        PageConfig config = new PageConfig();
        // A null pages object, or a flag with no entry, gives an empty PageConfig; any later
        // failure returns the fields filled so far.
        if(pagesJsonobject == null)
        {
            return config;
        }

        try {
            if(pagesJsonobject.has(flag))
            {
                // title is required. It is written into the stored page JSON under name before
                // that object goes to LanguageManager.getTranslatedName, which edits the shared
                // pages object itself. A non-empty translation replaces the title, and a failure
                // keeps the raw title.
                config.setPageTitle(pagesJsonobject.getJSONObject(flag).getString("title"));
                try{
                    pagesJsonobject.getJSONObject(flag).put("name", config.getPageTitle());
                    String title = LanguageManager.getTranslatedName(pagesJsonobject.getJSONObject(flag));
                    if(title.length() > 0){
                        config.setPageTitle(title);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                // bgColor is required; without it the config returns with only the title set.
                config.setBgColor(pagesJsonobject.getJSONObject(flag).getString("bgColor"));
                // A page's own bottom_bar needs android_enabled and a config object for the item
                // colors; pages without it hide the bar unless the global setting below says
                // otherwise.
                if(pagesJsonobject.getJSONObject(flag).has("bottom_bar")){
                    config.setShowBottomBar(pagesJsonobject.getJSONObject(flag).getJSONObject("bottom_bar").getBoolean("android_enabled"));
                    List<BottomNavItem> bottomItemList = parseBottomNavItems(pagesJsonobject.getJSONObject(flag).getJSONObject("bottom_bar"));
                    config.setBottomNavigationBarList(bottomItemList);
                } else {
                    config.setShowBottomBar(false);

                }
                // The global bottom_bar from applyStoreConfig overrides the page setting whenever
                // it has android_enabled. Example: page true and global false give a hidden bar.
                // Its tabs replace the attribute list only when tabs exists.
                if(FeatureFlags.bottomBarObject != null) {
                    if (FeatureFlags.bottomBarObject.has("android_enabled")) {
                        config.setShowBottomBar(FeatureFlags.bottomBarObject.getBoolean("android_enabled"));

                        if (FeatureFlags.bottomBarObject.has("tabs")) {
                            List<BottomBarItem> bottomBarItemArrayList = parseBottomTabs(FeatureFlags.bottomBarObject);
                            config.setBottomBarAttributeList(bottomBarItemArrayList);
                        }
                    }
                }

                // webpage needs enabled; when true, url and deeplink_enabled are required and
                // legacy_mode_enabled is optional.
                if(pagesJsonobject.getJSONObject(flag).has("webpage")){
                    if(pagesJsonobject.getJSONObject(flag).getJSONObject("webpage").getBoolean("enabled")){
                        config.setWebPage(true);
                        if(pagesJsonobject.getJSONObject(flag).getJSONObject("webpage").has("legacy_mode_enabled")){
                            config.setLegacyWebview(pagesJsonobject.getJSONObject(flag).getJSONObject("webpage").getBoolean("legacy_mode_enabled"));
                        }
                        config.setWebUrl(pagesJsonobject.getJSONObject(flag).getJSONObject("webpage").getString("url"));
                        config.setDeeplinkEnabled(pagesJsonobject.getJSONObject(flag).getJSONObject("webpage").getBoolean("deeplink_enabled"));
                    } else {
                        config.setWebPage(false);
                    }
                }
                // show_toolbar is required whenever show_drawer is present.
                if(pagesJsonobject.getJSONObject(flag).has("show_drawer")){
                    config.setDrawerEnabled(pagesJsonobject.getJSONObject(flag).getBoolean("show_drawer"));
                    config.setToolbarEnabled(pagesJsonobject.getJSONObject(flag).getBoolean("show_toolbar"));
                }

                // The fab object is stored only when its enabled value is true.
                if(pagesJsonobject.getJSONObject(flag).has("fab")){
                    if(pagesJsonobject.getJSONObject(flag).getJSONObject("fab").getBoolean("enabled")){
                        config.setFabJSON(pagesJsonobject.getJSONObject(flag).getJSONObject("fab"));
                    }
                }
                // toolbar and addons are required for every configured page; missing either
                // returns the config without widgets.
                config.setToolbarProperties(pagesJsonobject.getJSONObject(flag).getJSONObject("toolbar"));
                JSONArray addonArray = pagesJsonobject.getJSONObject(flag).getJSONArray("addons");
                AddOnProvider widgetItem;
                JSONObject addonObject;
                String type;
                // Each addon is parsed in its own try. Hidden addons and those without data are
                // skipped; shown ones need id, title, name, config, type and title.showTitle. The
                // type string maps to a numeric code, for example "grid" to 2; an unlisted type is
                // still added without setAddOnType being called.
                for (int i = 0; i < addonArray.length(); ++i) {
                    try {
                        widgetItem = new AddOnProvider();
                        addonObject = addonArray.getJSONObject(i);
                        widgetItem.setShow(addonObject.getBoolean("show"));
                        if(widgetItem.isShow()) {
                            if(addonObject.has("data")) {
                                widgetItem.setDataJSONArray(addonObject.getJSONArray("data"));
                                widgetItem.setAddOnId(addonObject.getInt("id"));
                                widgetItem.setTitle(addonObject.getJSONObject("title"));
                                widgetItem.setAddonName(addonObject.getString("name"));
                                widgetItem.setShowTitle(widgetItem.getTitle().getBoolean("showTitle"));
                                widgetItem.setAddOnConfig(addonObject.getJSONObject("config"));
                                type = addonObject.getString("type");
                                if (type.equals("slider")) {
                                    widgetItem.setAddOnType(1);

                                } else if (type.equals("grid")) {
                                    widgetItem.setAddOnType(2);

                                } else if (type.equals("recent")) {
                                    widgetItem.setAddOnType(4);

                                } else if (type.equals("categoryGrid")) {
                                    widgetItem.setAddOnType(6);

                                } else if(type.equals("smartBanner")) {
                                    widgetItem.setAddOnType(7);
                                } else if(type.equals("footerView")) {
                                    widgetItem.setAddOnType(8);
                                } else if(type.equals("space")) {
                                    widgetItem.setAddOnType(9);
                                } else if(type.equals("simpleList")) {
                                    widgetItem.setAddOnType(10);
                                } else if(type.equals("horizontalProductsList")) {
                                    widgetItem.setAddOnType(11);
                                } else if(type.equals("horizontalDynamicList")) {
                                    widgetItem.setAddOnType(12);
                                }
                                else if (type.equals("header")) {
                                    widgetItem.setAddOnType(13);
                                }
                                else if (type.equals("categoryTree")) {
                                    widgetItem.setAddOnType(15);
                                } else if (type.equals("html")) {
                                    widgetItem.setAddOnType(16);
                                } else if (type.equals("crumbview")) {
                                    widgetItem.setAddOnType(17);
                                }
                                widgetList.add(widgetItem);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Widgets keep the order of the addons array.
                config.setWidgetList(widgetList);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Reads the bar colors from config into static BottomNavItem fields, so the latest page loaded
     * sets them for every item. A missing config gives an empty list and leaves the colors
     * unchanged; the first incomplete item ends the loop with earlier items kept.
     */
    private static List<BottomNavItem> parseBottomNavItems(JSONObject object) {
        List<BottomNavItem> bottomNavItems = new ArrayList<>();
        try {
            JSONObject bottomNav = object.getJSONObject("config");
            BottomNavItem.bgColor = bottomNav.getString("bg_color");
            BottomNavItem.textColor = bottomNav.getString("text_color");
            BottomNavItem.tintColor = bottomNav.getString("tint_color");

            JSONObject itemObject;
            BottomNavItem item;
            JSONArray itemArray = object.getJSONArray("items");
            for(int i = 0; i < itemArray.length(); i++){
                itemObject = itemArray.getJSONObject(i);
                item = new BottomNavItem();
                item.setImageUrl(itemObject.getString("image"));
                item.setPageHandle(itemObject.getString("page_handle"));
                item.setTitle(itemObject.getString("title"));
                bottomNavItems.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bottomNavItems;
    }


    /**
     * Re-translates the stored category tree and stores the result again; a null tree fails in
     * translateCategories and is logged here, leaving the stored value as it was.
     */
    public static void applyCategoryTranslations() {
        try {
            List<Category> categoryTree = FeatureFlags.getCategories();
            categoryTree = translateCategories(categoryTree);
            FeatureFlags.setCategories(categoryTree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first, changing names on the existing Category objects and rebuilding
     * each child list. A name is replaced only when the translation key and its translation are
     * both non-empty; an empty key, as set under skip_translation, leaves the name as it is. A
     * failure for one category is logged and that category is still kept, since the add sits
     * outside the try.
     */
    private static List<Category> translateCategories( List<Category> categories) {
        List<Category> categoryTree = new ArrayList<>();
        for(Category category : categories){
            try {
                String key;
                key = category.getTranslationKey();
                if(key.length() > 0){
                    String name = LanguageManager.translate(key);
                    if(name.length() > 0) {
                        category.setName(name);
                    }
                }
                if(category.getChildArray().size() > 0){
                    category.setChildArray(translateCategories(category.getChildArray()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            categoryTree.add(category);
        }
        return categoryTree;
    }

}
