/*
 * Turns camera frames into outgoing video packets. A camera capturer delivers byte-buffer frames
 * on its own thread; each frame is copied into one of two reusable slots and posted to a dedicated
 * sender thread. On that thread, processFrame decimates to the target rate, optionally runs a
 * listener filter, recomputes the send size and crop, re-registers the native codec when it is
 * marked dirty, and hands the frame to the native sender to encode and render locally. The native
 * side calls onEncoded, which packs a header chosen by protocolVersion and passes the packet to
 * the engine. Setters may run on any thread and only set fields and dirty flags under small locks,
 * which the next frame acts on; after dispose clears the handler, every post is refused.
 */
package com.netease.nrtc.video2.sender;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.netease.nrtc.base.ResolutionSpec;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.EngineClock;
import com.netease.nrtc.engine.PacketSender;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.utility.DeviceLevel;
import com.netease.nrtc.utility.DisplayUtils;
import com.netease.nrtc.utility.MonsterMode;
import com.netease.nrtc.utility.rate.RateController;
import com.netease.nrtc.utility.rate.RateRange;
import com.netease.nrtc.video2.EncodedVideoFrame;
import com.netease.nrtc.video2.FrameDecimator;
import com.netease.nrtc.video2.NativeSenderCallback;
import com.netease.nrtc.video2.SnapshotHelper;
import com.netease.nrtc.video2.VideoNative;
import com.netease.nrtc.video2.capture.CameraVideoCapturer;
import com.netease.nrtc.video2.capture.CaptureFormat;
import com.netease.nrtc.video2.capture.CapturerObserver;
import com.netease.nrtc.video2.capture.VideoCapturer;
import com.netease.nrtc.video2.capture.camera.CameraCapturer;
import com.netease.nrtc.video2.capture.camera.CameraUtils;
import com.netease.nrtc.video2.codec.CodecParams;
import com.netease.nrtc.video2.codec.packet.VideoPacketizer;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.gl.SurfaceTextureHelper;
import com.netease.nrtc.video2.quality.QualityPolicy;
import com.netease.nrtc.video2.quality.VideoChannel;
import com.netease.nrtc.video2.render2.RendererEvents;
import com.netease.nrtc.video2.render2.SurfaceViewRender;
import com.netease.nrtc.video2.render2.VideoRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own rate-controller listener, native sender callback, snapshot callback and renderer
 * event sink, so each of those paths ends in a task posted onto the single sender handler.
 */
