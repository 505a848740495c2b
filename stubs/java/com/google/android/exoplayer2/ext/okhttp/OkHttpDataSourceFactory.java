package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

/*
 * Stand-in for ExoPlayer 2.7's OkHttp extension factory: data sources that load through the given OkHttp
 * Call.Factory (so its redirects, timeouts and proxy apply).
 */
public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener<? super DataSource> listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public OkHttpDataSource createDataSource() {
        // Unlike ExoPlayer's factory, which hands its default request properties to each source it
        // creates, none are passed here.
        return new OkHttpDataSource(callFactory, userAgent, listener);
    }
}
