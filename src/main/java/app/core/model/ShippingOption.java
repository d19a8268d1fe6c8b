package app.core.model;

/**
 * A shipping rate of a checkout.
 */
public class ShippingOption {

    public String handle;
    public String title;
    public Float price;

    public ShippingOption() {
    }
}
