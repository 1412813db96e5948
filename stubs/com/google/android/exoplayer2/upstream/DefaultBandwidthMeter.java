// Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter (not served): reports one bandwidth sample per finished HTTP transfer of the stand-in data sources.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    private final Handler eventHandler;
    private final EventListener eventListener;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    void onTransferEnd(final long bytes, long elapsedMs) {
        if (eventHandler == null || eventListener == null) {
            return;
        }
        final long durationMs = Math.max(elapsedMs, 1);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                // Bitrate of this transfer alone, not ExoPlayer's smoothed estimate.
                eventListener.onBandwidthSample((int) durationMs, bytes, bytes * 8000 / durationMs);
            }
        });
    }
}
