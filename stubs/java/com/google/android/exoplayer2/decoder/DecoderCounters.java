package com.google.android.exoplayer2.decoder;

/*
 * Stand-in for ExoPlayer 2.7's DecoderCounters. The stand-in decodes nothing, so it counts nothing: only the
 * type the video debug listener is given.
 */
public final class DecoderCounters {
}
