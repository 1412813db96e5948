// Stand-in for ExoPlayer 2.7's DataSource (not served): reads the data of a DataSpec.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Returns the length of the data, or -1 when it is not known.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
