// Stand-in for ExoPlayer 2.7's ExtractorMediaSource (not served): a plain media stream (radio); loading reads its first bytes and declares no text tracks.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    // A live stream never ends, so only its start is read
    private static final int READ_LIMIT = 16 * 1024;

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;
    private final Handler eventHandler;
    private final MediaSourceEventListener eventListener;

    private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri, Handler eventHandler,
                                 MediaSourceEventListener eventListener) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray load() throws IOException {
        // Unlike ExoPlayer's source, which extracts samples throughout playback, this reads only
        // once, when the player prepares it, and declares no tracks.
        MediaSource.read(dataSourceFactory, uri, C.DATA_TYPE_MEDIA, READ_LIMIT, eventHandler, eventListener);
        return TrackGroupArray.EMPTY;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler,
                                                      MediaSourceEventListener eventListener) {
            return new ExtractorMediaSource(dataSourceFactory, uri, eventHandler, eventListener);
        }
    }
}
