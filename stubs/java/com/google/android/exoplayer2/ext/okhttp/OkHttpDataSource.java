package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/*
 * Stand-in for ExoPlayer 2.7's OkHttpDataSource. A status outside 2xx throws
 * HttpDataSource.InvalidResponseCodeException; other failures (SocketTimeoutException, ...) are thrown as
 * OkHttp raises them.
 */
public class OkHttpDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private Response response;
    private InputStream responseByteStream;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, TransferListener<? super DataSource> listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Only the URI of dataSpec is used: its position, length and post body are ignored, so the
        // whole resource is fetched by GET, whereas ExoPlayer's OkHttpDataSource sends a Range
        // header and a POST when the spec asks for them.
        Request request = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", userAgent).build();
        response = callFactory.newCall(request).execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            response = null;
            throw new InvalidResponseCodeException(code);
        }
        responseByteStream = response.body().byteStream();
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = responseByteStream.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            responseByteStream = null;
            if (listener != null) {
                listener.onTransferEnd(this);
            }
        }
    }
}
