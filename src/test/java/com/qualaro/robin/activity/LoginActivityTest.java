/*
 * Checks logging in. A good sign-in stores the user and the credentials, a wrong password is
 * refused and cleared, and the form is checked on the device before any call. A login from the
 * cart moves on to the order summary or to a new address form, depending on whether the customer
 * has a default address. One test switches the store platform, so login goes through another
 * backend. Each test starts with the server running, the config loaded and no one signed in.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.string;
import static com.qualaro.robin.activity.BrowseViews.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;
import app.core.model.Order;
import app.core.model.UserSession;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void signedOut() throws Exception {
        StandInServer.start();
        BehindGate.loadConfig();
        AccountSteps.signOut();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static Activity openLogin(String source) throws Exception {
        return AccountSteps.open(LoginActivity.class, source);
    }

    @Test
    public void signsInFromTheAccountMenu() throws Exception {
        Activity login = AccountSteps.openFromMenu("My Account");
        assertTrue(login instanceof LoginActivity);

        // logIn fills the email and password fields under the given root view and submits the
        // form.
        AccountSteps.logIn(root(login), "asha@example.com", "asha-pass-1");

        // Login finishes asynchronously, so the screen finishing is the sign it is done. The saved
        // email and password are then read back from preferences.
        assertTrue(BehindGate.waitFor(login::isFinishing));
        assertEquals("Asha Verma", UserSession.getCurrentUser().name);
        assertEquals("12 Lawrence Road", UserSession.getCurrentUser().defaultAddress.getAddress1());
        assertEquals("asha@example.com", PrefsStore.getString("CustomerEmailPrefs"));
        assertEquals("asha-pass-1", PrefsStore.getString("CustomerPassword"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndCleared() throws Exception {
        Activity login = openLogin("account");

        AccountSteps.logIn(root(login), "asha@example.com", "asha-pass-2");

        // The refusal comes as a toast with the invalid credentials message. Once that toast
        // shows, the password field must already be empty.
        assertTrue(BehindGate.waitFor(() -> string(R.string.invalid_credentials_message).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", ((EditText) login.findViewById(R.id.user_password)).getText().toString());
        assertNull(UserSession.getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theFormIsCheckedBeforeAnyCall() throws Exception {
        Activity login = openLogin("account");
        View form = root(login);

        // Three bad forms in turn, each with its own toast: an empty email, an empty password, and
        // an email with no at sign.
        AccountSteps.logIn(form, "", "asha-pass-1");
        assertEquals(string(R.string.enter_your_email_message), ShadowToast.getTextOfLatestToast());
        AccountSteps.logIn(form, "asha@example.com", "");
        assertEquals(string(R.string.enter_your_password_message), ShadowToast.getTextOfLatestToast());
        AccountSteps.logIn(form, "asha.example.com", "asha-pass-1");
        assertEquals(string(R.string.invalid_email_message), ShadowToast.getTextOfLatestToast());

        // settle lets any queued work run. No user is signed in afterwards, which shows none of
        // the three forms reached the server.
        BehindGate.settle();
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void anAddressUnderALongTopLevelDomainGoesToTheStore() throws Exception {
        Activity login = openLogin("account");

        // A top-level domain longer than three letters passes the check on the device. The
        // server's refusal then comes back as the invalid credentials toast.
        AccountSteps.logIn(root(login), "asha@phulkari.store", "asha-pass-1");

        assertTrue(BehindGate.waitFor(() -> string(R.string.invalid_credentials_message).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aLoginFromTheCartGoesOnToTheShippingAddress() throws Exception {
        // A fresh order is set before each cart login, because that login fills the order's
        // shipping address.
        FeatureFlags.setCurrentOrder(new Order());
        Activity login = openLogin("cart");
        AccountSteps.logIn(root(login), "asha@example.com", "asha-pass-1");
        assertTrue(BehindGate.waitFor(login::isFinishing));

        // This customer's default address becomes the order's shipping address, and checkout goes
        // on to the summary.
        Intent next = BehindGate.nextStarted();
        assertEquals(OrderSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12 Lawrence Road", FeatureFlags.getCurrentOrder().getShippingAddress().getAddress1());

        AccountSteps.signOut();
        FeatureFlags.setCurrentOrder(new Order());
        login = openLogin("cart");
        // For the second customer, login leads to the new address form with source "cart", and the
        // order keeps no shipping address.
        AccountSteps.logIn(root(login), "gurpreet@example.com", "gurpreet-pass-2");
        assertTrue(BehindGate.waitFor(login::isFinishing));

        next = BehindGate.nextStarted();
        assertEquals(NewAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cart", next.getStringExtra("source"));
        assertNull(FeatureFlags.getCurrentOrder().getShippingAddress());
    }

    @Test
    public void otherPlatformsLogInThroughTheStoreBackend() throws Exception {
        // A static setting that sends login to another backend. There, a refusal shows as a
        // message on the screen rather than a toast.
        AppConstants.STORE_PLATFORM = "StoreHippo";
        Activity refused = openLogin("account");
        AccountSteps.logIn(root(refused), "gurpreet@example.com", "wrong-pass");

        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(refused, string(R.string.login_error_message))));
        assertNull(UserSession.getCurrentUser());

        Activity login = openLogin("account");
        AccountSteps.logIn(root(login), "gurpreet@example.com", "gurpreet-pass-2");

        assertTrue(BehindGate.waitFor(login::isFinishing));
        // The id and name come from that backend's answer.
        assertEquals("7002", UserSession.getCurrentUser().id);
        assertEquals("Gurpreet Kaur", UserSession.getCurrentUser().name);
        assertEquals("gurpreet@example.com", PrefsStore.getString("CustomerEmailPrefs"));
    }
}
