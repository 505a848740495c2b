package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.7's Timeline. Here a single window: its duration (C.TIME_UNSET when unknown) and
 * whether it is dynamic (a live stream whose playlist grows).
 */
public class Timeline {
    /**
     * ExoPlayer's EMPTY has no windows; this one has a single non-dynamic window of unknown
     * duration.
     */
    public static final Timeline EMPTY = new Timeline(C.TIME_UNSET, false);

    public final long windowDurationMs;
    public final boolean isDynamic;

    public Timeline(long windowDurationMs, boolean isDynamic) {
        this.windowDurationMs = windowDurationMs;
        this.isDynamic = isDynamic;
    }
}
