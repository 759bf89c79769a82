package com.netease.nrtc.video2.render2;

/**
 * The native renderer bound to one SurfaceViewRender; nativeRenderer is the handle the native
 * video engine draws frames through.
 */
public class VideoRenderer {
    public long nativeRenderer;

    public VideoRenderer(SurfaceViewRender view) {
        nativeRenderer = NativeRenderer.create(view);
    }

    public void dispose() {
        NativeRenderer.release(nativeRenderer);
        // The handle is zeroed after release so the released handle is not kept.
        nativeRenderer = 0L;
    }
}
