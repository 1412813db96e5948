// Stand-in for ExoPlayer 2.7's MimeTypes (not served): the text MIME types the project and the stand-in HLS source use.
package com.google.android.exoplayer2.util;

public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";
    public static final String APPLICATION_CEA608 = "application/cea-608";

    private MimeTypes() {
    }
}
