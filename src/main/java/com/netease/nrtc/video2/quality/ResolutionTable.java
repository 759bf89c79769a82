/*
 * Maps level indices 1 to 11 to fixed video resolutions, from 176x144 up to 1920x1080. The
 * SparseArray is built on the first lookup and reused afterwards.
 */
package com.netease.nrtc.video2.quality;

import android.util.SparseArray;

public final class ResolutionTable {
    /**
     * Null until the first getResolution call, and written only inside the synchronized
     * initializer.
     */
    static SparseArray resolutionTable;

    // Out-of-range indices fall back to entry 4 (352x288).
    public static VideoResolution getResolution(int index) {
        // Every call passes through the synchronized initializer, so the table is filled before
        // the read below.
        initResolutionTable();
        return index > 0 && index <= 11 ? (VideoResolution) resolutionTable.get(index) : (VideoResolution) resolutionTable.get(4);
    }

    private static synchronized void initResolutionTable() {
        // The null check inside the lock means the eleven puts run once, even when several threads
        // make the first call together.
        if (resolutionTable == null) {
            resolutionTable = new SparseArray();
            resolutionTable.put(1, new VideoResolution(176, 144));
            resolutionTable.put(2, new VideoResolution(240, 160));
            resolutionTable.put(3, new VideoResolution(320, 240));
            resolutionTable.put(4, new VideoResolution(352, 288));
            resolutionTable.put(5, new VideoResolution(480, 320));
            resolutionTable.put(6, new VideoResolution(640, 480));
            resolutionTable.put(7, new VideoResolution(720, 480));
            resolutionTable.put(8, new VideoResolution(800, 480));
            resolutionTable.put(9, new VideoResolution(960, 720));
            resolutionTable.put(10, new VideoResolution(1280, 720));
            resolutionTable.put(11, new VideoResolution(1920, 1080));
        }

    }
}
