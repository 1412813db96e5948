// Stand-in for ExoPlayer 2.7's Format (not served): the fields of a track's format that the project reads.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final String language;

    private Format(String id, String sampleMimeType, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, String language) {
        return new Format(id, sampleMimeType, language);
    }
}
