package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Arrays;

/*
 * Stand-in for ExoPlayer 2.7's BaseTrackSelection: the selected tracks, ordered by decreasing bitrate.
 */
public abstract class BaseTrackSelection implements TrackSelection {
    protected final TrackGroup group;
    protected final int length;
    protected final int[] tracks;

    /**
     * An empty track list is accepted here; ExoPlayer's BaseTrackSelection requires at least one
     * track.
     */
    public BaseTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        this.length = tracks.length;
        Integer[] sorted = new Integer[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            sorted[i] = tracks[i];
        }
        Arrays.sort(sorted, (a, b) -> group.getFormat(b).bitrate - group.getFormat(a).bitrate);
        this.tracks = new int[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            this.tracks[i] = sorted[i];
        }
    }

    @Override
    public final Format getFormat(int index) {
        return group.getFormat(tracks[index]);
    }

    @Override
    public final Format getSelectedFormat() {
        return getFormat(getSelectedIndex());
    }
}
