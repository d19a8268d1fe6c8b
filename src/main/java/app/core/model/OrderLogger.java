/*
 * Immutable row of product analytics: a bucket key with its document count, plus a label with its
 * count and a handle. All fields are set once in the constructor and are only read afterwards.
 */
package app.core.model;

/**
 * One row of the product analytics: a bucket key or a label/handle pair with their counts.
 */
public class OrderLogger implements java.io.Serializable {

    private final String key;
    private final int docCount;
    private final String label;
    private final int labelDocCount;
    private final String handle;

    public OrderLogger(String key, int docCount, String label, int labelDocCount, String handle, int handleDocCount) {
        this.key = key;
        this.docCount = docCount;
        this.label = label;
        this.labelDocCount = labelDocCount;
        this.handle = handle;
    }

    public String getKey() {
        return key;
    }

    public int getDocCount() {
        return docCount;
    }

    public String getLabel() {
        return label;
    }

    public int getLabelDocCount() {
        return labelDocCount;
    }

    public String getHandle() {
        return handle;
    }
}
