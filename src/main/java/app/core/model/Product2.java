/*
 * Models a product and, through the same fields, one line of the cart, wishlist or an order;
 * incrementQuantity and decrementQuantity keep quantity between 0 and availableQuantity. The
 * option checks walk options and their picked values to decide whether a line is fully chosen and
 * in stock. Hidden products tie two cart lines together. fetchHiddenProduct builds the hidden line
 * from an option value's JSON, and setCustomAttributesForHiddenProducts records it on the choosing
 * line. The updateHiddenProductInDB overloads then adjust or remove the hidden line through
 * CartRepository and the cart list they are given.
 */
package app.core.model;

import app.core.data.db.CartRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A product, and a line of the cart, wishlist or an order: the selected variant (optionString /
 * optionTitle), its quantity and prices.
 *
 * A priced custom option value can carry a linked "hidden" product. It is kept in the cart as a
 * line of its own (hiddenProduct true, not shown) and is listed in customAttributes of the line
 * that chose it, under "vjr_hidden_product" (single-choice options) or "vjr_hidden_products"
 * (checkbox options), each entry holding product_id, option_string, option_value and price.
 */
public class Product2 {

    /**
     * Direction of a one-unit change passed to updateHiddenProductInDB; PLUS adds one unit to each
     * linked hidden line, and MINUS takes one away.
     */
    public enum QuantityChangeType {
        PLUS, MINUS
    }

    /**
     * DELETE is the only action; with it, updateHiddenProductInDB takes this line's whole quantity
     * off each linked hidden line.
     */
    public enum UpdateAction {
        DELETE
    }

    /**
     * Keys in customAttributes: the singular key holds one JSON object and the plural key a JSON
     * array of objects. linkedHiddenProducts reads both, so a line can carry entries under each.
     */
    private static final String HIDDEN_PRODUCT = "vjr_hidden_product";
    private static final String HIDDEN_PRODUCTS = "vjr_hidden_products";

    public String productID;
    public String name;
    public String handle;
    public String description;
    public String vendor;
    public String sku;
    public String barcode;
    public String tags;
    public String imageUrl = "";
    public String optionString;
    public String optionTitle;
    public String prevOptionTitle;
    public String variantBasedMessage;
    public String campaignId;
    public String extra_values;
    public Float sellingPrice;
    public Float retailPrice;
    /**
     * Starts at 0 rather than null; the quantity helpers still treat null as 0 because a setter or
     * caller can store null.
     */
    public Integer quantity = 0;
    /**
     * Null means no stock cap, so incrementQuantity then always succeeds.
     */
    public Integer availableQuantity;
    public boolean isStockAvailable = true;
    /**
     * True marks a line that holds a linked hidden product; changeHiddenProducts only touches cart
     * lines with this set.
     */
    public boolean hiddenProduct;
    public JSONObject customAttributes;
    public List<ProductOption> options = new ArrayList<>();
    public List<ProductVariant> variants;
    public List<ProductImage> extraImages;
    /**
     * Parsed from "{}", so every product starts with an overlay whose url is empty and whose
     * numbers are 0.
     */
    public OverlayImage overlayImage = new OverlayImage("{}");

    private String subTitle = "";
    private String productType;
    private String productURL;
    private String shippingTime;
    private String dispatchTime = "";
    private String sizechartImage = "";
    private String optionName;
    private String optionValueWooCommerce;
    private float originalSellingPrice;
    private boolean hasOptions;
    private Float averageRating = 0f;
    private int ratingCount;
    private int reviewCount;
    private List<Review> reviews;
    private List<DiscountTier> discountArrayList;

    public Product2() {
    }

    /**
     * The linked hidden product of a priced custom option value (keys product_id and variant_id
     * beside the value's option_value and price), or null when the value links none.
     */
    public static Product2 fetchHiddenProduct(JSONObject optionValueJson) {
        // Both keys are required; a value with only one of them links no product. Price defaults
        // to 0 when missing or not a number, so such a hidden line costs 0.
        if (!optionValueJson.has("product_id") || !optionValueJson.has("variant_id")) {
            return null;
        }
        Product2 product = new Product2();
        product.productID = optionValueJson.optString("product_id");
        product.optionString = optionValueJson.optString("variant_id");
        product.optionTitle = optionValueJson.optString("option_value");
        // The hidden line's name is the option value's text, and its retail and original prices
        // equal its selling price, so the line carries no markdown.
        product.name = product.optionTitle;
        product.sellingPrice = (float) optionValueJson.optDouble("price", 0);
        product.retailPrice = product.sellingPrice;
        product.originalSellingPrice = product.sellingPrice;
        // Starts at one unit, capped by the cart's maximum quantity rather than by real stock.
        product.quantity = 1;
        product.availableQuantity = AppConstants.MAX_CART_QUANTITY;
        product.hiddenProduct = true;
        return product;
    }

