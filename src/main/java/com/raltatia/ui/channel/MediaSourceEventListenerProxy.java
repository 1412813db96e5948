/*
 * Relays ExoPlayer media source load and format events to an optional delegate
 * MediaSourceEventListener, with the same null-guarded forwarding as the player listener proxy. A
 * media source can hold this proxy for its whole life, while the real listener is replaced or
 * cleared through the package-private setter. Every argument is passed through unchanged and in
 * its original order. When the delegate is null the event is simply dropped, so a listener set
 * later sees only the events that come after it.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

class MediaSourceEventListenerProxy implements MediaSourceEventListener {
    /**
     * Nullable, and mutable so the delegate can be swapped or detached without rebuilding the
     * media source.
     */
    @Nullable
    private MediaSourceEventListener eventListener;

    MediaSourceEventListenerProxy(@Nullable MediaSourceEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                              int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                              long mediaEndTimeMs, long elapsedRealtimeMs) {
        // Timing values such as mediaStartTimeMs and elapsedRealtimeMs are passed on untouched;
        // the proxy does no unit conversion or checking.
        if (eventListener != null) {
            eventListener.onLoadStarted(dataSpec, dataType, trackType, trackFormat,
                    trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs,
                    elapsedRealtimeMs);
        }
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                                int trackSelectionReason, Object trackSelectionData,
                                long mediaStartTimeMs, long mediaEndTimeMs,
                                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (eventListener != null) {
            // loadDurationMs and bytesLoaded come from the finished load and are relayed as they
            // arrive, including zero for an empty response.
            eventListener.onLoadCompleted(dataSpec, dataType, trackType, trackFormat,
                    trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs,
                    elapsedRealtimeMs, loadDurationMs, bytesLoaded);
        }
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                               int trackSelectionReason, Object trackSelectionData,
                               long mediaStartTimeMs, long mediaEndTimeMs,
                               long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (eventListener != null) {
            // A cancelled load reaches the delegate as its own callback, separate from
            // onLoadError.
            eventListener.onLoadCanceled(dataSpec, dataType, trackType, trackFormat,
                    trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs,
                    elapsedRealtimeMs, loadDurationMs, bytesLoaded);
        }
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                            int trackSelectionReason, Object trackSelectionData,
                            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                            long loadDurationMs, long bytesLoaded, IOException error,
                            boolean wasCanceled) {
        if (eventListener != null) {
            // The IOException and the wasCanceled flag are handed to the delegate as they are; the
            // proxy neither rethrows the error nor handles it, and with no delegate the error goes
            // unreported.
            eventListener.onLoadError(dataSpec, dataType, trackType, trackFormat,
                    trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs,
                    elapsedRealtimeMs, loadDurationMs, bytesLoaded, error, wasCanceled);
        }
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        if (eventListener != null) {
            // Only a track type and a time range are forwarded here, with no DataSpec.
            eventListener.onUpstreamDiscarded(trackType, mediaStartTimeMs, mediaEndTimeMs);
        }
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat,
                                          int trackSelectionReason, Object trackSelectionData,
                                          long mediaTimeMs) {
        if (eventListener != null) {
            // trackSelectionData is an opaque Object that is passed along without being inspected
            // or cast.
            eventListener.onDownstreamFormatChanged(trackType, trackFormat, trackSelectionReason,
                    trackSelectionData, mediaTimeMs);
        }
    }

    @Nullable
    MediaSourceEventListener getEventListener() {
        return eventListener;
    }

    /**
     * Package-private, so only classes in this package can redirect or silence these events.
     */
    void setEventListener(@Nullable MediaSourceEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
