package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * Which view shows which user's video, and how.
 */
public class RtcVideoCanvasConfig {
    /**
     * The user whose video is drawn on canvas.
     */
    public long uid;
    public SurfaceViewRender canvas;
    public boolean mirror;
    /**
     * 0 fit, 1 fill, 2 balanced.
     */
    public int scalingType;
}
