package com.netease.nrtc.utility;

public final class RotationUtils {
    /** A Surface.ROTATION_* index (0..3) in degrees; any other value is 0. */
    public static int toDegrees(int rotation) {
        return rotation >= 0 && rotation <= 3 ? rotation * 90 : 0;
    }
}
