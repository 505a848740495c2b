package tv.iptv.stream.player;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.PriorityTaskManager;
import com.google.android.exoplayer2.util.Util;

import tv.iptv.stream.player.listener.BufferListener;

/**
 * Load control with three bands set by the scaled min and max buffer durations. Below the min it
 * always loads and above the max it never does. In between it loads only until the allocator holds
 * targetBufferBytes. On each check it also reports progress to whichever listeners are non-null.
 */
public final class CustomLoadControl implements LoadControl {

    /**
     * Factor applied to the min and max buffer durations and to the target buffer size of video renderers.
     */
    public static int bufferMultiplier = 4;

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long minPlaybackUs;
    private final long minRebufferUs;
    private final PriorityTaskManager priorityTaskManager;

    private boolean isBuffering;

    private Handler handler;
    private EventListener eventListener;
    private BufferListener bufferListener;
    private int targetBufferBytes;

    /**
     * Constructs a new instance with a new allocator and the default buffer durations.
     */
    public CustomLoadControl() {
        this(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
    }

    /**
     * Constructs a new instance with the default buffer durations.
     *
     * @param allocator The {@link DefaultAllocator} used by the loader.
     */
    public CustomLoadControl(DefaultAllocator allocator) {
        // Defaults are 15 s min and 30 s max before scaling, which is 60 s and 120 s at multiplier
        // 4. Starting or resuming needs 2.5 s, which is never scaled.
        this(allocator, 15000, 30000, 2500L, 2500L);
    }

    /**
     * Constructs a new instance.
     *
     * @param allocator The {@link DefaultAllocator} used by the loader.
     * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
     *     buffered at all times, in milliseconds, before scaling by {@link #bufferMultiplier}.
     * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
     *     milliseconds, before scaling by {@link #bufferMultiplier}.
     * @param bufferForPlaybackMs The duration of media that must be buffered for playback to start
     *     or resume following a user action such as a seek, in milliseconds.
     * @param bufferForPlaybackAfterRebufferMs The default duration of media that must be buffered for
     *     playback to resume after a rebuffer, in milliseconds. A rebuffer is defined to be caused by
     *     buffer depletion rather than a user action.
     */
    public CustomLoadControl(DefaultAllocator allocator,
                             int minBufferMs, int maxBufferMs, long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        this(allocator, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, null);
    }

    /**
     * Constructs a new instance.
     *
     * @param allocator The {@link DefaultAllocator} used by the loader.
     * @param bufferForPlaybackMs The duration of media that must be buffered for playback to start
     *     or resume following a user action such as a seek, in milliseconds.
     * @param bufferForPlaybackAfterRebufferMs The default duration of media that must be buffered for
     *     playback to resume after a rebuffer, in milliseconds. A rebuffer is defined to be caused by
     *     buffer depletion rather than a user action.
     * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
     *     buffered at all times, in milliseconds, before scaling by {@link #bufferMultiplier}.
     * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
     *     milliseconds, before scaling by {@link #bufferMultiplier}.
     * @param priorityTaskManager If not null, registers itself as a task with priority
     *     {@link C#PRIORITY_PLAYBACK} during loading periods, and unregisters itself during draining
     *     periods.
     */
    public CustomLoadControl(DefaultAllocator allocator,
                             int minBufferMs,
                             int maxBufferMs,
                             long bufferForPlaybackMs,
                             long bufferForPlaybackAfterRebufferMs,
                             PriorityTaskManager priorityTaskManager) {
        this.allocator = allocator;
        // bufferMultiplier is read only here, so changing it affects only instances built
        // afterwards. The multiplier-times-ms product is int arithmetic before widening by 1000L:
        // 4 * 15000 = 60000 ms, giving 60,000,000 us.
        this.minBufferUs = bufferMultiplier * minBufferMs * 1000L;
        this.maxBufferUs = bufferMultiplier * maxBufferMs * 1000L;
        this.minPlaybackUs = bufferForPlaybackMs * 1000L;
        this.minRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        this.priorityTaskManager = priorityTaskManager;
    }

    /**
     * Default allocator and durations with no priority task manager. Either listener may be null,
     * since each is checked before use.
     */
    public CustomLoadControl(EventListener eventListener, Handler handler, BufferListener bufferListener) {
        this(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
        this.eventListener = eventListener;
        this.handler = handler;
        this.bufferListener = bufferListener;
    }

    private void reset(boolean releaseAllocator) {
        targetBufferBytes = 0;
        // Removal depends on isBuffering, which is true only while the priority is registered, so
        // reset never removes without a prior add.
        if (priorityTaskManager != null && isBuffering) {
            priorityTaskManager.remove(C.PRIORITY_PLAYBACK);
        }
        isBuffering = false;
        // Stop and release free allocator memory. Prepare keeps it.
        if (releaseAllocator) {
            allocator.reset();
        }
    }

    // 0: above max buffer, 2: below min buffer, 1: in between
    private int getBufferState(long bufferedDurationUs) {
        return bufferedDurationUs > maxBufferUs ? 0 : (bufferedDurationUs < minBufferUs ? 2 : 1);
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Recomputed from zero on every selection. The multiplier applies to the running total at
        // the moment a video renderer is reached, not to the video share alone. For renderers
        // [video, audio] the target is 4V + A; for [audio, video] it is 4(A + V). Renderer and
        // selection indices must line up.
        targetBufferBytes = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections.get(i) != null) {
                targetBufferBytes += Util.getDefaultBufferSize(renderers[i].getTrackType());
                if (renderers[i].getTrackType() == C.TRACK_TYPE_VIDEO) {
                    targetBufferBytes *= bufferMultiplier;
                }
            }
        }
        allocator.setTargetBufferSize(targetBufferBytes);
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        int bufferTimeState = getBufferState(bufferedDurationUs);
        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferBytes;
        boolean wasBuffering = isBuffering;
        // In the middle band a target of 0, as before any track selection or after reset, counts
        // as reached, so loading stops there until tracks are selected.
        isBuffering = bufferTimeState == 2 || (bufferTimeState == 1 && !targetBufferSizeReached);
        // The task manager is touched only when the state flips, so every add is paired with
        // exactly one remove.
        if (priorityTaskManager != null && isBuffering != wasBuffering) {
            if (isBuffering) {
                priorityTaskManager.add(C.PRIORITY_PLAYBACK);
            } else {
                priorityTaskManager.remove(C.PRIORITY_PLAYBACK);
            }
        }

        if (eventListener != null && handler != null) {
            // Posted to the handler's thread, where the ratio is read at run time rather than post
            // time. Float division by a zero target yields Infinity or NaN instead of throwing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBufferFillChanged((float) (allocator.getTotalBytesAllocated()) / (float) (targetBufferBytes));
                }
            });
        }

        if (bufferListener != null){
            // The denominator passed is the scaled maximum, not the playback threshold.
            bufferListener.onBufferProgress(bufferedDurationUs, maxBufferUs);
        }

        return isBuffering;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        long minBufferDurationUs = rebuffering ? minRebufferUs : minPlaybackUs;
        // A non-positive threshold starts playback immediately, whatever is buffered.
        return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    /**
     * The value is allocated bytes over target bytes, so 1.0 means the byte target is met. It is
     * neither a percentage nor a duration.
     */
    public interface EventListener {
        void onBufferFillChanged(float fillRatio);
    }
}
