package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.7's Allocator: the memory that holds loaded media until it is played.
 */
public interface Allocator {
    Allocation allocate();

    void release(Allocation allocation);

    int getTotalBytesAllocated();

    int getIndividualAllocationLength();
}
