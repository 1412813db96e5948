package com.raltatia.ui.listener;

import android.widget.RelativeLayout;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;

/**
 * Callback for a guide cell selection, passing the item's position bounds and the layout that
 * holds it.
 */
public interface OnChannelGuideSelectedEventListener {
    void channelGuideSelected(Channel channel, Event event, int left, int right, int top, RelativeLayout relative);
}
