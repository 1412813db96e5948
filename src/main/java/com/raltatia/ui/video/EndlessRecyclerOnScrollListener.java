package com.raltatia.ui.video;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the grid is scrolled to within VISIBLE_THRESHOLD items of its end. It
 * waits for the item count to grow before it can call onLoadMore again.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position before loading more.
    private static final int VISIBLE_THRESHOLD = 8;

    int firstVisibleItem, visibleItemCount, totalItemCount;

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    /**
     * This starts true, so no load fires until the first scroll sees more items than
     * previousTotal, which is 0.
     */
    private boolean loading = true; // True if we are still waiting for the last set of data to load.

    private GridLayoutManager mGridLayoutManager;

    public EndlessRecyclerOnScrollListener(GridLayoutManager gridLayoutManager) {
        this.mGridLayoutManager = gridLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mGridLayoutManager.getItemCount();
        firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

        if (loading) {
            // The load is considered finished only when the item count grows. If a load adds
            // nothing, loading stays true and no further loads are triggered.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // For example, with 40 items, 12 visible and the first visible at 20: 40 - 12 = 28 <= 20 +
        // 8, so a load starts.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            //End has been reached
            onLoadMore();

            loading = true;
        }
    }

    public abstract void onLoadMore();

}
