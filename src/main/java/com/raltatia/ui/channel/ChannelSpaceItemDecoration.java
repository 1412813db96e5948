/*
 * Adds spacing around each grid item: mSpace on the left and right, twice mSpace below, and none
 * on top. With a space of 8 px, two neighbouring items are 16 px apart horizontally and rows are
 * 16 px apart.
 */
package com.raltatia.ui.channel;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChannelSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public ChannelSpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = mSpace;
        outRect.right = mSpace;

        // Add bottom margin for every item
        outRect.bottom = mSpace * 2;
    }

}
