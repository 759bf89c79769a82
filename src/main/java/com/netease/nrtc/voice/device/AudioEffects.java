package com.netease.nrtc.voice.device;

/**
 * Echo cancellation and noise suppression switches. Each is on or off, and when on, either the
 * platform's effect or the engine's own is preferred (the platform's by default).
 */
public final class AudioEffects {
    /**
     * Static and volatile: there is one setting per process, and any thread that builds
     * AudioParams afterwards sees it.
     */
    private static volatile boolean aecEnabled = true;
    /**
     * False by default, so the platform's effect is preferred where it exists.
     */
    private static volatile boolean sdkAecPreferred;
    private static volatile boolean nsEnabled = true;
    private static volatile boolean sdkNsPreferred;

    /**
     * Takes effect the next time AudioParams is built; existing params keep their own copy.
     */
    public static void setAecEnabled(boolean enabled) {
        aecEnabled = enabled;
    }

    public static boolean isAecEnabled() {
        return aecEnabled;
    }

    public static void setSdkAecPreferred(boolean preferred) {
        sdkAecPreferred = preferred;
    }

    public static boolean isSdkAecPreferred() {
        return sdkAecPreferred;
    }

    public static void setNsEnabled(boolean enabled) {
        nsEnabled = enabled;
    }

    public static boolean isNsEnabled() {
        return nsEnabled;
    }

    public static void setSdkNsPreferred(boolean preferred) {
        sdkNsPreferred = preferred;
    }

    public static boolean isSdkNsPreferred() {
        return sdkNsPreferred;
    }
}
