package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.7's RendererCapabilities: the track type of a renderer and how well it supports a
 * format (format support in the low three bits, adaptive support in the next two).
 */
public interface RendererCapabilities {
    int FORMAT_SUPPORT_MASK = 0b111;
    int FORMAT_HANDLED = 0b100;
    /**
     * ExoPlayer gives FORMAT_UNSUPPORTED_TYPE the value 0b000 and uses 0b001 for
     * FORMAT_UNSUPPORTED_SUBTYPE.
     */
    int FORMAT_UNSUPPORTED_TYPE = 0b001;
    int ADAPTIVE_SUPPORT_MASK = 0b11000;
    int ADAPTIVE_SEAMLESS = 0b10000;
    int ADAPTIVE_NOT_SEAMLESS = 0b01000;
    int ADAPTIVE_NOT_SUPPORTED = 0b00000;

    int getTrackType();

    int supportsFormat(Format format) throws ExoPlaybackException;
}
