package app.core.model;

/**
 * The checkout's view of the order being checked out: the same order the cart screens hand to
 * FeatureFlags.setCurrentOrder.
 */
public class OrderSession {

    public static Order getCurrentOrder() {
        return FeatureFlags.getCurrentOrder();
    }
}
