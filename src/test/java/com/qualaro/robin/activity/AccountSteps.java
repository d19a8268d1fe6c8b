package com.qualaro.robin.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.core.data.prefs.PrefsStore;
import app.core.model.UserSession;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;
import app.session.CustomerAuth;

import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NavigationHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The steps of the account jobs as a customer takes them: the home menu, the login form, taps on texts. */
public final class AccountSteps {

    /** The screens opened here, the last on top. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private AccountSteps() {
    }

    /** A change to the store config the stand-in serves. */
    public interface ConfigChange {
        void apply(JSONObject config) throws JSONException;
    }

    /**
     * Behind the activation gate as BehindGate.loadConfig, with the store config as the platform
     * serves it once the store has switched the given settings on.
     */
    public static void loadConfigWith(ConfigChange change) throws Exception {
        BehindGate.loadConfig();
        AtomicBoolean applied = new AtomicBoolean();
        ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject config) {
                try {
                    config.put("isActive", true);
                    change.apply(config);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                applied.set(StoreConfigParser.applyStoreConfig(config, MyApplication.getInstance()));
            }
        });
        assertTrue(BehindGate.waitFor(applied::get));
    }

    /** Signed out, as after a fresh install, with no screen open. */
    public static void signOut() {
        shown.clear();
        UserSession.logoutUser();
        PrefsStore.putString("CustomerEmailPrefs", "");
        PrefsStore.putString("CustomerPassword", "");
    }

    /** Builds, starts and shows the activity the app started last, as the system would; null when none. */
    public static Activity openNext() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** Builds, starts and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        shown.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Opens the screen with the intent the app builds for it: its class and the source, if any. */
    public static Activity open(Class<? extends Activity> screen, String source) throws ClassNotFoundException {
        Intent intent = new Intent(MyApplication.getInstance(), screen);
        return open(source == null ? intent : intent.putExtra("source", source));
    }

    /** Back to the screen below: the finished screens on top are destroyed and the one below resumes. */
    public static Activity back() {
        while (!shown.isEmpty() && shown.get(shown.size() - 1).get().isFinishing()) {
            shown.remove(shown.size() - 1).pause().stop().destroy();
        }
        ActivityController<? extends Activity> below = shown.get(shown.size() - 1);
        below.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return below.get();
    }

    /** Home, then the entry of that name in its menu, then the screen it opens. */
    public static Activity openFromMenu(String entry) throws Exception {
        NavigationHelper.openHome(MyApplication.getInstance(), false);
        Activity home = openNext();
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        assertTrue(BehindGate.waitFor(() -> find(home.getWindow().getDecorView(), entry) != null));
        tapText(home, entry);
        return openNext();
    }

    /** Fills the login form and taps its button. */
    public static void logIn(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) form.findViewById(R.id.user_password)).setText(password);
        form.findViewById(R.id.login_button).performClick();
    }

    /** Signs in through the login screen the account menu opens and waits until it has closed. */
    public static void signIn(String email, String password) throws Exception {
        signOut();
        Activity login = open(LoginActivity.class, "account");
        logIn(login.getWindow().getDecorView(), email, password);
        assertTrue(BehindGate.waitFor(login::isFinishing));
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

    /** Taps the shown text: the nearest view holding it that reacts to a tap, or its row in a list. */
    public static void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown in " + BehindGate.texts(activity), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Runs the main looper for a while, long enough for an answer of the stand-ins to have come. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Taps OK on the popup on top. */
    public static void confirmPopup() {
        Dialog popup = ShadowDialog.getLatestDialog();
        View ok = popup.findViewById(R.id.ok_button);
        (ok != null ? ok : popup.findViewById(R.id.ok_button_layout)).performClick();
    }

    /** The shown view holding exactly that text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
