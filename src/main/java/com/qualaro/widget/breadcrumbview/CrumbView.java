/*
 * Keeps a horizontal row of TextViews in step with the activity's fragment back stack. setActivity
 * registers a back-stack listener and draws once, and every later stack change calls render again,
 * which rebuilds the row from scratch. setActivity must run before anything else, because render
 * reads the fragment manager that setActivity stores. Detaching from the window unregisters the
 * listener.
 */
package com.qualaro.widget.breadcrumbview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.phulkari.R;

/**
 * Breadcrumb bar over the activity's fragment back stack: one crumb per entry, titled by the
 * entry's bread crumb title. Tapping a crumb pops back to that entry.
 */
public class CrumbView extends HorizontalScrollView {

    private final LinearLayout crumbs;
    private FragmentManager fragmentManager;
    /**
     * One listener instance is kept so the same object can be removed later; a fresh method
     * reference each time would not match the registered one.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::render;

    public CrumbView(Context context) {
        this(context, null);
    }

    public CrumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        crumbs = new LinearLayout(context);
        crumbs.setOrientation(LinearLayout.HORIZONTAL);
        crumbs.setGravity(Gravity.CENTER_VERTICAL);
        addView(crumbs);
    }

    /**
     * Unregisters from any earlier activity first, so a second call does not leave the old manager
     * redrawing this view.
     */
    public void setActivity(FragmentActivity activity) {
        if (fragmentManager != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
        fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        render();
    }

    /**
     * Every crumb is rebuilt on each call, so a crumb's click lambda always holds the entry as it
     * was at the last change; with no entries the row is simply empty.
     */
    private void render() {
        crumbs.removeAllViews();
        int count = fragmentManager.getBackStackEntryCount();
        int padding = getResources().getDimensionPixelSize(R.dimen.crumb_padding);
        for (int i = 0; i < count; i++) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            CharSequence title = entry.getBreadCrumbTitle();
            if (i > 0) {
                TextView separator = new TextView(getContext());
                separator.setText(" > ");
                crumbs.addView(separator);
            }
            TextView crumb = new TextView(getContext());
            crumb.setText(title != null ? title : "");
            crumb.setPadding(padding, padding, padding, padding);
            // The top entry is the current screen, so it is bold and gets no click handler; only
            // lower entries can be tapped.
            if (i == count - 1) {
                crumb.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                // Flag 0 pops everything above the tapped entry and keeps that entry; with three
                // entries, tapping the first pops the other two.
                crumb.setOnClickListener(v -> fragmentManager.popBackStack(entry.getId(), 0));
            }
            crumbs.addView(crumb);
        }
        // Posted so it runs after the new crumbs are laid out, which keeps the newest crumb in
        // view at the right end.
        post(() -> fullScroll(FOCUS_RIGHT));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (fragmentManager != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
        super.onDetachedFromWindow();
    }
}
