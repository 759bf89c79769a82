package com.netease.nrtc.video2.channel;

import android.content.Context;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.utility.DisplayUtils;
import com.netease.nrtc.video2.SnapshotHelper;
import com.netease.nrtc.video2.codec.CodecSupport;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.quality.VideoChannel;
import com.netease.nrtc.video2.render2.RendererEvents;
import com.netease.nrtc.video2.render2.SurfaceViewRender;
import com.netease.nrtc.video2.render2.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A remote user's video. onPacket copies the packet on the caller's thread; reading, decoding,
 * drawing, snapshots and the VideoChannel reports run on the worker (sharedResource.handler). The
 * lock keeps release and canvas changes apart from a frame being drawn. A frame is drawn turned by
 * its rotation minus the local orientation; with rotate before rendering the decoder turns it and
 * the canvas gets it upright.
 */
public final class RemoteVideoChannelImpl implements RemoteVideoChannel, RendererEvents, SnapshotHelper.Callback {
    private static final String TAG = "RemoteVideoChannel_J";
    private final EglBase.Context eglContext;
    private final DecoderResources shared;
    private final VideoChannel videoChannel;
    private final long channelId;
    private final SnapshotHelper snapshotHelper;
    private final Object lock = new Object();
    /**
     * These fields are set from callers' threads and read by the worker.
     */
    private volatile int protocolVersion;
    private volatile int codec;
    private volatile int orientation;
    private volatile boolean rotateBeforeRendering;
    private volatile boolean rendering;
    private volatile boolean receiving;
    private volatile boolean hardwareDecoding;
    // guarded by lock
    private SurfaceViewRender renderView;
    private VideoRenderer renderer;
    private boolean released;
    // worker only
    private boolean sequenced;
    private int lastSequence;
    private boolean firstFrameDecoded;
    private long fpsWindowStart;
    private int fpsCount;

