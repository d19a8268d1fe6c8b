/*
 * Plain data holder for one variant. Every field is public and can also be reached through getters
 * and setters, so both paths read and write the same values. The boxed prices and quantity stay
 * null until they are set.
 */
package app.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchasable variant of a product: its id, title, prices, stock and images.
 */
public class ProductVariant {

    public String variantId;
    public String variantTitle;
    public String sku;
    public String barcode;
    /**
     * barcode and variantBasedMessage have no accessors and are read and written only through the
     * fields.
     */
    public String variantBasedMessage;
    public Float sellingPrice;
    public Float retailPrice;
    public Integer availableQuantity;
    /**
     * Starts true, so a new variant counts as in stock until setStockAvailable(false) is called,
     * even while availableQuantity is still null.
     */
    public boolean isStockAvailable = true;
    /**
     * Starts empty, and addImage appends URLs in the order it is called.
     */
    public List<String> imagesArray = new ArrayList<>();

    public ProductVariant() {
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getVariantTitle() {
        return variantTitle;
    }

    public void setVariantTitle(String variantTitle) {
        this.variantTitle = variantTitle;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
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

    public Integer getAvailableQuantity() {
        return availableQuantity;
    }

    public void setAvailableQuantity(Integer availableQuantity) {
        this.availableQuantity = availableQuantity;
    }

    public boolean isStockAvailable() {
        return isStockAvailable;
    }

    public void setStockAvailable(boolean stockAvailable) {
        this.isStockAvailable = stockAvailable;
    }

    public void addImage(String url) {
        imagesArray.add(url);
    }
}
