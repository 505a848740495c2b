package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Random;

/*
 * Stand-in for ExoPlayer 2.7's RandomTrackSelection: one of its tracks at random.
 */
public final class RandomTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public RandomTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new RandomTrackSelection(group, tracks);
        }
    }

    private final int selectedIndex;

    public RandomTrackSelection(TrackGroup group, int... tracks) {
        super(group, tracks);
        // Fixed for this stub's lifetime; ExoPlayer's version picks again on each
        // updateSelectedTrack.
        selectedIndex = new Random().nextInt(length);
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
