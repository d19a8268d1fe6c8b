/*
 * Turns JSON responses into the app's Order and Product2 models. parseProduct does most of the
 * work: it builds variants with stock and prices, option pickers with their values, and images
 * linked to variants, then copies data from the first kept variant up to the product.
 * parseProducts and parseProductsWithCampaign wrap each element of a "products" array as
 * {"product": element} so they can reuse parseProduct, then add cart quantities when the local
 * database exists. applyVariantStock refreshes an already parsed Product2 from a newer response by
 * matching variant titles. Several steps read static FeatureFlags at parse time, so the result
 * depends on the flag values when each call runs.
 */
package app.network;

import android.text.Html;
import android.util.Log;

import app.core.data.db.CartRepository;
import app.shop.addons.QuantityBreakConfig;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.OptionValue;
import app.core.model.Order;
import app.core.model.Product2;
import app.core.model.ProductOption;
import app.core.model.ProductVariant;

import com.qualaro.utils.MyApplication;
import com.qualaro.utils.PriceFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so the parsers share no state and can be called in any
 * order.
 */
public class ProductParser {

    /**
     * The try wraps the whole loop, so the first failing order ends parsing and the orders read
     * before it are returned. For example, if the third order has no "order_id", the list holds
     * two orders. The result is never null and is empty when "orders" is missing.
     */
    public static List<Order> parseOrders(JSONObject jsonObject) {
        List<Order> orders = new ArrayList<>();
        try {
            JSONArray resultRoot = jsonObject.getJSONArray("orders");
            for (int i = 0; i < resultRoot.length(); i++) {
                JSONObject currentOrder = resultRoot.getJSONObject(i);
                Order tempOrder = new Order();
                tempOrder.setOrderID(currentOrder.getString("order_id"));
                tempOrder.setOrderNumber(currentOrder.getString("order_name"));
                // The price is read as a string and converted with Float.valueOf; a non-numeric
                // value throws NumberFormatException, which the outer catch handles.
                tempOrder.setTotalPrice(Float.valueOf(currentOrder.getString("total_price")));
                String date = currentOrder.getString("created_at");
                // Keeps only the text before the first "T", which is the date part of an ISO 8601
                // timestamp; a value without "T" is kept whole.
                String[] dateArray = date.split("T");
                tempOrder.setOrderDate(dateArray[0]);
                tempOrder.setOrderStatus(currentOrder.getString("financial_status"));
                tempOrder.setOrderStatusUrl(currentOrder.getString("order_status_url"));
                orders.add(tempOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orders;
    }


    /**
     * Returns null if any step outside the inner try blocks throws. That makes title, body_html,
     * id, handle, variants and options required, and the keys read without a has() check inside
     * the options loop ("name", "values") required as well. Callers must check for null.
     */
    public static Product2 parseProduct(JSONObject jsonObject) {
        Product2 product2 = null;
        try {
            JSONObject productRoot = jsonObject.getJSONObject("product");
            product2 = new Product2();
            // Html.fromHtml decodes markup and entities, so a title of "A &amp; B" is stored as "A
            // & B".
            product2.setName(String.valueOf(Html.fromHtml(productRoot.getString("title"))));
            try {
                // If "image" is missing, or is present but is not an object (for example JSON
                // null), the URL becomes "". The gallery fallback further down relies on this
                // empty string.
                if (productRoot.has("image")) {
                    product2.setImageUrl(productRoot.getJSONObject("image").getString("src"));
                } else {
                    product2.setImageUrl("");
                }
            } catch (JSONException ex) {
                product2.setImageUrl("");
            }
            product2.setDescription(productRoot.getString("body_html"));

            if (productRoot.has("vendor")) {
                product2.setVendor(productRoot.getString("vendor"));
            } else {
                product2.setVendor("");
            }

            if (productRoot.has("tags")) {
                try {
                    // "tags" may be an array or a plain string. getJSONArray throws on a string,
                    // and the catch then stores it as is. An array is stored as its JSON text, for
                    // example ["a","b"].
                    product2.tags = productRoot.getJSONArray("tags").toString();
                } catch (JSONException ex) {
                    product2.tags = productRoot.getString("tags");
                }
            } else {
                product2.tags = "";
            }

            if (productRoot.has("overlay_image")) {
                product2.overlayImage = new Product2.OverlayImage(productRoot.getString("overlay_image"));
            }

            if (productRoot.has("product_type")) {
                product2.setProductType(productRoot.getString("product_type"));
            } else {
                product2.setProductType("");
            }

            if (productRoot.has("sub_title")) {
                product2.setSubTitle(productRoot.getString("sub_title"));
            } else {
                // Without a sub_title, the description HTML is used as the subtitle.
                product2.setSubTitle(product2.getDescription());
            }

            product2.setProductID(productRoot.getString("id"));
            // Starts as out of stock and becomes true only when a kept variant has a positive
            // quantity.
            product2.setIsStockAvailable(false);
            product2.setHandle(productRoot.getString("handle"));
            JSONArray productVariants;
            productVariants = productRoot.getJSONArray("variants");
            List<ProductVariant> tempOptions = new ArrayList<>();
            ProductVariant autoSelectVariant = null;
            // Each variant has its own try, so a malformed variant is dropped and the rest of the
            // product still parses.
            for (int i = 0; i < productVariants.length(); i++) {
                try {
                    JSONObject variant = productVariants.getJSONObject(i);

                    ProductVariant tempOption = new ProductVariant();
                    try {
                        // getLong handles numeric ids. A non-numeric string id makes it throw, and
                        // the raw string is kept instead.
                        tempOption.setVariantId(String.valueOf(variant.getLong("id")));
                    } catch (Exception ex) {
                        tempOption.setVariantId(variant.getString("id"));
                    }
                    tempOption.setVariantTitle(variant.getString("title"));
                    tempOption.setSellingPrice(Float.valueOf(variant.getString("price")));
                    // When compare_at_price is absent or null, the retail price falls back to the
                    // selling price.
                    if (!variant.isNull("compare_at_price") && variant.has("compare_at_price")) {
                        tempOption.setRetailPrice(Float.valueOf(variant.getString("compare_at_price")));
                    } else {
                        tempOption.setRetailPrice(tempOption.getSellingPrice());
                    }
                    // A real count is used only when inventory_management is the string checked
                    // here and inventory_policy is not "continue". Any other combination gets
                    // AppConstants.MAX_CART_QUANTITY. For example, policy "deny" with
                    // inventory_quantity "0" gives 0, which marks the variant out of stock below.
                    // A missing inventory_policy or inventory_quantity on that path throws, and
                    // the variant is dropped.
                    if (variant.has("inventory_management")) {
                        if (variant.getString("inventory_management").equals("shopify")) {
                            if (variant.getString("inventory_policy").equals("continue")) {
                                tempOption.setAvailableQuantity(AppConstants.MAX_CART_QUANTITY);
                            } else {
                                tempOption.setAvailableQuantity(Integer.valueOf(variant.getString("inventory_quantity")));
                            }
                        } else {
                            tempOption.setAvailableQuantity(AppConstants.MAX_CART_QUANTITY);
                        }
                    } else {
                        tempOption.setAvailableQuantity(AppConstants.MAX_CART_QUANTITY);
                    }

                    // These three fields are optional. A failure here is only logged and the
                    // variant is still kept.
                    try {
                        if (!variant.isNull("barcode")) {
                            tempOption.barcode = variant.getString("barcode");
                        }
                        if (!variant.isNull("sku")) {
                            tempOption.sku = variant.getString("sku");
                        }
                        if (variant.has("variant_message")) {
                            tempOption.variantBasedMessage = variant.getString("variant_message");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only variants with a non-null quantity are kept. When the flag is on, the
                    // first one with a positive quantity becomes the variant used to preselect
                    // option values.
                    if (tempOption.getAvailableQuantity() != null) {
                        if (tempOption.getAvailableQuantity() > 0) {
                            tempOption.setStockAvailable(true);
                            product2.setIsStockAvailable(true);
                            if (autoSelectVariant == null && FeatureFlags.autoSelectOptionValues) {
                                autoSelectVariant = tempOption;
                            }
                        } else {
                            tempOption.setStockAvailable(false);
                        }
                        tempOptions.add(tempOption);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            product2.setVariants(tempOptions);

            try {
                if (productRoot.has("sizechart")) {
                    product2.setSizechartImage(productRoot.getString("sizechart"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The option title defaults to the first kept variant's title. The single-variant
            // branch further down may replace it.
            if (tempOptions.size() > 0) {
                product2.setOptionTitle(tempOptions.get(0).getVariantTitle());
            } else {
                product2.setOptionTitle("");
            }
            JSONArray productOptions = productRoot.getJSONArray("options");
            List<ProductOption> options = new ArrayList<>();
            for (int i = 0; i < productOptions.length(); i++) {
                ProductOption productOption = new ProductOption();
                JSONObject option = productOptions.getJSONObject(i);
                productOption.setName(option.getString("name"));
                // Each option starts as a required general picker. The "required" and
                // "affects_pricing" keys are read only when "custom_option" is present.
                productOption.setOptionType(ProductOption.OptionType.GENERAL_PICKER);
                productOption.setRequired(true);

                if (option.has("custom_option")) {
                    productOption.setCustomOption(option.getBoolean("custom_option"));
                    if (option.has("required"))
                        productOption.setRequired(option.getBoolean("required"));
                    if (option.has("affects_pricing"))
                        productOption.setDynamicPricing(option.getBoolean("affects_pricing"));
                }

                if (option.has("type")) {
                    productOption.setType(option.getString("type"));
                    // Only the type "textarea" switches the option to free text input. Any other
                    // type keeps the picker.
                    if (productOption.getType().equals("textarea")) {
                        productOption.setOptionType(ProductOption.OptionType.TEXT_INPUT);
                    }
                }
                options.add(productOption);

                // Each element of "values" becomes an OptionValue named by its string form. A
                // numeric value such as 42 becomes "42".
                for (int j = 0; j < option.getJSONArray("values").length(); j++) {
                    OptionValue optionValue = new OptionValue();
                    optionValue.setName(option.getJSONArray("values").get(j).toString());
                    // With quantity breaks on, values containing both a space and "+", such as
                    // "Buy 3+", are left out of the option.
                    if (optionValue.getName().contains(" ") && optionValue.getName().contains("+") && FeatureFlags.quantityBreaksEnabled) {
                        // with quantity breaks enabled, such values are not added as option values
                    } else {
                        productOption.addOptionValue(optionValue);
                        if (autoSelectVariant != null) {
                            try {
                                // Selects the first value whose name, ignoring case, appears
                                // anywhere in the auto-selected variant's title. For example, the
                                // title "Red / Large" selects "Red" in a colour option and "Large"
                                // in a size option. A failure here is only logged.
                                if (productOption.getSelectedOptionValue() == null && autoSelectVariant.variantTitle.toLowerCase().contains(optionValue.getName().toLowerCase())) {
                                    productOption.setSelectedOptionValue(optionValue);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Only options that are both custom and price-affecting read
                // "priced_custom_option_values". The plain values are replaced only when at least
                // one priced entry parses. Any exception keeps the plain values.
                if (productOption.isDynamicPricing() && productOption.isCustomOption()) {
                    try {
                        if (option.has("priced_custom_option_values")) {
                            List<OptionValue> optionValues = new ArrayList<OptionValue>();
                            JSONArray option_values = option.getJSONArray("priced_custom_option_values");
                            for (int index = 0; index < option_values.length(); index++) {
                                JSONObject optionValueObj = (JSONObject) option_values.get(index);
                                OptionValue pricedOptionValue = new OptionValue();
                                pricedOptionValue.setOptionValueId(optionValueObj.getString("id"));
                                // The same price is used for both retail and selling, so a priced
                                // custom value never shows a separate compare-at amount.
                                pricedOptionValue.setRetailPrice((float) optionValueObj.getDouble("price"));
                                pricedOptionValue.setSellingPrice((float) optionValueObj.getDouble("price"));
                                if (optionValueObj.has("option_value")) {
                                    pricedOptionValue.setName(optionValueObj.getString("option_value"));
                                }

                                if (pricedOptionValue.getSellingPrice() > 0) {
                                    // A positive price is appended to the label, so "Gift wrap" at
                                    // 2.5 becomes "Gift wrap (+...)", with the amount formatted by
                                    // PriceFormatter.roundToCurrencyDecimals. A zero price leaves
                                    // the name unchanged.
                                    pricedOptionValue.setName(String.format("%s (+%s)", pricedOptionValue.getName(), PriceFormatter.roundToCurrencyDecimals(pricedOptionValue.getSellingPrice())));
                                }
                                pricedOptionValue.setIsStockAvailable(true);
                                pricedOptionValue.setImagesArray(new ArrayList<String>());
                                pricedOptionValue.setHiddenProduct(Product2.fetchHiddenProduct(optionValueObj));

                                optionValues.add(pricedOptionValue);
                            }
                            if (optionValues.size() > 0)
                                productOption.setOptionValues(optionValues);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Non-custom options with at least one value end with their first value selected.
                // Custom options keep the match from the loop above, or no selection.
                if (productOption.getOptionValues().size() > 0 && !productOption.isCustomOption()) {
                    productOption.setSelectedOptionValue(productOption.getOptionValues().get(0));
                }

            }

            try {
                // Only for products with exactly one option, each value is compared
                // case-insensitively with every kept variant's title. On a match, the variant's
                // stock flag, quantity, images and prices are copied onto the value. The counter i
                // follows the iterator's position, so with values S and M, a variant titled "m"
                // updates index 1. Variant images are attached only further down, so this copies
                // whatever imagesArray holds at this point.
                if (options.size() == 1) {
                    Iterator iterator = options.get(0).getOptionValues().iterator();
                    int i = 0;
                    while (iterator.hasNext()) {
                        OptionValue optionValue = (OptionValue) iterator.next();
                        Iterator iterator1 = tempOptions.iterator();
                        while (iterator1.hasNext()) {
                            ProductVariant productVariant = (ProductVariant) iterator1.next();

                            try {
                                if (productVariant.getVariantTitle().equalsIgnoreCase(optionValue.getName())) {
                                    options.get(0).getOptionValues().get(i).setIsStockAvailable(productVariant.isStockAvailable());
                                    options.get(0).getOptionValues().get(i).setQuantity(productVariant.getAvailableQuantity().toString());
                                    options.get(0).getOptionValues().get(i).setImagesArray(productVariant.imagesArray);
                                    options.get(0).getOptionValues().get(i).setSellingPrice(productVariant.getSellingPrice());
                                    options.get(0).getOptionValues().get(i).setRetailPrice(productVariant.getRetailPrice());

                                    if (FeatureFlags.hideOutOfStockOptions) {
                                        if (productVariant.isStockAvailable) {
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("exception", e.getMessage());
                            }
                        }
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Options are attached before the single-variant branch, which may remove some of them
            // or replace the list.
            product2.setOptions(options);

            // Each gallery entry needs "src"; a missing "src" throws and makes the whole product
            // null. "alt" is optional, and an explicit null becomes "".
            if (productRoot.has("images")) {
                JSONArray productImages = productRoot.getJSONArray("images");
                List<Product2.ProductImage> tmpExtraImages = new ArrayList<>();
                for (int j = 0; j < productImages.length(); j++) {
                    JSONObject imageObject = productImages.getJSONObject(j);
                    Product2.ProductImage productImage = new Product2.ProductImage();
                    productImage.url = imageObject.getString("src");
                    try {
                        if (imageObject.has("alt")) {
                            if (imageObject.isNull("alt")) {
                                productImage.altString = "";
                            } else {
                                productImage.altString = imageObject.getString("alt");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tmpExtraImages.add(productImage);
                    try {
                        if (imageObject.has("variant_ids")) {
                            // The variant_ids array is turned into its JSON text, for example
                            // "[111,222]". Each variant whose id appears in that text receives the
                            // image URL.
                            String variantIds = imageObject.getJSONArray("variant_ids").toString();

                            for (ProductVariant productVariant : tempOptions) {
                                if (variantIds.contains(productVariant.getVariantId())) {
                                    productVariant.addImage(imageObject.getString("src"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                product2.extraImages = tmpExtraImages;

                // When the product had no usable "image", the first gallery image becomes the main
                // image.
                if (product2.imageUrl.length() == 0 && product2.extraImages.size() > 0) {
                    product2.imageUrl = product2.extraImages.get(0).url;
                }

                // hasOptions is set only inside this branch, so a product without "images" never
                // gets it here, even when it has variants.
                if (productVariants.length() > 0) {
                    product2.setHasOptions(true);
                }
            }

            // With exactly one kept variant, the product takes that variant's quantity and stock
            // flag. If its title is "Default" or any casing of "default title", the product is
            // treated as having no choices: the variant list is emptied and the option title
            // cleared.
            if (product2.getVariants().size() == 1) {
                product2.setOptionString(product2.getVariants().get(0).getVariantId());
                product2.setAvailableQuantity(product2.getVariants().get(0).getAvailableQuantity());
                product2.setIsStockAvailable(product2.getVariants().get(0).isStockAvailable());
                // Prices, SKU and message are copied here before the variant list is cleared.
                if (product2.getVariants().get(0).getVariantTitle().equalsIgnoreCase("default title") || product2.getVariants().get(0).getVariantTitle().equals("Default")) {
                    product2.setOptionTitle("");
                    product2.setSellingPrice(tempOptions.get(0).getSellingPrice());
                    product2.setRetailPrice(tempOptions.get(0).getRetailPrice());
                    product2.setSku(tempOptions.get(0).getSku());
                    product2.variantBasedMessage = tempOptions.get(0).variantBasedMessage;
                    product2.setVariants(new ArrayList<ProductVariant>());

                    // With custom options enabled, only a "Title" option that has a single value
                    // is removed, so custom options stay. Without the flag, all options are
                    // dropped.
                    if (FeatureFlags.customProductOptionsEnabled) {
                        // Iterating over a copy allows removal from product2.options without a
                        // ConcurrentModificationException.
                        List<ProductOption> optionsCopy = new ArrayList<>(product2.options);
                        for (ProductOption option : optionsCopy) {
                            if (option.getName().equalsIgnoreCase("Title") && option.getOptionValues().size() == 1) {
                                product2.options.remove(optionsCopy.indexOf(option));
                            }
                        }
                    } else {
                        product2.setOptions(new ArrayList<ProductOption>());
                    }

                } else {
                    // A single variant with a real title keeps its list, and its title becomes the
                    // option title.
                    product2.setOptionTitle(product2.getVariants().get(0).variantTitle);
                }
            }


            // This runs for every product with at least one kept variant, including default-title
            // ones. Product-level variant id, price, retail price, quantity, SKU and message
            // therefore always come from the first kept variant.
            if (tempOptions.size() > 0) {
                product2.setOptionString(tempOptions.get(0).getVariantId());
                product2.setSellingPrice(tempOptions.get(0).getSellingPrice());
                product2.setRetailPrice(tempOptions.get(0).getRetailPrice());
                product2.setAvailableQuantity(tempOptions.get(0).getAvailableQuantity());
                product2.setSku(tempOptions.get(0).getSku());
                product2.variantBasedMessage = tempOptions.get(0).variantBasedMessage;
            }

            // The discount list is built after all variant and price fields are set, so
            // QuantityBreakConfig receives the finished product.
            if (FeatureFlags.quantityBreaksEnabled) {
                product2.setDiscountArrayList(QuantityBreakConfig.getDiscountList(product2));
            }

            // dispatchTime is optional and is set only when present.
            if (productRoot.has("dispatchTime"))
                product2.setDispatchTime(productRoot.getString("dispatchTime"));
        } catch (Exception e) {
            // Any uncaught failure, such as a missing required key, ends with null instead of a
            // half-built product.
            e.printStackTrace();
            return null;
        }
        return product2;
    }


    /**
     * Products whose "published_at" is present but null are skipped; products without that key are
     * kept. Each remaining element goes through parseProduct. The result is empty when "products"
     * is missing, and one bad element is skipped without stopping the loop.
     */
    public static List<Product2> parseProducts(JSONObject jsonObject) {
        List<Product2> products = new ArrayList<>();
        try {
            if (jsonObject.has("products")) {
                JSONArray productsRoot = jsonObject.getJSONArray("products");
                for (int i = 0; i < productsRoot.length(); i++) {
                    try {
                        JSONObject productObject = (JSONObject) productsRoot.get(i);
                        if (productObject.has("published_at")) {
                            if (productObject.isNull("published_at")) {
                                continue;
                            }
                        }
                        // Wrapping the element under "product" matches the shape that parseProduct
                        // reads.
                        Product2 tempProduct = ProductParser.parseProduct(new JSONObject().put("product", productObject));
                        if(tempProduct!=null) {
                            if (MyApplication.getInstance().database != null) {
                                // The option title is reset to the first variant's title. For
                                // default-title products the variant list was emptied, so the
                                // title becomes "".
                                if (tempProduct.getVariants().size() > 0) {
                                    tempProduct.setOptionTitle(tempProduct.getVariants().get(0).getVariantTitle());
                                } else {
                                    tempProduct.setOptionTitle("");
                                }
                                // The cart quantity for this product is looked up only when the
                                // application's database instance exists. Otherwise the quantity
                                // is not set.
                                tempProduct.setQuantity(CartRepository.getCartQuantity(tempProduct, MyApplication.getInstance().database));
                            }
                        }

                        if (tempProduct != null) {
                            // Out-of-stock products are dropped only when hideOutOfStockProducts
                            // is on.
                            if (tempProduct.isStockAvailable() || !FeatureFlags.hideOutOfStockProducts) {
                                products.add(tempProduct);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Works like parseProducts, with two differences: it never filters by stock, and it stores the
     * campaign id in customAttributes when the id is non-empty.
     */
    public static List<Product2> parseProductsWithCampaign(JSONObject jsonObject, String campaignId) {
        List<Product2> products = new ArrayList<>();
        try {
            if (jsonObject.has("products")) {
                JSONArray productsRoot = jsonObject.getJSONArray("products");
                for (int i = 0; i < productsRoot.length(); i++) {
                    try {
                        JSONObject productObject = (JSONObject) productsRoot.get(i);
                        if (productObject.has("published_at")) {
                            if (productObject.isNull("published_at")) {
                                continue;
                            }
                        }
                        Product2 tempProduct = ProductParser.parseProduct(new JSONObject().put("product", productObject));

                        // If parseProduct returned null, this block throws. The catch handles it,
                        // and the null check below skips the product.
                        try {
                            if (tempProduct.customAttributes == null) {
                                tempProduct.customAttributes = new JSONObject();
                            }
                            // An empty campaign id adds no attribute. A null campaignId throws
                            // here, which the local catch handles, so the product is still added
                            // without the attribute.
                            if (campaignId.length() > 0) {
                                tempProduct.customAttributes.put("campaign_id", campaignId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (tempProduct != null) {
                            if (MyApplication.getInstance().database != null) {
                                if (tempProduct.getVariants().size() > 0) {
                                    tempProduct.setOptionTitle(tempProduct.getVariants().get(0).getVariantTitle());
                                } else {
                                    tempProduct.setOptionTitle("");
                                }
                                tempProduct.setQuantity(CartRepository.getCartQuantity(tempProduct, MyApplication.getInstance().database));
                            }
                            products.add(tempProduct);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Changes the given product in place and returns the same object. It builds fresh variants
     * from the response, then copies their values onto the existing variants and option values by
     * matching titles case-insensitively. The product must already have non-null variant and
     * option lists, for example from parseProduct.
     */
    public static Product2 applyVariantStock(JSONObject jsonObject, Product2 product2) {
        try {
            JSONObject productRoot = jsonObject.getJSONObject("product");
            JSONArray productVariants = productRoot.getJSONArray("variants");
            // Stock is reset here and set true again only if a fresh variant has a positive
            // quantity.
            product2.setIsStockAvailable(false);
            List<ProductVariant> tempOptions = new ArrayList<>();
            ProductVariant autoSelectVariant = null;
            for (int i = 0; i < productVariants.length(); i++) {
                try {

                    JSONObject variant = productVariants.getJSONObject(i);
                    ProductVariant tempOption = new ProductVariant();
                    // Here the quantity is read directly from inventory_quantity, without the
                    // inventory_management or policy checks that parseProduct uses. If any read in
                    // this block fails, the fields after it stay unset and the id is re-read as a
                    // string.
                    try {
                        tempOption.setVariantId(String.valueOf(variant.getLong("id")));
                        tempOption.setVariantTitle(variant.getString("title"));
                        tempOption.setAvailableQuantity(Integer.valueOf(variant.getString("inventory_quantity")));
                        tempOption.setSellingPrice(Float.valueOf(variant.getString("price")));
                        if (!variant.isNull("compare_at_price") && variant.has("compare_at_price")) {
                            tempOption.setRetailPrice(Float.valueOf(variant.getString("compare_at_price")));
                        } else {
                            tempOption.setRetailPrice(tempOption.getSellingPrice());
                        }
                        if (!variant.isNull("sku"))
                            tempOption.sku = variant.getString("sku");
                    } catch (Exception e) {
                        tempOption.setVariantId(variant.getString("id"));
                    }


                    // Each fresh variant is kept with its stock flag. A failure here drops only
                    // that variant.
                    if (tempOption.getAvailableQuantity() > 0) {
                        tempOption.setStockAvailable(true);
                        product2.setIsStockAvailable(true);
                        if (autoSelectVariant == null && FeatureFlags.autoSelectOptionValues) {
                            autoSelectVariant = tempOption;
                        }
                    } else {
                        tempOption.setStockAvailable(false);
                    }
                    tempOptions.add(tempOption);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Existing variants get the fresh quantity, selling price and SKU when their titles
            // match. The retail price and the stock flag on the stored variants are not copied
            // here.
            for (int i = 0; i < product2.getVariants().size(); i++) {
                for (int j = 0; j < tempOptions.size(); j++) {
                    if (product2.getVariants().get(i).getVariantTitle().equalsIgnoreCase(tempOptions.get(j).getVariantTitle())) {
                        product2.getVariants().get(i).setAvailableQuantity(tempOptions.get(j).getAvailableQuantity());
                        product2.getVariants().get(i).setSellingPrice(tempOptions.get(j).getSellingPrice());
                        product2.getVariants().get(i).setSku(tempOptions.get(j).getSku());
                    }

                }
            }

            try {
                // Option values are matched by name against fresh variant titles, as in
                // parseProduct's single-option step. On a match they take the stock flag,
                // quantity, images and both prices. This runs for every option, not only when
                // there is one.
                for (int i = 0; i < product2.getOptions().size(); i++) {
                    for (int j = 0; j < product2.getOptions().get(i).getOptionValues().size(); j++) {
                        for (int k = 0; k < tempOptions.size(); k++) {
                            // Debug log of the ids being compared; it does not affect matching.
                            Log.d("Print Option...", tempOptions.get(k).getVariantId() + " " + product2.getOptions().get(i).getOptionValues().get(j).getOptionValueId() + " " + product2.getOptions().get(i).getOptionValues().get(j).getProductOptionValueId());
                            if (tempOptions.get(k).getVariantTitle().equalsIgnoreCase(product2.getOptions().get(i).getOptionValues().get(j).getName())) {
                                product2.getOptions().get(i).getOptionValues().get(j).setIsStockAvailable(tempOptions.get(k).isStockAvailable());
                                product2.getOptions().get(i).getOptionValues().get(j).setQuantity(tempOptions.get(k).getAvailableQuantity().toString());
                                product2.getOptions().get(i).getOptionValues().get(j).setImagesArray(tempOptions.get(k).imagesArray);
                                product2.getOptions().get(i).getOptionValues().get(j).setSellingPrice(tempOptions.get(k).getSellingPrice());
                                product2.getOptions().get(i).getOptionValues().get(j).setRetailPrice(tempOptions.get(k).getRetailPrice());
                            }
                        }
                    }
                }

                // Default-title products had their variant list emptied in parseProduct, so their
                // quantity and price are refreshed here at product level. This happens only when
                // the response id equals the stored product id.
                for (int i = 0; i < tempOptions.size(); i++) {
                    if (productRoot.has("id")) {
                        if (productRoot.optString("id").equalsIgnoreCase(product2.getProductID()) && tempOptions.get(i).getVariantTitle().equalsIgnoreCase("Default Title")) {
                            product2.setAvailableQuantity(tempOptions.get(i).availableQuantity);
                            product2.setSellingPrice(tempOptions.get(i).sellingPrice);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return product2;
    }

}
