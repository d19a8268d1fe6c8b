package app.core.model;

import java.util.List;

/**
 * A titled group of products shown on the home page (not the price formatter of
 * com.qualaro.utils).
 */
public class PriceFormatter {

    private final String title;
    private final List<Product2> products;
    private final int sort;

    public PriceFormatter(String title, List<Product2> products, int sort) {
        this.title = title;
        this.products = products;
        this.sort = sort;
    }

    public List<Product2> getProducts() {
        return products;
    }
}
