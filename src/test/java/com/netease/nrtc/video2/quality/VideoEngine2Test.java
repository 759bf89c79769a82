/*
 * Drives VideoEngine2 end to end under Robolectric with a receiving engine that has no packet
 * sender. In the first test a second engine captures camera frames, packs them through its
 * VideoSender and hands them to the first engine as uid 7. Packets enter through deliver and
 * engines are torn down through dispose, both going through the channel registry's lock. idle
 * waits for a looper to drain, so each step sees the results of the last. Both engines report
 * through Recorder into one event list, where sender events carry an "A " prefix that received
 * drops.
 */
package com.netease.nrtc.video2.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.engine.PacketSender;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.video2.ChannelRegistry;
import com.netease.nrtc.video2.channel.RemoteVideoChannel;
import com.netease.nrtc.video2.codec.CodecSupport;
import com.netease.nrtc.video2.render2.SurfaceViewRender;
import com.netease.nrtc.video2.sender.AbstractVideoSender;
import com.netease.nrtc.video2.sender.VideoSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoEngine2Test {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks arrive on engine and camera threads, so the list is copy-on-write; snapshot is
     * volatile for the same reason.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile String snapshot;
    /**
     * Set only by the first test; elsewhere it is null, so key frame requests are only logged.
     */
    private VideoEngine2 sender;
    /**
     * The receiving engine, with no packet sender; its events carry no prefix.
     */
    private final VideoEngine2 engine = new VideoEngine2(context, null, new Recorder(""));

    /** Records the events of an engine, prefixed; a key frame request reaches the sender engine. */
    private class Recorder implements VideoChannel {
        private final String side;
        Recorder(String side) { this.side = side; }
        public void onFirstVideoFrameAvailable(long uid) { events.add(side + "first " + uid); }
        public void onVideoDeviceEvent(long uid, int event, String desc) { }
        /**
         * Forwarding closes the loop: when the receiver asks for a key frame, the sending engine's
         * capture is told to make one, and the last idle in frame waits for that.
         */
        public void requestRemoteKeyFrame(long uid) {
            events.add(side + "key " + uid);
            if (sender != null) {
                sender.capture.requestKeyFrame();
            }
        }
        public void onVideoFpsReported(long uid, int fps) { events.add(side + "fps " + uid + " " + fps); }
        public void onFirstFrameRendered(long uid) { events.add(side + "rendered " + uid); }
        public void onFrameResolutionChanged(long uid, int w, int h, int r) { events.add(side + "size " + uid + " " + w + "x" + h + " " + r); }
        public void onSnapshot(long uid, boolean ok, String file) { snapshot = file; events.add(side + "snapshot " + uid + " " + ok); }
        public void onVideoCapturerStarted(boolean ok) { events.add(side + "started " + ok); }
        public void onVideoCapturerStopped() { }
        public int filterVideoFrame(NRtcVideoFrame frame) { return 0; }
    }

    @After
    public void tearDown() {
        dispose(engine);
        if (sender != null) {
            dispose(sender);
        }
        ShadowMediaCodecList.reset();
        CodecSupport.probe();
    }

    /** What RtcEngineImpl.dispose does with the video engine. */
    @SuppressWarnings("unchecked")
    private static void dispose(VideoEngine2 video) {
        // Capture goes first, then the channels are released and cleared under the write lock so
        // no delivery can reach a channel mid-release; quitting the worker last ends the engine
        // thread, which disposeReleasesEveryChannel checks.
        video.capture.dispose();
        ChannelRegistry registry = video.channelManager;
        registry.lock.writeLock().lock();
        try {
            for (RemoteVideoChannel channel : registry.channels.values()) {
                channel.release();
            }
            registry.channels.clear();
            registry.sharedResource.release();
        } finally {
            registry.lock.writeLock().unlock();
        }
        video.worker.quit();
    }

    /** What RtcEngineImpl.deliverVideoPacket does. */
    private static void deliver(VideoEngine2 video, long uid, int sequence, byte[] buffer, int length) {
        ChannelRegistry registry = video.channelManager;
        // The read lock lets deliveries from several threads run together while keeping them out
        // of dispose; a packet for a uid with no channel is dropped.
        registry.lock.readLock().lock();
        try {
            RemoteVideoChannel channel = registry.channels.get(uid);
            if (channel != null) {
                channel.onPacket(sequence, buffer, length);
            }
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    private static Object field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /**
     * The looper runs posts in order, so once the posted countdown fires, everything queued before
     * it has been handled; the five-second limit turns a stuck thread into a failure.
     */
    private static void idle(Looper looper) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Delivers a version 1/2 packet (VideoSender's layout) to uid 2 and waits until it is decoded. */
    private void feed(int sequence, boolean key, int width, int height, int quarterTurns) throws Exception {
        // A 24-byte header of a 4-byte header length, an 8-byte time, 2-byte width and height,
        // four single bytes with the key flag second and the quarter turns fourth, and a 4-byte
        // flags field; the zero payload is width*height*3/2 bytes, so 8x6 gives 24 + 72 = 96
        // bytes.
        ByteBuffer packet = ByteBuffer.allocate(24 + width * height * 3 / 2);
        packet.putInt(24).putLong(0L).putShort((short) width).putShort((short) height);
        packet.put((byte) 0).put((byte) (key ? 1 : 0)).put((byte) 0).put((byte) quarterTurns).putInt(0);
        deliver(engine, 2, sequence, packet.array(), packet.capacity());
        // Returns only after the worker has decoded the packet, so its events are already in the
        // list.
        idle(engine.worker.getLooper());
    }

    /**
     * Drops the sender engine's "A " events and clears the list, so each check sees only what
     * happened since the last one.
     */
    private List<String> received() {
        List<String> list = new ArrayList<>();
        for (String event : events) {
            if (!event.startsWith("A ")) {
                list.add(event);
            }
        }
        events.clear();
        return list;
    }

    /** A camera frame dtMs after the last, sent by the sender engine and decoded by engine. */
    private void frame(long dtMs) throws Exception {
        // The engines read the shadowed clock, so a 33 ms step is a 30 fps frame and a 1000 ms
        // step brings the fps report.
        ShadowSystemClock.advanceBy(Duration.ofMillis(dtMs));
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(sender.capture, "capturer"), "camera");
        // The buffer is sized for the preview so the callback gets a full frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        Looper senderThread = ((Handler) ReflectionHelpers.getField(sender.capture, "handler")).getLooper();
        idle(senderThread); // the frame
        idle(senderThread); // what it posted
        // The engine worker decodes what the sender thread delivered.
        idle(engine.worker.getLooper());
        idle(senderThread); // a key frame request
    }

    @Test
    public void rendersPacketsOfAVideoSenderInEachProtocolVersion() throws Exception {
        // One back camera mounted at 90 degrees, so 640x480 capture is sent turned as 480x640.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        AtomicInteger sequence = new AtomicInteger();
        sender = new VideoEngine2(context, new PacketSender() {
            public void sendAudioPacket(byte[] buffer, int offset, int length) { }
            public void sendVideoPacket(byte[] buffer, int length, int priority) {
                deliver(engine, 7, sequence.getAndIncrement(), buffer, length);
            }
        }, new Recorder("A "));
        sender.localUid = 7;
        sender.capture.setChannelId(7);
        // Each version reuses the sending engine but rebuilds the receiving channel: remove, new
        // canvas, add, receive and render.
        for (int version = 0; version <= 2; version++) {
            engine.removeChannel(7);
            SurfaceViewRender canvas = new SurfaceViewRender(context);
            engine.channelManager.setupCanvas(7, canvas, false, 0); // before the channel exists
            engine.addChannel(7, version);
            engine.startChannelReceive(7);
            engine.startChannelRendering(7);
            sender.setChannelProtocol(7, version);
            // Capture starts only once; the loop waits up to five seconds for the sender engine to
            // report a started camera.
            if (version == 0) {
                sender.start();
                sender.capture.startSend(false, 640, 480, 30);
                for (int i = 0; i < 500 && !events.contains("A started true"); i++) {
                    Thread.sleep(10);
                }
            }
            // Four frames 33 ms apart, then one a second later to get an fps report.
            for (int i = 0; i < 4; i++) {
                frame(33);
            }
            frame(1000);
            // 640x480 turned 90 degrees is sent as 480x640; only version 2 carries the turn. The
            // sender's first two frames are skipped; later channels start on a delta frame.
            List<String> expected = new ArrayList<>(version == 0 ? Arrays.<String>asList() : Arrays.asList("key 7"));
            // The fps value counts frames drawn before the last one: version 0 draws frames 3 and
            // 4 after its two skipped frames, and later versions draw three frames after the
            // opening delta frame is refused.
            expected.addAll(Arrays.asList("first 7", "rendered 7", "size 7 480x640 " + (version == 2 ? 90 : 0),
                    "fps 7 " + (version == 0 ? 2 : 3)));
            assertEquals(expected, received());
            // The canvas set up before addChannel ends up attached to uid 7.
            assertEquals(7, canvas.attachedId());
        }
        // The snapshot file is written on the worker, so the check waits for it; the callback
        // gives the path, and that file must exist.
        assertTrue(engine.channelManager.takeSnapshot(7));
        idle(engine.worker.getLooper());
        assertEquals(Arrays.asList("snapshot 7 true"), received());
        assertTrue(new File(snapshot).isFile());
    }

    @Test
    public void routesLocalUidToCaptureOthersToTheirChannelAndNewChannelsTakeDefaults() throws Exception {
        AbstractVideoSender capture = engine.capture;
        // With localUid 1, per-uid calls for uid 1 go to the capture instead of a remote channel.
        engine.localUid = 1;
        engine.setChannelProtocol(1, 0);
        engine.setChannelCodec(1, 3);
        engine.startChannelRendering(1);
        engine.start();
        engine.setCropBeforeSend(false);
        engine.setFrameRate(15);
        engine.setOrientation(180);
        engine.setRotateBeforeRendering(true);
        engine.setRecTransport(9);
        // Each setter lands in the capture: protocol 0, codec 3, rendering and sending on, no
        // crop, 15 fps, 180 degrees, and rec transport 9 inside the native sender.
        assertEquals(Arrays.asList(0, 3, true, true, false, 15, 180, 9L), Arrays.asList(field(capture, "protocolVersion"),
                field(capture, "format"), ((VideoSender) capture).isRenderingEnabled(), capture.isSendingEnabled(),
                field(capture, "autoCrop"), field(capture, "frameRate"), field(capture, "deviceOrientation"),
                field(field(capture, "nativeSender"), "recTransport")));
        engine.stop();
        engine.stopChannelRendering(1);
        assertFalse(capture.isSendingEnabled() || ((VideoSender) capture).isRenderingEnabled());

        SurfaceViewRender canvas = new SurfaceViewRender(context);
        engine.addChannel(2, 2);
        engine.channelManager.setupCanvas(2, canvas, false, 0);
        engine.startChannelReceive(2);
        engine.startChannelRendering(2);
        // Uid 1 is the capture, so the registry has no receiving channel for it.
        assertTrue(engine.channelManager.isReceiving(2));
        assertFalse(engine.channelManager.isReceiving(1));
        // Default orientation 180: a 90 degree frame is drawn at 270, turned by the decoder.
        feed(0, true, 64, 48, 1);
        engine.setRotateBeforeRendering(false);
        engine.setOrientation(0);
        // With no rotation before rendering and orientation 0, the same frame keeps 64x48 and
        // reports the 90 degree turn.
        feed(1, false, 64, 48, 1);
        engine.setChannelProtocol(2, 1); // no turn in version 1
        // Version 1 carries no turn, so the 64x48 frame comes with 0.
        feed(2, false, 64, 48, 1);
        assertEquals(Arrays.asList("first 2", "rendered 2", "size 2 48x64 0", "size 2 64x48 90", "size 2 64x48 0"),
                received());
        // Changing channel 2's protocol left the capture's version at 0.
        assertEquals(0, field(capture, "protocolVersion"));

        engine.addChannel(2, 0); // already there: kept
        assertTrue(canvas.attached());
        engine.removeChannel(2);
        // After removal the canvas is detached, uid 2 no longer receives, and a snapshot is
        // refused.
        assertFalse(canvas.attached() || engine.channelManager.isReceiving(2) || engine.channelManager.takeSnapshot(2));
    }

    @Test
    public void decodingWaitsForKeyFrameAndFollowsReceiveRenderAndDecoderSettings() throws Exception {
        engine.addChannel(2, 2);
        engine.channelManager.setupCanvas(2, new SurfaceViewRender(context), false, 0);
        engine.startChannelReceive(2);
        engine.startChannelRendering(2);
        feed(0, false, 8, 6, 0); // stream starts on a delta frame
        feed(1, true, 8, 6, 0);
        feed(2, false, 8, 6, 0);
        feed(4, false, 8, 6, 0); // 3 lost
        feed(5, true, 8, 6, 0);
        // Traced: delta 0 arrives with nothing decoded, so a key frame is asked for; key 1 is
        // drawn first; 2 follows; 4 after the lost 3 brings a second request; key 5 stays at 8x6
        // and adds no size event.
        assertEquals(Arrays.asList("key 2", "first 2", "rendered 2", "size 2 8x6 0", "key 2"), received());

        assertFalse(engine.channelManager.isHardwareDecoding(2));
        // A 320x240 AVC decoder is registered and probed; resetCodec(false) then rebuilds decoders
        // only, after which channel 2 decodes in hardware.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.vendor.video.decoder.avc").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[]{21}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .build())
                .build());
        CodecSupport.probe();
        engine.resetCodec(false); // decoders only
        assertTrue(engine.channelManager.isHardwareDecoding(2));
        // The reset decoder needs a key frame again: delta 6 brings the first "key 2" below, and
        // key 7 restarts decoding at the same 8x6, so it adds no size event.
        feed(6, false, 8, 6, 0);
        feed(7, true, 8, 6, 0);
        engine.stopChannelRendering(2);
        feed(8, true, 4, 2, 0); // decoded, not drawn
        engine.startChannelRendering(2);
        engine.stopChannelReceive(2);
        assertFalse(engine.channelManager.isReceiving(2));
        feed(9, true, 16, 2, 0); // dropped
        engine.startChannelReceive(2);
        // Receiving again, key frame 10 is drawn at a new 2x2 size.
        feed(10, true, 2, 2, 0);
        // The clock has not moved before this, so all drawn frames fall within one second; the
        // step makes frame 11 report them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        feed(11, false, 2, 2, 0);
        // Drawn: 1, 2, 5, 7 and 10 in the second before 11.
        assertEquals(Arrays.asList("key 2", "size 2 2x2 0", "fps 2 5"), received());
    }

    @Test
    public void disposeReleasesEveryChannel() throws Exception {
        SurfaceViewRender first = new SurfaceViewRender(context);
        SurfaceViewRender second = new SurfaceViewRender(context);
        engine.addChannel(2, 2);
        engine.addChannel(3, 2);
        engine.channelManager.setupCanvas(2, first, false, 0);
        engine.channelManager.setupCanvas(3, second, false, 0);
        engine.startChannelReceive(2);
        // Kept so the channel can be called after dispose has released it.
        RemoteVideoChannel channel = engine.channelManager.channels.get(2L);
        dispose(engine);
        assertFalse(first.attached() || second.attached());
        assertTrue(engine.channelManager.channels.isEmpty());
        // The worker quit in dispose, so the thread ends within five seconds.
        engine.worker.join(5000);
        assertFalse(engine.worker.isAlive());
        // A packet for a released channel goes through without an exception, and its snapshot is
        // refused.
        channel.onPacket(0, new byte[24], 24);
        assertFalse(channel.takeSnapshot());
    }
}