    /**
     * Takes the canvas set for channelId before the channel existed, if any.
     */
    public RemoteVideoChannelImpl(Context context, EglBase.Context eglContext, DecoderResources sharedResource,
                                  VideoChannel videoChannel, long channelId, int protocolVersion) {
        this.eglContext = eglContext;
        this.shared = sharedResource;
        this.videoChannel = videoChannel;
        this.channelId = channelId;
        this.protocolVersion = protocolVersion;
        snapshotHelper = new SnapshotHelper(context, channelId, this);
        hardwareDecoding = CodecSupport.isHardwareDecoderPreferred();
        // Construct the channel under the registry's lock, which guards canvases. Removing the
        // entry gives the canvas to this channel only.
        RtcVideoCanvasConfig config = sharedResource.canvases.remove(channelId);
        if (config != null) {
            setCanvas(config.canvas, config.mirror, config.scalingType);
        }
        Trace.info(TAG, "create channel " + channelId + ", protocol ver -> " + protocolVersion);
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void setRotateBeforeRendering(boolean rotateBeforeRendering) {
        this.rotateBeforeRendering = rotateBeforeRendering;
    }

    @Override
    public void setProtocolVersion(int protocolVersion) {
        Trace.info(TAG, channelId + " protocol ver -> " + protocolVersion);
        this.protocolVersion = protocolVersion;
    }

    @Override
    public void setCodec(int codec) {
        // Setting the same codec again keeps the running decoder.
        if (this.codec != codec) {
            this.codec = codec;
            resetDecoder();
        }
    }

    @Override
    public void enableRendering(boolean rendering) {
        this.rendering = rendering;
    }

    @Override
    public void enableReceiving(boolean receiving) {
        this.receiving = receiving;
    }

    /**
     * The new decoder takes the current hardware decoder setting.
     */
    @Override
    public void resetDecoder() {
        // The lock keeps the reset apart from a decode in progress on the worker.
        synchronized (lock) {
            shared.decoder.releaseDecoder(shared.decoder.nativeHandle, channelId);
            hardwareDecoding = CodecSupport.isHardwareDecoderPreferred();
        }
        Trace.info(TAG, channelId + " reset decoder, hardware -> " + hardwareDecoding);
    }

    @Override
    public boolean isReceiving() {
        return receiving;
    }

    @Override
    public boolean isHardwareDecoding() {
        return hardwareDecoding;
    }

    @Override
    public void onPacket(final int sequence, byte[] buffer, int length) {
        // receiving is checked on the caller's thread. Packets queued before receiving is turned
        // off still reach decode.
        if (receiving) {
            // The packet is copied and cut to length because the caller's buffer may be reused
            // once this returns.
            final byte[] packet = Arrays.copyOf(buffer, length);
            shared.handler.post(() -> decode(sequence, packet));
        }
    }

    /**
     * Reads the packet layout of the protocol version (what VideoSender writes). A delta frame the
     * decoder cannot take (stream start, lost frame, decoder reset) asks the peer for a key frame.
     */
    private void decode(int sequence, byte[] packet) {
        boolean waiting;
        synchronized (lock) {
            if (released) {
                // Packets queued before release are dropped here.
                return;
            }
            long handle = shared.decoder.nativeHandle;
            // A gap in the sequence is a lost frame, which breaks the decoder's reference.
            if (sequenced && sequence != lastSequence + 1) {
                shared.decoder.releaseDecoder(handle, channelId);
            }
            // The first packet only sets the sequence. Int wraparound keeps counting, so MAX_VALUE
            // followed by MIN_VALUE counts as in order. For example, 7 after 5 resets the decoder.
            sequenced = true;
            lastSequence = sequence;
            // ByteBuffer reads big-endian by default.
            ByteBuffer in = ByteBuffer.wrap(packet);
            int offset;
            int length;
            int width;
            int height;
            int rotation = 0;
            boolean keyFrame = true;
            if (protocolVersion == 0) {
                // payload length, timestamp, width, height; no frame type, so each frame counts as a
                // key frame
                offset = 20;
                // Bytes 4-11 hold the timestamp, which is not read here.
                length = in.getInt(0);
                width = in.getInt(12);
                height = in.getInt(16);
            } else {
                // header size, timestamp, width, height, key frame index, frame type, media type,
                // quarter turns (version 2), flags
                offset = in.getInt(0);
                // The header size gives where the payload starts, and the payload runs to the
                // packet's end.
                length = packet.length - offset;
                width = in.getShort(12);
                height = in.getShort(14);
                // Frame type 1 is a key frame, matching NativeSenderCallback.
                keyFrame = in.get(17) == 1;
                if (protocolVersion == 2) {
                    // For example, 3 quarter turns is 270 degrees.
                    rotation = in.get(19) * 90;
                }
            }
            // A nonzero result means the decoder is waiting for a key frame, and the frame is not
            // drawn.
            waiting = shared.decoder.decodeFrame(handle, channelId, packet, offset, length, width, height,
                    keyFrame) != 0;
            if (!waiting && !firstFrameDecoded) {
                firstFrameDecoded = true;
                // This is reported once per channel. A decoder reset does not report it again.
                videoChannel.onFirstVideoFrameAvailable(channelId);
            }
            // With rendering off the frame is still decoded, so the decoder's reference stays
            // unbroken.
            if (!waiting && rendering && renderer != null) {
                shared.decoder.renderDecodedFrame(handle, channelId, renderer.nativeRenderer,
                        (rotation + 360 - orientation) % 360, rotateBeforeRendering);
                countRenderedFrame();
            }
        }
        // Outside the lock: the engine answers under its monitor, which a thread releasing this
        // channel may hold.
        if (waiting) {
            videoChannel.requestRemoteKeyFrame(channelId);
        }
    }

    // reports the frames drawn in the last second, once a second
    private void countRenderedFrame() {
        long now = SystemClock.elapsedRealtime();
        // The first frame only opens the window. From then on, the frame that closes a window is
        // counted in the next one.
        if (fpsWindowStart == 0L) {
            fpsWindowStart = now;
        } else if (now - fpsWindowStart >= 1000L) {
            videoChannel.onVideoFpsReported(channelId, fpsCount);
            fpsCount = 0;
            fpsWindowStart = now;
        }
        fpsCount++;
    }

    /**
     * The same canvas again changes only mirror and scaling.
     */
    @Override
    public void setCanvas(SurfaceViewRender canvas, boolean mirror, int scalingType) {
        synchronized (lock) {
            if (canvas != renderView) {
                // The old canvas is released even when attaching the new one fails.
                detachCanvas();
                if (canvas == null) {
                    return;
                }
                if (!canvas.tryAttachId(channelId)) {
                    Trace.error(TAG, channelId, "try attach id error");
                    // A canvas already attached to another id is left alone, and this channel then
                    // has no canvas.
                    return;
                }
                canvas.init(eglContext, this);
                renderView = canvas;
                renderer = new VideoRenderer(canvas);
            }
            // Mirror and scaling are applied to a newly attached canvas too.
            if (canvas != null) {
                canvas.setMirror(mirror);
                canvas.setScalingType(DisplayUtils.toScalingType(scalingType));
            }
        }
    }

    private void detachCanvas() {
        if (renderer != null) {
            // The renderer is disposed before the view it draws on is released.
            renderer.dispose();
            renderer = null;
        }
        if (renderView != null) {
            renderView.release();
            renderView = null;
        }
    }

    @Override
    public boolean takeSnapshot() {
        // The result is false when the worker does not take the task. After release, no snapshot
        // result is reported at all.
        return shared.handler.post(() -> {
            synchronized (lock) {
                if (!released) {
                    shared.decoder.snapshotDecodedFrame(shared.decoder.nativeHandle, channelId, snapshotHelper);
                }
            }
        });
    }

    @Override
    public void onTakeSnapshotResult(long peer, boolean success, String file) {
        videoChannel.onSnapshot(peer, success, file);
    }

    @Override
    public void onFirstFrameRendered() {
        videoChannel.onFirstFrameRendered(channelId);
    }

    @Override
    public void onFrameResolutionChanged(int width, int height, int rotation) {
        videoChannel.onFrameResolutionChanged(channelId, width, height, rotation);
    }

    @Override
    public void release() {
        synchronized (lock) {
            // released is set under the lock, so any decode that takes the lock afterwards returns
            // without touching the freed decoder.
            released = true;
            shared.decoder.releaseDecoder(shared.decoder.nativeHandle, channelId);
            detachCanvas();
        }
        Trace.info(TAG, "release channel " + channelId);
    }
}
