// Stand-in for ExoPlayer 2.7's TrackSelectionArray (not served): handed to onTracksChanged; the project reads none of it.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    TrackSelectionArray() {
    }
}
