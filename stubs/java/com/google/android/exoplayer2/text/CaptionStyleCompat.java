package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

/*
 * Stand-in for ExoPlayer 2.7's CaptionStyleCompat: how subtitles are drawn. The stand-in draws no cues, so it
 * keeps none of the values.
 */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
    }
}
