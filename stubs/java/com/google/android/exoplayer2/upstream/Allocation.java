package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.7's Allocation: one block of an Allocator's memory (the stand-in only counts
 * blocks, so it holds no bytes).
 */
public final class Allocation {
}
