package com.google.android.exoplayer2.source;

/*
 * Stand-in for ExoPlayer 2.7's MediaSourceEventListener: only the type the source factories take (the app
 * passes null).
 */
public interface MediaSourceEventListener {
}
