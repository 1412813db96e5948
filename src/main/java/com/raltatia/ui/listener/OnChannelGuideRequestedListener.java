/*
 * Argument-free callback whose one method reports a channel guide request.
 */
package com.raltatia.ui.listener;

public interface OnChannelGuideRequestedListener {
    void onChannelGuideRequested();
}
