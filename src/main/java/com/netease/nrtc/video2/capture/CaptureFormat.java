/*
 * An immutable description of how frames are captured, in whole fps for the rate range;
 * FramerateRange compares by value, so two ranges with the same min and max are equal and hash
 * alike.
 */
package com.netease.nrtc.video2.capture;

/**
 * The format frames are captured in: size, frame rate range (fps) and ImageFormat.
 */
public class CaptureFormat {
    public static class FramerateRange {
        public final int min;
        public final int max;

        public FramerateRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FramerateRange && ((FramerateRange) other).min == min
                    && ((FramerateRange) other).max == max;
        }

        @Override
        public int hashCode() {
            // Combines both bounds into one hash, e.g. 15-30 gives 31 * 15 + 30 = 495.
            return 31 * min + max;
        }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;
    public final int imageFormat;

    public CaptureFormat(int width, int height, FramerateRange framerate, int imageFormat) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.imageFormat = imageFormat;
    }
}
