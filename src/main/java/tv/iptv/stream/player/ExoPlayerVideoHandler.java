/*
 * Runs in-app playback through one shared ExoPlayer instance and keeps the playback statistics
 * that other code reads back. play() builds an HLS or progressive media source for a URI, replaces
 * any previous player with one from createPlayer(), binds it to the given view, and attaches
 * listeners. Those listeners set up subtitles, toggle the buffering spinner, save VOD progress on
 * seeks, and retry or stop on errors. The bandwidth meter, the video debug listener and
 * CustomLoadControl (through onBufferProgress) push bitrate, bytes, format, dropped frames and
 * buffer percentage into fields exposed by getters. trackSelector and trackSelectionHelper are
 * replaced on every createPlayer() call and are read by the listeners and by selectSubtitle().
 */
package tv.iptv.stream.player;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import tv.iptv.stream.R;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.net.SocketTimeoutException;

import okhttp3.Call;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.player.listener.BufferListener;
import tv.iptv.stream.player.listener.PlayerListener;
import tv.iptv.stream.splash.SplashActivity;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.vod.VodUtil;

public class ExoPlayerVideoHandler implements BufferListener {

    /**
     * Single shared instance, created lazily by getInstance(); callbacks reach the shared state
     * through it rather than through captured references.
     */
    private static ExoPlayerVideoHandler instance = null;
    /**
     * URI the current player was built for; play() compares the incoming URI against it to decide
     * whether to rebuild.
     */
    private Uri uri;
    private PlayerListener playerListener;
    /**
     * Created when the class loads, so it is bound to the Looper of the thread that loads it; it
     * is passed to the bandwidth meter, the media sources and the load control.
     */
    private static Handler handler = new Handler();
    private SimpleExoPlayer player;
    private CustomDefaultTrackSelector trackSelector;
    /**
     * Latest bitrate estimate in bits per second from the bandwidth meter; each sample overwrites
     * it, and bytes likewise holds only the last sample's byte count.
     */
    private long bitrate;
    private long bytes;
    private TrackSelectionHelper trackSelectionHelper;
    /**
     * Cleared at the start of every play() call and set after the first onTracksChanged attempt,
     * so subtitle setup runs once per player even when it throws.
     */
    private boolean subtitlesInitialized;
    private UserManager userManager;
    private long droppedFrames;
    /**
     * Buffered duration as a percentage of the load control's max buffer, set by onBufferProgress
     * and not clamped.
     */
    private long bufferedPercentage;
    private Format format;

    /**
     * Private, so getInstance() is the only way to obtain the handler; the UserManager is built
     * from the context returned by SplashActivity.getAppContext().
     */
    private ExoPlayerVideoHandler() {
        userManager = new UserManager(SplashActivity.getAppContext());
    }

    /**
     * First call creates the instance; every later call returns the same object.
     */
    public static ExoPlayerVideoHandler getInstance() {
        if (instance == null) {
            instance = new ExoPlayerVideoHandler();
        }
        return instance;
    }

    /**
     * Builds the player pipeline: adaptive video selection driven by a bandwidth meter, the
     * audio-limiting track selector, a CustomLoadControl reporting buffer progress back here, and
     * renderers with extension decoders enabled. As a side effect it replaces trackSelector and
     * trackSelectionHelper, which must belong to the returned player for subtitle selection to
     * work.
     */
    public SimpleExoPlayer createPlayer(Context context) {
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(
                new DefaultBandwidthMeter(handler, new BandwidthMeter.EventListener() {
                    @Override
                    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                        // Each sample overwrites the stored values on the shared instance.
                        getInstance().setBitrate(bitrate);
                        getInstance().setBytes(bytes);
                    }
                }));
        trackSelector = new CustomDefaultTrackSelector(videoTrackSelectionFactory);
        trackSelectionHelper = new TrackSelectionHelper(trackSelector, videoTrackSelectionFactory);
        // No EventListener is given, so the load control skips its fill-ratio posts and only calls
        // onBufferProgress on this object.
        CustomLoadControl loadControl = new CustomLoadControl(null, handler, this);
        RenderersFactory renderersFactory = new DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        return ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public void onBufferProgress(long bufferedDurationUs, long maxBufferUs) {
        // Example with the default multiplier 4: maxBufferUs is 4 * 30000 ms = 120,000,000 us, so
        // 30 s buffered gives 100 * 0.25 = 25. Float division avoids truncating the ratio to 0;
        // the cast then drops any fraction.
        this.bufferedPercentage = (long) (100 * ((float) bufferedDurationUs / (float) maxBufferUs));
    }

