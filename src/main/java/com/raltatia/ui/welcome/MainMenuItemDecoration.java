package com.raltatia.ui.welcome;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every main menu tile the same padding on its left and right, so neighbouring tiles are
 * twice the padding apart.
 */
public class MainMenuItemDecoration extends RecyclerView.ItemDecoration {

    private final int mPadding;

    public MainMenuItemDecoration(int padding) {
        mPadding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Top and bottom stay at the 0 that super sets. E.g. padding 8 puts tiles 16 apart and
        // leaves 8 at each end of the menu.
        outRect.left = mPadding;
        outRect.right = mPadding;
    }

}
