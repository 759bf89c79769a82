package com.netease.nrtc;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.netease.nrtc.engine.RtcEngineImpl;
import com.netease.nrtc.video2.quality.VideoEngine2;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: a back and a front camera, a microphone that
 * delivers 10 ms of sound per read, the app's permissions, and preview frames from the camera the
 * engine has open.
 */
public final class HostDevices {

    public static void install(Application app) {
        // Cleared first so a second install still leaves exactly two cameras.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 faces back, id 1 front, matching Camera.CameraInfo's facing constants.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read fills the whole request and takes 10 ms, pacing reads like a live
                // microphone; an interrupt reads 0 bytes.
                Arrays.fill(data, offset, offset + size, (byte) 16);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** The camera the engine's capture has open, or null. */
    public static Camera camera(RtcEngineImpl engine) {
        // Reads private fields by name; renaming videoEngine, capture, capturer or camera breaks
        // this.
        VideoEngine2 video = ReflectionHelpers.getField(engine, "videoEngine");
        Object capturer = ReflectionHelpers.getField(video.capture, "capturer");
        return capturer == null ? null : ReflectionHelpers.getField(capturer, "camera");
    }

    /** A preview frame of the camera's size, ms after the last one. */
    public static void previewFrame(Camera camera, long ms) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The clock is moved first so the frame carries a timestamp ms later than the last.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // NV21 size, width × height × 3 / 2: 640x480 gives 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }
}
