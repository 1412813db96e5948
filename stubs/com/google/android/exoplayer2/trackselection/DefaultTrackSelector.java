// Stand-in for ExoPlayer 2.7's DefaultTrackSelector (not served): a MappingTrackSelector built from a track selection factory.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {
    /**
     * Ignores the factory; ExoPlayer's selector uses it for adaptive selections.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
