package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.7's ExtractorMediaSource (a progressive stream). Preparing reads the first bytes and
 * throws UnrecognizedInputFormatException when no extractor recognises them; a readable stream reports one
 * video and one audio track and is loaded as one chunk of unknown duration.
 */
public final class ExtractorMediaSource extends BaseMediaSource {

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        /**
         * The handler and listener are ignored here; ExoPlayer registers the listener for load
         * events when both are given.
         */
        public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler, MediaSourceEventListener eventListener) {
            return new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory);
        }
    }

    private final ExtractorsFactory extractorsFactory;
    private TrackGroupArray trackGroups;

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        super(uri, dataSourceFactory);
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public void prepareSource(TransferListener<? super DataSource> transferListener) throws IOException {
        this.transferListener = transferListener;
        if (!extractorsFactory.sniff(load(uri, 4096))) {
            throw new UnrecognizedInputFormatException("None of the available extractors could read the stream.");
        }
        // The tracks are fixed to H.264 and AAC whatever the container holds; ExoPlayer reports
        // the tracks its extractor finds in the stream.
        trackGroups = new TrackGroupArray(
                new TrackGroup(Format.createVideoContainerFormat("1", MimeTypes.VIDEO_H264, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0)),
                new TrackGroup(Format.createAudioContainerFormat("2", MimeTypes.AUDIO_AAC, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0, null)));
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public Timeline getTimeline() {
        return new Timeline(C.TIME_UNSET, false);
    }

    @Override
    public Chunk getChunk(int index) {
        return index == 0 ? new Chunk(uri, 0, C.TIME_UNSET) : null;
    }
}
