/*
 * Robolectric tests for the account tab of the home screen. Each test starts StandInServer, then
 * loads its own config; the Google test first switches Google login on and gives a client id.
 * accountTab signs out, opens home, selects the account tab on every MainFragment, runs the main
 * looper and returns the fragment in the main layout. This first shows the login form. Signing in,
 * by form or by Google, swaps in MyAccountFragment, and logging out brings the form back. The
 * session and the stored password are checked at each step.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;
import app.core.model.UserSession;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.AccountSteps;
import com.qualaro.robin.activity.BehindGate;
import com.qualaro.robin.activity.BrowseViews;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.StandInServer;

/** The account tab of the home screen: its login form, then the account and logging out. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * Both fields are set by accountTab and read later from lambdas in the tests.
     */
    private Activity home;
    private FragmentManager screens;

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopServer() {
        // The Google account is cleared after each test so that an account set in one test does
        // not carry into the next.
        GoogleSignIn.setAccount(null);
        StandInServer.stop();
    }

    /** Home, then its account tab, as the tab's button selects it; the screen the tab shows. */
    private Fragment accountTab() throws Exception {
        // Signing out first means the tab opens on the login form rather than the account.
        AccountSteps.signOut();
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        // The predicate accepts any activity, so the first one started, which is home, is taken.
        home = BehindGate.openNextStarted(shown -> true);
        screens = ((AppCompatActivity) home).getSupportFragmentManager();
        // navigateTo is called on every MainFragment found; if there is none, no tab is selected
        // and the LoginFragment check in the test fails.
        for (Fragment fragment : screens.getFragments()) {
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).navigateTo(AppConstants.BOTTOM_BAR_MY_ACCOUNT);
            }
        }
        // Runs the work posted by the tab switch on the main looper, so the tab's fragment is in
        // place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screens.findFragmentById(R.id.main_fragment_layout);
    }

    @Test
    public void theAccountTabLogsInShowsTheAccountAndLogsOut() throws Exception {
        BehindGate.loadConfig();
        Fragment login = accountTab();
        assertTrue(login instanceof LoginFragment);

        AccountSteps.logIn(login.getView(), "asha@example.com", "asha-pass-1");

        // The login finishes asynchronously against the server, so the test waits for the account
        // fragment to replace the form.
        assertTrue(BehindGate.waitFor(() -> screens.findFragmentById(R.id.main_fragment_layout) instanceof MyAccountFragment));
        Fragment account = screens.findFragmentById(R.id.main_fragment_layout);
        assertEquals("Asha Verma", UserSession.getCurrentUser().name);
        // The name and street line are looked up in the account view; the return values are not
        // used.
        BrowseViews.withText(account.getView(), "Asha Verma");
        BrowseViews.withText(account.getView(), "12 Lawrence Road");

        account.getView().findViewById(R.id.logout_layout).performClick();
        // Runs the posted logout work, so that the session, the preference and the fragment are
        // all updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UserSession.getCurrentUser());
        // Logging out leaves the stored password as an empty string.
        assertEquals("", PrefsStore.getString("CustomerPassword"));
        assertTrue(screens.findFragmentById(R.id.main_fragment_layout) instanceof LoginFragment);
    }

    @Test
    public void theAccountTabSignsInWithGoogleAndKeepsTheLogin() throws Exception {
        BehindGate.loadConfig(config -> {
            config.getJSONObject("addonflags").put("googleLoginEnabled", true);
            config.getJSONObject("addonconfig").put("social_login", new JSONObject().put("google_client_id", "1234-app.example"));
        });
        // The Google account is set before the tab opens, so that it is there when the button
        // starts sign-in.
        GoogleSignIn.setAccount(new GoogleSignInAccount("gurpreet@example.com", "Gurpreet", "Kaur"));
        Fragment login = accountTab();

        login.getView().findViewById(R.id.btnGoogleLogin).performClick();
        // The Google button starts sign-in for a result; the test takes that request and returns
        // RESULT_OK with an empty intent to home.
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        assertTrue(BehindGate.waitFor(() -> screens.findFragmentById(R.id.main_fragment_layout) instanceof MyAccountFragment));
        assertEquals("gurpreet@example.com", UserSession.getCurrentUser().email);
        // A CustomerPassword is stored after a Google sign-in too, which the test name calls
        // keeping the login.
        assertEquals("gurpreet-pass-2", PrefsStore.getString("CustomerPassword"));
    }
}
