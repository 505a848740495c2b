package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.7's BandwidthMeter.
 */
public interface BandwidthMeter {
    long NO_ESTIMATE = -1;

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    long getBitrateEstimate();
}