public final class VideoSender extends AbstractVideoSender implements RateController.Listener, NativeSenderCallback,
        SnapshotHelper.Callback,
        RendererEvents {
    /**
     * Number of capture slots. With two, at most two frames can be waiting or in processing at
     * once, and any further frame that arrives is dropped and counted in dropByBuffer.
     */
    private static final int BUFFER_SIZE = 2;
    /**
     * Written into the format field of each new encoded frame object created when the send size
     * changes.
     */
    private static final int MEDIA_TYPE_UNKNOWN = 999;
    /**
     * Base period in milliseconds of the capture statistics log. The real period is dropFactor
     * times this, so reports come after 20 s, 20 s, 40 s, 40 s, 60 s and so on as dropFactor grows
     * on every second report.
     */
    private static final int DROP_INTERVAL = 20000;
    /**
     * Caps the timing log in onEncoded at eight lines until logCount is reset by
     * resetCodecIfNeeded, setFrameSize or a setFrameRate call while capturing.
     */
    private static final int LOG_COUNT_LIMIT = 8;
    private static final String TAG = "VideoSender_J";
    /**
     * Counts logged-eligible encoded frames so only every twentieth one is written to the timing
     * log; it is only touched on the sender thread.
     */
    private int frameCounter = 0;
    private AtomicInteger logCount;
    /**
     * Shared EGL context handed to each local render view in setupLocalRender.
     */
    private EglBase.Context eglContext;
    Context context;
    /**
     * Destination for finished packets; when it is null onEncoded still builds the packet but
     * neither sends nor counts it.
     */
    private PacketSender engineCallback;
    /**
     * Receives capture, device, snapshot, render and filter calls; each use checks it for null
     * first.
     */
    VideoChannel listener;
    /**
     * Heap buffers that the capturer thread copies frames into. Whoever holds an index from
     * acquireBuffer owns that slot until releaseBuffer, and a slot is reallocated only when a
     * frame is larger than its capacity. They must stay heap buffers because processFrame passes
     * array() to the native sender.
     */
    ByteBuffer[] captureBuffers = new ByteBuffer[BUFFER_SIZE];
    /**
     * true marks a free slot. acquireBuffer clears it and releaseBuffer sets it again.
     */
    private boolean[] bufferFree = new boolean[BUFFER_SIZE];
    private final Object bufferLock = new Object();
    /**
     * Guards capturer, surfaceTextureHelper and surfaceView; starting, stopping, switching and
     * reformatting the capturer all happen under it.
     */
    private final Object capturerLock = new Object();
    private SurfaceTextureHelper surfaceTextureHelper;

    private VideoCapturer capturer;
    private SurfaceView surfaceView;

    /**
     * Stays -1 until the camera events handler reports which camera is being opened.
     */
    int cameraId = -1;
    final Object cameraLock = new Object();
    /**
     * Last capture width, height and rotation seen by processFrame, guarded by formatLock; a
     * change in any of the three forces the send size to be recomputed.
     */
    int captureWidth;
    int captureHeight;
    int captureRotation;
    /**
     * Frame rate range of the latest frame; getTargetFps and setFrameRate use its max as the
     * ceiling for the requested rate.
     */
    CaptureFormat.FramerateRange captureFormat;
    final Object formatLock = new Object();
    /**
     * Requested capture size from startSend or setFrameSize. getResolutionLevel falls back to it
     * before any send size exists.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Requested frame rate; getTargetFps clamps it to the capture range max before it reaches the
     * codec.
     */
    int frameRate;
    /**
     * Guards frameRate together with frameWidth and frameHeight.
     */
    final Object frameRateLock = new Object();
    // which view to show the capture frames
    VideoRenderer renderer;
    /**
     * The user view currently attached; the native-backed renderer is built from it on the sender
     * thread in setupLocalRender.
     */
    SurfaceViewRender renderView;
    final Object renderLock = new Object();
    // the size for the capture frames sent to remote side
    ResolutionSpec remoteFitSize;
    /**
     * When true and a remote fit size is set, processFrame crops the send size to the fit aspect
     * ratio.
     */
    boolean autoCrop;
    /**
     * Set by setAutoCrop and setRemoteFitSize so that the next frame recomputes the send size even
     * if the capture size is unchanged.
     */
    boolean cropDirty;
    /**
     * Encoded size after the rotation swap and crop; only processFrame writes it, under
     * configLock.
     */
    int sendWidth;
    int sendHeight;
    // adaptive codec
    private int protocolVersion = 2;
    /**
     * Only a change of value marks the codec dirty.
     */
    private int format = 5;
    /**
     * Set to 1 by registerCodec when it builds the layered codec spec; onEncoded copies it into
     * every packet's flags and uses it to mark frames important.
     */
    private int protocolFlags = 0;
    /**
     * Level chosen by QualityPolicy at registration. Type 1 receives the temporal-layer spec and
     * gets a frame rate change by re-registration instead of a direct setFramerate call.
     */
    private int codecType = 1;
    private boolean skipFrames = false;
    /**
     * 0 means unset, and registerCodec then starts from the rate controller's initial value;
     * registerCodec also raises any stored value to at least the range minimum.
     */
    private int bitrate = 0;
    /**
     * Starts true, so the first processed frame always registers the codec.
     */
    boolean codecDirty = true;
    /**
     * Guards codec settings, crop settings and the send size; processFrame holds it while
     * computing sizes, and registerCodec holds it during native registration.
     */
    final Object configLock = new Object();
    // number of captured frames skipped before encoding starts
    int startupSkipCount = 2;

    // whether captured frames are encoded and sent
    private boolean sendingEnabled = false;
    private final Object sendLock = new Object();
    // whether render the captured frame
    private boolean renderEnabled = false;
    private final Object renderEnabledLock = new Object();
    /**
     * Packets handed to engineCallback; written to the log by dispose.
     */
    private long sentCount = 0L;
    long channelId;
    private final Object channelLock = new Object();

    // construct the out packet
    private VideoPacketizer packetizer;
    /**
     * Reused for every filter call. Its data field points at the capture slot itself, so the
     * filter works on that buffer in place.
     */
    NRtcVideoFrame frame;
    /**
     * Recreated when the send size changes, which happens on the first frame that has a non-zero
     * size; onEncoded fills this object before packetizing.
     */
    EncodedVideoFrame encodedFrame;
    /**
     * Direct buffer that onEncoded copies native output into; it is replaced only when a larger
     * source buffer arrives.
     */
    private ByteBuffer encodeBuffer;
    /**
     * Array handed to the packet sender; it is sized to the encoded capacity plus 24, the larger
     * of the two header sizes.
     */
    private byte[] packetBuffer;

    /**
     * Passed to every encode call, guarded by orientationLock.
     */
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();

    private final Object threadLock = new Object();
    /**
     * Single sender thread at urgent display priority. Every native sender call and every listener
     * notification goes through its handler, and handler becomes null once dispose has run.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Bound to the sender thread by the first task the constructor runs, so methods that call
     * checkIsOnValidThread must run there.
     */
    ThreadChecker threadChecker;

    VideoNative nativeSender;
    // whether the capturer is running
    AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Multiplier for DROP_INTERVAL. It grows by one on every second report, and setFrameRate and
     * setFrameSize reset it to 1.
     */
    int dropFactor = 1;
    int reportCount = 0;
    long lastCheckTime = 0L;
    /**
     * Counters since the last report, all under statsLock and zeroed after each report.
     */
    long cameraInputCount = 0L;
    long dropByBuffer = 0L;
    long dropByFps = 0L;
    /**
     * Rate state shared by shouldDropFrame on the sender thread and the statistics report on the
     * capturer thread.
     */
    FrameDecimator fpsController;
    final Object statsLock = new Object();

    /**
     * When true and a listener exists, each frame that survives decimation is offered to
     * listener.filterVideoFrame.
     */
    AtomicBoolean frameFilter;
    /**
     * Key frame index written into each packet. onEncoded resets it to 0 when it reaches 127, so
     * it stays within 0..126.
     */
    private byte keyFrameCounter = 0;

    /**
     * Set once the first processed frame has been announced. Nothing in this class clears it, so a
     * later capture restart is not announced again.
     */
    boolean firstFrameReported;

    /**
     * Starts the sender thread, then blocks until the native sender has been created and
     * registered on that thread. The same task binds threadChecker, so the native handle and the
     * thread binding both exist before the constructor returns.
     */
    public VideoSender(Context context, EglBase.Context eglContext, PacketSender callback,
                              VideoChannel listener) {

        this.logCount = new AtomicInteger(0);
        this.remoteFitSize = null;
        this.autoCrop = true;
        this.cropDirty = true;
        this.renderView = null;
        this.renderer = null;
        this.firstFrameReported = false;
        this.frameFilter = new AtomicBoolean(false);

        // runOnSenderThread takes threadLock again, which Java monitors allow. Its latch wait
        // happens while this outer lock is still held, so post calls from other threads block
        // until setup has finished.
        synchronized (threadLock) {
            this.context = context;
            this.engineCallback = callback;
            this.listener = listener;
            this.fpsController = new FrameDecimator();
            packetizer = new VideoPacketizer();
            this.eglContext = eglContext;
            this.handlerThread = new HandlerThread("sender", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            this.handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());
            this.threadChecker = new ThreadChecker();
            // Every slot starts free.
            Arrays.fill(this.bufferFree, true);
            this.nativeSender = new VideoNative();
            runOnSenderThread(new Runnable() {
                @Override
                public void run() {
                    nativeSender.create();
                    nativeSender.registerSender(nativeSender.nativeHandle, VideoSender.this);
                    nativeSender.setSnapshotHelper(new SnapshotHelper(
                            VideoSender.this.context, 0L, VideoSender.this));
                    threadChecker.thread = Thread.currentThread();
                }
            });
        }
    }

    private void resetLogCount() {
        this.logCount.set(0);
    }

    /**
     * Returns the statistics log to its 20-second period after a rate or size change.
     */
    private void resetDropFactor() {
        synchronized (this.statsLock) {
            this.dropFactor = 1;
        }
    }

    // runs the task at the front of the sender queue and waits until it is done
    private void runOnSenderThread(Runnable runnable) {
        // When the handler is gone the task is skipped and the method returns at once. It must not
        // be called from the sender thread itself: the latch is counted down by a task that could
        // only run after the caller, so the wait would never end.
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (threadLock) {
            if (handler == null) {
                return;
            }
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    latch.countDown();
                }
            });
        }
        ThreadUtils.awaitUninterruptibly(latch);
    }

    /**
     * Returns false once disposed or when the looper refuses the task. A caller that owns a
     * resource for the task, such as a capture slot, must release it itself on false.
     */
    final boolean post(Runnable runnable) {
        synchronized (threadLock) {
            return handler != null && handler.post(runnable);
        }
    }

    /**
     * Capturer callbacks. Only frame delivery does real work here, copying the frame so the
     * capturer can reuse its own buffer; start and stop are only flagged and then posted.
     */
    private CapturerObserver captureListener = new CapturerObserver() {
        @Override
        public void onCapturerStarted(final boolean success) {
            // The flag is set on the capturer's thread right away, true only for a started camera;
            // the listener is told later on the sender thread.
            running.set(success);
            Trace.info(TAG, "onCapturerStarted -> " + success);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoCapturerStarted(success);
                    }
                }
            });
        }

        // Clears running at once, so setFrameRate stops asking the capturer for format changes;
        // the listener is told later on the sender thread.
        @Override
        public void onCapturerStopped() {
            running.set(false);
            Trace.info(TAG, "onCapturerStopped");
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoCapturerStopped();
                    }
                }
            });
        }

        @Override
        public void onByteBufferFrameCaptured(ByteBuffer srcBuffer, int bufferSize, final CaptureFormat cap,
                             final int degree, final boolean isMirror,
                             long timestamp) {
            // Counted before any drop, so the reported camera fps includes frames later dropped
            // for lack of a slot or by rate.
            synchronized (statsLock) {
                cameraInputCount++;
            }

            // No free slot means two frames are still pending on the sender thread; this one is
            // discarded instead of waiting.
            final int bufferIndex = acquireBuffer();
            if (bufferIndex == -1) {
                synchronized (statsLock) {
                    dropByBuffer++;
                }
                return;
            }

            ByteBuffer buffer = captureBuffers[bufferIndex];
            // The slot is reused when it is large enough. The length actually used travels
            // separately as bufferSize, because the buffer may be bigger than the frame.
            if (buffer == null || buffer.capacity() < bufferSize) {
                buffer = ByteBuffer.allocate(bufferSize);
                captureBuffers[bufferIndex] = buffer;
            }

            ((Buffer) srcBuffer).position(0);
            ((Buffer) buffer).position(0);
            // Both positions were reset first, so the source from its start up to its limit lands
            // at the start of the slot.
            buffer.put(srcBuffer);

            final int width = cap.width;
            final int height = cap.height;
            final CaptureFormat.FramerateRange format = cap.framerate;
            final int androidFormat = cap.imageFormat;

            // If the post is refused the slot is freed here, because processFrame will not run to
            // release it.
            if (!post(new Runnable() {
                public void run() {
                    processFrame(bufferIndex, bufferSize, width, height, androidFormat, format,
                            degree, isMirror, timestamp);
                }
            })) {
                releaseBuffer(bufferIndex);
            }

            // Runs the report on the capturer thread at most once per dropFactor * DROP_INTERVAL
            // milliseconds.
            synchronized (statsLock) {
                long timeGap = SystemClock.elapsedRealtime() - lastCheckTime;
                if (timeGap >= dropFactor * DROP_INTERVAL) {
                    int requestFrameRate;
                    synchronized (frameRateLock) {
                        requestFrameRate = frameRate;
                    }
                    // Rounds to the nearest whole fps by adding half the gap before dividing.
                    // Example: 610 frames in 20000 ms gives (610000 + 10000) / 20000 = 31.
                    int inFps = (int) ((cameraInputCount * 1000 + timeGap / 2) / timeGap);
                    fpsController.processIncomingFrameRate(SystemClock.elapsedRealtime());
                    // The decimator's measured incoming rate is rounded for the log. The logged
                    // output rate is the smaller of the decimator target and that measured rate.
                    int expectInFps = (int) (fpsController.incomingFrameRate + 0.5F);
                    fpsController.processIncomingFrameRate(SystemClock.elapsedRealtime());
                    int expectOutFps = Math.min(fpsController.targetFrameRate.get(),
                            (int) (fpsController.incomingFrameRate + 0.5F));
                    Trace.info(TAG, "Camera input:" + cameraInputCount + ", dropByBuffer:" + dropByBuffer + ", dropByFPS:" + dropByFps);
                    Trace.info(TAG, "Camera Fps:" + inFps + ", Decimator In:" + expectInFps + ", Decimator Out:" + expectOutFps);
                    Trace.info(TAG, "Request Fps:" + requestFrameRate + ", Target Fps:" + getTargetFps());
                    // Drives the back-off: dropFactor grows on every even-numbered report.
                    reportCount++;
                    if (reportCount % 2 == 0) {
                        dropFactor++;
                    }
                    // Counters restart from zero, and the next gap is measured from now.
                    cameraInputCount = 0;
                    dropByFps = 0;
                    dropByBuffer = 0;
                    lastCheckTime = SystemClock.elapsedRealtime();
                }
            }
        }
    };

    /**
     * Returns the lowest free slot index and marks it taken, or -1 when both slots are in use.
     * Each index handed out must be released exactly once, either on every exit of processFrame or
     * on a refused post.
     */
    final int acquireBuffer() {
        synchronized (bufferLock) {
            for (int i = 0; i < BUFFER_SIZE; i++) {
                if (bufferFree[i]) {
                    bufferFree[i] = false;
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Out-of-range indices, including the -1 failure value, are ignored.
     */
    final void releaseBuffer(int bufferIndex) {
        synchronized (bufferLock) {
            if (bufferIndex >= 0 && bufferIndex < BUFFER_SIZE) {
                bufferFree[bufferIndex] = true;
            }
        }
    }

    /**
     * Blocks the caller until the native sender has been given the transport.
     */
    @Override
    public final void setRecTransport(final long transport) {
        runOnSenderThread(new Runnable() {
            @Override
            public void run() {
                nativeSender.setRecTransport(nativeSender.nativeHandle, transport);
            }
        });
    }

    /**
     * Only a real change marks the crop dirty, so repeating the same value does not make the next
     * frame recompute the size.
     */
    @Override
    public final void setAutoCrop(boolean autoCrop) {
        synchronized (this.configLock) {
            if (this.autoCrop != autoCrop) {
                cropDirty = true;
            }
            this.autoCrop = autoCrop;
        }
        Trace.info(TAG, "set video auto crop->" + autoCrop);
    }

    /**
     * Compares the level that the current send size would now get with the registered codecType,
     * and marks the codec dirty only if they differ. The re-registration itself happens on the
     * next processed frame.
     */
    @Override
    public final void resetCodecIfNeeded() {
        synchronized (configLock) {
            int level = QualityPolicy.chooseResolutionLevel(
                    context, sendWidth, sendHeight);
            if (this.codecType != level) {
                codecDirty = true;
                Trace.info(TAG, "reset video codec");
            }
        }
        resetLogCount();
    }

    /**
     * Returns false when local rendering is off or the post is refused. True only means the
     * request was queued; the result arrives later through onTakeSnapshotResult.
     */
    @Override
    public final boolean takeSnapshot() {
        if (!isRenderingEnabled()) {
            return false;
        }
        return post(new Runnable() {
            @Override
            public void run() {
                nativeSender.takeSnapshot();
            }
        });
    }

    @Override
    public final void requestKeyFrame() {
        // Asynchronous; after dispose the request is dropped.
        post(new Runnable() {
            @Override
            public void run() {
                nativeSender.requestKeyFrame(nativeSender.nativeHandle);
            }
        });
    }

    /**
     * Read by registerCodec and by onEncoded for every packet, so the new header format applies
     * from the next encoded frame without marking the codec dirty.
     */
    @Override
    public final void setProtocolVersion(int ver) {
        synchronized (configLock) {
            Trace.info(TAG, "set protocol ver -> " + ver);
            protocolVersion = ver;
        }
    }

    /**
     * Only read in registerCodec, so it takes effect at the next registration.
     */
    @Override
    public final void setCodecFrameSkip(boolean skip) {
        synchronized (configLock) {
            Trace.info(TAG, "set codec frame skip -> " + skip);
            skipFrames = skip;
        }
    }

    @Override
    public final void setFormat(int format) {
        synchronized (configLock) {
            if (this.format != format) {
                this.format = format;
                codecDirty = true;
            }
            Trace.info(TAG, "set format -> " + format);
        }
    }

    @Override
    public final void enableRendering(boolean enable) {
        synchronized (renderEnabledLock) {
            Trace.info(TAG, " enable rending -> " + enable);
            this.renderEnabled = enable;
        }
    }

    @Override
    public final boolean isSendingEnabled() {
        synchronized (sendLock) {
            return this.sendingEnabled;
        }
    }

    public final boolean isRenderingEnabled() {
        // Monster mode feature 7 overrides enableRendering.
        if (MonsterMode.hasFeature(7L)) {
            return false;
        }
        synchronized (renderEnabledLock) {
            return this.renderEnabled;
        }
    }

    /**
     * Checked when a frame is captured and again in onEncoded, so a frame already inside the
     * encoder when sending is turned off is not packetized.
     */
    @Override
    public final void enableSending(boolean enable) {
        synchronized (sendLock) {
            Trace.info(TAG, " enable sending -> " + enable);
            this.sendingEnabled = enable;
        }
    }

    /**
     * Stores the value for later registrations and pushes it to the native encoder asynchronously;
     * after dispose the push is dropped but the stored value remains.
     */
    @Override
    public final void setBitrate(final int bitrate) {
        synchronized (configLock) {
            this.bitrate = bitrate;
            Trace.info(TAG, "set bitrate -> " + bitrate);
        }
        post(new Runnable() {
            @Override
            public void run() {
                nativeSender.setBitrate(nativeSender.nativeHandle, bitrate);
            }
        });
    }

    /**
     * null turns cropping off. Any call, even with an equal size, marks the crop dirty.
     */
    @Override
    public final void setRemoteFitSize(final ResolutionSpec fitSize) {
        synchronized (configLock) {
            remoteFitSize = fitSize;
            cropDirty = true;
            Trace.info(TAG, "set remote fit size -> " + (fitSize == null ? "null" : fitSize.toString()));
        }
    }

    @Override
    public final boolean isFrontCamera() {
        synchronized (cameraLock) {
            return CameraUtils.isFrontFacing(cameraId);
        }
    }

    @Override
    public final int getCameraId() {
        synchronized (cameraLock) {
            return cameraId;
        }
    }

    /**
     * For codec type 1 the new rate is applied by re-registering on the next frame; other codec
     * types receive it directly through setFramerate.
     */
    final void updateFramerate() {
        threadChecker.checkIsOnValidThread();
        int framerate = getTargetFps();
        synchronized (configLock) {
            if (codecType == 1) {
                codecDirty = true;
            } else {
                nativeSender.setFramerate(nativeSender.nativeHandle, framerate);
            }
        }
    }

    @Override
    public final boolean isHardwareCodec() {
        synchronized (configLock) {
            return QualityPolicy.isSpecialLevel(codecType);
        }
    }

    /**
     * Example: a request of 30 with a capture range max of 24 gives 24. Before the first frame
     * sets captureFormat, the request is returned unchanged.
     */
    final int getTargetFps() {
        int framerate;
        synchronized (frameRateLock) {
            framerate = frameRate;
        }
        synchronized (formatLock) {
            if (captureFormat != null) {
                if (framerate > captureFormat.max) {
                    framerate = captureFormat.max;
                }
            }
        }
        return framerate;
    }

    // Init encode format, codec protocol and bitrate
    final int registerCodec() {
        // Must run on the sender thread. The returned native registration result is treated as a
        // failure by processFrame when it is non-zero.
        threadChecker.checkIsOnValidThread();
        int fps = getTargetFps();
        synchronized (configLock) {
            // The level comes from the current send size, so registration has to follow the size
            // computation in processFrame.
            codecType = QualityPolicy.chooseResolutionLevel(context, sendWidth, sendHeight);
            RateController.getInstance().setCodecType(codecType);
            int scaleMode;
            // Device levels 1 and 2 give scale mode 0, levels 3 and 4 give 1, and any other value
            // gives 2.
            switch (DeviceLevel.get()) {
                case 1:
                case 2:
                    scaleMode = 0;
                    break;
                case 3:
                case 4:
                    scaleMode = 1;
                    break;
                default:
                    scaleMode = 2;
                    break;
            }
            String codecSpec = "";
            // Only codec type 1 with a protocol version above 0 gets the layered spec and sets
            // protocolFlags; otherwise the spec stays empty.
            if (protocolVersion > 0 && codecType == 1) {
                protocolFlags = 1;
                CodecParams codecInfo = new CodecParams();
                codecInfo.temporalLayers = 4;
                codecInfo.gopSize = 16;
                codecInfo.keyFrameInterval = -1;
                // Frame skipping needs both the setting and a pixel level of at least 4 for the
                // send size.
                codecInfo.frameSkip = skipFrames && QualityPolicy.getPixelLevel(sendWidth, sendHeight) >= 4;
                codecSpec = codecInfo.toSpec();
            }
            RateRange rateRange = RateController.getInstance().videoRate();
            // The clamped value is stored back, so later registrations reuse it. Example: with an
            // initial value of 600 and a minimum of 200, an unset bitrate becomes 600 and a stored
            // 100 becomes 200.
            bitrate = bitrate == 0 ? rateRange.initial : bitrate;
            if (bitrate < rateRange.min) {
                bitrate = rateRange.min;
            }
            // Set before registration, alongside processFrame sending the capture size uncropped
            // under the same MonsterMode feature.
            if (MonsterMode.hasFeature(6L)) {
                nativeSender.encodeRawData(nativeSender.nativeHandle, true);
            }
            return nativeSender.registerSendCodec(
                    nativeSender.nativeHandle, codecType, sendWidth, sendHeight, fps, bitrate, 5242880,
                    scaleMode, codecSpec);
        }
    }

    @Override
    public final void dispose() {
        // Destroys native state on the sender thread while threadLock is held, so no task can be
        // posted in between. The handler is cleared before the thread quits, which makes every
        // later post return false. Renderer and capturer are then torn down on the calling thread.
        Trace.info(TAG, "dispose");
        // A sender disposed without stopSend is still registered with the rate controller.
        RateController.getInstance().setListener(this, false);
        synchronized (threadLock) {
            // A second dispose returns here.
            if (handler == null) {
                return;
            }
            runOnSenderThread(new Runnable() {
                @Override
                public void run() {
                    // detach the renderer
                    nativeSender.setRenderer(0L);
                    // release native resources
                    nativeSender.dispose();
                }
            });
            handler = null;
        }
        handlerThread.quit();
        synchronized (renderLock) {
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
            if (renderView != null) {
                renderView.release();
                renderView = null;
            }
        }
        // Stops capture even if the caller never called stopSend; an interrupted stop is printed
        // and disposal continues.
        synchronized (capturerLock) {
            if (capturer != null) {
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                capturer.dispose();
                capturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
        }
        Trace.info(TAG, "statistics -> (send:" + sentCount + ")");
    }

    @Override
    public final void setDeviceOrientation(int orientation) {
        synchronized (orientationLock) {
            deviceOrientation = orientation;
            Trace.info(TAG, "device orientation->" + orientation);
        }
    }

    final int getDeviceOrientation() {
        synchronized (orientationLock) {
            return deviceOrientation;
        }
    }

    @Override
    public final void setChannelId(long channel) {
        Trace.info(TAG, "setChannelId->" + channel);
        synchronized (channelLock) {
            channelId = channel;
        }
    }

    final long getChannelId() {
        synchronized (channelLock) {
            return channelId;
        }
    }

    /**
     * Prefers the send size. Before a frame has set one (the product is 0), it falls back to the
     * requested capture size; example: no send size and a request of 640x480 gives the level of
     * 640x480.
     */
    @Override
    public final int getResolutionLevel() {
        int width, height;
        synchronized (configLock) {
            if (sendWidth * sendHeight > 0) {
                width = sendWidth;
                height = sendHeight;
            } else {
                width = 0;
                height = 0;
            }
        }
        if (width * height == 0) {
            synchronized (frameRateLock) {
                width = frameWidth;
                height = frameHeight;
            }
        }
        return QualityPolicy.getPixelLevel(width, height);
    }

    /**
     * Refuses to start while a capturer exists. On success it sets the decimator target, registers
     * with the rate controller and starts the statistics clock; running itself is only set later,
     * by onCapturerStarted.
     */
    @Override
    public final void startSend(final boolean frontCamera, final int captureWidth, final int captureHeight,
                         final int captureFrameRate) {
        Trace.info(TAG, "start : " + (frontCamera ? "front" : "back") + captureWidth + "x" + captureHeight + "@" + captureFrameRate);

        synchronized (capturerLock) {
            if (capturer != null) {
                Trace.error(TAG, "startSend : " + "Capturer is running!");
                return;
            }
        }

        // Stored before the capturer starts, so getResolutionLevel and setFrameSize see the
        // request even if starting fails.
        synchronized (frameRateLock) {
            this.frameWidth = captureWidth;
            this.frameHeight = captureHeight;
            this.frameRate = captureFrameRate;
        }

        boolean startFail = false;
        synchronized (capturerLock) {
            final String cameraDeviceName =
                    CameraUtils.cameraName(frontCamera ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK);
            Trace.info(TAG, "startSend on camera : " + cameraDeviceName);
            try {
                // A construction error leaves capturer null, which is reported below as a failed
                // start.
                capturer = new CameraCapturer(cameraDeviceName, cameraListener);
            } catch (Exception e) {
                Trace.error(TAG, e.getMessage());
            }
            if (capturer != null) {
                try {
                    // A new texture helper for each start. This failure path or stopSend disposes
                    // it and clears the field.
                    surfaceTextureHelper = SurfaceTextureHelper.create("capturer", null);
                    capturer.initialize(surfaceTextureHelper, context, captureListener, surfaceView);
                    capturer.startCapture(captureWidth, captureHeight, captureFrameRate);
                } catch (Exception e) {
                    capturer.dispose();
                    capturer = null;
                    if (surfaceTextureHelper != null) {
                        surfaceTextureHelper.dispose();
                        surfaceTextureHelper = null;
                    }
                    Trace.error(TAG, e.getMessage());
                }
            }
            if (capturer == null) {
                startFail = true;
            }
        }

        // The failure reaches the listener through the sender thread, the same path that
        // onCapturerStarted uses for success.
        if (startFail) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoCapturerStarted(false);
                    }
                }
            });
            return;
        }

        fpsController.setTargetFrameRate(captureFrameRate);
        // Registers for bitrate threshold changes; stopSend and dispose unregister.
        RateController.getInstance().setListener(this, true);
        synchronized (statsLock) {
            lastCheckTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void stopSend() {
        Trace.info(TAG, "stop");
        // Unregisters from the rate controller first, then stops and disposes the capturer even if
        // stopCapture is interrupted.
        RateController.getInstance().setListener(this, false);
        synchronized (capturerLock) {
            if (capturer == null) {
                Trace.error(TAG, "stopSend : " + "capturer is null");
            } else {
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                capturer.dispose();
                capturer = null;
            }
            // The texture helper is released even when no capturer existed.
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        }
    }

    /**
     * With no capturer, the listener is told synchronously on the calling thread, using event 11,
     * the same code onCameraSwitchError posts. Capturers that are not camera capturers are
     * ignored.
     */
    @Override
    public final void switchCamera() {
        Trace.info(TAG, "switchCamera");
        synchronized (capturerLock) {
            if (capturer == null) {
                if (listener != null) {
                    listener.onVideoDeviceEvent(getChannelId(), 11, "switchCamera : capturer is null");
                }
            } else {
                if (capturer instanceof CameraVideoCapturer) {
                    ((CameraVideoCapturer) capturer).switchCamera(switchListener);
                }
            }
        }
    }

    @Override
    public final void onBitrateThresholdChanged(boolean video, boolean audio, boolean netVideo) {
        // An audio change alone leaves the bitrate alone. A video range change, from a local
        // setting or from the network, restarts it at the new initial value.
        if (video || netVideo) {
            setBitrate(RateController.getInstance().videoRate().initial);
        }
    }

    /**
     * Relays the native status value to the listener as its fps report, on the sender thread.
     */
    @Override
    public final void onStatusReport(final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoFpsReported(getChannelId(), status);
                }
            }
        });
    }

    @Override
    public final void onFirstFrameRendered() {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFirstFrameRendered(getChannelId());
                }
            }
        });
    }

    /**
     * Relays the render view's reported size and rotation to the listener on the sender thread.
     */
    @Override
    public final void onFrameResolutionChanged(final int width, final int height, final int rotation) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFrameResolutionChanged(getChannelId(), width, height, rotation);
                }
            }
        });
    }

    // Decimates the captured frames to the target frame rate; returns true if this frame is dropped
    private boolean shouldDropFrame(long now) {
        FrameDecimator decimator = fpsController;
        // The history shifts one place only once the newest entry holds a time, so the first frame
        // just fills index 0. Index 0 always holds the newest time, and indices 0..89 hold up to
        // 90 times.
        if (decimator.incomingFrameTimes[0] != 0L) {
            for (int i = 88; i >= 0; i--) {
                decimator.incomingFrameTimes[i + 1] = decimator.incomingFrameTimes[i];
            }
        }
        decimator.incomingFrameTimes[0] = now;
        decimator.processIncomingFrameRate(now);
        // While no rate has been measured yet, nothing is dropped.
        if (decimator.incomingFrameRate <= 0.0F) {
            return false;
        }
        int incomingFps = (int) (decimator.incomingFrameRate + 0.5F);
        // A target of 0 drops every frame.
        if (decimator.targetFrameRate.get() == 0) {
            return true;
        }
        if (incomingFps <= decimator.targetFrameRate.get()) {
            return false;
        }
        // The excess rate plus the correction carried over from earlier decisions.
        int overshoot = decimator.overshootModifier + (incomingFps - decimator.targetFrameRate.get());
        if (overshoot < 0) {
            overshoot = 0;
            decimator.overshootModifier = 0;
        }
        // A small overshoot, under half the incoming rate, keeps several frames and then drops
        // one. Example: incoming 30, target 25 and modifier 0 give overshoot 5 and dropVar 6, so
        // one frame in six is dropped and 25 per second remain.
        if (overshoot != 0 && overshoot * 2 < incomingFps) {
            // A drop count left over from the large-overshoot branch costs one more dropped frame
            // before keeping resumes.
            if (decimator.dropCount != 0) {
                decimator.dropCount = 0;
                return true;
            }
            int dropVar = incomingFps / overshoot;
            if (decimator.keepCount >= dropVar) {
                decimator.overshootModifier = -(incomingFps % overshoot) / 3;
                decimator.keepCount = 1;
                return true;
            }
            decimator.keepCount++;
            return false;
        }
        // A large overshoot drops several frames and then keeps one. Example: incoming 30 and
        // target 10 give overshoot 20 and dropVar 2, so two frames are dropped and the third is
        // kept, with modifier 20 % 10 = 0, leaving 10 of 30.
        decimator.keepCount = 0;
        int dropVar = overshoot / decimator.targetFrameRate.get();
        if (decimator.dropCount < dropVar) {
            decimator.dropCount++;
            return true;
        }
        decimator.overshootModifier = overshoot % decimator.targetFrameRate.get();
        decimator.dropCount = 0;
        return false;
    }

    /**
     * Runs on the sender thread and owns one capture slot, which it must release on every exit.
     * Steps run in this order: decimation, optional filter, capture-format bookkeeping, send size
     * and crop, codec registration if dirty, startup skip, then native capture followed by encode
     * and local render.
     */
    private void processFrame(int captureBufferIndex, int captureBufferSize,
                         int captureWidth, int captureHeight, int androidFormat,
                         CaptureFormat.FramerateRange format,
                         int degree, boolean isMirror, long timestamp) {
        threadChecker.checkIsOnValidThread();
        // The capture time, made relative to the engine clock start, is passed to the encoder.
        long cpuTimeStamp = timestamp - EngineClock.startTime;
        // Dropped before the filter, so the filter only sees frames that survive decimation.
        if (shouldDropFrame(SystemClock.elapsedRealtime())) {
            synchronized (statsLock) {
                dropByFps++;
            }
            releaseBuffer(captureBufferIndex);
            return;
        }

        int mediaType;
        // Only NV21 and YUY2 get a non-zero media type; any other Android format is passed on as
        // 0.
        switch (androidFormat) {
            case ImageFormat.NV21:
                mediaType = 13;
                break;
            case ImageFormat.YUY2:
                mediaType = 9;
                break;
            default:
                mediaType = 0;
                break;
        }

        // The filter works on the slot buffer in place. Only the length, size, format and rotation
        // it writes back are read and used from here on, and a non-zero return drops the frame.
        if (frameFilter.get() && listener != null) {
            if (frame == null) {
                frame = new NRtcVideoFrame();
            }
            frame.data = captureBuffers[captureBufferIndex];
            frame.dataLen = captureBufferSize;
            frame.width = captureWidth;
            frame.height = captureHeight;
            frame.rotate = degree;
            frame.format = mediaType;
            if (listener.filterVideoFrame(frame) != 0) {
                releaseBuffer(captureBufferIndex);
                return;
            }
            captureBufferSize = frame.dataLen;
            captureWidth = frame.width;
            captureHeight = frame.height;
            mediaType = frame.format;
            degree = frame.rotate;
        }

        // update capture internal
        boolean dimChanged = false;
        boolean formatUpdated = false;
        // Guarded by formatLock, so getTargetFps and setFrameRate on other threads see a
        // consistent range.
        synchronized (formatLock) {
            if (captureWidth != this.captureWidth ||
                    captureHeight != this.captureHeight ||
                    degree != this.captureRotation) {
                this.captureWidth = captureWidth;
                this.captureHeight = captureHeight;
                this.captureRotation = degree;
                dimChanged = true;
            }
            // The first range seen is stored without counting as an update, so the first frame
            // does not trigger updateFramerate.
            if (this.captureFormat == null) {
                this.captureFormat =
                        new CaptureFormat.FramerateRange(format.min, format.max);
            } else {
                if (!format.equals(this.captureFormat)) {
                    this.captureFormat =
                            new CaptureFormat.FramerateRange(format.min, format.max);
                    formatUpdated = true;
                }
            }
        }
        // A changed range can change the clamp applied by getTargetFps, so the codec rate is
        // refreshed.
        if (formatUpdated) {
            updateFramerate();
        }
        boolean configChanged = false;
        int sendWidth, sendHeight;
        synchronized (configLock) {
            // Recomputed only when the crop settings or the capture size or rotation changed.
            if (cropDirty || dimChanged) {
                final int lastSendWidth = this.sendWidth;
                final int lastSendHeight = this.sendHeight;
                this.sendWidth = captureWidth;
                this.sendHeight = captureHeight;

                // With monster mode feature 6 the capture size is sent as is: no rotation swap
                // and no crop. cropDirty also stays set, so this block runs again on every frame.
                if (!MonsterMode.hasFeature(6L)) {
                    // Rotated frames swap width and height. Example: 1280x720 at 90 degrees gives
                    // a send size of 720x1280.
                    if (degree == 90 || degree == 270) {
                        this.sendWidth = captureHeight;
                        this.sendHeight = captureWidth;
                    }
                    if (remoteFitSize != null && autoCrop) {
                        int fitWidth = remoteFitSize.width;
                        int fitHeight = remoteFitSize.height;
                        int cropWidth = this.sendWidth;
                        int cropHeight = this.sendHeight;
                        // Crops only when the send and fit sizes share an orientation, a square
                        // counting as either. The side that is relatively too long is cut to the
                        // fit aspect ratio and rounded down to an even value. Example: send
                        // 1280x720 with fit 640x480 gives 1280*480 > 720*640, so the width becomes
                        // 640*720/480 = 960.
                        if ((fitHeight >= fitWidth && this.sendHeight >= this.sendWidth) ||
                                (fitHeight <= fitWidth && this.sendHeight <= this.sendWidth)) {
                            // same orientation
                            if (this.sendWidth * fitHeight > this.sendHeight * fitWidth) {
                                // crop left-right
                                cropWidth = (fitWidth * this.sendHeight / fitHeight) & (~0x01);
                            } else {
                                // crop top-bottom
                                cropHeight = (fitHeight * this.sendWidth / fitWidth) & (~0x01);
                            }
                        }
                        Trace.info(TAG, "enable video crop: (" + this.sendWidth + "," + this.sendHeight + "->" + cropWidth + "," + cropHeight + ")");
                        this.sendWidth = cropWidth;
                        this.sendHeight = cropHeight;
                    }
                    cropDirty = false;
                }

                // Only an actual change of send size rebuilds the encoded frame, updates the rate
                // controller and marks the codec dirty; recomputing to the same size does nothing
                // more.
                if (lastSendHeight != this.sendHeight ||
                        lastSendWidth != this.sendWidth) {
                    sendWidth = this.sendWidth;
                    sendHeight = this.sendHeight;
                    // recreate the output frame
                    threadChecker.checkIsOnValidThread();
                    encodedFrame = new EncodedVideoFrame();
                    encodedFrame.format = MEDIA_TYPE_UNKNOWN;
                    encodedFrame.width = sendWidth;
                    encodedFrame.height = sendHeight;
                    // reset encoder
                    RateController.getInstance().setResolution(this.sendWidth, this.sendHeight);
                    codecDirty = true;
                }
            }
            // Local copies are taken under the lock for use after it is released.
            sendWidth = this.sendWidth;
            sendHeight = this.sendHeight;
            configChanged = codecDirty;
            // Cleared under the lock, so a request made during registration below is kept.
            codecDirty = false;
        }

        // Announced once, after the size setup but before codec registration and the startup skip.
        if (!firstFrameReported && listener != null) {
            listener.onFirstVideoFrameAvailable(channelId);
            firstFrameReported = true;
        }

        // update codec setting
        if (configChanged) {
            // If registration fails for a hardware-level codec, hardware encoding is turned off
            // through QualityPolicy's static settings and registration is repeated once. Because
            // those settings are static, later level choices are affected too.
            int result = registerCodec();
            if (result != 0 && isHardwareCodec()) {
                Trace.error(TAG, "register codec failed!");
                Trace.error(TAG, "codec fallback to sw!");
                QualityPolicy.setEncoderEnabled(false);
                QualityPolicy.forceHardwareEncoder.set(false);
                result = registerCodec();
                if (result != 0) {
                    Trace.error(TAG, "register codec failed again!");
                }
            }
            // codecDirty was cleared above even if the retry fails. Registration is then not tried
            // again until something marks the codec dirty.
        }

        // The skipped frames have already set up sizes and the codec; they are simply not captured
        // natively, encoded or rendered.
        if (startupSkipCount > 0) {
            startupSkipCount--;
            releaseBuffer(captureBufferIndex);
            return;
        }

        // A non-zero result from the native capture call skips both encode and render for this
        // frame.
        if (nativeSender.onFrameCaptured(
                nativeSender.nativeHandle, captureBuffers[captureBufferIndex].array(), captureBufferSize,
                mediaType, captureWidth, captureHeight, degree, sendWidth, sendHeight) == 0) {
            if (isSendingEnabled()) {
                nativeSender.encodeCaptureFrame(
                        nativeSender.nativeHandle, cpuTimeStamp, getDeviceOrientation(), isMirror);
            }
            if (isRenderingEnabled()) {
                // adjust rotate degree relative to the display rotation
                int adjustDegree = (360 - DisplayUtils.getRotation(context)) % 360;
                nativeSender.renderCaptureFrame(nativeSender.nativeHandle, adjustDegree, isMirror);
            }
        }
        // release the capture buffer
        releaseBuffer(captureBufferIndex);
    }

    /**
     * Called by the native encoder on the sender thread. It copies the output into a reused direct
     * buffer and fills encodedFrame. If sending is on, it builds one packet with a header chosen
     * by protocolVersion and hands it to engineCallback, passing 2 for important frames and 0
     * otherwise. It always returns 0.
     */
    @Override
    public final int onEncoded(ByteBuffer buffer, int size, byte frameType, byte mediaType,
                                long timeStamp, final long encodeTime, final boolean isMirror,
                                int frameRotate) {
        threadChecker.checkIsOnValidThread();

        // Grown to the source capacity rather than the frame size, and the whole source up to its
        // limit is copied; dataLen records the real size.
        if (encodeBuffer == null || encodeBuffer.capacity() < buffer.capacity()) {
            encodeBuffer = ByteBuffer.allocateDirect(buffer.capacity());
        }
        ((Buffer) buffer).rewind();
        ((Buffer) encodeBuffer).rewind();
        encodeBuffer.put(buffer);

        encodedFrame.dataLen = size;
        encodedFrame.data = encodeBuffer;
        encodedFrame.frameType = frameType;
        encodedFrame.mediaType = mediaType;
        encodedFrame.timestamp = timeStamp;
        // Mirroring reverses the rotation direction. Example: 90 mirrored becomes 270, and 0 stays
        // 0.
        encodedFrame.rotate = isMirror ? (360 - frameRotate) % 360 : frameRotate;

        // send out as packet
        long startTime = SystemClock.elapsedRealtime();
        if (isSendingEnabled()) {
            threadChecker.checkIsOnValidThread();

            // frameType 1 is treated as a key frame here, and the timing log below does the same.
            if (encodedFrame.frameType == 1) {
                keyFrameCounter++;
                if (keyFrameCounter == (byte) 0x7F) {
                    keyFrameCounter = 0;
                }
            }
            encodedFrame.keyFrameIndex = keyFrameCounter;
            encodedFrame.flags = protocolFlags;
            encodedFrame.important = false;
            // Every key frame is important. When protocolVersion is above 0 and layered flags are
            // set, frames with media type 0 or 1 are important too.
            if (encodedFrame.frameType == 1 ||
                    (protocolVersion > 0 &&
                            (protocolFlags & 1) != 0 &&
                            (encodedFrame.mediaType == 0 ||
                                    encodedFrame.mediaType == 1))) {
                encodedFrame.important = true;
            }

            // The extra 24 bytes leave room for the larger of the two header sizes.
            if (packetBuffer == null ||
                    packetBuffer.length < encodedFrame.data.capacity() + 24) {
                packetBuffer =
                        ByteBuffer.allocate(encodedFrame.data.capacity() + 24).array();
            }
            VideoPacketizer packetizer = this.packetizer;
            EncodedVideoFrame outFrame = this.encodedFrame;
            int packetSize;
            // Version 0 writes a 20-byte header: data length, timestamp, and width and height as
            // ints. Version 1 writes a 24-byte header: the value 24, timestamp, width and height
            // as shorts, key frame index, frame type, media type, a zero byte and flags. Version 2
            // puts the rotation in place of that zero byte.
            switch (protocolVersion) {
                case 0: {
                    int length = outFrame.dataLen + 20;
                    if (packetizer.buffer.capacity() < length) {
                        packetizer.buffer = ByteBuffer.allocate(length);
                    }
                    packetizer.writer.wrap(packetizer.buffer.array());
                    packetizer.writer.putInt(outFrame.dataLen).putLong(outFrame.timestamp);
                    packetizer.writer.putInt(outFrame.width).putInt(outFrame.height);
                    packetizer.writer.put(outFrame.data, outFrame.dataLen);
                    packetSize = packetizer.writer.copyTo(packetBuffer);
                    break;
                }
                case 1: {
                    int length = outFrame.dataLen + 24;
                    if (packetizer.buffer.capacity() < length) {
                        packetizer.buffer = ByteBuffer.allocate(length);
                    }
                    packetizer.writer.wrap(packetizer.buffer.array());
                    packetizer.writer.putInt(24).putLong(outFrame.timestamp);
                    packetizer.writer.putShort((short) outFrame.width).putShort((short) outFrame.height);
                    packetizer.writer.putByte(outFrame.keyFrameIndex).putByte(outFrame.frameType);
                    packetizer.writer.putByte(outFrame.mediaType).putByte((byte) 0);
                    packetizer.writer.putInt(outFrame.flags);
                    packetizer.writer.put(outFrame.data, outFrame.dataLen);
                    packetSize = packetizer.writer.copyTo(packetBuffer);
                    break;
                }
                case 2: {
                    int length = outFrame.dataLen + 24;
                    if (packetizer.buffer.capacity() < length) {
                        packetizer.buffer = ByteBuffer.allocate(length);
                    }
                    packetizer.writer.wrap(packetizer.buffer.array());
                    packetizer.writer.putInt(24).putLong(outFrame.timestamp);
                    packetizer.writer.putShort((short) outFrame.width).putShort((short) outFrame.height);
                    packetizer.writer.putByte(outFrame.keyFrameIndex).putByte(outFrame.frameType);
                    packetizer.writer.putByte(outFrame.mediaType);
                    // rotation is sent in quarter turns
                    int rotation;
                    // Example: 270 becomes 3, and any angle that is not a multiple of 90 is sent
                    // as 0.
                    switch (outFrame.rotate) {
                        case 0:
                        case 360:
                            rotation = 0;
                            break;
                        case 90:
                            rotation = 1;
                            break;
                        case 180:
                            rotation = 2;
                            break;
                        case 270:
                            rotation = 3;
                            break;
                        default:
                            rotation = 0;
                            break;
                    }
                    packetizer.writer.putByte((byte) rotation);
                    packetizer.writer.putInt(outFrame.flags);
                    packetizer.writer.put(outFrame.data, outFrame.dataLen);
                    packetSize = packetizer.writer.copyTo(packetBuffer);
                    break;
                }
                default:
                    // For an unknown protocol version, -1 is what the packet sender receives as
                    // the size.
                    packetSize = -1;
                    break;
            }
            if (engineCallback != null) {
                engineCallback.sendVideoPacket(
                        packetBuffer, packetSize,
                        encodedFrame.important ? 2 : 0);
                sentCount++;
            }
        }

        long endTime = SystemClock.elapsedRealtime();
        // Because && short-circuits, frameCounter only advances while the log limit has not been
        // reached, and within that only every twentieth frame is logged.
        if (logCount.get() < LOG_COUNT_LIMIT && frameCounter++ % 20 == 0) {
            // Elapsed time from capture to send, with the engine start time added back onto the
            // frame timestamp.
            long timeNeed = endTime - timeStamp - EngineClock.startTime;
            Trace.info(TAG, "trace Frame to send:" + timeNeed + " encTime:" + encodeTime +
                    " sendTime:" + (endTime - startTime) + " keyFrame:" +
                    (frameType == 1));
            logCount.incrementAndGet();
        }
        return 0;
    }

    // attaches the render, or detaches the current one if it is null
    @Override
    public final boolean setupLocalRender(final SurfaceViewRender render, final boolean isMirror,
                                       final int scaleType) {
        // With monster mode feature 7 local rendering is off entirely, matching isRenderingEnabled.
        if (MonsterMode.hasFeature(7L)) {
            return false;
        }

        // Returns false after dispose, because the native renderer has to be built on the sender
        // thread.
        synchronized (threadLock) {
            if (handler == null) {
                return false;
            }
        }

        // check render
        synchronized (renderLock) {
            // if render != null create a render and hook the transport before attach the canvas
            if (render != null) {
                // An unattached view is claimed for this channel id, initialised with the shared
                // EGL context and this object as its event sink, and replaces any previous view,
                // which is released.
                if (!render.attached()) {
                    if (!render.tryAttachId(getChannelId())) {
                        Trace.error(TAG, getChannelId(), "try attach id error");
                        return false;
                    }
                    render.init(eglContext, this);
                    render.setMirror(isMirror);
                    render.setScalingType(DisplayUtils.toScalingType(scaleType));
                    if (renderView != null) {
                        renderView.release();
                        renderView = null;
                    }
                    renderView = render;
                    renderView.requestLayout();
                } else {
                    // An already attached view is accepted only if this sender holds a view and
                    // the view's id matches the channel. In that case only mirror and scaling are
                    // updated, and the native renderer is left as it is.
                    if (renderView == null) {
                        throw new RuntimeException("the canvas already attached a user");
                    }
                    if (render.attachedId() != getChannelId()) {
                        throw new RuntimeException("A render already exists");
                    }
                    renderView.setMirror(isMirror);
                    renderView.setScalingType(DisplayUtils.toScalingType(scaleType));
                    renderView.requestLayout();
                    // no need to hook the frame for already hooked
                    return true;
                }
            } else {
                if (renderView != null) {
                    renderView.release();
                    renderView = null;
                }
            }
        }

        // Swaps the native renderer on the sender thread while the caller waits. The native hook
        // is cleared before the old renderer is disposed, and a new renderer is built only if a
        // view remains.
        runOnSenderThread(new Runnable() {
            @Override
            public void run() {
                synchronized (renderLock) {
                    nativeSender.setRenderer(0L);
                    if (renderer != null) {
                        renderer.dispose();
                        renderer = null;
                    }
                    if (renderView != null) {
                        // create the renderer
                        renderer = new VideoRenderer(renderView);
                        // turn on the renderer hook if we attach the canvas
                        nativeSender.setRenderer(renderer.nativeRenderer);
                    }
                }
            }
        });
        return true;
    }


    /**
     * Relays the snapshot outcome and file to the listener on the sender thread.
     */
    @Override
    public final void onTakeSnapshotResult(long peer, boolean success, String file) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSnapshot(getChannelId(), success, file);
                }
            }
        });
    }

    @Override
    public final void setFrameRate(int framerate) {
        // if the camera is not running only the setting is stored,
        // otherwise the capture format and the adaptive fps are updated
        if (!running.get()) {
            synchronized (frameRateLock) {
                frameRate = framerate;
            }
        } else {
            // Example: with a capture range max of 24, a request of 30 asks the capturer for the
            // stored frame size at 30, while a request of 15 only lowers the target.
            int actualFrameRate;
            synchronized (frameRateLock) {
                actualFrameRate = frameRate;
            }
            synchronized (formatLock) {
                if (captureFormat != null) {
                    actualFrameRate = captureFormat.max;
                }
            }
            synchronized (frameRateLock) {
                if (framerate > actualFrameRate) {
                    changeCaptureFormat(frameWidth, frameHeight, framerate);
                }
                frameRate = framerate;
            }
            // The decimator target changes at once, while the codec rate update is posted to the
            // sender thread.
            fpsController.setTargetFrameRate(framerate);
            post(new Runnable() {
                @Override
                public void run() {
                    updateFramerate();
                }
            });
            resetDropFactor();
            resetLogCount();
        }
    }

    @Override
    public final void setFrameSize(final int width, final int height) {
        Trace.info(TAG, "setFrameSize " + width + "x" + height);
        synchronized (frameRateLock) {
            if (width == this.frameWidth && height == this.frameHeight) {
                Trace.info(TAG, "frame  " + width + "x" + height + " already exist!");
            } else {
                changeCaptureFormat(width, height, frameRate);
            }
            this.frameWidth = width;
            this.frameHeight = height;
        }
        resetDropFactor();
        resetLogCount();
    }

    /**
     * Both callers hold frameRateLock here, so capturerLock is taken inside it. Code that holds
     * capturerLock must therefore not wait on frameRateLock.
     */
    private void changeCaptureFormat(int width, int height, int framerate) {
        synchronized (capturerLock) {
            if (capturer == null) {
                Trace.error(TAG, "changeCaptureFormat : Capturer is null!");
            } else {
                capturer.changeCaptureFormat(width, height, framerate);
            }
        }
    }

    @Override
    public final boolean isCapturing() {
        return running.get();
    }

    /**
     * Camera events. Each one is forwarded to the listener as a device event code on the sender
     * thread, and only onCameraOpening also records state directly.
     */
    private CameraVideoCapturer.CameraEventsHandler cameraListener = new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(final String error) {
            post(new Runnable() {
                @Override
                public void run() {
                    Trace.info(TAG, "onCamera Error :" + error);
                    if (listener != null) {
                        listener.onVideoDeviceEvent(getChannelId(), 2, error);
                    }

                }
            });
        }

        @Override
        public void onCameraFreezed(final String error) {
            post(new Runnable() {
                @Override
                public void run() {
                    Trace.info(TAG, "onCameraFreezed :" + error);
                    if (listener != null) {
                        listener.onVideoDeviceEvent(getChannelId(), 3, error);
                    }
                }
            });
        }

        @Override
        public void onCameraOpening(final int openAtCamera) {
            // Stored before the post, so isFrontCamera and getCameraId reflect the new camera at
            // once.
            synchronized (cameraLock) {
                cameraId = openAtCamera;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    Trace.info(TAG, "onCameraOpening :" + openAtCamera);
                    if (listener != null) {
                        listener.onVideoDeviceEvent(getChannelId(), 1,
                                "" + openAtCamera);
                    }
                }
            });
        }

        @Override
        public void onFirstFrameAvailable() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoDeviceEvent(getChannelId(), 5, "open success");
                    }
                }
            });
        }

        @Override
        public void onCameraClosed() {
            post(new Runnable() {
                @Override
                public void run() {
                    Trace.info(TAG, "onCameraClosed");
                    if (listener != null) {
                        listener.onVideoDeviceEvent(getChannelId(), 4, "");
                    }
                }
            });
        }
    };

    /**
     * Switch results are posted as device events; success carries the new facing as text.
     */
    private CameraVideoCapturer.CameraSwitchHandler switchListener =
            new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(final boolean frontCamera) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Trace.info(TAG, "onCameraSwitchDone :front=" + frontCamera);
                            if (listener != null) {
                                listener.onVideoDeviceEvent(getChannelId(), 10,
                                        Boolean.toString(frontCamera));
                            }
                        }
                    });
                }

                @Override
                public void onCameraSwitchError(final String error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Trace.info(TAG, "onCameraSwitchError :" + error);
                            if (listener != null) {
                                listener.onVideoDeviceEvent(getChannelId(), 11, error);
                            }
                        }
                    });
                }
            };

    /**
     * Only read when startSend initialises a capturer, so a view set later applies at the next
     * start.
     */
    @Override
    public final void setPreviewSurface(SurfaceView v) {
        synchronized (capturerLock) {
            surfaceView = v;
        }
    }

    /**
     * Read once per processed frame, so the change applies from the next frame.
     */
    @Override
    public final void setFrameFilter(boolean on) {
        Trace.info(TAG, "set frame filter " + on);
        frameFilter.set(on);
    }

    @Override
    public final boolean isFrameFilterEnabled() {
        return frameFilter.get();
    }
}
