package com.netease.nrtc.base.thread;

/**
 * Checks that calls come from one thread: the one set in {@link #thread}, or else the first
 * caller.
 */
public final class ThreadChecker {
    /**
     * Public; null until the first check takes the calling thread.
     */
    public Thread thread;

    /** Throws IllegalStateException when called from another thread. */
    public synchronized void checkIsOnValidThread() {
        if (thread == null) {
            // The first caller becomes the owner; only assigning thread changes it.
            thread = Thread.currentThread();
        } else if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread: " + Thread.currentThread().getName());
        }
    }
}
