/*
 * Holds one chat line: the sender's colour, email, name and user type, the message text, and a
 * long timestamp. Every field has a getter and a setter, so the record can be filled after the
 * empty constructor; the six-argument constructor sets all of them in one call.
 */
package app.core.model;

/**
 * One live-video chat message, stored in the chat database. The bean getters give the stored
 * keys, and the no-argument constructor lets the database build it back.
 */
public class ChatMessage {

    private String color_hex;
    private String customer_email;
    private String customer_name;
    private String message;
    private String user_type;
    /**
     * A primitive long, so an instance built with the empty constructor reads 0 rather than null
     * until it is set.
     */
    private long time_stamp;

    public ChatMessage() {
    }

    /**
     * Argument order is colour, email, name, message, user type, then time. Swapping two of the
     * five strings still compiles, so call sites must follow this order.
     */
    public ChatMessage(String colorHex, String customerEmail, String customerName, String message, String userType, long timeStamp) {
        this.color_hex = colorHex;
        this.customer_email = customerEmail;
        this.customer_name = customerName;
        this.message = message;
        this.user_type = userType;
        this.time_stamp = timeStamp;
    }

    public String getColor_hex() {
        return color_hex;
    }

    public void setColor_hex(String color_hex) {
        this.color_hex = color_hex;
    }

    public String getCustomer_email() {
        return customer_email;
    }

    public void setCustomer_email(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public long getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }
}
