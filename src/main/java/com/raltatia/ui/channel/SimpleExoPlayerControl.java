package com.raltatia.ui.channel;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.raltatia.ui.helper.TextTracksHelper;

/**
 * Playback operations the channel screen needs from whatever owns the player.
 */
interface SimpleExoPlayerControl {

    void setExoPlayerEventListener(Player.EventListener eventListener);

    void setMediaSourceEventListener(MediaSourceEventListener eventListener);

    void playRadioStream(String audioUrl);

    /**
     * When resetState is false, the player keeps the previous timeline, tracks and track
     * selections, as for a retry of the same stream.
     */
    void playLiveStream(String videoUrl, boolean resetState);

    /**
     * Detaches media source listeners so no further load events reach them.
     */
    void cancelMediaSourceEventListeners();

    TextTracksHelper getTextTracksHelper();

    String getPreviousPlaybackUrl();

    SimpleExoPlayer getSimpleExoPlayer();
}
