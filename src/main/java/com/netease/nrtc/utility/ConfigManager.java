package com.netease.nrtc.utility;

/**
 * Process-wide video configuration: when enabled, videoParams overrides the codec level choice.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    /**
     * Volatile, so writes show on other threads, but the two fields are not updated together as
     * one.
     */
    public volatile boolean videoParamsEnabled;
    public volatile String videoParams;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }
}
