package com.netease.nrtc.base;

/**
 * A width and height, either a size in pixels or an aspect ratio.
 */
public final class ResolutionSpec {
    public final int width;
    public final int height;

    public ResolutionSpec(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // E.g. "640x480" for pixels, "16x9" for a ratio.
        return width + "x" + height;
    }
}
