package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.7's Allocation: one block of an Allocator's memory.
 */
public final class Allocation {
    public final byte[] data;
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
