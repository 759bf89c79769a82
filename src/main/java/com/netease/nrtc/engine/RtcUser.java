package com.netease.nrtc.engine;

/**
 * A user in the call (the local one included): its uid, the net protocol version it speaks and
 * how it joined.
 */
final class RtcUser {
    /**
     * Package-private fields, 0 until set.
     */
    long uid;
    int protocolVersion;
    int joinType;
}
