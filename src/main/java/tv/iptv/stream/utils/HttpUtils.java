/*
 * Builds the OkHttp client the screens use for their API calls, with a 15-second connect timeout
 * and a 30-second read timeout, and returns a new client on every call.
 */
package tv.iptv.stream.utils;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Each call builds its own client, so its worker threads are new ones: the callbacks that call
 * Looper.prepare() on them never find a looper left by an earlier call.
 */
public class HttpUtils {

    public static OkHttpClient createHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
