package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/*
 * Stand-in for ExoPlayer 2.7's TrackSelection: the tracks of one group chosen for a renderer, and the one
 * playing now.
 */
public interface TrackSelection {
    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    Format getFormat(int index);

    Format getSelectedFormat();

    int getSelectedIndex();
}
