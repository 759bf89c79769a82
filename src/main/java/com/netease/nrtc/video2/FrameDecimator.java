package com.netease.nrtc.video2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State for dropping captured frames down to a target rate: the arrival times (newest in slot 0),
 * the incoming rate measured from them, and the counters of the drop pattern.
 */
public class FrameDecimator {
    private static final long HISTORY_WINDOW_MS = 2000L;
    public final long[] incomingFrameTimes = new long[90];
    public float incomingFrameRate;
    public final AtomicInteger targetFrameRate = new AtomicInteger(30);
    public int overshootModifier;
    public int dropCount;
    public int keepCount;

    public void setTargetFrameRate(int fps) {
        targetFrameRate.set(fps);
    }

    /**
     * Frames per second over the history before slot 0 that is at most two seconds older than
     * nowMs, e.g. 10 earlier frames over the last 330 ms give 30.3. No history gives 0.
     */
    public void processIncomingFrameRate(long nowMs) {
        int n = 1;
        while (n < incomingFrameTimes.length && incomingFrameTimes[n] > 0L
                && nowMs - incomingFrameTimes[n] <= HISTORY_WINDOW_MS) {
            n++;
        }
        int frames = n - 1;
        if (frames == 0) {
            incomingFrameRate = 0.0F;
            return;
        }
        long span = nowMs - incomingFrameTimes[n - 1];
        incomingFrameRate = span > 0L ? frames * 1000.0F / span : 1.0F;
    }
}
