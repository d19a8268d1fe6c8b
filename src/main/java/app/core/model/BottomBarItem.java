/*
 * Plain holder for one bottom-bar tab: the normal and selected icon links, the page handle the tab
 * opens, and its title. All four are strings set one at a time, and each stays null until set.
 */
package app.core.model;

/**
 * One tab of the bottom bar, from the store config's bottom_bar tabs.
 */
public class BottomBarItem {

    private String icon;
    private String selected_icon;
    private String page_handle;
    private String title;

    public BottomBarItem() {
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSelected_icon(String selected_icon) {
        this.selected_icon = selected_icon;
    }

    public String getPage_handle() {
        return page_handle;
    }

    public void setPage_handle(String page_handle) {
        this.page_handle = page_handle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
