// Stand-in for ExoPlayer 2.7's BandwidthMeter (not served): an estimate of the network speed, told to its event listener.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
