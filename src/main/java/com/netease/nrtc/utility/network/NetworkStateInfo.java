package com.netease.nrtc.utility.network;

/**
 * A snapshot of the active network: connected, ConnectivityManager type and telephony subtype.
 */
final class NetworkStateInfo {
    final boolean connected;
    final int type;
    final int subtype;

    NetworkStateInfo(boolean connected, int type, int subtype) {
        this.connected = connected;
        this.type = type;
        this.subtype = subtype;
    }
}
