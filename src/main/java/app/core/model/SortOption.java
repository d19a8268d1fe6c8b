package app.core.model;

/**
 * A sort choice of a product listing: the alias sent to the backend and the title shown.
 */
public class SortOption {

    private String alias;
    private String title;

    public SortOption() {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
