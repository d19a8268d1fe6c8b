/*
 * Turns single taps on RecyclerView items into onItemClick calls while leaving scrolling to the
 * list. Each intercepted event is first matched to the child under the touch point, then fed to a
 * GestureDetector whose listener answers true only for a single tap-up. Because interception
 * always returns false, the RecyclerView keeps receiving every event.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView item as onItemClick with the item's adapter position.
 * Scrolls and flings are left to the list.
 */
public class BannerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface BannerItemListener {
        void onItemClick(View view, int position);
    }

    private final BannerItemListener listener;
    private final GestureDetector gestureDetector;

    public BannerTouchListener(Context context, BannerItemListener listener) {
        this.listener = listener;
        // SimpleOnGestureListener returns false for down, scroll and fling, so onTouchEvent
        // reports true only on the up event of a tap.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // The detector is fed only when a child is under the touch and a listener is set, so
        // touches in gaps between items never count as taps.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The adapter position can be RecyclerView.NO_POSITION when the touched child is being
            // removed or the adapter is pending an update.
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false means this listener never takes the gesture from the list.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
