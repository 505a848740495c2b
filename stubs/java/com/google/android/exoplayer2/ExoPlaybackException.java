package com.google.android.exoplayer2;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's ExoPlaybackException. A load failure is reported with the IOException that
 * caused it as its cause (HttpDataSource.InvalidResponseCodeException, SocketTimeoutException,
 * UnrecognizedInputFormatException, ...).
 */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;
    public final int rendererIndex;

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, C.INDEX_UNSET);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, C.INDEX_UNSET);
    }
}
