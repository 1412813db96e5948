package com.raltatia.ui.video;

import android.content.Context;

/**
 * Vertical grid layout manager used by the library, channel and DVR grids; it adds nothing to the
 * support library's GridLayoutManager.
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    /**
     * Uses the support library's default vertical, unreversed orientation; spanCount sets the
     * column count.
     */
    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
