package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/*
 * Stand-in for ExoPlayer 2.7's AdaptiveTrackSelection: the highest-bitrate track that fits 75 % of the
 * bandwidth meter's estimate (800 kbit/s before there is one), else the lowest.
 */
public final class AdaptiveTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        /** Stand-in: the meter that the player also reports its loads to. */
        public BandwidthMeter getBandwidthMeter() {
            return bandwidthMeter;
        }

        @Override
        public AdaptiveTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        }
    }

    private final BandwidthMeter bandwidthMeter;

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public int getSelectedIndex() {
        // The choice is recomputed on every call here; ExoPlayer changes it only in
        // updateSelectedTrack, taking the buffered duration into account.
        long estimate = bandwidthMeter.getBitrateEstimate();
        long effectiveBitrate = (long) ((estimate == BandwidthMeter.NO_ESTIMATE ? 800000 : estimate) * 0.75f);
        for (int i = 0; i < length; i++) {
            if (getFormat(i).bitrate <= effectiveBitrate) {
                return i;
            }
        }
        return length - 1;
    }
}
