package com.netease.nrtc.base.thread;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class ThreadUtils {
    /** Throws IllegalStateException unless called on the main looper thread. */
    public static void checkThread() {
        // Compares loopers, so a thread with no looper, or its own, fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on main thread: " + Thread.currentThread().getName());
        }
    }

    /** Waits for the latch; an interrupt is kept for the caller and the wait goes on. */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                // Keeps waiting; the interrupt is only recorded.
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restored after the wait, not inside the loop, where await would throw again at once.
            Thread.currentThread().interrupt();
        }
    }
}
