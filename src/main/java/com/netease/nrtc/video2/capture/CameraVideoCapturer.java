package com.netease.nrtc.video2.capture;

/**
 * A capturer on a device camera.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraFreezed(String error);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        /**
         * frontCamera tells whether the camera now capturing faces front.
         */
        void onCameraSwitchDone(boolean frontCamera);

        void onCameraSwitchError(String error);
    }

    /** Moves capture to the next camera. */
    void switchCamera(CameraSwitchHandler handler);
}
