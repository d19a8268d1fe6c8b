package app.core.model;

import com.qualaro.utils.LanguageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a banner, grid cell, menu entry or deep link opens: a type ("product", "collection",
 * "url", ...) with its value, plus what is shown for it.
 */
public class ActionData {

    private String type;
    private String value;
    private String name;
    private String path;
    private String imageUrl = "";
    private JSONArray overlayString;
    private JSONObject config;
    private double aspectRatio;

    public ActionData() {
    }

    /**
     * Builds the action of a config cell: its type, value, (translated) name and image.
     */
    public ActionData(JSONObject cell) {
        this.type = cell.optString("type");
        this.value = cell.optString("value");
        this.name = LanguageManager.getTranslatedName(cell);
        this.imageUrl = cell.optString("imageUrl");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public JSONArray getOverlayString() {
        return overlayString;
    }

    public void setOverlayString(JSONArray overlayString) {
        this.overlayString = overlayString;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
