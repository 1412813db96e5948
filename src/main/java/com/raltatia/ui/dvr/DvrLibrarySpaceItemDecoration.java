/*
 * Adds a fixed margin to the left and right of each RecyclerView item and double that margin below
 * it.
 */
package com.raltatia.ui.dvr;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * UI helper class will decorate the dvr item along with the margins.
 */

public class DvrLibrarySpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public DvrLibrarySpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = mSpace;
        outRect.right = mSpace;

        // Example: space 8 gives 8 left and right and 16 bottom; top keeps the value the
        // superclass set.
        outRect.bottom = mSpace * 2;
    }
}
