package com.google.android.exoplayer2.drm;

/*
 * Stand-in for ExoPlayer 2.7's DrmSessionManager: only the type, which DefaultRenderersFactory takes (the app
 * passes null; the stand-in plays no protected content).
 */
public interface DrmSessionManager<T> {
}
