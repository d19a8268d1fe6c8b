/*
 * Holds one page widget as its parser fills it: a numeric type code and a name, a title object,
 * two show flags, the raw JSON items and config, and a sort key. Every field is a plain mutable
 * property with no checks. The JSON values are stored by reference, so edits made through a getter
 * change what the widget holds.
 */
package app.core.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One widget of a page (slider, grid, banner, ...): its type code, title, data and
 * config.
 */
public class AddOnProvider {

    private int addOnId;
    private String addonName;
    private int addOnType;
    private JSONObject title;
    private boolean show;
    private boolean showTitle;
    private JSONArray dataJSONArray;
    private JSONObject addOnConfig;
    /**
     * Primitive int, so a widget whose sort was never set reads 0 and ties with every other unset
     * widget.
     */
    private int sort;

    public AddOnProvider() {
    }

    public void setAddOnId(int addOnId) {
        this.addOnId = addOnId;
    }

    public String getAddonName() {
        return addonName;
    }

    public void setAddonName(String addonName) {
        this.addonName = addonName;
    }

    public int getAddOnType() {
        return addOnType;
    }

    public void setAddOnType(int addOnType) {
        this.addOnType = addOnType;
    }

    public JSONObject getTitle() {
        return title;
    }

    public void setTitle(JSONObject title) {
        this.title = title;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public JSONArray getDataJSONArray() {
        return dataJSONArray;
    }

    public void setDataJSONArray(JSONArray dataJSONArray) {
        this.dataJSONArray = dataJSONArray;
    }

    public JSONObject getAddOnConfig() {
        return addOnConfig;
    }

    public void setAddOnConfig(JSONObject addOnConfig) {
        this.addOnConfig = addOnConfig;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
