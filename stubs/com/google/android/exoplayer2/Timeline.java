// Stand-in for ExoPlayer 2.7's Timeline (not served): handed to onTimelineChanged once a source is prepared; the project reads none of it.
package com.google.android.exoplayer2;

/**
 * Holds no windows or periods, unlike ExoPlayer's abstract Timeline.
 */
public final class Timeline {
    Timeline() {
    }
}
