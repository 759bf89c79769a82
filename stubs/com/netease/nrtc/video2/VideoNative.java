package com.netease.nrtc.video2;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.SystemClock;

import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.video2.codec.CodecSupport;
import com.netease.nrtc.video2.render2.NativeRenderer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native video engine. No codec runs: a captured frame's bytes become the encoded
 * frame, handed to the sender's onEncoded on the calling (sender) thread, and a received frame's
 * payload is the decoded frame. The state lives in this object; the handle argument is its
 * nativeHandle.
 * Encoded frames: frameType 1 is a key frame (the first after a codec registration or a key frame
 * request), else 0; mediaType is the frame's temporal layer (0 = base) in the usual dyadic pattern
 * for the temporalLayers of the registered codec spec (all 0 when the spec gives none); the turn
 * sent is the capture rotation plus the device orientation. Once a second the encoder reports the
 * frames it encoded in the last second (onStatusReport).
 * Decoders: one per remote channel id, made on its first key frame; until then (and after
 * releaseDecoder) delta frames are refused.
 */
public final class VideoNative {
    private static long lastHandle;

    public long nativeHandle;
    private NativeSenderCallback sender;
    private SnapshotHelper snapshotHelper;
    private long renderer;
    private long recTransport;
    private boolean codecRegistered;
    private int bitrate;
    private int temporalLayers;
    private boolean keyFrameNeeded;
    private int framesSinceKey;
    private byte[] frame;
    private int frameSize;
    private int frameWidth;
    private int frameHeight;
    private int frameDegree;
    private long fpsWindowStart;
    private int fpsCount;
    // channel id -> its last decoded frame
    private final Map<Long, Decoded> decoders = new ConcurrentHashMap<>();

    private static final class Decoded {
        final byte[] frame;
        final int width;
        final int height;

        Decoded(byte[] frame, int width, int height) {
            this.frame = frame;
            this.width = width;
            this.height = height;
        }
    }

    public void create() {
        synchronized (VideoNative.class) {
            nativeHandle = ++lastHandle;
        }
    }

    public void registerSender(long handle, NativeSenderCallback callback) {
        sender = callback;
    }

    public void setSnapshotHelper(SnapshotHelper helper) {
        snapshotHelper = helper;
    }

    /** Each encoded frame is also written to this local recorder transport; 0 stops that. */
    public void setRecTransport(long handle, long transport) {
        recTransport = transport;
    }

    /** Frames are always handed over raw here. */
    public void encodeRawData(long handle, boolean raw) {
    }

    /** 0 detaches local rendering. */
    public void setRenderer(long nativeRenderer) {
        renderer = nativeRenderer;
    }

    /**
     * Returns 0 when registered. Codec type 4 (hardware) fails with -1 unless the platform has a
     * hardware H.264 encoder that takes width x height.
     */
    public int registerSendCodec(long handle, int codecType, int width, int height, int fps, int bitrate,
                                 int maxBitrate, int scaleMode, String codecSpec) {
        codecRegistered = codecType != 4 || hardwareEncoderFits(width, height);
        if (!codecRegistered) {
            return -1;
        }
        this.bitrate = bitrate;
        temporalLayers = 1;
        for (String entry : codecSpec.split(";")) {
            if (entry.startsWith("temporalLayers=")) {
                temporalLayers = Integer.parseInt(entry.substring("temporalLayers=".length()));
            }
        }
        keyFrameNeeded = true;
        return 0;
    }

    public void setBitrate(long handle, int bitrate) {
        this.bitrate = bitrate;
    }

    /** No rate control runs here: frames are encoded as they come. */
    public void setFramerate(long handle, int fps) {
    }

    public void requestKeyFrame(long handle) {
        keyFrameNeeded = true;
    }

    /** Keeps a copy of the frame; returns 0 once a codec is registered, -1 before. */
    public int onFrameCaptured(long handle, byte[] data, int size, int mediaType, int captureWidth,
                               int captureHeight, int degree, int sendWidth, int sendHeight) {
        if (!codecRegistered) {
            return -1;
        }
        if (frame == null || frame.length < size) {
            frame = new byte[size];
        }
        System.arraycopy(data, 0, frame, 0, size);
        frameSize = size;
        frameWidth = captureWidth;
        frameHeight = captureHeight;
        frameDegree = degree;
        return 0;
    }

