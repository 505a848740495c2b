package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.7's PlaybackParameters (speed and pitch): only the type of the
 * listener's parameter. The stand-in always plays at normal speed, so it never reports a change.
 */
public final class PlaybackParameters {
}
