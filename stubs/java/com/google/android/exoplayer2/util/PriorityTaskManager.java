package com.google.android.exoplayer2.util;

import java.util.PriorityQueue;

/*
 * Stand-in for ExoPlayer 2.7's PriorityTaskManager: keeps the priorities of the tasks registered with it.
 */
public final class PriorityTaskManager {
    private final PriorityQueue<Integer> queue = new PriorityQueue<>();

    public synchronized void add(int priority) {
        queue.add(priority);
    }

    public synchronized void remove(int priority) {
        queue.remove(priority);
    }
}
