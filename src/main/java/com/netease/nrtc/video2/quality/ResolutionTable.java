package com.netease.nrtc.video2.quality;

import android.util.SparseArray;

/**
 * Fixed list of resolutions indexed 1 to 11, smallest first.
 */
public final class ResolutionTable {
    static SparseArray resolutionTable;

    // Out-of-range indices fall back to entry 4 (352x288).
    public static Resolution getResolution(int index) {
        // Built lazily on first lookup; synchronized init makes it build once under concurrent
        // calls.
        initResolutionTable();
        return index > 0 && index <= 11 ? (Resolution) resolutionTable.get(index) : (Resolution) resolutionTable.get(4);
    }

    private static synchronized void initResolutionTable() {
        if (resolutionTable == null) {
            resolutionTable = new SparseArray();
            resolutionTable.put(1, new Resolution(176, 144));
            resolutionTable.put(2, new Resolution(240, 160));
            resolutionTable.put(3, new Resolution(320, 240));
            resolutionTable.put(4, new Resolution(352, 288));
            resolutionTable.put(5, new Resolution(480, 320));
            resolutionTable.put(6, new Resolution(640, 480));
            resolutionTable.put(7, new Resolution(720, 480));
            resolutionTable.put(8, new Resolution(800, 480));
            resolutionTable.put(9, new Resolution(960, 720));
            resolutionTable.put(10, new Resolution(1280, 720));
            resolutionTable.put(11, new Resolution(1920, 1080));
        }

    }
}
