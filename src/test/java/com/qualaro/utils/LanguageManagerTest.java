/*
 * Checks how LanguageManager picks and switches the app language. startLanguages fetches the
 * translations, runs initLanguages and waits until a menu key has a non-empty translation. The
 * chosen code is kept under "selected_language" in PrefsStore. A switch must show up there, in the
 * rebuilt home screen's configuration and in the JVM default locale. The tests change the default
 * locale, so it is saved when each test object is made and put back after each test.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import app.core.data.prefs.PrefsStore;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowseViews;
import com.qualaro.robin.activity.ContentSteps;
import com.qualaro.robin.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import standin.backend.StandInServer;

/** The store's languages: chosen at start, switched from the home list. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    /**
     * Read before any test changes the locale; stopServer restores it so later tests see the same
     * default.
     */
    private final Locale phoneLanguage = Locale.getDefault();

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        Locale.setDefault(phoneLanguage);
        StandInServer.stop();
    }

    /** The splash's part: the translations, then the language of this start. */
    private static void startLanguages() {
        // Translations are fetched before initLanguages; the wait asks for a non-empty translation
        // of the language menu key.
        LanguageManager.fetchTranslations();
        LanguageManager.initLanguages(MyApplication.getInstance());
        assertTrue(BehindGate.waitFor(() -> LanguageManager.translate("menu_key_language").length() > 0));
    }

    @Test
    public void choosingALanguageOnHomeRebuildsHomeInThatLanguage() throws Exception {
        startLanguages();
        // The controller is kept, not just the activity, because a language switch recreates home
        // and only controller.get() then returns the new instance.
        ActivityController<HomeActivity> controller = ContentSteps.openHomeController("Language");
        HomeActivity home = controller.get();

        BrowseViews.tap(BrowseViews.root(home), "Language");
        Dialog languages = ShadowDialog.getLatestDialog();
        ListView list = languages.findViewById(R.id.lang_lists);
        // Item 1 of the dialog's list is expected to be the "pa" entry, as the asserts below show.
        shadowOf(list).performItemClick(1);

        // Ends once the controller holds a different activity, meaning home was rebuilt.
        assertTrue(BehindGate.waitFor(() -> controller.get() != home));
        HomeActivity rebuilt = controller.get();
        assertEquals("pa", PrefsStore.getString("selected_language"));
        assertEquals("pa", rebuilt.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("pa", Locale.getDefault().getLanguage());
        // The rebuilt screen must show the escaped text, so its labels come from the new
        // language's translations.
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(rebuilt, "\u0a2d\u0a3e\u0a38\u0a3c\u0a3e")));
    }

    @Test
    public void firstStartTakesThePhoneLanguageWhenTheStoreHasItElseTheStoreDefaultAndLaterStartsKeepTheChoice() {
        // First start: the phone is set to pa-IN, which the store offers, so "pa" is taken.
        Locale.setDefault(new Locale("pa", "IN"));
        startLanguages();
        assertEquals("pa", PrefsStore.getString("selected_language"));

        // An empty saved choice makes the next init act as a first start; with fr-FR, which the
        // store lacks, it falls back to the store default "en".
        PrefsStore.putString("selected_language", "");
        Locale.setDefault(new Locale("fr", "FR"));
        LanguageManager.initLanguages(MyApplication.getInstance());
        assertEquals("en", PrefsStore.getString("selected_language"));

        // A saved choice wins over the phone language, which is still fr-FR here, and init also
        // puts it on the application's resources.
        PrefsStore.putString("selected_language", "pa");
        LanguageManager.initLanguages(MyApplication.getInstance());
        assertEquals("pa", PrefsStore.getString("selected_language"));
        assertEquals("pa", MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage());
    }
}
