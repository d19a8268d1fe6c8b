package com.qualaro.utils;

/**
 * Texts in the selected language.
 */
public class Translations {

    public static String get(String key, String defaultText) {
        return LanguageManager.translateOrDefault(key, defaultText);
    }
}
