// Stand-in for ExoPlayer 2.7's DefaultDataSourceFactory (not served): hands out the data sources of the base (HTTP) factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, BandwidthMeter listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Always HTTP; ExoPlayer's factory also opens file, asset and content URIs.
        return baseDataSourceFactory.createDataSource();
    }
}
