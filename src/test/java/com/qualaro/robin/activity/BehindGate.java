package com.qualaro.robin.activity;

import static org.junit.Assert.assertTrue;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.backend.StandInServer;

/**
 * What the host does to try the app: runs the main looper while the app's background calls to the
 * stand-in server come back, and, behind the store's activation gate, loads the store config the
 * way SplashScreenActivity does before a screen is opened the way the app opens it.
 */
public final class BehindGate {

    /** The screens opened here, the last on top. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private BehindGate() {
    }

    /** A change the merchant made to the store config. */
    public interface ConfigChange {
        void apply(JSONObject config) throws JSONException;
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
        loadConfig(config -> { });
    }

    /** As loadConfig, with the store config as the platform serves it once the merchant made the change. */
    public static void loadConfig(ConfigChange change) throws Exception {
        opened.clear();
        MyApplication app = MyApplication.getInstance();
        app.database = new DatabaseHelper(app);
        app.database.createDatabase();
        final AtomicBoolean applied = new AtomicBoolean();
        ApiClient.fetchStoreConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    result.put("isActive", true);
                    change.apply(result);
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

    /**
     * The stand-in server (re)started on the data of stubs/data with the change made to its
     * config.json, as the store is served after the merchant changed it.
     */
    public static void serveChangedConfig(ConfigChange change) throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        data.deleteOnExit();
        for (String name : new String[] {"catalog.json", "accounts.json", "content.json", "config.json"}) {
            File copy = new File(data, name);
            copy.deleteOnExit();
            if (!name.equals("config.json")) {
                Files.copy(new File("stubs/data", name).toPath(), copy.toPath());
            }
        }
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/config.json").toPath()), StandardCharsets.UTF_8));
        change.apply(config);
        Files.write(new File(data, "config.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.getPath());
        try {
            StandInServer.start();
        } finally {
            System.clearProperty("standin.data");
        }
    }

    /** Builds, starts and shows the activity that the intent names, as the system would, and settles. */
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        T activity = start(intent);
        settle();
        return activity;
    }

    /** Builds, starts and shows the activity the intent names, then waits until it shows what ready looks for. */
    public static <T extends Activity> T open(Intent intent, Predicate<T> ready) throws ClassNotFoundException {
        T activity = start(intent);
        if (!waitFor(() -> ready.test(activity))) {
            throw new AssertionError(activity.getClass().getSimpleName() + " did not get ready: " + texts(activity));
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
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

    /** The activity the app started last, not opened; null when it started none. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity the app starts next, once it has started one. */
    public static Intent waitForNextStarted() {
        assertTrue("no activity started", waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return nextStarted();
    }

    /** Opens the activity that the app started last, and settles; null when it started none. */
    public static <T extends Activity> T openNextStarted() throws ClassNotFoundException {
        Intent next = nextStarted();
        return next == null ? null : open(next);
    }

    /** Opens the activity that the app started last and waits until it is ready; null when it started none. */
    public static <T extends Activity> T openNextStarted(Predicate<T> ready) throws ClassNotFoundException {
        Intent next = nextStarted();
        return next == null ? null : open(next, ready);
    }

    /** Back to the screen below: the finished screens on top are destroyed and the one below resumes. */
    public static <T extends Activity> T back() {
        while (!opened.isEmpty() && opened.get(opened.size() - 1).get().isFinishing()) {
            opened.remove(opened.size() - 1).pause().stop().destroy();
        }
        ActivityController<? extends Activity> below = opened.get(opened.size() - 1);
        below.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T shown = (T) below.get();
        return shown;
    }

    /** A plain screen of the host, for the app's calls that are made from a screen. */
    public static Activity hostScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A text of the app's resources. */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Whether a text is shown anywhere on the screen or the dialog on top of it. */
    public static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    /** The texts shown: the activity's views, then the dialog on top of it, if any. */
    public static List<String> texts(Activity activity) {
        List<String> texts = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts shown by a view and the views within it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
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
