/*
 * Opens home with a "Share the app" entry, taps three entries in turn and checks the intent each
 * one starts. Share wraps a plain-text send in a chooser whose text names the store and ends with
 * the app's Play store page. Rate opens that same page as a view intent. Write-to-us wraps a send
 * whose recipient list is the store's help address.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowseViews;
import com.qualaro.robin.activity.ContentSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    /**
     * The app's Play store page, used both at the end of the share text and as the rate target.
     */
    private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=com.qualaro.phulkari";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void shareRateAndMailEntriesHandTheStoreAppAndAddressToOtherApps() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        Activity home = ContentSteps.openHome("Share the app");

        BrowseViews.tap(BrowseViews.root(home), "Share the app");
        Intent chooser = BehindGate.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The exact text is compared, including the space before the period.
        assertEquals("Hey! Check out this app, Rang Threads . You can download it from here: " + PLAY_PAGE,
                share.getStringExtra(Intent.EXTRA_TEXT));

        BrowseViews.tap(BrowseViews.root(home), "Rate us");
        Intent rate = BehindGate.nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(PLAY_PAGE, rate.getDataString());

        BrowseViews.tap(BrowseViews.root(home), "Write to us");
        // Only the intent wrapped inside the started one is read.
        Intent mail = BehindGate.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@rangthreads.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
