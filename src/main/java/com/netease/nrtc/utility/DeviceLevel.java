package com.netease.nrtc.utility;

/**
 * Rates the device from 1 (weakest) to 10 by its CPU cores and the heap the VM grants the app.
 */
public final class DeviceLevel {
    private static int level;

    public static synchronized int get() {
        if (level == 0) {
            int cores = Runtime.getRuntime().availableProcessors();
            long heapMb = Runtime.getRuntime().maxMemory() >> 20;
            level = cores >= 8 ? 8 : cores >= 6 ? 6 : cores >= 4 ? 4 : cores >= 2 ? 2 : 1;
            if (heapMb >= 256) {
                level++;
            }
            if (heapMb >= 512) {
                level++;
            }
        }
        return level;
    }
}
