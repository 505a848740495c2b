package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/*
 * Stand-in for ExoPlayer 2.7's DataSpec: here only the URI of the data to load.
 */
public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
