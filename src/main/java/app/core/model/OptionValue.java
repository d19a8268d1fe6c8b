/*
 * Holds one value of a product option along with what picking it selects: the variant's ids, stock
 * quantity as text, selling and retail prices, image URLs and an optional linked hidden product.
 * Product2 reads the hidden product when it records the choice on a cart line. It reads the stock
 * flag when it checks that every picked value is available.
 */
package app.core.model;

import java.util.List;

/**
 * One value of a product option, with the stock, prices and images of the variant it picks.
 */
public class OptionValue {

    private String name;
    private String optionValueId;
    private String productOptionValueId;
    /**
     * Kept as text, not a number; nothing here parses it.
     */
    private String quantity;
    private String pricePrefix = "+";
    private float sellingPrice;
    private float retailPrice;
    /**
     * Starts true, so a value counts as in stock until setIsStockAvailable(false);
     * Product2.isAllOptionsAvailable fails when any picked value has it false.
     */
    private boolean isStockAvailable = true;
    private List<String> imagesArray;
    /**
     * Null when the value links no product; Product2.fetchHiddenProduct builds one only when the
     * value's JSON has both product_id and variant_id.
     */
    private Product2 hiddenProduct;

    public OptionValue() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOptionValueId() {
        return optionValueId;
    }

    public void setOptionValueId(String optionValueId) {
        this.optionValueId = optionValueId;
    }

    public String getProductOptionValueId() {
        return productOptionValueId;
    }

    public void setProductOptionValueId(String productOptionValueId) {
        this.productOptionValueId = productOptionValueId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    /**
     * "-" when the value lowers the price; values here only add to it.
     */
    public String getPricePrefix() {
        return pricePrefix;
    }

    public float getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(float sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public void setRetailPrice(float retailPrice) {
        this.retailPrice = retailPrice;
    }

    public boolean isStockAvailable() {
        return isStockAvailable;
    }

    public void setIsStockAvailable(boolean isStockAvailable) {
        this.isStockAvailable = isStockAvailable;
    }

    public List<String> getImagesArray() {
        return imagesArray;
    }

    public void setImagesArray(List<String> imagesArray) {
        this.imagesArray = imagesArray;
    }

    public Product2 getHiddenProduct() {
        return hiddenProduct;
    }

    public void setHiddenProduct(Product2 hiddenProduct) {
        this.hiddenProduct = hiddenProduct;
    }
}
