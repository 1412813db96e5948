/*
 * Callback carrying a channel number as a plain int.
 */
package com.raltatia.ui.listener;

public interface OnChannelNumberRequestedListener {
    void onChannelNumberRequested(int number);
}
