/*
 * Checks the store's contact screen, reached from the Contact us row of the home list, against the
 * config the backend serves. Before each test the server starts and the store config is loaded.
 * openContact taps the home row and opens whatever activity that started, failing unless it is a
 * ContactActivity. The tests then click the contact rows and inspect each launched intent instead
 * of following it.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Before
    public void loadConfig() throws Exception {
        StandInServer.start();
        // The config is loaded before home opens, so the home list and the contact rows reflect
        // it.
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static Activity openContact() throws Exception {
        // This overload returns only once home shows Contact us, so the tap below finds the row.
        Activity home = ContentSteps.openHome("Contact us");
        BrowseViews.tap(BrowseViews.root(home), "Contact us");
        Activity contact = BehindGate.openNextStarted();
        assertTrue(contact instanceof ContactActivity);
        return contact;
    }

    @Test
    public void contactPageFromTheHomeListShowsTheStoreContactsAndCallOpensTheDialer() throws Exception {
        Activity contact = openContact();

        List<String> texts = BehindGate.texts(contact);
        // containsAll checks presence only, not order or count, so the screen may show the texts
        // in any layout.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Contact us", "Rang Threads", "Made by hand",
                "22 Hall Bazaar, Amritsar, Punjab 143006", "+911832000111", "+911832000112", "help@rangthreads.example",
                "Reach us", "Size guide", "Text us")));

        contact.findViewById(R.id.call_layout).performClick();
        Intent dial = BehindGate.nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // Only the first of the two phone numbers is dialled; the second is just displayed.
        assertEquals("tel:+911832000111", dial.getDataString());
    }

    @Test
    public void mailAndTheConfiguredRowsOpenWhatTheirTypeNames() throws Exception {
        Activity contact = openContact();

        contact.findViewById(R.id.mail_layout).performClick();
        // The started intent wraps the real send intent under EXTRA_INTENT, as a chooser does, so
        // it is unwrapped before its action, address and subject are checked.
        Intent mail = BehindGate.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@rangthreads.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question about my order", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Size guide is a configured row that opens a store page in BrowserActivity, with the
        // row's name passed as screenName.
        BrowseViews.tapCell(BrowseViews.root(contact), "Size guide", R.id.contact_item_layout);
        Intent page = BehindGate.nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/size-guide", page.getStringExtra("url"));
        assertEquals("Size guide", page.getStringExtra("screenName"));

        BrowseViews.tapCell(BrowseViews.root(contact), "Text us", R.id.contact_item_layout);
        Intent sms = BehindGate.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS row texts the same first number the call row dials.
        assertEquals("sms:+911832000111", sms.getDataString());
    }
}
