/*
 * Opens the account page from the menu for a signed-in customer and checks what it shows. A
 * customer with an order and an address gets the profile, the address and the latest order with
 * its status. A logout then finishes the page, signs the user out and clears the saved password
 * while keeping the saved email. A customer without either gets hidden order and address sections
 * and an add-address entry that opens the new address form.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.core.data.prefs.PrefsStore;
import app.core.model.UserSession;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.StandInServer;

/** The account page of the menu, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void showsTheAccountAndLogsOut() throws Exception {
        AccountSteps.signIn("asha@example.com", "asha-pass-1");
        Activity account = AccountSteps.openFromMenu("My Account");
        assertTrue(account instanceof MyAccountActivity);

        // The recent order section becomes visible only once the orders have loaded, so the test
        // waits on it before reading the texts.
        assertTrue(BehindGate.waitFor(() -> account.findViewById(R.id.recent_order_container).getVisibility() == View.VISIBLE));
        List<String> texts = BehindGate.texts(account);
        assertTrue(texts.toString(), texts.contains("Asha Verma"));
        assertTrue(texts.toString(), texts.contains("asha@example.com"));
        assertTrue(texts.toString(), texts.contains("+919800000001"));
        assertTrue(texts.toString(), texts.contains("12 Lawrence Road"));
        assertTrue(texts.toString(), texts.contains("143001"));
        assertTrue(texts.toString(), texts.contains("#1002"));
        assertTrue(texts.toString(), texts.contains("Pending"));

        // Logout takes effect at once: no wait is needed before checking the finished page and the
        // cleared session.
        account.findViewById(R.id.logout_layout).performClick();

        assertTrue(account.isFinishing());
        assertNull(UserSession.getCurrentUser());
        assertEquals("", PrefsStore.getString("CustomerPassword"));
        assertEquals("asha@example.com", PrefsStore.getString("CustomerEmailPrefs"));
    }

    @Test
    public void aNewCustomerIsOfferedToAddAnAddress() throws Exception {
        AccountSteps.signIn("gurpreet@example.com", "gurpreet-pass-2");
        Activity account = AccountSteps.openFromMenu("My Account");

        // For this customer the wait ends when the order section is GONE. The default address and
        // the phone line are hidden as well.
        assertTrue(BehindGate.waitFor(() -> account.findViewById(R.id.recent_order_container).getVisibility() == View.GONE));
        assertEquals(View.GONE, account.findViewById(R.id.default_address_layout).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.addnew_address_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.user_phone).getVisibility());

        // The add-address entry is the only way on from here, and it opens the new address form.
        account.findViewById(R.id.addnew_address_layout).performClick();
        Activity newAddress = BehindGate.openNextStarted(shown -> true);
        assertTrue(newAddress instanceof NewAddressActivity);
    }
}
