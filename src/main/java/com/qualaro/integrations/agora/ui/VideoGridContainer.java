/*
 * Keeps each user's surface and stats label in maps keyed by uid, with the uids list giving the
 * order that sets both child order and grid cell. Every add or remove clears the children and adds
 * them again from that list. onMeasure and onLayout derive the same grid from the uid count alone,
 * so they stay in step. Stats text is refreshed at each rebuild and by a self-reposting runnable
 * that runs only between attach and detach.
 */
package com.qualaro.integrations.agora.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.shop.media.live.stats.StatsData;
import app.shop.media.live.stats.StatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out one video surface per uid in a grid (one cell full size, more in two columns, the local
 * user first). The surfaces are the first children; when the stats manager is enabled, each cell
 * also shows its uid's stats, refreshed every second.
 */
public class VideoGridContainer extends FrameLayout {

    private static final long STATS_REFRESH_MS = 1000;

    /**
     * The local user goes in at index 0, so its surface takes the first, top-left cell.
     */
    private final List<Integer> uids = new ArrayList<>();
    private final Map<Integer, SurfaceView> surfaces = new HashMap<>();
    private final Map<Integer, TextView> statsViews = new HashMap<>();
    private StatsManager statsManager;

    /**
     * Posting itself again makes this run once a second until onDetachedFromWindow removes it.
     */
    private final Runnable statsRefresher = new Runnable() {
        @Override
        public void run() {
            refreshStats();
            postDelayed(this, STATS_REFRESH_MS);
        }
    };

    public VideoGridContainer(Context context) {
        super(context);
    }

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoGridContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStatsManager(StatsManager statsManager) {
        this.statsManager = statsManager;
    }

    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal) {
        // A null surface or an already-present uid is ignored, so each uid has one surface and one
        // stats label.
        if (surface == null || surfaces.containsKey(uid)) {
            return;
        }
        if (isLocal) {
            uids.add(0, uid);
        } else {
            uids.add(uid);
        }
        surfaces.put(uid, surface);
        TextView statsView = new TextView(getContext());
        statsView.setTextColor(Color.WHITE);
        statsView.setTextSize(10);
        // Hidden at first; refreshStats shows it only once the manager returns stats for this uid.
        statsView.setVisibility(GONE);
        statsViews.put(uid, statsView);
        if (statsManager != null) {
            statsManager.addUserStats(uid, isLocal);
        }
        rebuild();
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        if (!surfaces.containsKey(uid)) {
            return;
        }
        // Integer.valueOf makes this remove the uid by value; remove(int) would remove by list
        // index instead.
        uids.remove(Integer.valueOf(uid));
        surfaces.remove(uid);
        statsViews.remove(uid);
        if (statsManager != null) {
            statsManager.removeUserStats(uid);
        }
        rebuild();
    }

    private void rebuild() {
        // Surfaces are added first and stats labels after them, so the labels are later children
        // and draw over the video.
        removeAllViews();
        for (int uid : uids) {
            addView(surfaces.get(uid));
        }
        for (int uid : uids) {
            addView(statsViews.get(uid));
        }
        refreshStats();
    }

    private void refreshStats() {
        // With no manager, or a disabled one, no stats are fetched and every label is set to GONE.
        boolean show = statsManager != null && statsManager.isEnabled();
        for (int uid : uids) {
            TextView statsView = statsViews.get(uid);
            StatsData data = show ? statsManager.getStats(uid) : null;
            statsView.setVisibility(data != null ? VISIBLE : GONE);
            if (data != null) {
                statsView.setText(data.toString());
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(statsRefresher, STATS_REFRESH_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the runnable here stops its reposting loop once the view leaves the window.
        removeCallbacks(statsRefresher);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view always takes the full size from the specs, whatever their mode.
        setMeasuredDimension(width, height);
        int count = uids.size();
        if (count == 0) {
            return;
        }
        int columns = count == 1 ? 1 : 2;
        // Rounds up: 3 uids with 2 columns give (3 + 1) / 2 = 2 rows, the third cell alone on the
        // second row.
        int rows = (count + columns - 1) / columns;
        int cellWidth = width / columns;
        // Integer division, so any leftover pixels at the right or bottom stay empty.
        int cellHeight = height / rows;
        for (int i = 0; i < count; i++) {
            int uid = uids.get(i);
            surfaces.get(uid).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            // AT_MOST lets a label take the size of its text while staying inside its cell.
            statsViews.get(uid).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = uids.size();
        if (count == 0) {
            return;
        }
        int columns = count == 1 ? 1 : 2;
        int rows = (count + columns - 1) / columns;
        int cellWidth = (right - left) / columns;
        int cellHeight = (bottom - top) / rows;
        for (int i = 0; i < count; i++) {
            // Cells fill row by row: with 2 columns, i = 2 gives x = 0 and y = cellHeight, the
            // start of the second row.
            int x = (i % columns) * cellWidth;
            int y = (i / columns) * cellHeight;
            int uid = uids.get(i);
            surfaces.get(uid).layout(x, y, x + cellWidth, y + cellHeight);
            View statsView = statsViews.get(uid);
            // Each label sits at its cell's top-left corner at its measured size.
            statsView.layout(x, y, x + statsView.getMeasuredWidth(), y + statsView.getMeasuredHeight());
        }
    }
}
