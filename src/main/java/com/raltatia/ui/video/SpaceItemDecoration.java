package com.raltatia.ui.video;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every video library grid item the space on both sides and a double-height bottom gap.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items end up 2 × mSpace apart horizontally.
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace * 2;
    }
}
