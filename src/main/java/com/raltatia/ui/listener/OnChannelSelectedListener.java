/*
 * Callback receiving a Channel, with an overload adding a boolean back flag.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

public interface OnChannelSelectedListener {
    void onChannelSelected(Channel channel);

    void onChannelSelected(Channel channel, boolean back);
}
