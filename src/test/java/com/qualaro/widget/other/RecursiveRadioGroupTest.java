/*
 * Checks that RecursiveRadioGroup keeps a single button checked even when its buttons sit inside a
 * nested LinearLayout rather than being its direct children.
 */
package com.qualaro.widget.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.qualaro.phulkari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecursiveRadioGroupTest {

    @Test
    public void checkingANestedButtonUnchecksTheOneCheckedBefore() {
        // Wraps the application in the app theme for the views made below.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecursiveRadioGroup group = new RecursiveRadioGroup(context);
        LinearLayout row = new LinearLayout(context);
        RadioButton first = new RadioButton(context);
        RadioButton second = new RadioButton(context);
        // first is checked before the row is attached, and the group must still report it as the
        // checked item.
        first.setChecked(true);
        row.addView(first);
        row.addView(second);
        group.addView(row);
        assertSame(first, group.getCheckedItem());

        // Clicking the nested second button must uncheck first and make second the group's checked
        // item.
        second.performClick();

        assertTrue(second.isChecked());
        assertFalse(first.isChecked());
        assertSame(second, group.getCheckedItem());
    }
}
