/*
 * Declares only abstract operations and holds no fields, so every behaviour, threading rule and
 * call order belongs to subclasses. The operations cover three areas: camera capture (start, stop,
 * switch, frame rate and size), local display (render view, preview surface, mirroring and
 * scaling) and encoding and sending (codec, bitrate, key frames, sending on or off). Boolean and
 * int getters let callers query capture, camera and codec state.
 */
package com.netease.nrtc.video2.sender;

import android.view.SurfaceView;

import com.netease.nrtc.base.ResolutionSpec;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * The local video channel as the video engine drives it: camera capture, local rendering,
 * encoding and sending.
 */
public abstract class AbstractVideoSender {
    public abstract void setRecTransport(long transport);

    public abstract void setAutoCrop(boolean autoCrop);

    public abstract void resetCodecIfNeeded();

    public abstract boolean takeSnapshot();

    public abstract void requestKeyFrame();

    public abstract void setProtocolVersion(int ver);

    public abstract void setCodecFrameSkip(boolean skip);

    public abstract void setFormat(int format);

    public abstract void enableRendering(boolean enable);

    public abstract boolean isSendingEnabled();

    public abstract void enableSending(boolean enable);

    public abstract void setBitrate(int bitrate);

    public abstract void setRemoteFitSize(ResolutionSpec fitSize);

    public abstract boolean isFrontCamera();

    public abstract int getCameraId();

    public abstract boolean isHardwareCodec();

    public abstract void dispose();

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setChannelId(long channel);

    public abstract int getResolutionLevel();

    public abstract void startSend(boolean frontCamera, int captureWidth, int captureHeight, int captureFrameRate);

    public abstract void stopSend();

    public abstract void switchCamera();

    /**
     * scaleType is a plain int here, while SurfaceViewRender takes a ScalingType enum, so callers
     * and subclasses must agree on the numbering.
     */
    public abstract boolean setupLocalRender(SurfaceViewRender render, boolean isMirror, int scaleType);

    public abstract void setFrameRate(int framerate);

    public abstract void setFrameSize(int width, int height);

    public abstract boolean isCapturing();

    public abstract void setPreviewSurface(SurfaceView view);

    public abstract void setFrameFilter(boolean on);

    public abstract boolean isFrameFilterEnabled();
}
