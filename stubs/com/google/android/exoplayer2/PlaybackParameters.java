// Stand-in for ExoPlayer 2.7's PlaybackParameters (not served): the stand-in player never changes speed or pitch, so it never reports any.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    private PlaybackParameters() {
    }
}
