package com.netease.nrtc.video2.capture.camera;

import android.hardware.Camera;

/**
 * The device's cameras: facing and device names.
 */
public final class CameraUtils {
    /** False for an id that is no camera, such as -1 before capture starts. */
    public static boolean isFrontFacing(int cameraId) {
        // The range is checked first, so camera info is only asked for an existing id.
        return cameraId >= 0 && cameraId < Camera.getNumberOfCameras()
                && info(cameraId).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The device name of the first camera with the given facing (CameraInfo.CAMERA_FACING_*), or
     * null when there is none.
     */
    public static String cameraName(int facing) {
        // Cameras are searched in id order, so the lowest matching id wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (info(i).facing == facing) {
                return deviceName(i);
            }
        }
        return null;
    }

    /** E.g. "Camera 1, Facing front, Orientation 270". */
    static String deviceName(int cameraId) {
        // CameraCapturer finds its camera by this exact string, and the id in it keeps every name
        // distinct.
        Camera.CameraInfo info = info(cameraId);
        return "Camera " + cameraId + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation " + info.orientation;
    }

    static Camera.CameraInfo info(int cameraId) {
        // A new CameraInfo is filled on each call.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }
}
