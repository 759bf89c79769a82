package com.netease.nrtc.utility.network;

/**
 * Told the new connection type (a {@link NetworkUtil} class) when connectivity changes.
 */
public interface NetworkObserver {
    void onConnectionTypeChanged(int type);
}
