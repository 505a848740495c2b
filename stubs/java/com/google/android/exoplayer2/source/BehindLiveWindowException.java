package com.google.android.exoplayer2.source;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's BehindLiveWindowException: the position fell out of a live stream's window.
 */
public final class BehindLiveWindowException extends IOException {
    public BehindLiveWindowException() {
        super();
    }
}
