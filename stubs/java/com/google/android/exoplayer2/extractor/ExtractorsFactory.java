package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2.7's ExtractorsFactory: the container formats a progressive source can read.
 */
public interface ExtractorsFactory {
    /** Whether one of the extractors recognises the stream from its first bytes. */
    boolean sniff(byte[] data);
}
