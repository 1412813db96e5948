// Stand-in for ExoPlayer 2.7's DefaultHttpDataSourceFactory (not served): its data sources make real HTTP GETs with HttpURLConnection; a status of 400 or above is an IOException.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final BandwidthMeter listener;

    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource();
    }

    private final class HttpDataSource implements DataSource {
        private HttpURLConnection connection;
        private InputStream inputStream;
        private long openedAtMs;
        private long bytesRead;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            openedAtMs = SystemClock.elapsedRealtime();
            URLConnection urlConnection = new URL(dataSpec.uri.toString()).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + dataSpec.uri);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            int responseCode = connection.getResponseCode();
            // Only codes of 400 and above fail, so a 3xx response reads as success; the real data
            // source rejects any code outside 200 to 299.
            if (responseCode >= 400) {
                throw new IOException("Response code: " + responseCode);
            }
            inputStream = connection.getInputStream();
            return connection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = inputStream.read(buffer, offset, readLength);
            if (read > 0) {
                bytesRead += read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Gives one sample per transfer, at close, and only to a DefaultBandwidthMeter;
                // the real data source reports transfer events as it reads.
                if (bytesRead > 0 && listener instanceof DefaultBandwidthMeter) {
                    ((DefaultBandwidthMeter) listener).onTransferEnd(bytesRead, SystemClock.elapsedRealtime() - openedAtMs);
                }
            }
        }
    }
}
