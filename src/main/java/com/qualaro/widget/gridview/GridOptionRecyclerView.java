/*
 * Grid layout manager with a caller-chosen span count that reports no vertical or horizontal
 * scrolling, so its RecyclerView never scrolls itself.
 */
package com.qualaro.widget.gridview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class GridOptionRecyclerView extends GridLayoutManager {

    public GridOptionRecyclerView(int spanCount, Context context) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }


    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

}
