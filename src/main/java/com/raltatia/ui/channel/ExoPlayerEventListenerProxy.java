/*
 * Forwards every Player.EventListener callback to a replaceable delegate and drops the event when
 * the delegate is null. The proxy can be registered on a player once, while the real listener is
 * swapped or cleared through setEventListener without touching the player. Events that arrive
 * while no delegate is set are lost, not buffered or replayed later.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Player.EventListener;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

class ExoPlayerEventListenerProxy implements Player.EventListener {
    /**
     * Not final, so the setter can swap the target while the proxy stays registered.
     */
    @Nullable
    private EventListener eventListener;

    ExoPlayerEventListenerProxy(@Nullable EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Each callback repeats this null check, so a missing delegate turns the call into a no-op
        // instead of a NullPointerException.
        if (eventListener != null) {
            eventListener.onTimelineChanged(timeline, manifest, reason);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {
        if (eventListener != null) {
            eventListener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (eventListener != null) {
            eventListener.onLoadingChanged(isLoading);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (eventListener != null) {
            eventListener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        if (eventListener != null) {
            eventListener.onRepeatModeChanged(repeatMode);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        if (eventListener != null) {
            eventListener.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // With no delegate, playback errors are discarded here and nothing else in this class
        // reports them.
        if (eventListener != null) {
            eventListener.onPlayerError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (eventListener != null) {
            eventListener.onPositionDiscontinuity(reason);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        if (eventListener != null) {
            eventListener.onPlaybackParametersChanged(playbackParameters);
        }
    }

    @Override
    public void onSeekProcessed() {
        if (eventListener != null) {
            eventListener.onSeekProcessed();
        }
    }

    @Nullable
    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Passing null silences forwarding from the next callback on; the change does not reach back
     * to earlier events.
     */
    public void setEventListener(@Nullable EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
