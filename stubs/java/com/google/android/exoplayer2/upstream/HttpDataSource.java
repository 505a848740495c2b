package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's HttpDataSource and its exception for an error status.
 */
public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    /** Thrown when the server answers with a status outside 2xx. */
    final class InvalidResponseCodeException extends IOException {
        public InvalidResponseCodeException(int responseCode) {
            // The code is only in the message; ExoPlayer's exception exposes a responseCode field.
            super("Response code: " + responseCode);
        }
    }
}
