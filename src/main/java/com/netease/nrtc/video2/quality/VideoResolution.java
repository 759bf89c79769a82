/*
 * Both fields are final and the constructor is package-private, so only this package creates
 * instances.
 */
package com.netease.nrtc.video2.quality;

/**
 * A video size in pixels.
 */
public final class VideoResolution {
    public final int width;
    public final int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
