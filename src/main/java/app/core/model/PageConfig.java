/*
 * Holds the settings of one store page as plain fields filled through setters. These cover title
 * and background colour, the bottom bar and bottom navigation lists, and whether the page is a web
 * page, with its URL. They also cover the deep-link, drawer and toolbar switches, raw JSON for the
 * floating button and toolbar, and the page's widgets. Nothing here validates or links the fields;
 * each setter only stores its value.
 */
package app.core.model;

import org.json.JSONObject;

import java.util.List;

/**
 * A page of the store config: title, toolbar, bars, web page and widgets. A page that
 * does not say otherwise shows its toolbar and drawer.
 */
public class PageConfig {

    private String pageTitle;
    private String bgColor;
    /**
     * Starts false, unlike the drawer and toolbar flags, so a page built with the no-argument
     * constructor reports no bottom bar until setShowBottomBar(true).
     */
    private boolean showBottomBar;
    private List<BottomBarItem> bottomBarAttributeList;
    private List<BottomNavItem> bottomNavigationBarList;
    /**
     * webPage, legacyWebview and webUrl are separate fields; nothing here checks that webUrl is
     * set when webPage is true.
     */
    private boolean webPage;
    private boolean legacyWebview;
    private String webUrl;
    private boolean deeplinkEnabled;
    /**
     * Both start true; only setDrawerEnabled(false) or setToolbarEnabled(false) turns them off.
     */
    private boolean drawerEnabled = true;
    private boolean toolbarEnabled = true;
    /**
     * Kept as unparsed org.json objects; the getters return the held object itself, so changes
     * made through the result show up in this config.
     */
    private JSONObject fabJSON;
    private JSONObject toolbarProperties;
    /**
     * Like the two bar lists, the setter stores the caller's list itself, null included, with no
     * copy.
     */
    private List<AddOnProvider> widgetList;

    public PageConfig() {
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isShowBottomBar() {
        return showBottomBar;
    }

    public void setShowBottomBar(boolean showBottomBar) {
        this.showBottomBar = showBottomBar;
    }

    public List<BottomBarItem> getBottomBarAttributeList() {
        return bottomBarAttributeList;
    }

    public void setBottomBarAttributeList(List<BottomBarItem> bottomBarAttributeList) {
        this.bottomBarAttributeList = bottomBarAttributeList;
    }

    public void setBottomNavigationBarList(List<BottomNavItem> bottomNavigationBarList) {
        this.bottomNavigationBarList = bottomNavigationBarList;
    }

    public boolean isWebPage() {
        return webPage;
    }

    public void setWebPage(boolean webPage) {
        this.webPage = webPage;
    }

    public boolean isLegacyWebview() {
        return legacyWebview;
    }

    public void setLegacyWebview(boolean legacyWebview) {
        this.legacyWebview = legacyWebview;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public boolean isDeeplinkEnabled() {
        return deeplinkEnabled;
    }

    public void setDeeplinkEnabled(boolean deeplinkEnabled) {
        this.deeplinkEnabled = deeplinkEnabled;
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }

    public void setDrawerEnabled(boolean drawerEnabled) {
        this.drawerEnabled = drawerEnabled;
    }

    public boolean isToolbarEnabled() {
        return toolbarEnabled;
    }

    public void setToolbarEnabled(boolean toolbarEnabled) {
        this.toolbarEnabled = toolbarEnabled;
    }

    public JSONObject getFabJSON() {
        return fabJSON;
    }

    public void setFabJSON(JSONObject fabJSON) {
        this.fabJSON = fabJSON;
    }

    public JSONObject getToolbarProperties() {
        return toolbarProperties;
    }

    public void setToolbarProperties(JSONObject toolbarProperties) {
        this.toolbarProperties = toolbarProperties;
    }

    public List<AddOnProvider> getWidgetList() {
        return widgetList;
    }

    public void setWidgetList(List<AddOnProvider> widgetList) {
        this.widgetList = widgetList;
    }
}
