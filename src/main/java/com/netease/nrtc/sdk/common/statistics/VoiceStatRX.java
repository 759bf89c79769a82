package com.netease.nrtc.sdk.common.statistics;

/**
 * Receive statistics of one remote voice channel, read when the channel is deleted.
 */
public class VoiceStatRX {
    /**
     * toString prints gap, out, freeze, while NetEngine.leave takes freeze, gap, out.
     */
    public int gap;
    public int out;
    public int freeze;

    @Override
    public String toString() {
        return "{gap:" + gap + ", out:" + out + ", freeze:" + freeze + "}";
    }
}
