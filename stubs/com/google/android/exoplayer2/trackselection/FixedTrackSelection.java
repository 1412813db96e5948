// Stand-in for ExoPlayer 2.7's FixedTrackSelection (not served): its Factory, named in selection overrides.
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection implements TrackSelection {
    private FixedTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
    }
}
