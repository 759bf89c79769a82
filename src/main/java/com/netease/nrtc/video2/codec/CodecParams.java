package com.netease.nrtc.video2.codec;

/**
 * Software encoder settings, handed to the native encoder as a spec string.
 */
public class CodecParams {
    public int temporalLayers;
    public int gopSize;
    /** -1 leaves key frames to requests. */
    public int keyFrameInterval;
    /**
     * frameSkip goes into the spec as 1 or 0.
     */
    public boolean frameSkip;

    /** E.g. "temporalLayers=4;gopSize=16;keyFrameInterval=-1;frameSkip=0". */
    public String toSpec() {
        return "temporalLayers=" + temporalLayers + ";gopSize=" + gopSize + ";keyFrameInterval=" + keyFrameInterval
                + ";frameSkip=" + (frameSkip ? 1 : 0);
    }
}
