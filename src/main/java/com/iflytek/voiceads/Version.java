package com.iflytek.voiceads;

/**
 * Version of the ad SDK, reported in the device info.
 */
public class Version {
    private static final String VERSION = "1.0.0";

    /**
     * Always the same constant string.
     */
    public static String getVersion() {
        return VERSION;
    }
}
