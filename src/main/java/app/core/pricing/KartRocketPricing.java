package app.core.pricing;

import app.core.model.DiscountTier;
import app.core.model.Product2;

import java.util.List;

/**
 * KartRocket's quantity pricing of a cart line, from the store's current data of its product.
 */
public class KartRocketPricing {

    /**
     * A product holding the line's unit price for its quantity (the price of the highest discount
     * tier the quantity reaches, else the product's price) and the product's available stock.
     * The line itself when its product is not among products.
     */
    public static Product2 getPricedProduct(Product2 line, List<Product2> products) {
        Product2 current = null;
        if (products != null) {
            for (Product2 product : products) {
                if (product.getProductID() != null && product.getProductID().equals(line.getProductID())) {
                    current = product;
                    break;
                }
            }
        }
        if (current == null) {
            return line;
        }
        Float price = current.getSellingPrice();
        int quantity = line.getQuantity() == null ? 0 : line.getQuantity().intValue();
        int reached = 0;
        if (current.getDiscountArrayList() != null) {
            for (DiscountTier tier : current.getDiscountArrayList()) {
                if (quantity >= tier.getDiscountQuantity() && tier.getDiscountQuantity() >= reached) {
                    reached = tier.getDiscountQuantity();
                    price = tier.getDiscountPrice();
                }
            }
        }
        Product2 priced = new Product2();
        priced.setProductID(current.getProductID());
        priced.setSellingPrice(price);
        priced.availableQuantity = current.availableQuantity;
        return priced;
    }
}
