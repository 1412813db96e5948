// Stand-in for ExoPlayer 2.7's MediaSource (not served): a media URL the stand-in player opens through the source's data source factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ExoPlayer's MediaSource has no load or read; the player here calls load instead of preparing
 * periods.
 */
public interface MediaSource {

    /**
     * Called by the stand-in player off the main thread: reads the media URL and returns the text
     * track groups it declares.
     */
    TrackGroupArray load() throws IOException;

    /**
     * Reads up to limit bytes of uri through a data source of factory, reporting the load to
     * listener through handler (either may be null).
     */
    static byte[] read(DataSource.Factory factory, Uri uri, final int dataType, int limit,
                       Handler handler, final MediaSourceEventListener listener) throws IOException {
        final DataSpec dataSpec = new DataSpec(uri);
        final long startMs = SystemClock.elapsedRealtime();
        final boolean report = handler != null && listener != null;
        if (report) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadStarted(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, null,
                            C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, startMs);
                }
            });
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataSource dataSource = factory.createDataSource();
        try {
            dataSource.open(dataSpec);
            byte[] buffer = new byte[8192];
            int read;
            // Stops at limit bytes even when more remains, and still reports a completed load; no
            // load here is ever canceled.
            while (out.size() < limit
                    && (read = dataSource.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
        } catch (final IOException e) {
            final long nowMs = SystemClock.elapsedRealtime();
            final long bytesLoaded = out.size();
            if (report) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadError(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, null,
                                C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, nowMs,
                                nowMs - startMs, bytesLoaded, e, false);
                    }
                });
            }
            throw e;
        } finally {
            dataSource.close();
        }
        final long nowMs = SystemClock.elapsedRealtime();
        final long bytesLoaded = out.size();
        if (report) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadCompleted(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, null,
                            C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, nowMs,
                            nowMs - startMs, bytesLoaded);
                }
            });
        }
        return out.toByteArray();
    }
}
