/*
 * Opens the home screen against the store config served by StandInServer. It checks that a widget
 * section title and the names shown in its widgets are among the screen's texts. The config is
 * loaded before home is opened.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void homeShowsTheWidgetsOfTheStoreConfig() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();

        Activity home = ContentSteps.openHome();

        assertTrue(home instanceof HomeActivity);
        // The whole list is passed as the failure message of each check, so a missing text also
        // shows what was on screen instead.
        List<String> texts = BehindGate.texts(home);
        assertTrue(texts.toString(), texts.contains("Shop by Category"));
        assertTrue(texts.toString(), texts.contains("Dupattas"));
        assertTrue(texts.toString(), texts.contains("New Arrivals"));
        assertTrue(texts.toString(), texts.contains("Silk Phulkari Dupatta"));
    }
}
