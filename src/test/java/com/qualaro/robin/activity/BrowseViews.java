package com.qualaro.robin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualaro.phulkari.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Finds what a screen shows and taps it the way a finger would reach it. */
public final class BrowseViews {

    private BrowseViews() {
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown views of a type, in drawing order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    public static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The first shown text view reading exactly text. */
    public static TextView withText(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("\"" + text + "\" is not shown");
    }

    /** Taps the row, cell or button that shows text. */
    public static void tap(View root, String text) {
        tap(withText(root, text));
    }

    public static void tap(View view) {
        View target = view;
        while (target != null) {
            if (target.hasOnClickListeners()) {
                target.performClick();
                break;
            }
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        if (target == null) {
            throw new AssertionError(view + " does not take a tap");
        }
        BehindGate.waitFor(() -> true);
    }

    /** A finger down and up in the middle of view, delivered to the list that holds it. */
    public static void touch(ViewGroup list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        BehindGate.waitFor(() -> true);
    }

    /**
     * Builds, starts and shows the activity the intent names, as BehindGate.open does, but waits
     * only until the screen shows what ready looks for.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent, Predicate<T> ready) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (!BehindGate.waitFor(() -> ready.test(activity))) {
            throw new AssertionError(type.getSimpleName() + " did not get ready: " + BehindGate.texts(activity));
        }
        return activity;
    }

    /** Opens the activity that the app started last. */
    public static <T extends Activity> T openNext(Predicate<T> ready) throws ClassNotFoundException {
        return open(nextStarted(), ready);
    }

    /** Opens the menu drawer with the toolbar's menu button, and lets it slide open. */
    public static View openDrawer(HomeActivity home) {
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        slide(home.findViewById(R.id.drawer));
        return home.findViewById(R.id.drawer_linearlayout);
    }

    /** Lets the drawer's slide run: a drawn screen moves it on at each frame. */
    public static void slide(DrawerLayout drawer) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** The activity the app started last, not yet opened. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Whether a text is shown anywhere on the screen. */
    public static boolean shows(Activity activity, String text) {
        return BehindGate.texts(activity).contains(text);
    }
}
