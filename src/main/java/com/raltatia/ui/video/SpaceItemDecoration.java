package com.raltatia.ui.video;

import com.raltatia.ui.channel.ChannelSpaceItemDecoration;

/**
 * Spaces the video library grids the same way as the channel grid.
 */
public class SpaceItemDecoration extends ChannelSpaceItemDecoration {

    /**
     * space goes unchanged to ChannelSpaceItemDecoration, which applies it.
     */
    public SpaceItemDecoration(int space) {
        super(space);
    }
}
