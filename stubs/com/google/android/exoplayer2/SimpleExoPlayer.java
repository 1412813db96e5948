// Stand-in for ExoPlayer 2.7's SimpleExoPlayer (not served): prepare() opens the media URL with a real HTTP GET off the main thread and reports buffering, then ready (or a source error) on the main looper; nothing is decoded or drawn.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
    /**
     * Only these three renderers exist; ExoPlayer's default renderers factory also adds a metadata
     * renderer.
     */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final MappingTrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    // elapsedRealtime at which the position started to advance, or -1 while not playing
    private long playingSinceMs = -1;
    // Bumped by every prepare, stop and release, so results of an older load are dropped
    private int generation;

    SimpleExoPlayer(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(final MediaSource mediaSource, boolean resetPosition, final boolean resetState) {
        final int prepareGeneration = ++generation;
        update(STATE_BUFFERING, playWhenReady);
        if (resetPosition) {
            positionMs = 0;
        }
        post(prepareGeneration, new Runnable() {
            @Override
            public void run() {
                if (resetState) {
                    setTracks(TrackGroupArray.EMPTY);
                }
                notifyState();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackGroupArray textTrackGroups = mediaSource.load();
                    post(prepareGeneration, new Runnable() {
                        @Override
                        public void run() {
                            for (EventListener listener : listeners) {
                                listener.onTimelineChanged(new Timeline(), null, TIMELINE_CHANGE_REASON_PREPARED);
                            }
                            setTracks(textTrackGroups);
                            update(STATE_READY, playWhenReady);
                            notifyState();
                        }
                    });
                } catch (final IOException e) {
                    post(prepareGeneration, new Runnable() {
                        @Override
                        public void run() {
                            update(STATE_IDLE, playWhenReady);
                            notifyState();
                            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(error);
                            }
                        }
                    });
                }
            }
        }, "SimpleExoPlayer:prepare").start();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            update(playbackState, playWhenReady);
            notifyState();
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void stop() {
        generation++;
        if (playbackState != STATE_IDLE) {
            update(STATE_IDLE, playWhenReady);
            notifyState();
        }
    }

    public void release() {
        generation++;
        listeners.clear();
        update(STATE_IDLE, playWhenReady);
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (playingSinceMs >= 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            // onSeekProcessed is sent at once, whereas ExoPlayer sends it only after its playback
            // thread has handled the seek.
            listener.onSeekProcessed();
        }
    }

    public long getCurrentPosition() {
        // The position is only the wall time elapsed while ready and playing, with no duration, so
        // it grows without bound and the player never enters STATE_ENDED, unlike ExoPlayer at the
        // end of finite media.
        return positionMs + (playingSinceMs < 0 ? 0 : SystemClock.elapsedRealtime() - playingSinceMs);
    }

    /**
     * No audio is played, so the volume has no effect.
     */
    public void setVolume(float audioVolume) {
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    private void update(int state, boolean play) {
        positionMs = getCurrentPosition();
        playbackState = state;
        playWhenReady = play;
        playingSinceMs = (state == STATE_READY && play) ? SystemClock.elapsedRealtime() : -1;
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /**
     * Maps the text track groups to the text renderer (the other renderers get none) and reports
     * them.
     */
    private void setTracks(TrackGroupArray textTrackGroups) {
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[RENDERER_TYPES.length];
        for (int i = 0; i < RENDERER_TYPES.length; i++) {
            rendererTrackGroups[i] = RENDERER_TYPES[i] == C.TRACK_TYPE_TEXT ? textTrackGroups : TrackGroupArray.EMPTY;
        }
        TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackGroups);
        for (EventListener listener : listeners) {
            listener.onTracksChanged(textTrackGroups, selections);
        }
    }

    private void post(final int postGeneration, final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (postGeneration == generation) {
                    runnable.run();
                }
            }
        });
    }
}
