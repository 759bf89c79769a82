package com.netease.nrtc.utility;

import android.content.Context;
import android.text.TextUtils;

/**
 * The custom server setting. An app (or a test run) points the engine at its own server by
 * writing the address under "custom_server" in the "nrtc_server" shared preferences.
 */
public final class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();

    public volatile boolean useCustom;
    public volatile String customServer;

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    /** The configured custom server address, or null. */
    public static String readConfig(Context context) {
        return context.getSharedPreferences("nrtc_server", Context.MODE_PRIVATE).getString("custom_server", null);
    }

    /** Stores the address and says whether a custom server is set. */
    public boolean apply(String server) {
        customServer = server;
        return !TextUtils.isEmpty(server);
    }
}