    /**
     * Adds the value's hidden product to customAttributes. A single-choice option (multiSelect
     * false) replaces the hidden product of the earlier choice; a checkbox option adds one entry
     * per checked value.
     */
    public void setCustomAttributesForHiddenProducts(OptionValue value, ProductOption option, boolean multiSelect) {
        try {
            // Created on first use, so a line with no custom attributes yet can record its first
            // hidden product.
            if (customAttributes == null) {
                customAttributes = new JSONObject();
            }
            Product2 hidden = value.getHiddenProduct();
            if (!multiSelect) {
                // Removing first means that picking a value with no linked product clears the
                // earlier choice's entry instead of leaving it behind.
                customAttributes.remove(HIDDEN_PRODUCT);
                if (hidden != null) {
                    customAttributes.put(HIDDEN_PRODUCT, hidden.toHiddenEntry());
                }
            } else if (hidden != null) {
                // Reached only when the checked value links a product; an unlinked checkbox value
                // leaves the array as it is.
                JSONArray entries = customAttributes.optJSONArray(HIDDEN_PRODUCTS);
                if (entries == null) {
                    entries = new JSONArray();
                }
                // An entry with the same product_id and option_string already present ends the
                // method here, so checking the same value twice does not list it twice.
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (hidden.isSameLine(entry)) {
                        return;
                    }
                }
                entries.put(hidden.toHiddenEntry());
                // The put is needed because a newly created array is not yet in customAttributes;
                // for an existing array it stores the same object again.
                customAttributes.put(HIDDEN_PRODUCTS, entries);
            }
        } catch (JSONException e) {
            // Any JSONException is printed and swallowed, and the caller is not told.
            e.printStackTrace();
        }
    }

    public boolean containsHiddenProduct() {
        // True when either key holds at least one object entry; an empty array counts as none.
        return !linkedHiddenProducts().isEmpty();
    }

    /**
     * The summed unit price of the hidden products linked to this line.
     */
    public float fetchPriceForLinkedHiddenProducts() {
        // Sums unit prices only, not multiplied by any quantity. Example: a single entry "2.5" and
        // checkbox entries "1.0" and "3.0" give 6.5.
        float total = 0;
        for (JSONObject entry : linkedHiddenProducts()) {
            try {
                // A missing price reads as "0"; text that is not a number is printed and skipped,
                // adding nothing.
                total += Float.parseFloat(entry.optString("price", "0"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Keeps the cart lines of the linked hidden products in step with this line: one unit more or
     * less for PLUS/MINUS, this line's whole quantity less on DELETE. A hidden line that reaches
     * zero is removed from the cart and from cartItems.
     */
    public void updateHiddenProductInDB(List<Product2> cartItems, UpdateAction action) {
        if (action == UpdateAction.DELETE) {
            // A null quantity gives a delta of 0, which writes each linked hidden line back
            // unchanged. Example: this line holds 3 and its hidden line holds 5, leaving 2; had
            // the hidden line held 3, it would be removed.
            changeHiddenProducts(cartItems, -(quantity == null ? 0 : quantity.intValue()));
        }
    }

    public void updateHiddenProductInDB(List<Product2> cartItems, QuantityChangeType change) {
        // Each call moves the hidden lines by one unit: PLUS gives +1 and MINUS gives -1. Example:
        // a hidden line at 1 with MINUS drops to 0 and is deleted.
        changeHiddenProducts(cartItems, change == QuantityChangeType.PLUS ? 1 : -1);
    }

    private void changeHiddenProducts(List<Product2> cartItems, int delta) {
        // For each linked entry, only the first matching hidden cart line changes. The break ends
        // the inner loop, which also keeps the index valid after cartItems.remove(i).
        for (JSONObject entry : linkedHiddenProducts()) {
            for (int i = 0; i < cartItems.size(); i++) {
                Product2 line = cartItems.get(i);
                // Visible lines are skipped even when they share the product and variant, so a
                // product the customer added on its own is not changed here.
                if (!line.hiddenProduct || !line.isSameLine(entry)) {
                    continue;
                }
                // A null line quantity counts as 0, so any negative delta removes that line.
                int left = (line.quantity == null ? 0 : line.quantity.intValue()) + delta;
                if (left > 0) {
                    line.quantity = left;
                    // The new quantity goes to CartRepository as well as onto the in-memory line.
                    CartRepository.updateCartItem(line);
                } else {
                    CartRepository.removeItem(line);
                    // Removing the line from the caller's list as well keeps that list in step
                    // with the repository.
                    cartItems.remove(i);
                }
                break;
            }
        }
    }

    private List<JSONObject> linkedHiddenProducts() {
        // Puts the single-choice entry first, then the checkbox entries in array order; array
        // items that are not objects are dropped.
        List<JSONObject> entries = new ArrayList<>();
        if (customAttributes == null) {
            return entries;
        }
        JSONObject single = customAttributes.optJSONObject(HIDDEN_PRODUCT);
        if (single != null) {
            entries.add(single);
        }
        JSONArray many = customAttributes.optJSONArray(HIDDEN_PRODUCTS);
        if (many != null) {
            for (int i = 0; i < many.length(); i++) {
                JSONObject entry = many.optJSONObject(i);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    private JSONObject toHiddenEntry() throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("product_id", productID);
        entry.put("option_string", optionString);
        entry.put("option_value", optionTitle);
        // Stored as text; a null sellingPrice becomes the string "null", which
        // fetchPriceForLinkedHiddenProducts cannot parse and skips.
        entry.put("price", sellingPrice + "");
        return entry;
    }

    private boolean isSameLine(JSONObject entry) {
        // Matches on product_id and option_string only; a missing key reads as "", and a null
        // productID or optionString matches nothing.
        return entry.optString("product_id").equals(productID) && entry.optString("option_string").equals(optionString);
    }

    /**
     * One unit more; false when that would exceed the available stock.
     */
    public boolean incrementQuantity() {
        // A null quantity starts from 0. Example: quantity 4 with 5 available becomes 5 and
        // returns true; the next call sees 6 > 5 and returns false, leaving 5.
        int current = quantity == null ? 0 : quantity.intValue();
        if (availableQuantity != null && current + 1 > availableQuantity.intValue()) {
            return false;
        }
        quantity = current + 1;
        return true;
    }

    /**
     * One unit less; false when the quantity is already zero.
     */
    public boolean decrementQuantity() {
        // Stops at 0, so the quantity never goes negative through this method.
        if (quantity == null || quantity.intValue() <= 0) {
            return false;
        }
        quantity = quantity.intValue() - 1;
        return true;
    }

    /**
     * Every option has a value picked, except optional ones.
     */
    public boolean isAllOptionsSelected() {
        // Null or empty options count as all selected. An option with a single selection or a
        // non-empty multiple selection passes; one with neither fails unless it is marked
        // optional.
        if (options == null) {
            return true;
        }
        for (ProductOption option : options) {
            if (!hasSelection(option) && !option.getOptional()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every required option has a value picked.
     */
    public boolean isKRAllOptionsSelected() {
        // Applies exactly the same rule as isAllOptionsSelected, including the optional exemption.
        return isAllOptionsSelected();
    }

    /**
     * Every option has a value picked; WooCommerce needs all its attributes.
     */
    public boolean isAllWooCcommerceOptionsSelected() {
        // Unlike isAllOptionsSelected, the optional flag is ignored, so an unpicked optional
        // attribute fails this check.
        if (options == null) {
            return true;
        }
        for (ProductOption option : options) {
            if (!hasSelection(option)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every picked value is in stock.
     */
    public boolean isAllOptionsAvailable() {
        if (options == null) {
            return true;
        }
        for (ProductOption option : options) {
            // The single picked value and each value in the multiple selection must have stock; an
            // option with no single value and an empty multiple list adds no check.
            if (option.getSelectedOptionValue() != null && !option.getSelectedOptionValue().isStockAvailable()) {
                return false;
            }
            for (OptionValue value : option.getSelectedOptionValues()) {
                if (!value.isStockAvailable()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean hasSelection(ProductOption option) {
        // A picked single value, or a non-null, non-empty list of multiple values, counts as a
        // selection.
        return option.getSelectedOptionValue() != null
                || (option.getSelectedOptionValues() != null && !option.getSelectedOptionValues().isEmpty());
    }

    /**
     * Index of the image with this URL among the product images, or -1.
     */
    public int findImagePosition(String url) {
        // Compares the full URL string exactly and returns the first match. Example: with images
        // a, b, a in that order, the URL of a gives 0.
        if (extraImages == null || url == null) {
            return -1;
        }
        for (int i = 0; i < extraImages.size(); i++) {
            if (url.equals(extraImages.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The category reported to analytics: the product type.
     */
    public String getCategoryParamString() {
        // Null becomes "" so the analytics parameter is never null.
        return productType == null ? "" : productType;
    }

    /**
     * Specification rows (Title/Value); the product data carries none.
     */
    public List<HashMap<String, String>> getAttributes() {
        // Always null, so callers get null rather than an empty list.
        return null;
    }

    /**
     * The model number; the product data carries none.
     */
    public String getModel() {
        return null;
    }

    /**
     * Reward points earned with this product; the product data carries none.
     */
    public String getRewardPoints() {
        return null;
    }

    /**
     * The price in reward points; the product data carries none.
     */
    public String getPriceInRewardPoint() {
        return null;
    }

    /**
     * Whether the cart image was already loaded; lines are always loaded afresh.
     */
    public boolean getImageLoaded() {
        return false;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOptionString() {
        return optionString;
    }

    public void setOptionString(String optionString) {
        this.optionString = optionString;
    }

    public String getOptionTitle() {
        return optionTitle;
    }

    public void setOptionTitle(String optionTitle) {
        this.optionTitle = optionTitle;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public void setOptionValueWooCommerce(String optionValueWooCommerce) {
        this.optionValueWooCommerce = optionValueWooCommerce;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public Float getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(Float sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public Float getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(Float retailPrice) {
        this.retailPrice = retailPrice;
    }

    public float getOriginalSellingPrice() {
        return originalSellingPrice;
    }

    public void setOriginalSellingPrice(float originalSellingPrice) {
        this.originalSellingPrice = originalSellingPrice;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getAvailableQuantity() {
        return availableQuantity;
    }

    public void setAvailableQuantity(Integer availableQuantity) {
        this.availableQuantity = availableQuantity;
    }

    public boolean isStockAvailable() {
        return isStockAvailable;
    }

    public void setIsStockAvailable(boolean isStockAvailable) {
        this.isStockAvailable = isStockAvailable;
    }

    public boolean isHasOptions() {
        return hasOptions;
    }

    public void setHasOptions(boolean hasOptions) {
        this.hasOptions = hasOptions;
    }

    public List<ProductOption> getOptions() {
        return options;
    }

    public void setOptions(List<ProductOption> options) {
        this.options = options;
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }

    public void setVariants(List<ProductVariant> variants) {
        this.variants = variants;
    }

    public List<ProductImage> getExtraImages() {
        return extraImages;
    }

    public void setExtraImages(List<ProductImage> extraImages) {
        this.extraImages = extraImages;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /** The URL given, else the store's page of the product's handle. */
    public String getProductURL() {
        // A null or empty URL with a known handle is built from the store URL. Example: handle
        // "blue-shirt" gives STORE_URL + "/products/blue-shirt". With no handle, the stored value
        // comes back as is, possibly null or "".
        if ((productURL == null || productURL.length() == 0) && handle != null) {
            return AppConstants.STORE_URL + "/products/" + handle;
        }
        return productURL;
    }

    public void setProductURL(String productURL) {
        this.productURL = productURL;
    }

    public String getShippingTime() {
        return shippingTime;
    }

    public void setShippingTime(String shippingTime) {
        this.shippingTime = shippingTime;
    }

    public String getDispatchTime() {
        return dispatchTime;
    }

    public void setDispatchTime(String dispatchTime) {
        this.dispatchTime = dispatchTime;
    }

    public String getSizechartImage() {
        return sizechartImage;
    }

    public void setSizechartImage(String sizechartImage) {
        this.sizechartImage = sizechartImage;
    }

    public Float getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Float averageRating) {
        this.averageRating = averageRating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public List<DiscountTier> getDiscountArrayList() {
        return discountArrayList;
    }

    public void setDiscountArrayList(List<DiscountTier> discountArrayList) {
        this.discountArrayList = discountArrayList;
    }

    /**
     * One product image, identified by its url; findImagePosition compares against this field.
     */
    public static class ProductImage {

        public String url;
        public String altString;

        public ProductImage() {
        }

        public ProductImage(String url) {
            this.url = url;
        }
    }

    /**
     * An image drawn over the product image, read from the product's overlay_image JSON text
     * (url, position 1 top-start / 2 top-end / 3 centre, scale_percentage, square).
     */
    public static class OverlayImage {

        public String url = "";
        public int position;
        public int scalePrecentage;
        public boolean square;

        /**
         * optString gives "" and the other opt calls give 0 or false for missing keys, so "{}"
         * yields an empty url, position 0 and scale 0. Text that is not JSON is printed and leaves
         * the same defaults.
         */
        public OverlayImage(String overlayImageJson) {
            try {
                JSONObject json = new JSONObject(overlayImageJson);
                url = json.optString("url");
                position = json.optInt("position");
                scalePrecentage = json.optInt("scale_percentage");
                square = json.optBoolean("square");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
