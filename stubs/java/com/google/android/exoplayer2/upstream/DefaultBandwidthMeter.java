package com.google.android.exoplayer2.upstream;

import android.os.Handler;

/*
 * Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter: times each transfer it hears of and posts a sample
 * (elapsed ms, bytes, bits per second) to its listener on the given handler. The estimate is the latest sample.
 * Transfers are timed with the wall clock (they happen in real time, whatever clock the player's looper runs on).
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    private final Handler eventHandler;
    private final EventListener eventListener;
    private long bitrateEstimate = NO_ESTIMATE;
    private long transferStartMs;
    private long transferBytes;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        // Each start resets the count, so overlapping transfers mix; ExoPlayer's meter counts open
        // streams and times from the first.
        transferStartMs = System.nanoTime() / 1000000;
        transferBytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        transferBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        final int elapsedMs = (int) Math.max(1, System.nanoTime() / 1000000 - transferStartMs);
        final long bytes = transferBytes;
        final long bitrate = bytes * 8000 / elapsedMs;
        bitrateEstimate = bitrate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }
}
