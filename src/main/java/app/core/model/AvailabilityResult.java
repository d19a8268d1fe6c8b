/*
 * Pairs a yes-or-no delivery answer with the text shown for it; a fresh instance reads as not
 * available, with a null message, until its setters run.
 */
package app.core.model;

/**
 * One delivery availability line of a pincode check.
 */
public class AvailabilityResult {

    private boolean available;
    private String message;

    public AvailabilityResult() {
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