    public void encodeCaptureFrame(long handle, long timestampMs, int deviceOrientation, boolean mirror) {
        long now = SystemClock.elapsedRealtime();
        if (fpsWindowStart == 0L) {
            fpsWindowStart = now;
        } else if (now - fpsWindowStart >= 1000L) {
            sender.onStatusReport(fpsCount);
            fpsCount = 0;
            fpsWindowStart = now;
        }
        fpsCount++;
        byte frameType = 0;
        if (keyFrameNeeded) {
            keyFrameNeeded = false;
            framesSinceKey = 0;
            frameType = 1;
        }
        int period = 1 << (temporalLayers - 1);
        int phase = framesSinceKey++ % period;
        byte layer = (byte) (phase == 0 ? 0 : temporalLayers - 1 - Integer.numberOfTrailingZeros(phase));
        sender.onEncoded(ByteBuffer.wrap(frame, 0, frameSize), frameSize, frameType, layer, timestampMs, 0L,
                mirror, (frameDegree + deviceOrientation) % 360);
        if (recTransport != 0L) {
            LocalRecorder.writeVideo(recTransport, frame, frameSize);
        }
    }

    /** Draws the kept frame on the renderer, turned by its capture rotation plus degree. */
    public void renderCaptureFrame(long handle, int degree, boolean mirror) {
        if (renderer != 0L) {
            NativeRenderer.render(renderer, frameWidth, frameHeight, (frameDegree + degree) % 360);
        }
    }

    /** Hands the kept frame (null before the first) to the snapshot helper. */
    public void takeSnapshot() {
        if (snapshotHelper != null) {
            snapshotHelper.takeSnapshot(frame, frameWidth, frameHeight);
        }
    }

    public void dispose() {
        sender = null;
        snapshotHelper = null;
        renderer = 0L;
        frame = null;
        codecRegistered = false;
        decoders.clear();
    }

    /**
     * Decodes a width x height frame of channelId from data[offset, offset + length). Returns 0,
     * or -1 when the channel's decoder waits for a key frame (the frame is dropped).
     */
    public int decodeFrame(long handle, long channelId, byte[] data, int offset, int length, int width,
                           int height, boolean keyFrame) {
        if (!keyFrame && !decoders.containsKey(channelId)) {
            return -1;
        }
        decoders.put(channelId, new Decoded(Arrays.copyOfRange(data, offset, offset + length), width, height));
        return 0;
    }

    /**
     * Draws the last decoded frame of channelId turned by rotation degrees; turnFirst turns the
     * frame itself, so the renderer gets it upright.
     */
    public void renderDecodedFrame(long handle, long channelId, long renderer, int rotation, boolean turnFirst) {
        Decoded decoded = decoders.get(channelId);
        if (decoded != null && renderer != 0L) {
            boolean swap = turnFirst && rotation % 180 != 0;
            NativeRenderer.render(renderer, swap ? decoded.height : decoded.width,
                    swap ? decoded.width : decoded.height, turnFirst ? 0 : rotation);
        }
    }

    /** Hands the last decoded frame of channelId (null before the first) to the helper. */
    public void snapshotDecodedFrame(long handle, long channelId, SnapshotHelper helper) {
        Decoded decoded = decoders.get(channelId);
        if (decoded == null) {
            helper.takeSnapshot(null, 0, 0);
        } else {
            helper.takeSnapshot(decoded.frame, decoded.width, decoded.height);
        }
    }

    /** Frees the decoder of channelId; its next frame must be a key frame. */
    public void releaseDecoder(long handle, long channelId) {
        decoders.remove(channelId);
    }

    private static boolean hardwareEncoderFits(int width, int height) {
        if (!CodecSupport.isHardwareEncoderSupported()) {
            return false;
        }
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps.getSupportedWidths().contains(width) && caps.getSupportedHeights().contains(height)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
