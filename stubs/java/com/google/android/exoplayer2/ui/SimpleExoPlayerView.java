package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.R;
import com.google.android.exoplayer2.SimpleExoPlayer;

/*
 * Stand-in for ExoPlayer 2.7's SimpleExoPlayerView: inflates R.layout.exo_simple_player_view (content frame,
 * artwork, buffering indicator, controller and the app's overlay), puts a SurfaceView and a SubtitleView in the
 * content frame, and hands the surface to the player it is given.
 */
public final class SimpleExoPlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final PlaybackControlView controller;
    private SimpleExoPlayer player;
    private boolean useController = true;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.exo_simple_player_view, this);
        contentFrame = findViewById(R.id.exo_content_frame);
        controller = findViewById(R.id.exo_controller);
        surfaceView = new SurfaceView(context);
        subtitleView = new SubtitleView(context);
        ViewGroup.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentFrame.addView(surfaceView, 0, params);
        contentFrame.addView(subtitleView, 1, params);
    }

    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.clearVideoSurface();
        }
        this.player = player;
        // Handed over even with controls off; ExoPlayer's view gives its controller the player
        // only while useController is true.
        controller.setPlayer(player);
        if (player != null) {
            // Only the surface is attached; ExoPlayer's view also listens for cues and video size,
            // which this stub never passes on.
            player.setVideoSurfaceView(surfaceView);
        }
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) {
            controller.hide();
        }
    }

    public void showController() {
        if (useController) {
            controller.show();
        }
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        controller.setFastForwardIncrementMs(fastForwardMs);
    }

    public void setRewindIncrementMs(int rewindMs) {
        controller.setRewindIncrementMs(rewindMs);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
