// Stand-in for ExoPlayer 2.7's HlsMediaSource (not served): loading reads the HLS playlist; its #EXT-X-MEDIA:TYPE=SUBTITLES lines become the text track groups.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {
    private static final int READ_LIMIT = 1024 * 1024;
    private static final String MEDIA_TAG = "#EXT-X-MEDIA:";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;
    private final Handler eventHandler;
    private final MediaSourceEventListener eventListener;

    private HlsMediaSource(DataSource.Factory dataSourceFactory, Uri uri, Handler eventHandler,
                           MediaSourceEventListener eventListener) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray load() throws IOException {
        // Reads at most 1 MiB (READ_LIMIT) of the playlist and reports the load as a manifest
        // load; the real source instead prepares a full HLS playback pipeline.
        String playlist = new String(MediaSource.read(dataSourceFactory, uri, C.DATA_TYPE_MANIFEST,
                READ_LIMIT, eventHandler, eventListener), StandardCharsets.UTF_8).trim();
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        List<TrackGroup> textTrackGroups = new ArrayList<>();
        for (String line : playlist.split("\r?\n")) {
            if (!line.startsWith(MEDIA_TAG)) {
                continue;
            }
            Map<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(line.substring(MEDIA_TAG.length()));
            while (matcher.find()) {
                attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
            }
            // Only SUBTITLES renditions become track groups, each labelled text/vtt; the real HLS
            // source also exposes a master playlist's variant, audio and closed-caption tracks.
            if ("SUBTITLES".equals(attributes.get("TYPE"))) {
                textTrackGroups.add(new TrackGroup(Format.createTextSampleFormat(
                        attributes.get("NAME"), MimeTypes.TEXT_VTT, attributes.get("LANGUAGE"))));
            }
        }
        return new TrackGroupArray(textTrackGroups.toArray(new TrackGroup[0]));
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri, Handler eventHandler,
                                                MediaSourceEventListener eventListener) {
            return new HlsMediaSource(dataSourceFactory, uri, eventHandler, eventListener);
        }
    }
}
