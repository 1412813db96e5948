// Stand-in for ExoPlayer 2.7's TrackSelection (not served): a choice of tracks; the stand-in player renders nothing, so only the factory type is needed.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
