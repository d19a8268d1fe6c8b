package app.core.model;

/**
 * One item of a page's bottom navigation bar. The colours are shared by all items.
 */
public class BottomNavItem {

    public static String bgColor;
    public static String textColor;
    public static String tintColor;

    private String imageUrl;
    private String pageHandle;
    private String title;

    public BottomNavItem() {
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPageHandle(String pageHandle) {
        this.pageHandle = pageHandle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
