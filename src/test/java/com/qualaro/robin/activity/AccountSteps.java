package com.qualaro.robin.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.core.data.prefs.PrefsStore;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.session.CustomerAuth;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

/** The steps of the account jobs as a customer takes them: the home menu, the login form. */
public final class AccountSteps {

    private AccountSteps() {
    }

    /** Signed out, as after a fresh install. */
    public static void signOut() {
        UserSession.logoutUser();
        PrefsStore.putString("CustomerEmailPrefs", "");
        PrefsStore.putString("CustomerPassword", "");
    }

    /** Opens the screen with the intent the app builds for it: its class and the source, if any. */
    public static <T extends Activity> T open(Class<T> screen, String source) throws ClassNotFoundException {
        Intent intent = new Intent(MyApplication.getInstance(), screen);
        return BehindGate.open(source == null ? intent : intent.putExtra("source", source), shown -> true);
    }

    /** Home, then the entry of that name in its menu, then the screen it opens (null when none). */
    public static <T extends Activity> T openFromMenu(String entry) throws Exception {
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        HomeActivity home = BehindGate.openNextStarted(shown -> true);
        View menu = BrowseViews.openDrawer(home);
        assertTrue(entry + " not in the menu", BehindGate.waitFor(() -> BrowseViews.find(menu, entry) != null));
        BrowseViews.tap(menu, entry);
        return BehindGate.openNextStarted(shown -> true);
    }

    /** Fills the login form and taps its button. */
    public static void logIn(View form, String email, String password) {
        BrowseViews.type(form, R.id.email_edittext, email);
        BrowseViews.type(form, R.id.user_password, password);
        form.findViewById(R.id.login_button).performClick();
    }

    /** Signs in through the login screen the account menu opens and waits until it has closed. */
    public static void signIn(String email, String password) throws Exception {
        signOut();
        Activity login = open(LoginActivity.class, "account");
        logIn(BrowseViews.root(login), email, password);
        assertTrue("signed in as " + email, BehindGate.waitFor(login::isFinishing));
    }

    /** A customer new to the shop, registered and signed in as the register screen does it. */
    public static void signUpNew(String firstName, String lastName) throws Exception {
        signOut();
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        CustomerAuth.register(firstName, lastName, email, "new-pass-1", new ApiCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession user) {
                PrefsStore.putString("CustomerEmailPrefs", email);
                PrefsStore.putString("CustomerPassword", "new-pass-1");
            }
        });
        assertTrue(BehindGate.waitFor(() -> UserSession.getCurrentUser() != null));
    }
}
