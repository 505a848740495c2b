package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Part of the ExoPlayer stand-in: what the HLS and progressive sources share (loading through the data source
 * factory they were given).
 */
public abstract class BaseMediaSource implements MediaSource {
    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;
    protected TransferListener<? super DataSource> transferListener;
    /** The URI of the latest load after redirects: relative playlist lines resolve against it. */
    protected Uri lastLoadedUri;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long loadChunk(Chunk chunk) throws IOException {
        // ExoPlayer loads chunks through media periods and extractors; here the chunk's bytes are
        // only buffered whole in memory and counted.
        return load(chunk.uri, Integer.MAX_VALUE).length;
    }

    /** Reads at most maxBytes of the resource. */
    protected byte[] load(Uri uri, int maxBytes) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        DataSpec dataSpec = new DataSpec(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(dataSpec);
            lastLoadedUri = dataSource.getUri();
            if (transferListener != null) {
                transferListener.onTransferStart(dataSource, dataSpec);
            }
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < maxBytes
                    && (read = dataSource.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
                if (transferListener != null) {
                    transferListener.onBytesTransferred(dataSource, read);
                }
            }
            if (transferListener != null) {
                transferListener.onTransferEnd(dataSource);
            }
        } finally {
            dataSource.close();
        }
        return out.toByteArray();
    }
}
