/*
 * Only the cause is kept; ExoPlayer's createForSource also sets type to TYPE_SOURCE.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's ExoPlaybackException. A load failure is reported with the IOException that
 * caused it as its cause (HttpDataSource.InvalidResponseCodeException, SocketTimeoutException,
 * UnrecognizedInputFormatException, ...).
 */
public final class ExoPlaybackException extends Exception {
    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
