/*
 * Holds one order, either the checkout in progress or an entry of the order history, mostly as
 * public fields that callers write directly. For a checkout, orderedItems feeds
 * calculateCartTotal, which stores its sum in cartTotal, and generateRandomOrderID stamps a fresh
 * id on the order. History entries use the private id, number, date, status and status URL fields
 * through their accessors. The boxed money fields start at zero rather than null.
 */
package app.core.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An order: the one being checked out (cart lines, address, checkout, rates, totals) or one from
 * the customer's order history.
 */
public class Order {

    /**
     * Starts as an empty list, so calculateCartTotal gives 0 on a new order; setOrderedItems swaps
     * in the caller's list itself, not a copy.
     */
    public List<Product2> orderedItems = new ArrayList<>();
    public Address shippingAddress;
    public boolean skipShippingAddress;
    public boolean storePickup;
    public String note = "";
    public JSONObject customAttributes;
    public String checkoutID;
    public String shopifyCheckoutURL = "";
    public String shopifyWebCheckoutURL;
    public String appliedGiftCardID;
    public String randomOrderID;
    public List<ShippingOption> shippingRates;
    /**
     * These boxed Floats start at 0f, so unboxing them does not fail unless a caller stores null.
     */
    public Float shippingRate = 0f;
    public Float tax = 0f;
    public Float totalPrice = 0f;
    public float cartTotal;
    public float couponDiscount;
    public boolean inclusiveTax;

    private String orderID;
    private String orderNumber;
    private String orderDate;
    private String orderStatus;
    private String orderStatusUrl;
    private String campaignID;

    public Order() {
    }

    /**
     * cartTotal becomes the sum of selling price times quantity over the ordered lines.
     */
    public void calculateCartTotal() {
        // Lines with a null price or quantity are skipped rather than counted. Example: 10.5 × 2
        // and 4 × 3 give 33.0, and adding a line whose quantity is null still gives 33.0.
        float total = 0;
        for (Product2 item : orderedItems) {
            if (item.getSellingPrice() != null && item.getQuantity() != null) {
                total += item.getSellingPrice() * item.getQuantity();
            }
        }
        cartTotal = total;
    }

    /**
     * A new id for this checkout, reported to analytics as its transaction id.
     */
    public void generateRandomOrderID() {
        // Appends a number from 1000 to 9999 (nextInt(9000) yields 0 to 8999) to the millisecond
        // clock's digits, so the suffix always has four digits and two calls in the same
        // millisecond differ only in that random part.
        randomOrderID = System.currentTimeMillis() + "" + (1000 + new Random().nextInt(9000));
    }

    public List<Product2> getOrderedItems() {
        return orderedItems;
    }

    public void setOrderedItems(List<Product2> orderedItems) {
        this.orderedItems = orderedItems;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public Float getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Float totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderStatusUrl() {
        return orderStatusUrl;
    }

    public void setOrderStatusUrl(String orderStatusUrl) {
        this.orderStatusUrl = orderStatusUrl;
    }

    public void setCampaignID(String campaignID) {
        this.campaignID = campaignID;
    }
}
