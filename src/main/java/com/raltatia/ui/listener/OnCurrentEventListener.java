/*
 * Single-method callback that receives a Channel.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

public interface OnCurrentEventListener {
    void onCurrentEvent(Channel channel);
}
