package com.netease.nrtc.utility;

/**
 * Stand-in for the native engine library's build version: the native build that goes with this
 * Java build reports version code 1011, which RtcEngineImpl checks against IRtcEngine.versionCode().
 */
public final class NativeVersion {
    private static final int BUILD_VERSION_CODE = 1011;

    public static int buildVersionCode() {
        return BUILD_VERSION_CODE;
    }
}
