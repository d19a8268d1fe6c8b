/*
 * Turns KartRocket product JSON into Product2 objects, either a listing page through parseProducts
 * or a single product through parseProduct. Both paths go through read. It maps each field, picks
 * the selling price from special or price, derives stock from quantity, and builds the options
 * with their values. read throws when a required field is missing; parseProducts then drops that
 * entry and keeps going, while parseProduct returns null.
 */
package app.network;

import app.core.model.OptionValue;
import app.core.model.Product2;
import app.core.model.ProductOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads KartRocket (Opencart) product JSON: product_id, name, description, image, images, price,
 * special, quantity, href, manufacturer and options with their product_option_value entries.
 */
public class KartRocketParser {

    /** An empty list when the answer has no products; a product that fails to parse is left out. */
    public static List<Product2> parseProducts(JSONObject json) {
        List<Product2> products = new ArrayList<>();
        JSONArray array = json.optJSONArray("products");
        if (array == null) {
            return products;
        }
        for (int i = 0; i < array.length(); i++) {
            // Each entry is caught on its own, so one bad entry costs only itself and not the rest
            // of the page.
            try {
                products.add(read(array.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return products;
    }

    /** Reads the product under the "product" key; null when it cannot be read. */
    public static Product2 parseProduct(JSONObject json) {
        try {
            return read(json.getJSONObject("product"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Product2 read(JSONObject o) throws Exception {
        Product2 product = new Product2();
        // getString throws when product_id or name is absent, which makes the whole entry fail;
        // the optString fields fall back instead.
        product.setProductID(o.getString("product_id"));
        product.setName(o.getString("name"));
        product.setDescription(o.optString("description"));
        product.setImageUrl(o.optString("image"));
        product.setProductURL(o.optString("href"));
        product.setVendor(o.optString("manufacturer"));

        // price is required (getDouble throws without it); special defaults to 0, meaning no
        // special.
        float price = (float) o.getDouble("price");
        float special = (float) o.optDouble("special", 0);
        product.setRetailPrice(price);
        // A positive special becomes the selling price: price 100 with special 80 gives retail 100
        // and selling 80, while special 0 or missing gives selling 100.
        product.setSellingPrice(special > 0 ? special : price);
        product.setOriginalSellingPrice(special > 0 ? special : price);

        int quantity = o.optInt("quantity", 0);
        product.setAvailableQuantity(quantity);
        // Stock is derived only from the quantity, so a missing quantity reads as 0 and marks the
        // product out of stock.
        product.setIsStockAvailable(quantity > 0);

        JSONArray images = o.optJSONArray("images");
        if (images != null) {
            List<Product2.ProductImage> extraImages = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                extraImages.add(new Product2.ProductImage(images.getString(i)));
            }
            product.extraImages = extraImages;
        }

        List<ProductOption> options = new ArrayList<>();
        JSONArray optionArray = o.optJSONArray("options");
        if (optionArray != null) {
            for (int i = 0; i < optionArray.length(); i++) {
                JSONObject optionJson = optionArray.getJSONObject(i);
                ProductOption option = new ProductOption();
                option.setName(optionJson.getString("name"));
                option.setType(optionJson.optString("type"));
                // Only the type "textarea" becomes a text input; any other type, or none, becomes
                // a picker.
                option.setOptionType("textarea".equals(optionJson.optString("type"))
                        ? ProductOption.OptionType.TEXT_INPUT : ProductOption.OptionType.GENERAL_PICKER);
                option.setRequired(optionJson.optBoolean("required"));
                JSONArray values = optionJson.optJSONArray("product_option_value");
                if (values != null) {
                    for (int j = 0; j < values.length(); j++) {
                        JSONObject valueJson = values.getJSONObject(j);
                        OptionValue value = new OptionValue();
                        value.setName(valueJson.getString("name"));
                        value.setOptionValueId(valueJson.optString("option_value_id"));
                        value.setProductOptionValueId(valueJson.optString("product_option_value_id"));
                        // The same integer quantity is stored as a string and also drives the
                        // value's stock flag.
                        value.setQuantity(String.valueOf(valueJson.optInt("quantity", 0)));
                        value.setIsStockAvailable(valueJson.optInt("quantity", 0) > 0);
                        value.setSellingPrice((float) valueJson.optDouble("price", 0));
                        value.setRetailPrice((float) valueJson.optDouble("price", 0));
                        List<String> valueImages = new ArrayList<>();
                        // A value gets an image list in every case, holding one entry only when
                        // the image field is a non-empty string.
                        if (valueJson.optString("image").length() > 0) {
                            valueImages.add(valueJson.optString("image"));
                        }
                        value.setImagesArray(valueImages);
                        option.addOptionValue(value);
                    }
                }
                options.add(option);
            }
        }
        // A product without an options array still gets an empty list rather than null, and
        // hasOptions is then false.
        product.setOptions(options);
        product.setHasOptions(options.size() > 0);
        return product;
    }
}
