package com.netease.nrtc.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public final class DebugUtils {
    /**
     * Reads the debuggable flag from the app's manifest.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True when the "nrtc" log tag is set to VERBOSE (adb shell setprop log.tag.nrtc VERBOSE). */
    public static boolean isVerboseLogEnabled(Context context) {
        // Log.isLoggable checks the level set for the tag, which defaults to INFO, so VERBOSE
        // stays off until set.
        return Log.isLoggable("nrtc", Log.VERBOSE);
    }
}
