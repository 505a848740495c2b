package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.7's DefaultAllocator: hands out blocks of a fixed length and counts those in use.
 * The player allocates blocks for each loaded chunk and releases them once it has been played.
 */
public final class DefaultAllocator implements Allocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private int allocatedCount;
    private int targetBufferSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    public synchronized void setTargetBufferSize(int targetBufferSize) {
        // Stored only; ExoPlayer's allocator trims its pool of free blocks when the target
        // shrinks, and this stub keeps no pool.
        this.targetBufferSize = targetBufferSize;
    }

    @Override
    public synchronized Allocation allocate() {
        allocatedCount++;
        return new Allocation();
    }

    @Override
    public synchronized void release(Allocation allocation) {
        allocatedCount--;
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
