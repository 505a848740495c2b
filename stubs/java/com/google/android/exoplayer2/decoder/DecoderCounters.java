package com.google.android.exoplayer2.decoder;

/*
 * Stand-in for ExoPlayer 2.7's DecoderCounters. The stand-in decodes nothing, so the counts stay 0.
 */
public final class DecoderCounters {
    public int decoderInitCount;
    public int renderedOutputBufferCount;
    public int droppedBufferCount;
}
