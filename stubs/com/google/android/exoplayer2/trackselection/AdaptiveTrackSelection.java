// Stand-in for ExoPlayer 2.7's AdaptiveTrackSelection (not served): its Factory, which the real class drives by the bandwidth meter; the stand-in player adapts nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        /**
         * The bandwidth meter is ignored here; ExoPlayer adapts by it.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
