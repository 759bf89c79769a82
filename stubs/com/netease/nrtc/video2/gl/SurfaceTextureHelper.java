package com.netease.nrtc.video2.gl;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for the GL helper that owns the camera preview texture and its GL thread: no GL runs
 * here, so it only holds the SurfaceTexture the camera previews into.
 */
public class SurfaceTextureHelper {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void dispose() {
        surfaceTexture.release();
    }
}
