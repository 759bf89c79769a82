package com.netease.nrtc.video2.capture;

import java.nio.ByteBuffer;

/**
 * Receives a capturer's start and stop and its frames.
 */
public interface CapturerObserver {
    /**
     * success is false when capture could not start.
     */
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /**
     * rotation turns the frame upright (degrees); mirror marks a front camera frame; timestamp is
     * elapsedRealtime in ms. The data may be reused once this returns.
     */
    void onByteBufferFrameCaptured(ByteBuffer data, int size, CaptureFormat format, int rotation, boolean mirror,
                                   long timestamp);
}
