package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's MediaSource. The real interface hands out media periods that extract samples;
 * this one only describes the stream: the player calls these on its loading thread to read the playlist (or
 * the stream's first bytes), learn its tracks and timeline, and load its chunks one by one. Nothing is decoded.
 */
public interface MediaSource {

    /** One piece of media to load: a segment of an HLS playlist, or a whole progressive stream. */
    final class Chunk {
        public final Uri uri;
        public final long startMs;
        /** C.TIME_UNSET when unknown (a progressive stream). */
        public final long durationMs;

        public Chunk(Uri uri, long startMs, long durationMs) {
            this.uri = uri;
            this.startMs = startMs;
            this.durationMs = durationMs;
        }
    }

    Uri getUri();

    /** Reads the playlist or sniffs the stream. Every load is also reported to transferListener (may be null). */
    void prepareSource(TransferListener<? super DataSource> transferListener) throws IOException;

    TrackGroupArray getTrackGroups();

    Timeline getTimeline();

    /** The index-th chunk, or null when there is none (yet): a live source first reloads its playlist. */
    Chunk getChunk(int index) throws IOException;

    /** Loads the chunk; returns the number of bytes read. */
    long loadChunk(Chunk chunk) throws IOException;
}
