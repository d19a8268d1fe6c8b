/*
 * Holds one quantity-break tier as a threshold quantity and a unit price.
 */
package app.core.model;

/**
 * A quantity-break tier: from discountQuantity units on, each unit costs discountPrice.
 */
public class DiscountTier {

    /**
     * Although boxed, it can never be null: it starts at 0 and the setter takes a primitive int.
     */
    private Integer discountQuantity = 0;
    private float discountPrice;

    public DiscountTier() {
    }

    public Integer getDiscountQuantity() {
        return discountQuantity;
    }

    public void setDiscountQuantity(int discountQuantity) {
        this.discountQuantity = discountQuantity;
    }

    public float getDiscountPrice() {
        return discountPrice;
    }

    /**
     * The boxed argument is unboxed when assigned, so passing null throws a NullPointerException.
     */
    public void setDiscountPrice(Float discountPrice) {
        this.discountPrice = discountPrice;
    }
}
