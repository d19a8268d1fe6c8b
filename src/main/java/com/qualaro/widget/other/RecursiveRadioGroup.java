package com.qualaro.widget.other;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * This class is used to enable radio buttons checked logic. </p>
 *
 *
 */
public class RecursiveRadioGroup extends LinearLayout {
    // holds the listeners
    private OnCheckedListener onCheckedListener;
    private CompoundButton.OnCheckedChangeListener innerCheckedListener;
    private HierarchyListener hierarchyListener;
    // state fields
    private CompoundButton checkedView;
    /**
     * Set while the group itself changes a button, so InnerCheckedListener ignores the callback
     * that setChecked fires.
     */
    private boolean updatingChecks = false;

    public RecursiveRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public RecursiveRadioGroup(Context context) {
        super(context);
        // Only this constructor forces HORIZONTAL; inflated groups keep LinearLayout's orientation
        // handling.
        setOrientation(HORIZONTAL);
        initListeners();
    }

    public RecursiveRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    /**
     * init the listeners. one listener is used for view hierarchy listening, the other one inner checked radio.
     */
    private void initListeners() {
        innerCheckedListener = new InnerCheckedListener();
        hierarchyListener = new HierarchyListener();
        // Goes to super because the override below only stores a delegate; hierarchyListener must
        // stay the installed listener.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    /* Plain forward of ViewGroup's method to deal with views in XML file. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Runs before the child is attached, so with several checked buttons in XML the last one
        // wins and earlier ones are unchecked.
        checkViewRecursive(child);
        super.addView(child, index, params);
    }

    /**
     * Records the given view as the checked one if it is a checked button, searching nested groups.
     */
    private void checkViewRecursive(View v) {
        // a checked button replaces the previously checked one
        if (v instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) v;
            if (button.isChecked()) {
                updatingChecks = true;
                if (checkedView != null) {
                    setCompoundChecked(checkedView, false);
                }
                updatingChecks = false;
                setCheckedView(button);
            }

        } else if (v instanceof ViewGroup) {
            checkChildrenRecursive((ViewGroup) v);
        }
    }

    private void checkChildrenRecursive(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            checkViewRecursive(v.getChildAt(i));
        }
    }

    /**
     * Returns the checked item in the group
     */
    public CompoundButton getCheckedItem() {
        return checkedView;
    }

    /**
     * Returns the id of the checked item.
     */
    public int getCheckedItemId() {
        return checkedView != null ? checkedView.getId() : View.NO_ID;
    }

    /**
     * Sets the new checked view.
     */
    private void setCheckedView(CompoundButton view) {
        checkedView = view;
        if (onCheckedListener != null) {
            // Fires on every recorded check, including during inflation, so a listener set
            // afterwards misses the initial one.
            onCheckedListener.onItemChecked(this, checkedView.getId());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // set the initial checked radio button
        if (this.checkedView != null) {
            // Re-asserts the final checked button once inflation is done and reports it again.
            updatingChecks = true;
            setCompoundChecked(this.checkedView, true);
            updatingChecks = false;
            setCheckedView(this.checkedView);
        }
    }

    /**
     * Sets the given checked state to the given view.
     */
    private void setCompoundChecked(View radioButton, boolean checked) {
        if (radioButton != null && radioButton instanceof CompoundButton) {
            ((CompoundButton) radioButton).setChecked(checked);
        }
    }

    /**
     * Interface definition for a callback to be invoked when selected item within a RadioGroup has changed.
     */
    public interface OnCheckedListener {
        public void onItemChecked(RecursiveRadioGroup group, int itemId);
    }

    /**
     * Sets the given listener.
     */
    public void setOnCheckedChangeListener(OnCheckedListener onCheckedListener) {
        this.onCheckedListener = onCheckedListener;
    }

    /**
     * Generates view IDs for buttons that have none, for platforms without View.generateViewId().
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    public static int generateViewId() {
        // Compare-and-set retries if another thread moved the counter. Ids run from 1 to
        // 0x00FFFFFF and wrap to 1, staying below the resource id range.
        for (; ; ) {
            final int result = nextViewId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * <p>
     * This listener is used for response to view hierarchy changes. It listens for add/removed events and sets the
     * hierarchy accordingly. </p>
     *
     *
     */
    private class HierarchyListener implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegate;

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (child instanceof CompoundButton) {
                // -1 is View.NO_ID; buttons need an id because the group reports the checked item
                // by id.
                if (child.getId() == -1) {
                    // Generates an id if it's missing.
                    if (Build.VERSION.SDK_INT < 17)
                        child.setId(generateViewId()); //for lower versions
                    else
                        child.setId(View.generateViewId());
                }

                ((CompoundButton) child).setOnCheckedChangeListener(innerCheckedListener);
                // The delegate hears only about buttons, never about the nested groups that hold
                // them.
                if (delegate != null) {
                    delegate.onChildViewAdded(parent, child);
                }
            } else if (child instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {
                    // Only buttons already inside a nested group when it is added get wired; the
                    // nested group is passed as their parent.
                    onChildViewAdded(child, ((ViewGroup) child).getChildAt(i));
                }
            }

        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            detachRecursive(child);

            // Unlike additions, every removal reaches the delegate.
            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }

        private void detachRecursive(View child) {
            if (child instanceof CompoundButton) {
                ((CompoundButton) child).setOnCheckedChangeListener(null);
            } else if (child instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {
                    detachRecursive(((ViewGroup) child).getChildAt(i));
                }
            }
        }
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener onHierarchyChangeListener) {
        // Keeps the internal listener in place; the caller's listener is called from it.
        hierarchyListener.delegate = onHierarchyChangeListener;
    }

    private class InnerCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores changes caused by the group's own setChecked calls.
            if (updatingChecks) {
                return;
            }

            if (!isChecked) {
                if (buttonView == checkedView) {
                    checkedView = null;
                }
                return;
            }

            updatingChecks = true;

            if (checkedView != null) {
                setCompoundChecked(checkedView, false);
            }

            updatingChecks = false;

            int id = buttonView.getId();

            // A newly checked button becomes the checked item.
            setCheckedView(buttonView);
        }
    }
}
