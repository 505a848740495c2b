package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's DataSource: opens a URI, reads it, tells the final URI.
 */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the length of the data, or C.LENGTH_UNSET (-1) when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The URI being read, after redirects. */
    Uri getUri();

    void close() throws IOException;
}
