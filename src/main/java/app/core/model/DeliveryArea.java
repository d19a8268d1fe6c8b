package app.core.model;

/**
 * A delivery region the customer can pick in the cart.
 */
public class DeliveryArea {

    public String name;

    public DeliveryArea() {
    }
}
