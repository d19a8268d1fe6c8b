/*
 * Robolectric tests of making an account from the login screen. They cover a full registration
 * that signs the customer in and saves the credentials, and the refusal of a blank last name or of
 * an email the server already has. They also cover a guest checkout that goes on to the new
 * address screen, registration on the other store platform, and a store config that sends the
 * new-user link to a browser page instead. Each test starts signed out, reaches the register
 * screen through registerFromLogin, fills it in with register, and then checks the session, the
 * stored preferences, a toast or the next intent.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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

/** A new account, from the login screen's links. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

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

    /** The login screen the source names, then its link or button to the register screen. */
    private static Activity registerFromLogin(String source, int link) throws Exception {
        // The source given here is the one the guest test later finds in the source extra of the
        // next intent.
        Activity login = AccountSteps.open(LoginActivity.class, source);
        login.findViewById(link).performClick();
        // The predicate is always true, so the register screen is returned as soon as it starts,
        // with no wait for any content.
        return BehindGate.openNextStarted(shown -> true);
    }

    private static void register(Activity screen, String first, String last, String email, String password) {
        type(root(screen), R.id.user_first_name, first);
        type(root(screen), R.id.user_last_name, last);
        type(root(screen), R.id.email_edittext, email);
        type(root(screen), R.id.user_password, password);
        screen.findViewById(R.id.register_button).performClick();
    }

    /** An address no earlier run has registered with the shop. */
    private static String newEmail(String name) {
        // nanoTime makes each address differ from run to run, so the server never refuses it as
        // taken; the result is the name followed by digits.
        return name + System.nanoTime() + "@example.com";
    }

    @Test
    public void registersAndIsSignedIn() throws Exception {
        Activity screen = registerFromLogin("account", R.id.newuser_textview);
        assertTrue(screen instanceof RegisterActivity);
        String email = newEmail("simran");

        register(screen, "Simran", "Gill", email, "simran-pass-3");

        assertTrue(BehindGate.waitFor(screen::isFinishing));
        // The session name joins the first and last names with one space.
        assertEquals("Simran Gill", UserSession.getCurrentUser().name);
        assertEquals(email, UserSession.getCurrentUser().email);
        // Email and password are read back from the preferences under these keys, so the check
        // proves they were stored.
        assertEquals(email, PrefsStore.getString("CustomerEmailPrefs"));
        assertEquals("simran-pass-3", PrefsStore.getString("CustomerPassword"));
    }

    @Test
    public void aTakenEmailOrAMissingNameIsRefused() throws Exception {
        Activity screen = registerFromLogin("account", R.id.newuser_textview);

        // The empty last name is caught on the screen: the toast is checked at once, with no wait
        // for the server.
        register(screen, "Asha", "", "asha@example.com", "another-pass");
        assertEquals(BehindGate.string(R.string.enter_your_last_name_message), ShadowToast.getTextOfLatestToast());

        register(screen, "Asha", "Verma", "asha@example.com", "another-pass");
        // This address is already registered on the server, so only the server's reply gives this
        // toast, and it comes later, hence the wait.
        assertTrue(BehindGate.waitFor(() -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast())));
        // A refused registration leaves nobody signed in.
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void aGuestCheckoutGoesOnToTheShippingAddress() throws Exception {
        // A current order is set before the guest path is taken from the cart.
        FeatureFlags.setCurrentOrder(new Order());
        Activity screen = registerFromLogin("cart", R.id.guest_button);
        // A guest gives only an email, so the password field is hidden and left empty.
        assertEquals(View.GONE, screen.findViewById(R.id.user_password).getVisibility());

        type(root(screen), R.id.email_edittext, newEmail("guest"));
        screen.findViewById(R.id.register_button).performClick();

        assertTrue(BehindGate.waitFor(screen::isFinishing));
        // The screen finishes, and the next intent carries the guest flag and the cart source on
        // to the address screen.
        Intent next = BehindGate.nextStarted();
        assertEquals(NewAddressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("guestcheckout", false));
        assertEquals("cart", next.getStringExtra("source"));
    }

    @Test
    public void otherPlatformsRegisterWithTheStoreBackend() throws Exception {
        // The platform is switched before any screen opens, so the screens are built for it.
        AppConstants.STORE_PLATFORM = "StoreHippo";
        Activity screen = registerFromLogin("account", R.id.newuser_textview);
        String email = newEmail("harleen");

        register(screen, "Harleen", "Sandhu", email, "harleen-pass-4");

        assertTrue(BehindGate.waitFor(screen::isFinishing));
        assertEquals("Harleen Sandhu", UserSession.getCurrentUser().name);
        assertEquals(email, UserSession.getCurrentUser().email);
        // Only the form of the new id is checked, all digits, since the server picks its value.
        assertTrue(UserSession.getCurrentUser().id.matches("[0-9]+"));
    }

    @Test
    public void aStoreWithItsOwnRegistrationPageOpensIt() throws Exception {
        // loadConfig takes an edit that is applied to the config, here adding a registration page
        // under addonconfig.
        BehindGate.loadConfig(config -> config.getJSONObject("addonconfig")
                .put("custom_registration_url", "http://127.0.0.1:18080/account/register"));
        try {
            Activity login = AccountSteps.open(LoginActivity.class, "account");
            login.findViewById(R.id.newuser_textview).performClick();

            Intent next = BehindGate.nextStarted();
            assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("http://127.0.0.1:18080/account/register", next.getStringExtra("url"));
        } finally {
            // The finally block empties the setting again, so a failed check does not leave the
            // custom page set for later tests.
            BehindGate.loadConfig(config -> config.getJSONObject("addonconfig").put("custom_registration_url", ""));
        }
    }
}
