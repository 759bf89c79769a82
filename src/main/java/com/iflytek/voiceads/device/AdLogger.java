/*
 * Static wrappers that pass tag and message straight to android.util.Log at info, debug, warning
 * or error level; the error level also logs the throwable.
 */
package com.iflytek.voiceads.device;

import android.util.Log;

/**
 * Logging of the ad SDK, through logcat.
 */
public class AdLogger {

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
