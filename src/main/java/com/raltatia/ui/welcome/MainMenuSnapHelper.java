package com.raltatia.ui.welcome;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps the main menu to a tile when scrolling stops and reports the tile's adapter position. By
 * default the tile nearest the centre is centred; with snapToStart the tile nearest the start is
 * lined up with the start of the menu instead.
 */
public class MainMenuSnapHelper extends LinearSnapHelper {

    /**
     * Told the adapter position of the tile the menu settles on.
     */
    public interface SnapListener {
        void onSnap(int selectedItem);
    }

    private final boolean mSnapToStart;
    private final SnapListener mSnapListener;

    public MainMenuSnapHelper(boolean snapToStart, SnapListener snapListener) {
        mSnapToStart = snapToStart;
        mSnapListener = snapListener;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Without snapToStart, LinearSnapHelper centres the tile.
        if (!mSnapToStart) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
            // Positive when the tile starts past the padded start. E.g. decorated start 40 and
            // padding 16 gives a scroll of 24.
            out[0] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        if (layoutManager.canScrollVertically()) {
            OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
            out[1] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        return out;
    }

    /**
     * Called when scrolling has stopped (and when the helper is attached); the view found here is
     * the one the menu settles on, so it is the one reported.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View snapView = mSnapToStart ? findStartView(layoutManager) : super.findSnapView(layoutManager);
        if (snapView != null && mSnapListener != null) {
            // LinearSnapHelper also calls this when a fling starts, so the listener can hear the
            // tile found then as well as the final one.
            mSnapListener.onSnap(layoutManager.getPosition(snapView));
        }
        return snapView;
    }

    private View findStartView(RecyclerView.LayoutManager layoutManager) {
        // Vertical unless the layout scrolls horizontally.
        OrientationHelper helper = layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
        int start = helper.getStartAfterPadding();
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        // Only attached children are compared. With none, null is returned and nothing is
        // reported.
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // abs makes a tile partly scrolled off the start compete with the next tile by
            // distance alone.
            int distance = Math.abs(helper.getDecoratedStart(child) - start);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }
}
