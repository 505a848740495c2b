package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/*
 * Stand-in for ExoPlayer 2.7's ExoPlayerFactory.
 */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** Must be called on a thread with a Looper: the player's listeners are called on it. */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(renderersFactory, trackSelector, loadControl);
    }
}
