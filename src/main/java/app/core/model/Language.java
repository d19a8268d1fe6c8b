/*
 * A plain holder for one selectable language: its language code, country code and display title,
 * each set separately after the no-argument constructor and null until set.
 */
package app.core.model;

/**
 * A language the app can be switched to.
 */
public class Language {

    private String languageCode;
    private String countryCode;
    private String title;

    public Language() {
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
