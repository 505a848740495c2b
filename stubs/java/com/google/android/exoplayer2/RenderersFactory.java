package com.google.android.exoplayer2;

import android.os.Handler;

/*
 * Stand-in for ExoPlayer 2.7's RenderersFactory (the real one also takes the renderers' event listeners).
 */
public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler);
}
