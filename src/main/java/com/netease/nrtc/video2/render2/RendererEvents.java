package com.netease.nrtc.video2.render2;

/**
 * Events of a SurfaceViewRender as frames reach it.
 */
public interface RendererEvents {
    void onFirstFrameRendered();

    /**
     * Sent whenever the width, the height or the rotation differs from the previous frame.
     */
    void onFrameResolutionChanged(int width, int height, int rotation);
}
