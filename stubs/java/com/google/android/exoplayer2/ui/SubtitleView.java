package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/*
 * Stand-in for ExoPlayer 2.7's SubtitleView. The stand-in decodes no cues, so it only keeps its style.
 */
public final class SubtitleView extends View {
    private CaptionStyleCompat style;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public CaptionStyleCompat getStyle() {
        return style;
    }
}
