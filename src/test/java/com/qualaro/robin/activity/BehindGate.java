package com.qualaro.robin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.data.db.DatabaseHelper;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.StoreConfigParser;

import com.qualaro.utils.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * What the host does to try the app: runs the main looper while the app's background calls to the
 * stand-in server come back, and, behind the store's activation gate, loads the store config the
 * way SplashScreenActivity does before a screen is opened the way the app opens it.
 */
public final class BehindGate {

    private BehindGate() {
    }

    /** An installed app is signed; the host's package has no signature until one is given. */
    public static void signPackage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
    }

    /** Runs the main looper (with its clock) until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * The splash's part: the local database, then the store config fetched and applied. Tries and
     * tests begin behind the activation gate: the config the stand-in serves (never active) is
     * applied here as the platform would serve it once the store is activated.
     */
    public static void loadConfig() throws Exception {
        MyApplication app = MyApplication.getInstance();
        app.database = new DatabaseHelper(app);
        app.database.createDatabase();
        final AtomicBoolean applied = new AtomicBoolean();
        ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    result.put("isActive", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                applied.set(StoreConfigParser.applyStoreConfig(result, app));
            }
        });
        if (!waitFor(applied::get)) {
            throw new IllegalStateException("store config not loaded");
        }
    }

    /** Builds, starts and shows the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper through two seconds of the app's time, then until the app's HTTP calls
     * have been idle for a while (ten seconds at most).
     */
    public static void settle() {
        final int[] runs = {0};
        final int[] quiet = {0};
        waitFor(() -> {
            quiet[0] = apiCallsRunning() == 0 ? quiet[0] + 1 : 0;
            return ++runs[0] >= 40 && quiet[0] >= 10;
        });
    }

    private static int apiCallsRunning() {
        try {
            Field executor = ApiClient.class.getDeclaredField("executor");
            executor.setAccessible(true);
            return ((ThreadPoolExecutor) executor.get(null)).getActiveCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that the app started last. */
    public static Activity openNextStarted() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** The texts shown: the activity's views, then the dialog on top of it, if any. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
