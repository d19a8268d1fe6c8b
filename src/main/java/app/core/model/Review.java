/*
 * Plain holder for one review: the author, title, text, timestamp and rating, all filled through
 * setters.
 */
package app.core.model;

/**
 * A customer's review of a product.
 */
public class Review {

    private String customerName;
    private String reviewTitle;
    private String reviewContent;
    /**
     * Kept as the text it was given and never parsed here.
     */
    private String timestamp;
    /**
     * A primitive float, so it reads 0 until setRating is called, not null as a boxed value would.
     */
    private float rating;

    public Review() {
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public void setReviewTitle(String reviewTitle) {
        this.reviewTitle = reviewTitle;
    }

    public String getReviewContent() {
        return reviewContent;
    }

    public void setReviewContent(String reviewContent) {
        this.reviewContent = reviewContent;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
