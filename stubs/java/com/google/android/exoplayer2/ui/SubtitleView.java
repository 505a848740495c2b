package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/*
 * Stand-in for ExoPlayer 2.7's SubtitleView. The stand-in decodes no cues, so a new style only redraws it.
 */
public final class SubtitleView extends View {
    public SubtitleView(Context context) {
        super(context);
    }

    public void setStyle(CaptionStyleCompat style) {
        invalidate();
    }
}
