package com.netease.nrtc.utility.rate;

/**
 * A bitrate range in bits per second, with the rate to start at.
 */
public final class RateRange {
    public final int min;
    public final int max;
    public final int initial;

    RateRange(int min, int max, int initial) {
        this.min = min;
        this.max = max;
        this.initial = initial;
    }

    @Override
    public String toString() {
        return "[min:" + min + ", max:" + max + ", initial:" + initial + "]";
    }
}
