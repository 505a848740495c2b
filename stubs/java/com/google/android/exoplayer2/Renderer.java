package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.7's Renderer. The stand-in's renderers decode nothing: each only states its track
 * type and which formats it takes.
 */
public interface Renderer extends RendererCapabilities {
}
