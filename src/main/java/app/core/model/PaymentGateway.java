/*
 * Holds one gateway's display values and identifiers as an immutable record: the constructor fills
 * every field once and the getters only return them.
 */
package app.core.model;

/**
 * A payment gateway offered on the order summary.
 */
public class PaymentGateway {

    private final String name;
    private final String path;
    private final String logo;
    private final String gateway;
    private final String paymentId;

    /**
     * Values are kept as passed, unchecked, so a null argument comes back as null from its getter.
     */
    public PaymentGateway(String name, String path, String logo, String gateway, String paymentId) {
        this.name = name;
        this.path = path;
        this.logo = logo;
        this.gateway = gateway;
        this.paymentId = paymentId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getLogo() {
        return logo;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
