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
     * When showErrorMessage is false, the stream is meant to start without an error message being
     * shown to the user.
     */
    void playLiveStream(String videoUrl, boolean showErrorMessage);

    /**
     * Detaches media source listeners so no further load events reach them.
     */
    void cancelMediaSourceEventListeners();

    TextTracksHelper getTextTracksHelper();

    String getPreviousPlaybackUrl();

    SimpleExoPlayer getSimpleExoPlayer();
}
