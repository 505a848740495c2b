package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/*
 * Stand-in for ExoPlayer 2.7's PlaybackControlView: the controls over the video (the buttons are its children
 * in the player view's layout). show() makes it visible and hides it again after the show timeout (5 s).
 */
public class PlaybackControlView extends FrameLayout {
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    public static final int DEFAULT_REWIND_MS = 5000;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private SimpleExoPlayer player;
    private int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
    private int rewindMs = DEFAULT_REWIND_MS;

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    /**
     * Stored only; ExoPlayer's control view seeks by this step from its fast-forward button.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
    }

    public void setRewindIncrementMs(int rewindMs) {
        this.rewindMs = rewindMs;
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(hideAction);
        postDelayed(hideAction, DEFAULT_SHOW_TIMEOUT_MS);
    }

    public void hide() {
        setVisibility(GONE);
        removeCallbacks(hideAction);
    }
}
