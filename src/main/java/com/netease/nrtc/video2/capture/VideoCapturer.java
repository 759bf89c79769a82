package com.netease.nrtc.video2.capture;

import android.content.Context;
import android.view.SurfaceView;

import com.netease.nrtc.video2.gl.SurfaceTextureHelper;

/**
 * A source of captured frames, delivered to its CapturerObserver.
 */
public interface VideoCapturer {
    /**
     * The preview goes to the surfaceView when one is given, otherwise to the helper's texture.
     */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer,
                    SurfaceView surfaceView);

    /**
     * These values are a request. The format actually used comes with each frame in its
     * CaptureFormat.
     */
    void startCapture(int width, int height, int framerate);

    /** Returns once capture has stopped. */
    void stopCapture() throws InterruptedException;

    void dispose();

    void changeCaptureFormat(int width, int height, int framerate);
}
