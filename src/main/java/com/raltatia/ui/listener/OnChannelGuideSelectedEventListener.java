package com.raltatia.ui.listener;

import android.widget.RelativeLayout;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;

/**
 * Callback for a guide cell selection, passing the cell's start and end (Unix seconds), the row's
 * position and the cell's layout.
 */
public interface OnChannelGuideSelectedEventListener {
    void channelGuideSelected(Channel channel, Event event, int start, int end, int position, RelativeLayout eventContainer);
}
