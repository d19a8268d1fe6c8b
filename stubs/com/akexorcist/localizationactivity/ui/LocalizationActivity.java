// Stand-in for the localization library's LocalizationActivity (not served on Maven Central): an
// AppCompatActivity shown in the app's language; a change of language recreates the screen.
package com.akexorcist.localizationactivity.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import c.a.a.c.c_2;

import java.util.Locale;

public abstract class LocalizationActivity extends AppCompatActivity {

    /** The language this screen was built in; null until onCreate. */
    private Locale shownLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        c_2.applyLanguage(this);
        shownLanguage = getCurrentLanguage();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!getCurrentLanguage().equals(shownLanguage)) {
            recreate();
        }
    }

    /** setDefaultLanguage: the language used while none has been chosen with setLanguage */
    public void b(String language) {
        c_2.setDefaultLanguage(this, language);
    }

    public void setLanguage(String language) {
        c_2.setLanguage(this, language);
        if (shownLanguage != null && !getCurrentLanguage().equals(shownLanguage)) {
            recreate();
        }
    }

    public Locale getCurrentLanguage() {
        return c_2.getLanguage(this);
    }
}
