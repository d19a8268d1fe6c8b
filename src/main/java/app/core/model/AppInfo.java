/*
 * Plain holder for one store's listing details, all kept as strings, written through setters and
 * read through getters. No field is required or checked, so any getter returns null until its
 * setter has run.
 */
package app.core.model;

/**
 * A store of the platform, as listed in the preview and client-profile screens.
 */
public class AppInfo {

    private String appID;
    private String code;
    private String companyName;
    private String logoURL;
    private String storeURL;
    private String platform;
    private String description;
    private String customerName;
    private String playStoreLink;
    private String email;

    /**
     * The no-argument constructor leaves every field null; the object is filled one field at a
     * time.
     */
    public AppInfo() {
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getStoreURL() {
        return storeURL;
    }

    public void setStoreURL(String storeURL) {
        this.storeURL = storeURL;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPlayStoreLink() {
        return playStoreLink;
    }

    public void setPlayStoreLink(String playStoreLink) {
        this.playStoreLink = playStoreLink;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
