package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;

/*
 * Stand-in for ExoPlayer 2.7's TrackSelector: selects a track selection per renderer from the source's groups
 * (returned directly, where the real one returns a TrackSelectorResult) and tells the player when its
 * selections are invalid.
 */
public abstract class TrackSelector {
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    public abstract TrackSelectionArray selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray trackGroups)
            throws ExoPlaybackException;

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
