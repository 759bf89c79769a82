package com.netease.nrtc.net;

/**
 * A user the server announces: its net protocol version and how it joined.
 */
public class user_info {
    /**
     * Comes with onUserJoin for each announced user.
     */
    public int net_version;
    public int join_type;

    @Override
    public String toString() {
        return "user_info{net version:" + net_version + ", join type:" + join_type + "}";
    }
}
