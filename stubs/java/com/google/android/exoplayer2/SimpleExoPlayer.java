/*
 * No media is decoded or drawn, and there is no repeat mode, shuffle mode or playback speed:
 * onRepeatModeChanged, onShuffleModeEnabledChanged and onPlaybackParametersChanged are never
 * called here, unlike in ExoPlayer.
 */
package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.7's SimpleExoPlayer. It decodes nothing: a loading thread prepares the media source
 * (playlist or sniffed stream) and loads its chunks through the source's data source factory while the
 * LoadControl asks for more; the playback position follows the looper's clock (SystemClock.uptimeMillis) over
 * what has been loaded. The player moves through STATE_BUFFERING, STATE_READY and STATE_ENDED (IDLE after stop
 * or an error), selects tracks with its TrackSelector, tells the LoadControl, the bandwidth meter of the
 * selector's adaptive factory and the video debug listener, and calls its listeners on the looper it was
 * created on. A load failure reaches onPlayerError as an ExoPlaybackException whose cause is the load's
 * IOException.
 */

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.Allocation;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player, TrackSelector.InvalidationListener {

    private final Renderer[] renderers;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
    private VideoRendererEventListener videoDebugListener;
    private SurfaceView surfaceView;

    // Looper thread only.
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private boolean isLoading;
    private boolean rebuffering;
    private boolean videoEnabled;
    private boolean firstFrameRendered;
    private Format videoFormat;
    private MediaSource source;
    private Loader loader;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();

    // Shared with the loading thread, guarded by this.
    private long positionBaseMs;
    private long clockBaseMs;
    private boolean clockRunning;
    private long bufferedUntilMs;
    private int nextChunkIndex;
    private int seekGeneration;
    private final ArrayDeque<LoadedChunk> loadedChunks = new ArrayDeque<>();
    private volatile boolean tracksSelected;
    private volatile boolean loadedAll;

    protected SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.renderers = renderersFactory.createRenderers(handler);
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        trackSelector.init(this);
    }

    // Player

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        setClock(playWhenReady && playbackState == STATE_READY);
        final int state = playbackState;
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
        update();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Seeks within the loaded media, or reloads from the chunk holding the position. */
    @Override
    public void seekTo(long positionMs) {
        boolean seekable = source != null && tracksSelected && !timeline.isDynamic;
        synchronized (this) {
            // On a dynamic timeline the seek only moves the position, and loading goes on from the
            // next chunk with bufferedUntilMs kept, whereas ExoPlayer restarts loading at the
            // sought position within the live window.
            if (seekable && (positionMs < positionMs() || positionMs >= bufferedUntilMs)) {
                seekGeneration++;
                releaseAllocations(Long.MAX_VALUE);
                repositionTo(positionMs);
            }
            positionBaseMs = positionMs;
            clockBaseMs = SystemClock.uptimeMillis();
        }
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            setClock(false);
            rebuffering = false;
            setState(STATE_BUFFERING);
        }
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                // Both callbacks are posted together; ExoPlayer calls onPositionDiscontinuity from
                // within seekTo and onSeekProcessed only after its playback thread has handled the
                // seek.
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
                listener.onSeekProcessed();
            }
        });
        update();
    }

    @Override
    public void stop() {
        stopInternal();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stopInternal();
        loadControl.onReleased();
        released = true;
        handler.removeCallbacks(updater);
    }

    @Override
    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    @Override
    public long getDuration() {
        return timeline.windowDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        return positionMs();
    }

    // ExoPlayer

    /** Prepares from the start of the source: a load of it begins on a new thread. */
    public void prepare(MediaSource mediaSource) {
        stopInternal();
        Loader newLoader = new Loader(mediaSource);
        source = mediaSource;
        loader = newLoader;
        timeline = Timeline.EMPTY;
        trackGroups = TrackGroupArray.EMPTY;
        loadedAll = false;
        synchronized (this) {
            positionBaseMs = 0;
            bufferedUntilMs = 0;
            nextChunkIndex = 0;
        }
        loadControl.onPrepared();
        setState(STATE_BUFFERING);
        newLoader.start();
    }

    // SimpleExoPlayer

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // The surface is only kept, to decide whether onRenderedFirstFrame is sent, and nothing is
        // drawn on it; ExoPlayer hands it to its video renderer.
        this.surfaceView = surfaceView;
    }

    public void clearVideoSurface() {
        this.surfaceView = null;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        this.videoDebugListener = listener;
    }

    // TrackSelector.InvalidationListener

    @Override
    public void onTrackSelectionsInvalidated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tracksSelected && !released) {
                    selectTracks();
                }
            }
        });
    }

    // Internals

    private interface Event {
        void send(EventListener listener);
    }

    private static final class LoadedChunk {
        final long endMs;
        final List<Allocation> allocations;

        LoadedChunk(long endMs, List<Allocation> allocations) {
            this.endMs = endMs;
            this.allocations = allocations;
        }
    }

    /** Listener calls are posted to the player's looper and dropped once the player is released. */
    private void notifyListeners(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    for (EventListener listener : listeners) {
                        event.send(listener);
                    }
                }
            }
        });
    }

    private void setState(final int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        final boolean whenReady = playWhenReady;
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                listener.onPlayerStateChanged(whenReady, state);
            }
        });
    }

    private void setLoading(final boolean loading) {
        if (isLoading == loading) {
            return;
        }
        isLoading = loading;
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                listener.onLoadingChanged(loading);
            }
        });
    }

    private synchronized long positionMs() {
        long position = positionBaseMs + (clockRunning ? SystemClock.uptimeMillis() - clockBaseMs : 0);
        return clockRunning ? Math.min(position, bufferedUntilMs) : position;
    }

    private synchronized void setClock(boolean running) {
        positionBaseMs = positionMs();
        clockBaseMs = SystemClock.uptimeMillis();
        clockRunning = running;
    }

    /** Makes the chunk holding the position the next to load (VOD only: its chunks are all known). */
    private synchronized void repositionTo(long positionMs) {
        try {
            int index = 0;
            MediaSource.Chunk chunk;
            while ((chunk = source.getChunk(index)) != null && chunk.startMs + chunk.durationMs <= positionMs) {
                index++;
            }
            nextChunkIndex = index;
            bufferedUntilMs = chunk != null ? chunk.startMs : positionMs;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void releaseAllocations(long playedUntilMs) {
        Allocator allocator = loadControl.getAllocator();
        while (!loadedChunks.isEmpty() && loadedChunks.peekFirst().endMs <= playedUntilMs) {
            for (Allocation allocation : loadedChunks.pollFirst().allocations) {
                allocator.release(allocation);
            }
        }
    }

    private void stopInternal() {
        if (loader != null) {
            loader.canceled = true;
            loader.interrupt();
            loader = null;
            loadControl.onStopped();
        }
        source = null;
        tracksSelected = false;
        setClock(false);
        releaseAllocations(Long.MAX_VALUE);
        handler.removeCallbacks(updater);
        setLoading(false);
    }

    private void onSourcePrepared(Loader preparedLoader) {
        if (preparedLoader != loader || released) {
            return;
        }
        timeline = source.getTimeline();
        trackGroups = source.getTrackGroups();
        if (!timeline.isDynamic) {
            repositionTo(positionMs());
        }
        final Timeline newTimeline = timeline;
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                // The manifest is always null in this stub; ExoPlayer passes the source's
                // manifest, such as an HlsManifest for HLS.
                listener.onTimelineChanged(newTimeline, null);
            }
        });
        selectTracks();
        tracksSelected = true;
        update();
    }

    private void selectTracks() {
        try {
            trackSelections = trackSelector.selectTracks(renderers, trackGroups);
        } catch (ExoPlaybackException e) {
            onError(e);
            return;
        }
        loadControl.onTracksSelected(renderers, trackGroups, trackSelections);
        final TrackGroupArray groups = trackGroups;
        final TrackSelectionArray selections = trackSelections;
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                listener.onTracksChanged(groups, selections);
            }
        });
        for (int i = 0; i < renderers.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (renderers[i].getTrackType() == C.TRACK_TYPE_VIDEO && selection != null) {
                final Format format = selection.getSelectedFormat();
                final VideoRendererEventListener debugListener = videoDebugListener;
                // onVideoDisabled is never sent, neither on a new selection nor on stop or
                // release, while ExoPlayer sends it whenever its video renderer is disabled.
                final boolean enable = !videoEnabled;
                videoEnabled = true;
                if (format != videoFormat && debugListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (enable) {
                                debugListener.onVideoEnabled(new DecoderCounters());
                                // A fixed decoder name and an initialization time of zero are
                                // reported; ExoPlayer's renderer gives its decoder's name and how
                                // long that decoder took to set up.
                                debugListener.onVideoDecoderInitialized("stand-in", SystemClock.elapsedRealtime(), 0);
                            }
                            debugListener.onVideoInputFormatChanged(format);
                            if (format.width != Format.NO_VALUE) {
                                // Rotation 0 and pixel ratio 1 are fixed, and the size comes from
                                // the selected format rather than from decoded frames as in
                                // ExoPlayer; a format without a width reports no size at all.
                                debugListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                            }
                        }
                    });
                }
                videoFormat = format;
            }
        }
    }

    /** Moves between the states from what is loaded and where playback is; runs on the looper. */
    private void update() {
        handler.removeCallbacks(updater);
        if (released || source == null) {
            return;
        }
        long position = positionMs();
        long bufferedUntil;
        synchronized (this) {
            bufferedUntil = bufferedUntilMs;
        }
        releaseAllocations(position);
        if (playbackState == STATE_READY && position >= bufferedUntil) {
            setClock(false);
            rebuffering = !loadedAll;
            setState(loadedAll ? STATE_ENDED : STATE_BUFFERING);
        } else if (playbackState == STATE_BUFFERING && tracksSelected) {
            if (position >= bufferedUntil && loadedAll) {
                setState(STATE_ENDED);
            } else if (position < bufferedUntil
                    && (loadedAll || loadControl.shouldStartPlayback(Math.min(bufferedUntil - position, Long.MAX_VALUE / 1000) * 1000, rebuffering))) {
                rebuffering = false;
                setState(STATE_READY);
                setClock(playWhenReady);
                final VideoRendererEventListener debugListener = videoDebugListener;
                // Sent once per player, on the first move to READY while a surface and a debug
                // listener are set, though nothing is drawn; ExoPlayer sends it when its video
                // renderer outputs its first frame to the surface.
                if (!firstFrameRendered && debugListener != null && surfaceView != null) {
                    firstFrameRendered = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            debugListener.onRenderedFirstFrame(surfaceView.getHolder().getSurface());
                        }
                    });
                }
            }
        }
        if (playbackState == STATE_READY && playWhenReady && bufferedUntil != Long.MAX_VALUE) {
            handler.postDelayed(updater, Math.max(0, bufferedUntil - position));
        }
    }

    private void onError(ExoPlaybackException error) {
        final ExoPlaybackException exception = error;
        notifyListeners(new Event() {
            @Override
            public void send(EventListener listener) {
                listener.onPlayerError(exception);
            }
        });
        stopInternal();
        setState(STATE_IDLE);
    }

    @SuppressWarnings("unchecked")
    private TransferListener<? super DataSource> bandwidthMeterListener() {
        Object meter = trackSelector instanceof DefaultTrackSelector ? ((DefaultTrackSelector) trackSelector).getBandwidthMeter() : null;
        return meter instanceof TransferListener ? (TransferListener<Object>) meter : null;
    }

    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    /** Prepares the source, then loads its chunks in order while the LoadControl wants more. */
    private final class Loader extends Thread {
        private final MediaSource loaderSource;
        volatile boolean canceled;
        private boolean loading;

        Loader(MediaSource source) {
            super("ExoPlayer:Loader " + source.getUri());
            this.loaderSource = source;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                loaderSource.prepareSource(bandwidthMeterListener());
                post(new Runnable() {
                    @Override
                    public void run() {
                        onSourcePrepared(Loader.this);
                    }
                });
                while (!canceled && !tracksSelected) {
                    Thread.sleep(10);
                }
                while (!canceled) {
                    int index;
                    int generation;
                    long bufferedDurationUs;
                    synchronized (SimpleExoPlayer.this) {
                        index = nextChunkIndex;
                        generation = seekGeneration;
                        bufferedDurationUs = Math.min(bufferedUntilMs - positionMs(), Long.MAX_VALUE / 1000) * 1000;
                    }
                    if (!loadControl.shouldContinueLoading(bufferedDurationUs)) {
                        postLoading(false);
                        Thread.sleep(20);
                        continue;
                    }
                    MediaSource.Chunk chunk = loaderSource.getChunk(index);
                    if (chunk == null) {
                        if (!loaderSource.getTimeline().isDynamic) {
                            loadedAll = true;
                            postLoading(false);
                            post(NOTHING);
                            return;
                        }
                        continue;
                    }
                    postLoading(true);
                    long bytes = loaderSource.loadChunk(chunk);
                    Allocator allocator = loadControl.getAllocator();
                    synchronized (SimpleExoPlayer.this) {
                        if (canceled || generation != seekGeneration) {
                            continue;
                        }
                        List<Allocation> allocations = new ArrayList<>();
                        for (long allocated = 0; allocated < Math.max(1, bytes); allocated += allocator.getIndividualAllocationLength()) {
                            allocations.add(allocator.allocate());
                        }
                        long endMs = chunk.durationMs == C.TIME_UNSET ? Long.MAX_VALUE : chunk.startMs + chunk.durationMs;
                        loadedChunks.add(new LoadedChunk(endMs, allocations));
                        nextChunkIndex = index + 1;
                        bufferedUntilMs = endMs;
                    }
                    post(NOTHING);
                }
            } catch (final IOException e) {
                if (!canceled) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (loader == Loader.this && !released) {
                                onError(ExoPlaybackException.createForSource(e));
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // Stopped.
            }
        }

        private void postLoading(final boolean loading) {
            if (this.loading == loading) {
                return;
            }
            this.loading = loading;
            post(new Runnable() {
                @Override
                public void run() {
                    if (loader == Loader.this) {
                        setLoading(loading);
                    }
                }
            });
        }

        /** Runs the task on the player's looper, then updates the state there. */
        private void post(final Runnable task) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    if (loader == Loader.this) {
                        update();
                    }
                }
            });
        }
    }
}
