/*
 * Drives the login screen's Google and Facebook buttons under Robolectric against the
 * StandInServer, with both social logins switched on in the loaded store config. Setup starts the
 * server, loads the config with the two flags, a Google client id and a Facebook app id, signs out
 * and opens LoginActivity. Teardown clears the accounts held by GoogleSignIn and LoginManager,
 * blanks the Facebook app id and stops the server, so each test begins with no account. Each test
 * sets or withholds an account, taps a button through signInWith, then checks whether the login
 * screen finished and what UserSession holds.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.core.model.AppConstants;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.session.CustomerAuth;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.qualaro.phulkari.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** The Google and Facebook buttons of the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /**
     * LoginActivity, opened fresh in setup; tests tap its buttons and judge the outcome by whether
     * it is finishing.
     */
    private Activity login;

    @Before
    public void socialLoginSwitchedOn() throws Exception {
        StandInServer.start();
        // The lambda edits the config JSON before it is applied; getJSONObject requires
        // addonflags, addonconfig and analytics objects to exist already in the served config and
        // throws JSONException otherwise.
        BehindGate.loadConfig(config -> {
            config.getJSONObject("addonflags").put("googleLoginEnabled", true).put("fbLoginEnabled", true);
            config.getJSONObject("addonconfig").put("social_login", new JSONObject().put("google_client_id", "1234-app.example"));
            config.getJSONObject("analytics").put("facebook_app_id", "987654321");
        });
        // Signing out before opening the screen lets the negative tests assert that UserSession
        // has no current user.
        AccountSteps.signOut();
        login = AccountSteps.open(LoginActivity.class, "account");
    }

    @After
    public void signInServicesBackToNoAccount() {
        // These are static values the tests change; they survive from one test to the next in the
        // same JVM unless reset here.
        GoogleSignIn.setAccount(null);
        LoginManager.setAccount(null);
        AppConstants.FACEBOOK_SDK_APPID = "";
        StandInServer.stop();
    }

    /** Taps the button and hands the sign-in screen's answer back to the login screen. */
    private void signInWith(int button, int resultCode) {
        login.findViewById(button).performClick();
        // The click must have started an activity for result: getNextStartedActivityForResult
        // returns null otherwise and the next line would throw. The reply carries an empty Intent,
        // so the result code alone decides the outcome.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, resultCode, new Intent());
    }

    @Test
    public void signsInWithAGoogleAccount() {
        GoogleSignIn.setAccount(new GoogleSignInAccount("asha@example.com", "Asha", "Verma"));

        signInWith(R.id.btnGoogleLogin, Activity.RESULT_OK);

        // The login screen finishing is taken as the sign that the Google sign-in completed;
        // waitFor's boolean is asserted so a timeout fails the test.
        assertTrue(BehindGate.waitFor(login::isFinishing));
        assertEquals("Asha Verma", UserSession.getCurrentUser().name);

        // The next start begins without the session held in memory and signs in with the saved login
        UserSession.logoutUser();
        // The callback ignores its result; the check below reads UserSession instead, and the
        // email proves the saved login restored the customer.
        CustomerAuth.autoLogin(new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean signedIn) {
            }
        });
        assertTrue(BehindGate.waitFor(() -> UserSession.getCurrentUser() != null));
        assertEquals("asha@example.com", UserSession.getCurrentUser().email);
    }

    @Test
    public void aFirstTimePersonGetsAnAccountOfTheShopAndIsSignedIn() {
        // A different Google account from the first test; the same flow must still end with a
        // session named after it.
        GoogleSignIn.setAccount(new GoogleSignInAccount("karan.bedi@example.com", "Karan", "Bedi"));

        signInWith(R.id.btnGoogleLogin, Activity.RESULT_OK);

        assertTrue(BehindGate.waitFor(login::isFinishing));
        assertEquals("Karan Bedi", UserSession.getCurrentUser().name);
    }

    @Test
    public void aGoogleSignInWithoutAnAccountLeavesTheCustomerSignedOut() throws Exception {
        // No account is set and the sign-in screen answers RESULT_CANCELED, so nothing may change.
        signInWith(R.id.btnGoogleLogin, Activity.RESULT_CANCELED);

        // There is no condition to wait for in a negative case, so settle is used before checking
        // that the screen stayed open and no one is signed in.
        BehindGate.settle();
        assertFalse(login.isFinishing());
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void signsInWithTheFacebookApp() {
        // Registers com.facebook.katana with the shadow package manager; without it the Facebook
        // button refuses, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp());
        LoginManager.setAccount(new AccessToken("10001", "Asha", "Verma", "asha@example.com"));

        signInWith(R.id.btnFbLogin, Activity.RESULT_OK);

        assertTrue(BehindGate.waitFor(login::isFinishing));
        assertEquals("asha@example.com", UserSession.getCurrentUser().email);
    }

    @Test
    public void facebookNeedsItsAppAndAnAccount() throws Exception {
        login.findViewById(R.id.btnFbLogin).performClick();
        // Without the package, the click shows the str_fb_not_available toast and starts no
        // sign-in activity.
        assertEquals(BehindGate.string(R.string.str_fb_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp());
        // The app is now present but LoginManager holds no account (cleared in teardown), so even
        // a RESULT_OK reply leaves the customer signed out.
        signInWith(R.id.btnFbLogin, Activity.RESULT_OK);

        BehindGate.settle();
        assertFalse(login.isFinishing());
        assertNull(UserSession.getCurrentUser());
    }

    /**
     * Only the package name is set; that is all the presence check needs here.
     */
    private static PackageInfo facebookApp() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        return app;
    }
}
