/*
 * All camera work runs on one HandlerThread: each public method posts a task, so opening, closing,
 * format changes and switches run one at a time in posting order. startCapture stores the
 * requested size and rate, then open picks the nearest preview size and an fps range, queues three
 * reusable buffers and starts the preview. The preview callback passes each filled buffer to the
 * observer and then hands it back to the camera. initialize must come before startCapture, because
 * open reads the surface view or texture helper and the callback uses the observer.
 */
package com.netease.nrtc.video2.capture.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video2.capture.CameraVideoCapturer;
import com.netease.nrtc.video2.capture.CaptureFormat;
import com.netease.nrtc.video2.capture.CapturerObserver;
import com.netease.nrtc.video2.gl.SurfaceTextureHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Captures NV21 preview frames from an android.hardware.Camera. The camera is opened, switched,
 * reopened and closed on the capturer's own thread.
 */
public class CameraCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer_J";
    /**
     * Buffers circulating between camera and observer; when none is queued, the camera drops the
     * frame rather than allocating.
     */
    private static final int BUFFER_COUNT = 3;

    private final CameraEventsHandler events;
    private final HandlerThread thread;
    private final Handler handler;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver observer;
    private SurfaceView surfaceView;
    // Camera thread only.
    private int cameraId;
    private int width;
    private int height;
    private int framerate;
    // Written on the camera thread before camera, read with it by the preview callback.
    private CaptureFormat format;
    private int rotation;
    private boolean front;
    private boolean firstFrame;
    /**
     * Null means no camera is open; the preview callback compares each frame's source with it, and
     * switchCamera and changeCaptureFormat check it.
     */
    private volatile Camera camera;

    /**
     * Throws IllegalArgumentException when no camera has that device name.
     */
    public CameraCapturer(String deviceName, CameraEventsHandler events) {
        // -1 marks "not found"; device names contain the index, so at most one camera can match.
        cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (CameraUtils.deviceName(i).equals(deviceName)) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IllegalArgumentException("no camera named " + deviceName);
        }
        this.events = events;
        thread = new HandlerThread("CameraThread");
        thread.start();
        // getLooper waits until the started thread has its looper, so the handler is bound to the
        // camera thread.
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer,
                           SurfaceView surfaceView) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.observer = observer;
        this.surfaceView = surfaceView;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        handler.post(() -> {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            // The observer learns whether the open worked; a failure has already been reported to
            // events with its reason.
            observer.onCapturerStarted(open());
        });
    }

    @Override
    public void stopCapture() throws InterruptedException {
        CountDownLatch stopped = new CountDownLatch(1);
        handler.post(() -> {
            close();
            observer.onCapturerStopped();
            stopped.countDown();
        });
        // Blocks the caller until the posted close has run. It must not be called on the camera
        // thread, or after dispose, because the task would then never run.
        stopped.await();
    }

    /** Closes a camera still open and ends the camera thread. */
    @Override
    public void dispose() {
        handler.post(this::close);
        // quitSafely lets tasks already queued, including the close posted above, finish before
        // the thread ends.
        thread.quitSafely();
    }

    /** Reopens a running camera at the new format; otherwise the format applies at the next open. */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        handler.post(() -> {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            // Only a running camera is reopened. If the reopen fails, camera stays null and only
            // events hears of it.
            if (camera != null) {
                close();
                open();
            }
        });
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        handler.post(() -> {
            int count = Camera.getNumberOfCameras();
            // Switching needs a running camera and a second device; either failure leaves the
            // current camera untouched.
            if (camera == null || count < 2) {
                switchHandler.onCameraSwitchError(camera == null ? "camera is not running" : "no other camera");
                return;
            }
            close();
            // Cycles through the indices, e.g. with three cameras 2 goes to 0.
            cameraId = (cameraId + 1) % count;
            if (open()) {
                // front was set by open for the newly opened camera.
                switchHandler.onCameraSwitchDone(front);
            } else {
                // The old camera is already closed here, so after this error no camera is open.
                switchHandler.onCameraSwitchError("can not open camera " + cameraId);
            }
        });
    }

    /**
     * Opens cameraId with the supported preview size closest to the request and an fps range
     * covering it, and starts the preview; on failure reports the error and returns false.
     */
    private boolean open() {
        // Reported before any work, so a failed open still produces an opening event before the
        // error.
        events.onCameraOpening(cameraId);
        Camera opened = null;
        try {
            Camera.CameraInfo info = CameraUtils.info(cameraId);
            opened = Camera.open(cameraId);
            Camera.Parameters params = opened.getParameters();
            Camera.Size size = closestSize(params.getSupportedPreviewSizes());
            int[] range = fpsRange(params.getSupportedPreviewFpsRange());
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFpsRange(range[0], range[1]);
            params.setPreviewFormat(ImageFormat.NV21);
            opened.setParameters(params);
            if (surfaceView != null) {
                opened.setPreviewDisplay(surfaceView.getHolder());
            } else {
                opened.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
            }
            // NV21 is 12 bits per pixel, e.g. 640x480 needs 640 * 480 * 12 / 8 = 460800 bytes per
            // buffer.
            int frameSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < BUFFER_COUNT; i++) {
                opened.addCallbackBuffer(new byte[frameSize]);
            }
            opened.setPreviewCallbackWithBuffer(previewCallback);
            format = new CaptureFormat(size.width, size.height,
                    new CaptureFormat.FramerateRange(range[0] / 1000, range[1] / 1000), ImageFormat.NV21);
            // The sensor orientation is passed on as the turn that makes frames upright.
            rotation = info.orientation;
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            firstFrame = true;
            opened.startPreview();
            // Assigned only after the preview has started, so the callback's source check lets
            // frames through only once setup is complete.
            camera = opened;
            Trace.info(TAG, "camera " + cameraId + " open " + size.width + "x" + size.height + "@"
                    + range[0] + "-" + range[1]);
            return true;
        } catch (RuntimeException | IOException e) {
            if (opened != null) {
                // Releases a half-set-up camera so the device is not held; camera stays null.
                opened.release();
            }
            Trace.error(TAG, "open camera " + cameraId + " failed: " + e);
            events.onCameraError("open camera " + cameraId + " failed: " + e.getMessage());
            return false;
        }
    }

    private void close() {
        Camera closing = camera;
        if (closing == null) {
            return;
        }
        // Cleared before stopping, so any frame still delivered from this camera fails the
        // callback's source check; an already-null camera makes repeated closes do nothing.
        camera = null;
        closing.stopPreview();
        closing.setPreviewCallbackWithBuffer(null);
        closing.release();
        events.onCameraClosed();
    }

    /** The size nearest the requested one, by the sum of the width and height differences. */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        // Expects a non-empty list. The strict comparison keeps the earliest of tied sizes; e.g.
        // for 640x480, 800x600 (cost 280) beats 1280x720 (cost 880).
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The narrowest range (fps * 1000) covering the requested rate, e.g. 15 picks 15-15 over 10-30;
     * without one, the range whose max is nearest the request.
     */
    private int[] fpsRange(List<int[]> ranges) {
        int fps = framerate * 1000;
        int[] best = null;
        long bestCost = Long.MAX_VALUE;
        for (int[] range : ranges) {
            // Any non-covering cost starts at Integer.MAX_VALUE, above every covering range's
            // width, so a covering range always wins. The long cast keeps the sum from
            // overflowing. E.g. for 60 fps, 15000-30000 (distance 30000) beats 7000-24000 (36000).
            long cost = range[0] <= fps && fps <= range[1] ? range[1] - range[0]
                    : Integer.MAX_VALUE + (long) Math.abs(range[1] - fps);
            if (cost < bestCost) {
                best = range;
                bestCost = cost;
            }
        }
        return best;
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera source) {
            // A frame still queued from a camera that was closed since is not delivered.
            if (source != camera) {
                return;
            }
            // firstFrame is set again on every open, so the event fires once per camera opening,
            // including after a switch or format change.
            if (firstFrame) {
                firstFrame = false;
                events.onFirstFrameAvailable();
            }
            // data.length is the full buffer size that open allocated.
            observer.onByteBufferFrameCaptured(ByteBuffer.wrap(data), data.length, format, rotation, front,
                    SystemClock.elapsedRealtime());
            // Requeued only after the observer returns, since the observer may read the buffer
            // until then.
            source.addCallbackBuffer(data);
        }
    };
}
