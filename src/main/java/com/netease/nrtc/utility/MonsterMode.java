package com.netease.nrtc.utility;

import android.os.Build;

import com.netease.nrtc.base.ApiLevel;

/**
 * A high-performance mode for strong devices. While it is on, a supported device gets features
 * 5 (keep the hardware codec type), 6 (encode raw frames) and 7 (preview through the system
 * surface).
 */
public final class MonsterMode {
    private static final long FEATURES = (1L << 5) | (1L << 6) | (1L << 7);
    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** API 21 or later and device level 8 or more. */
    public static boolean isSupported() {
        return ApiLevel.atLeast(Build.VERSION_CODES.LOLLIPOP) && DeviceLevel.get() >= 8;
    }

    public static boolean hasFeature(long feature) {
        return enabled && isSupported() && feature >= 0 && feature < 64 && (FEATURES & (1L << feature)) != 0;
    }
}
