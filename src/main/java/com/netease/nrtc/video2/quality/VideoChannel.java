package com.netease.nrtc.video2.quality;

import com.netease.nrtc.sdk.common.NRtcVideoFrame;

/**
 * Events of the local and remote video channels, reported to the engine.
 */
public interface VideoChannel {
    void onFirstVideoFrameAvailable(long uid);

    void onVideoDeviceEvent(long uid, int event, String desc);

    /**
     * uid names the user whose stream needs a new key frame.
     */
    void requestRemoteKeyFrame(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onFirstFrameRendered(long uid);

    void onFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onSnapshot(long uid, boolean success, String file);

    /**
     * The capturer events carry no uid.
     */
    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    /**
     * A non-zero result drops the frame.
     */
    int filterVideoFrame(NRtcVideoFrame frame);
}
