package com.google.android.exoplayer2.source;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's UnrecognizedInputFormatException: no extractor could read the stream (here also
 * an HLS playlist that does not start with #EXTM3U).
 */
public class UnrecognizedInputFormatException extends IOException {
    /**
     * ExoPlayer's version also takes and keeps the stream's Uri.
     */
    public UnrecognizedInputFormatException(String message) {
        super(message);
    }
}
