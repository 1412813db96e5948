// Stand-in for ExoPlayer 2.7's DefaultRenderersFactory (not served): the stand-in player has fixed video, audio and text renderers that draw nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
