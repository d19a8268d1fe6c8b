package com.qualaro.robin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.phulkari.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finds what a screen shows and taps it the way a finger would reach it. */
public final class BrowseViews {

    private BrowseViews() {
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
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

    /** The first shown text view reading exactly text, or null. */
    public static TextView find(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** The first shown text view reading exactly text. */
    public static TextView withText(View root, String text) {
        TextView view = find(root, text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown in " + BehindGate.texts(root));
        }
        return view;
    }

    /** Types text into the field with this id. */
    public static void type(View root, int field, String text) {
        ((TextView) root.findViewById(field)).setText(text);
    }

    /** Taps the row, cell or button that shows text. */
    public static void tap(View root, String text) {
        tap(withText(root, text));
    }

    /** Taps the view, or the nearest view holding it that takes a tap, or its row in a list. */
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

    /** Taps a row of a list with an item-click listener, laid out first so that its rows exist. */
    public static void tapRow(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cell (the view with cellId) that shows text. */
    public static View cell(View root, String text, int cellId) {
        View view = withText(root, text);
        while (view.getId() != cellId) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                throw new AssertionError("\"" + text + "\" is in no cell");
            }
            view = (View) parent;
        }
        return view;
    }

    /** Taps the cell (the view with cellId) that shows text. */
    public static void tapCell(View root, String text, int cellId) {
        cell(root, text, cellId).performClick();
        BehindGate.waitFor(() -> true);
    }

    /** A finger down and up on the item of the recycler view below root that shows text. */
    public static void touch(View root, String text) {
        View item = withText(root, text);
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        touch((ViewGroup) item.getParent(), item);
    }

    /**
     * A finger down and up in the middle of child, delivered to the list that holds it; then the
     * time of a double tap passes, after which a single tap is confirmed.
     */
    public static void touch(ViewGroup list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        BehindGate.waitFor(() -> SystemClock.uptimeMillis() > now + 300);
    }

    /** Taps OK on the popup on top. */
    public static void confirmPopup() {
        Dialog popup = ShadowDialog.getLatestDialog();
        View ok = popup.findViewById(R.id.ok_button);
        (ok != null ? ok : popup.findViewById(R.id.ok_button_layout)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
}
