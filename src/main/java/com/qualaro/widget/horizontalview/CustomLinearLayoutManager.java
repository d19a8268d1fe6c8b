/*
 * Passes orientation and reverse-layout straight to LinearLayoutManager and changes no behaviour
 * of its own.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
