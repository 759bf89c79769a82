package com.netease.nrtc.rec;

/**
 * Told when a recording channel goes away.
 */
public interface ChannelListener {
    void onChannelDestroyed(long channelId);
}
