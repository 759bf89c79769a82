/*
 * Whether the device's SDK_INT is at least the given level, inclusive.
 */
package com.netease.nrtc.base;

import android.os.Build;

public final class ApiLevel {
    public static boolean atLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }
}