    public void play(final Context context, final Uri uri, final SimpleExoPlayerView playerView, final boolean continuousPlay, final String vodId) {
        // A missing context, uri or view makes the call a no-op.
        if (context == null || uri == null || playerView == null) {
            return;
        }

        subtitlesInitialized = false;

        // Spinner and controller buttons are looked up by the player view layout ids; the
        // listeners below capture them.
        final ProgressBar progressBar = playerView.findViewById(R.id.exo_buffering);
        PlaybackControlView controller = playerView.findViewById(R.id.exo_controller);
        final ImageButton subtitleSelectButton = controller.findViewById(R.id.exo_subtitles);
        final ImageButton settingsButton = controller.findViewById(R.id.exo_settings);
        // A new player is built only for a different URI or when none exists; calling again with
        // the same URI while a player is live leaves that player untouched.
        if (!uri.equals(this.uri) || player == null) {
            this.uri = uri;

            Call.Factory httpClient = HttpUtils.createHttpClient(null);
            OkHttpDataSourceFactory httpDataSourceFactory = new OkHttpDataSourceFactory(httpClient, Util.getUserAgent(context, "VaderStreams"), null);

            MediaSource videoSource;
            // The choice is by substring: any URL containing .m3u8 or timeshift uses
            // HlsMediaSource, and anything else goes through the extractor source with the default
            // extractors.
            if (uri.toString().contains(".m3u8") || uri.toString().contains("timeshift")) {
                Log.d("PLAYER", "Using HLS media source");
                videoSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                        .createMediaSource(uri, handler, null);
            } else {
                Log.d("PLAYER", "Using Extractor media source");
                videoSource = new ExtractorMediaSource.Factory(httpDataSourceFactory)
                        .setExtractorsFactory(new DefaultExtractorsFactory())
                        .createMediaSource(uri, handler, null);
            }

            // Frees the previous player's resources before createPlayer() replaces it in the
            // field.
            releasePlayer();
            player = createPlayer(context);
            player.prepare(videoSource);
            trackSelector.getCurrentMappedTrackInfo();
            player.clearVideoSurface();

            // Renders straight into the player view's surface view; the cast requires that the
            // view was configured with a SurfaceView.
            player.setVideoSurfaceView((SurfaceView) playerView.getVideoSurfaceView());
            // For VOD items, playback starts at the position stored for vodId.
            if (vodId != null) {
                long start = VodUtil.getPlaybackPosition(userManager, vodId);
                player.seekTo(start);
            }

            playerView.setPlayer(player);
            // Playback begins once CustomLoadControl.shouldStartPlayback reports enough buffered
            // media.
            player.setPlayWhenReady(true);

            player.setVideoDebugListener(new VideoRendererEventListener() {
                @Override
                public void onVideoEnabled(DecoderCounters counters) {

                }

                @Override
                public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

                }

                @Override
                public void onVideoInputFormatChanged(Format format) {
                    // Stores the latest video input format for getFormat().
                    getInstance().setFormat(format);
                }

                @Override
                public void onDroppedFrames(int count, long elapsedMs) {
                    // Adds each batch to the running total; play() does not reset it, so the total
                    // keeps growing across streams.
                    getInstance().setDroppedFrames(getInstance().getDroppedFrames() + count);
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onRenderedFirstFrame(Surface surface) {

                }

                @Override
                public void onVideoDisabled(DecoderCounters counters) {

                }
            });

            player.addListener(new Player.EventListener() {

                // Renderer indexes found on the first track change; they stay C.INDEX_UNSET when
                // no such renderer has tracks.
                int subtitleRendererIndex = C.INDEX_UNSET;
                int audioRendererIndex = C.INDEX_UNSET;

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    try {
                        if (!subtitlesInitialized) {
                            // Walks renderers by index and, among those with at least one track
                            // group, records the last audio and the last text renderer seen.
                            // Example: renderers [video, audio, text] that all have tracks give
                            // audio 1 and subtitle 2.
                            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                            for (int i = 0; i < trackInfo.length; i++) {
                                TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(i);
                                if (trackGroupArray.length != 0) {
                                    int trackType = player.getRendererType(i);
                                    switch (trackType) {
                                        case C.TRACK_TYPE_AUDIO:
                                            audioRendererIndex = i;
                                            break;
                                        case C.TRACK_TYPE_TEXT:
                                            subtitleRendererIndex = i;
                                            break;
                                    }
                                }
                            }

                            // The subtitle button appears only when a text renderer has tracks;
                            // captions are styled white on transparent with no edge.
                            if (subtitleRendererIndex != C.INDEX_UNSET) {
                                playerView.getSubtitleView().setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                                subtitleSelectButton.setVisibility(View.VISIBLE);
                                subtitleSelectButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click uses the renderer index captured here, and
                                        // context must be a VaderActivity for the cast to succeed.
                                        selectSubtitle((VaderActivity) context, subtitleRendererIndex);
                                    }
                                });
                            }

                            subtitlesInitialized = true;
                        }
                    } catch (Exception e) {
                        // Any failure is logged and still marks setup done, so it is not retried
                        // on later track changes.
                        Log.d("ExoPlayerVideoHandler", "Failed to initialize subtitles: " + e.getMessage());
                        subtitlesInitialized = true;
                    }
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.d("PLAYER", "IS LOADING>>>>> " + Boolean.toString(isLoading));
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Without continuous play, reaching the end closes the hosting activity;
                    // context is cast to VaderActivity.
                    if (!continuousPlay) {
                        if (playbackState == Player.STATE_ENDED) {
                            ((VaderActivity) context).finish();
                        }
                    }
                    // The spinner is visible only in STATE_BUFFERING and hidden in every other
                    // state.
                    progressBar.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                    Log.d("PLAYER", "Player state: " + playbackState);
                    Log.d("PLAYER", "Duration: " + player.getDuration());
                    Log.d("PLAYER", "Current Position: " + player.getCurrentPosition());
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // The listener is told first, for every error, before any recovery below.
                    if (playerListener != null) {
                        playerListener.onPlayerError(getInstance(), error);
                    }
                    // An error caused by NullPointerException ends handling here: no message, no
                    // retry and no stop.
                    if (error.getCause() instanceof NullPointerException) {
                        return;
                    }

                    if (error.getCause() instanceof SocketTimeoutException) {
                        // Socket timeouts and falling behind the live window restart the same
                        // request. releasePlayer() nulls the field, so the recursive play() always
                        // rebuilds the player and its listeners.
                        releasePlayer();
                        play(context, uri, playerView, continuousPlay, vodId);
                        Toast.makeText(context, "Could not connect to stream. Retrying...", Toast.LENGTH_SHORT).show();
                    } else if (error.getCause() instanceof BehindLiveWindowException) {
                        releasePlayer();
                        play(context, uri, playerView, continuousPlay, vodId);
                    } else if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                        // Bad HTTP status codes and unrecognized formats only show a message; the
                        // player is left as it is.
                        Toast.makeText(context, "It appears that this stream is down. Please try again later.", Toast.LENGTH_LONG).show();
                    } else if (error.getCause() instanceof UnrecognizedInputFormatException) {
                        Toast.makeText(context, "Sorry, the server returned a bad format and cannot play at this time.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Sorry, this stream can not be played at this time. Try again later.", Toast.LENGTH_LONG).show();
                        // Any other cause stops playback after the message.
                        stopPlayback();
                    }
                }

                @Override
                public void onSeekProcessed() {
                    // Progress is saved on every processed seek of a VOD item, but only when both
                    // duration and position are known and positive.
                    if (vodId != null && getDuration() > 0 && getPosition() > 0) {
                        VodUtil.saveProgress(userManager, vodId, getDuration(), getPosition());
                    }
                }
            });
        }
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public void selectSubtitle(VaderActivity activity, int rendererIndex) {
        // Uses the current player's mapped track info; rendererIndex must be the text renderer
        // index found in onTracksChanged.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        trackSelectionHelper.showSelectionDialog(activity, "Subtitle Selection", mappedTrackInfo, rendererIndex);
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public void onPause() {

    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the duration in ms, or -1 when there is no player or the duration is not positive.
     * ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative, so it maps to -1.
     */
    public long getDuration() {
        if (player != null) {
            long duration = player.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        return -1;
    }

    public void setDroppedFrames(long droppedFrames) {
        this.droppedFrames = droppedFrames;
    }

    /**
     * Same rule as getDuration(): position 0 at the very start also returns -1, which keeps
     * onSeekProcessed from saving progress there.
     */
    public long getPosition() {
        if (player != null) {
            long position = player.getCurrentPosition();
            if (position > 0) {
                return position;
            }
        }
        return -1;
    }

    /**
     * The field is nulled even when no player existed; this is what makes the next play() rebuild.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
        }
        player = null;
    }

    /**
     * Reports the play-when-ready flag, so it is also true while buffering; it is false after a
     * pause request or when no player exists.
     */
    public boolean isPlaying() {
        if (player != null) {
            return player.getPlayWhenReady();
        } else {
            return false;
        }
    }

    public void stopPlayback() {
        if (player != null) {
            // stop() followed by prepare(null) keeps the player instance; a NullPointerException
            // from prepare(null) is logged and swallowed. Because player stays set, a later play()
            // with the same URI does not rebuild it.
            player.stop();
            try {
                player.prepare(null);
            } catch (NullPointerException npe) {
                Log.e("PLAYER", "Player exception while stopping: ", npe);
            }
        }
    }

    public long getBitrate() {
        return this.bitrate;
    }

    public long getDroppedFrames() {
        return this.droppedFrames;
    }

    public Format getFormat() {
        return this.format;
    }

    public long getBufferedPercentage() {
        return this.bufferedPercentage;
    }

    /**
     * Flips play-when-ready to pause or resume; does nothing without a player.
     */
    public void togglePlayback() {
        if (player != null) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    /**
     * Keeps only the first audio renderer that received a track selection.
     */
    private class CustomDefaultTrackSelector extends DefaultTrackSelector {

        public CustomDefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
            super(trackSelectionFactory);
        }

        /**
         * Lets DefaultTrackSelector choose first, then walks renderers in index order and clears
         * the selection of every audio renderer after the first one that got a track. Example:
         * renderers [video, audioA, audioB] with both audio selected become [video, audioA, null].
         */
        @Override
        protected TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray[] rendererTrackGroupArrays, int[][][] rendererFormatSupport) throws ExoPlaybackException {
            int rendererCount = rendererCapabilities.length;
            getParameters();
            TrackSelection[] trackSelections = super.selectTracks(rendererCapabilities, rendererTrackGroupArrays, rendererFormatSupport);
            boolean setAudio = false;
            for (int i = 0; i < rendererCount; i++) {
                if (rendererCapabilities[i].getTrackType() == C.TRACK_TYPE_AUDIO) {
                    if (trackSelections[i] != null) {
                        if (setAudio) {
                            trackSelections[i] = null;
                        } else {
                            setAudio = true;
                        }
                    }
                }
            }
            return trackSelections;
        }
    }
}
