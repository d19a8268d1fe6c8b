/*
 * Robolectric tests of the password reset screen: reaching it from the login link, the
 * confirmation popup after a reset link is sent, and where the screen goes next depending on how
 * it was opened. They also check that a malformed or unknown email is refused, and that the link
 * is hidden on another store platform. Each test starts signed out with the server running, and
 * reset() types an email and presses the reset button.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.BehindGate.string;
import static com.qualaro.robin.activity.BrowseViews.root;
import static com.qualaro.robin.activity.BrowseViews.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.core.model.AppConstants;

import com.qualaro.phulkari.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** The reset link of the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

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

    private static Activity openLogin() throws Exception {
        return AccountSteps.open(LoginActivity.class, "account");
    }

    private static void reset(Activity screen, String email) {
        type(root(screen), R.id.email_edittext, email);
        screen.findViewById(R.id.button_reset_password).performClick();
    }

    @Test
    public void sendsTheResetLinkAndGoesBackToLogin() throws Exception {
        Activity login = openLogin();
        login.findViewById(R.id.forgot_password_text).performClick();
        // The predicate is always true, so the reset screen is returned as soon as it starts.
        Activity screen = BehindGate.openNextStarted(shown -> true);
        assertTrue(screen instanceof ResetPasswordActivity);

        reset(screen, "asha@example.com");
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(screen, string(R.string.reset_psswd_link_text))));
        // The screen finishes only after the popup is confirmed; when opened from login, it then
        // starts the login screen again.
        BrowseViews.confirmPopup();

        assertTrue(screen.isFinishing());
        assertEquals(LoginActivity.class.getName(), BehindGate.nextStarted().getComponent().getClassName());
    }

    @Test
    public void fromTheAccountTabItOnlyCloses() throws Exception {
        // With the LoginFragment source, confirming only closes the screen: nextStarted returning
        // null shows that nothing else starts.
        Activity screen = AccountSteps.open(ResetPasswordActivity.class, "LoginFragment");

        reset(screen, "gurpreet@example.com");
        assertTrue(BehindGate.waitFor(() -> BehindGate.shows(screen, string(R.string.reset_psswd_link_text))));
        BrowseViews.confirmPopup();

        assertTrue(screen.isFinishing());
        assertNull(BehindGate.nextStarted());
    }

    @Test
    public void anUnknownOrInvalidEmailIsRefused() throws Exception {
        // An empty source is enough here, since neither refusal leaves the screen.
        Activity screen = AccountSteps.open(ResetPasswordActivity.class, "");

        reset(screen, "asha.example.com");
        // The malformed address is refused before any request is made, so the toast is checked
        // without waiting.
        assertEquals(string(R.string.invalid_email_message), ShadowToast.getTextOfLatestToast());

        reset(screen, "nobody@example.com");
        // An address the server does not know gives this message only after its reply, and the
        // screen stays open.
        assertTrue(BehindGate.waitFor(() -> string(R.string.reset_password_message).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void onlyShopifyStoresOfferTheReset() throws Exception {
        AppConstants.STORE_PLATFORM = "StoreHippo";
        // On this platform the login screen hides the forgot-password link.
        assertEquals(View.GONE, openLogin().findViewById(R.id.forgot_password_text).getVisibility());
    }
}
