/*
 * Loads, stores and applies the app's UI language and looks up translation strings sent by the
 * server. initLanguages reads the multi-language block of the feature-flag config, fills
 * LanguageConfig.languages, chooses a language, saves it under the "selected_language" preference
 * and applies it as the default Locale. fetchTranslations replaces the two static translation maps
 * from its callback. translate and its wrappers read those maps by language code and then by key,
 * falling back to English, so they return "" until a fetch has succeeded. The selection dialog
 * writes the same preference and then reloads the home fragment.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.base.core.adapters.LanguageListAdapter;
import app.cart.HomeWidgetFragment;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Language;
import app.core.data.prefs.PrefsStore;
import app.network.ApiCallback;
import app.network.ApiClient;

import com.qualaro.phulkari.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {

    /**
     * Maps a language code to an object of key-to-string pairs and is replaced whole by
     * fetchTranslations. It starts empty, so lookups miss until then, and it is consulted after
     * customTranslations for the same language.
     */
    static JSONObject defaultTranslations = new JSONObject();
    /**
     * Same shape as defaultTranslations; an entry here wins over defaultTranslations for the same
     * language and key.
     */
    static JSONObject customTranslations = new JSONObject();


    public static void fetchTranslations() {

        // The maps change only inside the callback, so code running right after this call still
        // sees the old maps.
        ApiClient.get(AppConstants.BASE_API_URL + "/get_translations?appid=" + AppConstants.APP_ID, new ApiCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // The maps are replaced only on a "success" status, compared without case. If
                    // "custom_translations" is missing, defaultTranslations has already been
                    // replaced while customTranslations keeps its old value.
                    if (obj.getString("status").equalsIgnoreCase("success")) {
                        defaultTranslations = obj.getJSONObject("default_translations");
                        customTranslations = obj.getJSONObject("custom_translations");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Errors are ignored, so the maps loaded earlier, or the empty initial ones, stay in
            // use.
            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * The "name" has its HTML entities decoded and its tags stripped, a non-empty translation of
     * "translate_key" replaces it, and newlines are removed from whichever value won. On an
     * exception the value built up to that step is returned, which is "" when "name" is missing.
     * Example: name "Tea &amp; Cake" with no key gives "Tea & Cake".
     */
    public static String getTranslatedName(JSONObject item) {
        String returnName = "";

        try {
            returnName = Html.fromHtml(item.getString("name")).toString();
            returnName = AppUtils.stripHtml(returnName);

            if (item.has("translate_key")) {
                String temp = translate(item.getString("translate_key"));
                if (temp.length() > 0) {
                    returnName = temp;
                }
            }
            returnName = returnName.replaceAll("\n", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnName;
    }

    /**
     * Linear search of LanguageConfig.languages by exact, case-sensitive code; returns false on an
     * empty list.
     */
    private static boolean isSupportedLanguage(String lang) {
        try {
            for (Language obj : LanguageConfig.languages) {
                if (obj.getLanguageCode().equals(lang)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Edits the resources' existing configuration and keeps its display metrics, so the other
     * configuration fields survive. An empty preference leaves the locale untouched.
     */
    public static void applySelectedLanguage(Context context) {
        try {
            String langCode = PrefsStore.getString("selected_language");
            if (langCode.length() > 0) {
                Locale locale = new Locale(langCode);
                Locale.setDefault(locale);
                Resources resources = context.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                resources.updateConfiguration(configuration, displayMetrics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * translate signals a miss with "", so a stored empty translation also yields defaultVal.
     */
    public static String translateOrDefault(String key, String defaultVal) {
        String returnVal = translate(key);
        if (returnVal.length() == 0) {
            returnVal = defaultVal;
        }
        return returnVal;
    }

    /**
     * Lookup order is custom then default for the current language, then custom then default for
     * "en". Example: with language "fr" and the key found only in the default "en" map, the
     * English string is returned. A miss everywhere, or any JSON error, returns "".
     */
    public static String translate(String key) {

        try {
            String langCode = getCurrentLanguage();
            if (customTranslations.has(langCode) && customTranslations.getJSONObject(langCode).has(key)) {
                return customTranslations.getJSONObject(langCode).getString(key);
            } else if (defaultTranslations.has(langCode) && defaultTranslations.getJSONObject(langCode).has(key)) {
                return defaultTranslations.getJSONObject(langCode).getString(key);
            } else if (customTranslations.has("en") && customTranslations.getJSONObject("en").has(key)) {
                return customTranslations.getJSONObject("en").getString(key);
            } else if (defaultTranslations.has("en") && defaultTranslations.getJSONObject("en").has(key)) {
                return defaultTranslations.getJSONObject("en").getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike applySelectedLanguage, this builds a fresh Configuration holding only the locale, so
     * the other fields passed to updateConfiguration are defaults. It also changes the
     * process-wide default Locale.
     */
    private static void applyLocale(String languageCode, Context context) {
        try {
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills LanguageConfig.languages and the saved language, which translate, isSupportedLanguage
     * and the dialog read. It runs in three phases, each with its own catch.
     */
    public static void initLanguages(Context context) {
        JSONObject multi_language;
        String default_language;

        try {
            // With multi-language off, the configured default is written over any earlier choice
            // on every call.
            if (!FeatureFlags.multiLanguageEnabled) {
                PrefsStore.putString("selected_language", FeatureFlags.defaultLanguage);
                applyLocale(FeatureFlags.defaultLanguage, context);
                return;
            }
            // Without a multi_language block, the preference, the locale and the language list are
            // left as they were.
            if (!FeatureFlags.addonConfigJson.has("multi_language")) {
                return;
            }
            multi_language = FeatureFlags.addonConfigJson.getJSONObject("multi_language");
            default_language = multi_language.getString("default_language");
            multi_language.getBoolean("force_default_language");

            JSONArray langArr = multi_language.getJSONArray("supported_languages");
            List<Language> tmpLangs = new ArrayList<Language>();
            // A malformed entry is skipped on its own so the rest still load;
            // "language_code_android", when present, overrides "language_code".
            for (int i = 0; i < langArr.length(); i++) {
                try {
                    JSONObject temp = langArr.getJSONObject(i);
                    Language obj = new Language();
                    obj.setCountryCode(temp.getString("country_code"));
                    obj.setLanguageCode(temp.getString("language_code"));
                    if (temp.has("language_code_android")) {
                        obj.setLanguageCode(temp.getString("language_code_android"));
                    }
                    obj.setTitle(temp.getString("title"));
                    tmpLangs.add(obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The list is replaced only after the whole array is read; any failure above returns
            // before a language is chosen.
            LanguageConfig.languages = tmpLangs;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }


        try {
            // A saved choice wins. Otherwise the device language is used if it is listed, else
            // default_language. Example: no saved choice, device "de", list holding "en" and "fr"
            // gives default_language.
            String language = PrefsStore.getString("selected_language");
            String phoneLang = Locale.getDefault().getLanguage();
            if (language.length() <= 0) {
                if (isSupportedLanguage(phoneLang)) {
                    language = phoneLang;
                } else {
                    language = default_language;
                }
            }
            PrefsStore.putString("selected_language", language);
            LanguageManager.applyLocale(language, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The tool string sets toolType. The mapping and custom script are read only for type
            // 1 and only when that block exists. A missing "custom_js" throws after weglotMapping
            // is already set, leaving customJs unchanged.
            if (multi_language.has("tool")) {
                LanguageConfig.setTranslationTool(multi_language.getString("tool"));
            }
            // 1 = weglot
            if (LanguageConfig.toolType == 1) {
                if (multi_language.has("weglot")) {
                    JSONObject weglot = multi_language.getJSONObject("weglot");
                    JSONObject mapping = weglot.getJSONObject("mapping");
                    LanguageConfig.weglotMapping = mapping;
                    LanguageConfig.customJs = weglot.getString("custom_js");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tapped position is used as an index into LanguageConfig.languages, which assumes the
     * adapter lists the same entries in the same order.
     */
    static void showLanguageDialog(final Context context, final Activity activity, final HomeWidgetFragment fragment) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.languages_pop_up);

            final ListView languageListView = (ListView) dialog.findViewById(R.id.lang_lists);
            ImageView cancelButton = (ImageView) dialog.findViewById(R.id.close_icon);
            LanguageListAdapter adapter = new LanguageListAdapter(context);
            languageListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dialog.show();

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The dialog is closed, the locale applied and the choice saved before the
                    // home fragment is reloaded on the UI thread, so the reload sees the new
                    // language.
                    dialog.dismiss();

                    final String languageCodeSelected = LanguageConfig.languages.get(position).getLanguageCode();
                    LanguageManager.applyLocale(languageCodeSelected, context);
                    PrefsStore.putString("selected_language", languageCodeSelected);

                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.reloadHome();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * null or an empty value become "en", and any code containing "zh" becomes "zh". For example
     * "zh-TW" and "zh_CN" both map to "zh" and share one translation entry.
     */
    public static String getCurrentLanguage() {
        String tmp = PrefsStore.getString("selected_language");
        if (tmp == null) {
            tmp = "en";
        }
        if (tmp.length() == 0) {
            tmp = "en";
        }
        if (tmp.contains("zh")) {
            tmp = "zh";
        }
        return tmp;
    }

    /**
     * Each entry with a non-empty translation has every plain-text occurrence of its "name" in
     * body replaced; String.replace treats the key as literal text, not a pattern. Entries run in
     * array order, so a later name can match text put in by an earlier translation.
     */
    public static String replaceTranslatedNames(String body, JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                String key = obj.getString("name");
                String translate = "";
                if (obj.has("translate_key")) {
                    translate = translate(obj.getString("translate_key"));
                }
                if (translate.length() > 0) {
                    String regex = key;
                    body = body.replace(regex, translate);
                }

            } catch (Exception e) {
                // entries that cannot be read are skipped
            }
        }

        return body;
    }

    /**
     * Static state shared by the whole app and written by initLanguages.
     */
    public static class LanguageConfig {
        public static List<Language> languages = new ArrayList<>();
        /**
         * -1 means no recognised tool has been set.
         */
        public static int toolType = -1;
        public static JSONObject weglotMapping;
        public static String customJs = "";

        public static String getCustomJs() {
            return customJs;
        }

        /**
         * Case-insensitive match of three names to 1, 2 and 3; any other name leaves toolType
         * unchanged.
         */
        static void setTranslationTool(String tool) {
            if (tool.equalsIgnoreCase("weglot")) {
                toolType = 1;
            } else if (tool.equalsIgnoreCase("gtranslate")) {
                toolType = 2;
            } else if (tool.equalsIgnoreCase("langify")) {
                toolType = 3;
            }
        }


        public static String buildProductUrl(String productHandle) {
            try {
                if (productHandle.length() <= 0) {

                    return "";
                }
                URI uri = new URI(AppConstants.STORE_URL);
                String domain = uri.getHost();
                String language = LanguageManager.getCurrentLanguage();
                try {
                    if (weglotMapping != null && weglotMapping.has(language)) {
                        domain = weglotMapping.getString(language);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return "https://" + domain + "/products/" + productHandle;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }
}
