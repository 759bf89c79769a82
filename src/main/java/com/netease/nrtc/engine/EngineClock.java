package com.netease.nrtc.engine;

/**
 * Engine time base: elapsedRealtime when the engine was created.
 */
public final class EngineClock {
    /**
     * Static, shared by every engine in the process; 0 until assigned.
     */
    public static long startTime;
}
