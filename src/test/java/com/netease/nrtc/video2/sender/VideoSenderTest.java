/*
 * Exercises VideoSender on its own with two shadow cameras, a real EGL context and a PacketSender
 * that records each packet and its priority. start opens a camera and waits for the started event.
 * frame then feeds one preview buffer, stamped with its frame number, and blocks on the sender's
 * own thread until that buffer and the events it posted are handled. Packet bytes can then be
 * checked against the recorded frame times. tearDown resets the forced-encoder flag and the codec
 * list, because both are static.
 */
package com.netease.nrtc.video2.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.netease.nrtc.base.ResolutionSpec;
import com.netease.nrtc.engine.EngineClock;
import com.netease.nrtc.engine.PacketSender;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.video2.codec.CodecSupport;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.quality.QualityPolicy;
import com.netease.nrtc.video2.quality.VideoChannel;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import org.junit.After;
import org.junit.Before;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoSenderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Copies the first length bytes, so each entry keeps that packet's bytes even if the sender
     * reuses its buffer.
     */
    private final List<byte[]> packets = new CopyOnWriteArrayList<>();
    /**
     * Same index as packets.
     */
    private final List<Integer> priorities = new CopyOnWriteArrayList<>();
    /**
     * Per frame, milliseconds since EngineClock.startTime, the value packets carry as their time;
     * index 2 is the third frame.
     */
    private final List<Long> frameTimes = new CopyOnWriteArrayList<>();
    /**
     * Counts the frames that reach filterVideoFrame; dropAt of -1 never matches a count, so
     * nothing is dropped unless a test sets it.
     */
    private final AtomicInteger filtered = new AtomicInteger();
    private volatile int dropAt = -1;
    private volatile String snapshot;
    private VideoSender sender;

    private final VideoChannel channel = new VideoChannel() {
        public void onFirstVideoFrameAvailable(long uid) { events.add("first " + uid); }
        public void onVideoDeviceEvent(long uid, int event, String desc) { events.add("device " + event + " " + desc); }
        public void requestRemoteKeyFrame(long uid) { }
        public void onVideoFpsReported(long uid, int fps) { events.add("fps " + fps); }
        public void onFirstFrameRendered(long uid) { events.add("rendered " + uid); }
        public void onFrameResolutionChanged(long uid, int w, int h, int r) { events.add("size " + w + "x" + h + " " + r); }
        public void onSnapshot(long uid, boolean ok, String file) { snapshot = file; events.add("snapshot " + ok); }
        public void onVideoCapturerStarted(boolean ok) { events.add("started " + ok); }
        public void onVideoCapturerStopped() { events.add("stopped"); }
        // Sees each frame that passed the decimator; answers 1 (drop) for frame number dropAt.
        public int filterVideoFrame(NRtcVideoFrame frame) { return filtered.incrementAndGet() == dropAt ? 1 : 0; }
    };

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        // Back camera 0 at 90 degrees and front camera 1 at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        sender = new VideoSender(context, EglBase.create().getEglBaseContext(), new PacketSender() {
            public void sendAudioPacket(byte[] buffer, int offset, int length) { }
            public void sendVideoPacket(byte[] buffer, int length, int priority) {
                packets.add(Arrays.copyOf(buffer, length));
                priorities.add(priority);
            }
        }, channel);
    }

    @After
    public void tearDown() {
        // Stopping and disposing ends each test's camera and sender thread before the static codec
        // state is reset.
        sender.stopSend();
        sender.dispose();
        QualityPolicy.forceHardwareEncoder.set(false);
        CodecSupport.prepare();
        ShadowMediaCodecList.reset();
        CodecSupport.probe();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void start(boolean front, int fps) throws Exception {
        sender.setChannelId(7);
        sender.enableSending(true);
        sender.startSend(front, 640, 480, fps);
        // Polls for up to five seconds for the camera to report a successful start.
        await(() -> events.contains("started true"));
    }

    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(sender, "capturer"), "camera");
    }

    /**
     * A reopen leaves a new Camera in the field, so this waits for a different non-null object.
     */
    private Camera reopened(Camera old) throws Exception {
        await(() -> camera() != null && camera() != old);
        return camera();
    }

    /** A preview frame of the camera's size dtMs after the last; returns once the sender has processed it. */
    private void frame(long dtMs) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(dtMs));
        frameTimes.add(SystemClock.elapsedRealtime() - EngineClock.startTime);
        Camera.Size size = camera().getParameters().getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // The first payload byte is the 1-based frame number, so a packet's payload shows which
        // frame it came from.
        data[0] = (byte) frameTimes.size();
        shadowOf(camera()).invokePreviewCallback(data);
        for (int i = 0; i < 2; i++) { // the frame, then the events it posted
            CountDownLatch done = new CountDownLatch(1);
            // post must be accepted; the countdown runs only after the work queued before it.
            assertTrue(sender.post(done::countDown));
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // 1000 tries of 5 ms, about five seconds, then a last check that fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sendsFilteredCroppedFramesAsPackets() throws Exception {
        // The frame filter makes frames reach filterVideoFrame, and the 1:1 remote fit size crops
        // the sent frame square.
        sender.setFrameFilter(true);
        sender.setRemoteFitSize(new ResolutionSpec(1, 1));
        dropAt = 4;
        start(false, 30);
        for (int i = 0; i < 4; i++) {
            frame(33);
        }
        frame(1000);
        // Frames 1-2 register the codec and are skipped, 3 is the key frame, the filter drops 4.
        assertEquals(5, filtered.get());
        assertEquals(2, packets.size());
        ByteBuffer key = ByteBuffer.wrap(packets.get(0));
        assertEquals(24, key.getInt());
        // The packet time is that of the third frame.
        assertEquals((long) frameTimes.get(2), key.getLong());
        assertEquals(480, key.getShort()); // 640x480 turned 90 degrees, cropped to 1:1
        assertEquals(480, key.getShort());
        // The second byte 1 is the key flag and the fourth byte 1 is one quarter turn, the 90
        // degrees of the back camera.
        assertArrayEquals(new byte[]{1, 1, 0, 1}, new byte[]{key.get(), key.get(), key.get(), key.get()});
        assertEquals(1, key.getInt()); // flags: temporal layers on
        assertEquals(3, key.get()); // the frame's own bytes
        // The packet length keeps the full 640x480 buffer size although the header says 480x480.
        assertEquals(24 + 640 * 480 * 3 / 2, packets.get(0).length);
        // The key frame is sent at priority 2.
        assertEquals(2, (int) priorities.get(0));
        // Frame 5: no key frame, temporal layer 3, so not important.
        assertEquals(0, packets.get(1)[17]);
        assertEquals(3, packets.get(1)[18]);
        assertEquals(0, (int) priorities.get(1));
        // These events are posted asynchronously, so the check waits for them.
        await(() -> events.containsAll(Arrays.asList("device 1 0", "device 5 open success", "first 7", "fps 1")));
    }

    @Test
    public void packetLayoutsOfProtocolVersions0And1() throws Exception {
        // Set before start so the codec registers under version 0.
        sender.setProtocolVersion(0);
        start(false, 30);
        for (int i = 0; i < 4; i++) {
            frame(33);
        }
        assertEquals(2, packets.size());
        ByteBuffer v0 = ByteBuffer.wrap(packets.get(0));
        // Version 0 has no 24-byte header: payload length 640*480*3/2 = 460800, time, then width
        // 480 and height 640 as 4-byte ints, then the frame bytes.
        assertEquals(640 * 480 * 3 / 2, v0.getInt());
        assertEquals((long) frameTimes.get(2), v0.getLong());
        assertEquals(480, v0.getInt());
        assertEquals(640, v0.getInt());
        assertEquals(3, v0.get());
        assertEquals(Arrays.asList(2, 0), priorities); // only the key frame is important in version 0

        sender.setProtocolVersion(1);
        // The request makes frame 5 a key frame, sent in the version 1 layout.
        sender.requestKeyFrame();
        frame(33);
        ByteBuffer v1 = ByteBuffer.wrap(packets.get(2));
        assertEquals(24, v1.getInt());
        assertEquals((long) frameTimes.get(4), v1.getLong());
        assertEquals(480, v1.getShort());
        assertEquals(640, v1.getShort());
        // No quarter turn in version 1 even though the camera is at 90 degrees.
        assertArrayEquals(new byte[]{2, 1, 0, 0}, new byte[]{v1.get(), v1.get(), v1.get(), v1.get()});
        assertEquals(0, v1.getInt()); // registered under version 0: no flags
        assertEquals(5, v1.get());
        assertEquals(2, (int) priorities.get(2));
    }

    @Test
    public void dropsFramesAboveTargetRateUntilSetFrameRateRaisesIt() throws Exception {
        sender.setFrameFilter(true);
        start(false, 10);
        for (int i = 0; i < 30; i++) {
            frame(33);
        }
        int kept = filtered.get();
        // Frames arrive every 33 ms, about 30 fps, so a 10 fps target keeps about one in three;
        // the range allows for where the decimator starts.
        assertTrue("kept " + kept, kept >= 9 && kept <= 12); // about 10 of 30 at 30 fps in
        sender.setFrameRate(30);
        for (int i = 0; i < 30; i++) {
            frame(33);
        }
        // At 30 fps all 30 of the next frames are kept.
        assertEquals(kept + 30, filtered.get());
    }

    @Test
    public void rendersLocallyAndTakesSnapshot() throws Exception {
        SurfaceViewRender view = new SurfaceViewRender(context);
        sender.setChannelId(7);
        // The local render is set up before capture starts.
        assertTrue(sender.setupLocalRender(view, false, 0));
        sender.enableRendering(true);
        start(false, 30);
        for (int i = 0; i < 4; i++) {
            frame(33);
        }
        assertTrue(sender.takeSnapshot());
        // The local view reports 640x480 with a 90 degree rotation, not the turned size of the
        // sent frames.
        await(() -> events.containsAll(Arrays.asList("rendered 7", "size 640x480 90", "snapshot true")));
        assertTrue(new File(snapshot).isFile());
    }

    @Test
    public void switchesToFrontCamera() throws Exception {
        start(false, 30);
        Camera back = camera();
        assertFalse(sender.isFrontCamera());
        sender.switchCamera();
        // The camera switch is reported as a device event, and the back camera is released.
        await(() -> events.contains("device 10 true"));
        assertTrue(shadowOf(back).isReleased());
        assertTrue(sender.isFrontCamera());
        assertEquals(1, sender.getCameraId());
    }

    @Test
    public void frameRateSizeAndBitrateTakeEffect() throws Exception {
        start(false, 15);
        Camera first = camera();
        int[] range = new int[2];
        first.getParameters().getPreviewFpsRange(range);
        // Camera fps ranges are in thousandths of a frame per second, so 15000 is 15 fps.
        assertArrayEquals(new int[]{15000, 15000}, range);
        sender.setFrameRate(30); // above the camera's 15 fps: reopened at 10-30
        Camera second = reopened(first);
        second.getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[]{10000, 30000}, range);
        // A new size reopens the camera again.
        sender.setFrameSize(320, 240);
        reopened(second);
        for (int i = 0; i < 3; i++) {
            frame(33);
        }
        ByteBuffer packet = ByteBuffer.wrap(packets.get(0));
        // Absolute reads at offsets 12 and 14 give width 240 and height 320, the 320x240 capture
        // turned 90 degrees.
        assertEquals(240, packet.getShort(12));
        assertEquals(320, packet.getShort(14));
        sender.setBitrate(400000);
        // The new bitrate reaches the native sender by the next frame.
        frame(33);
        assertEquals(400000, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(sender, "nativeSender"), "bitrate"));
    }

    @Test
    public void reportsStartFailureAndReleasesCameraOnStopAndDispose() throws Exception {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Only the back camera exists, so a front start fails and reports false.
        sender.startSend(true, 640, 480, 30); // no front camera
        await(() -> events.contains("started false"));
        start(false, 30);
        Camera camera = camera();
        sender.stopSend();
        // stopSend has released the camera by the time it returns; the stopped event and
        // isCapturing follow later.
        assertTrue(shadowOf(camera).isReleased());
        await(() -> events.contains("stopped") && !sender.isCapturing());
        // Cleared so that the wait in start needs a new "started true" instead of matching the
        // earlier one.
        events.clear();
        start(false, 30);
        camera = camera();
        // dispose also releases a camera that is still capturing.
        sender.dispose();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void hardwareRegistrationFailureFallsBackToSoftware() throws Exception {
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.vendor.video.encoder.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[]{21}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setIsEncoder(true).build())
                .build());
        CodecSupport.probe();
        QualityPolicy.forceHardwareEncoder.set(true); // hardware first; the encoder cannot take 480x640
        start(false, 30);
        for (int i = 0; i < 3; i++) {
            frame(33);
        }
        // Three frames yield one packet; after the hardware registration fails, software takes
        // over, and the forced flag is cleared, so later choices no longer force hardware.
        assertEquals(1, packets.size());
        assertFalse(sender.isHardwareCodec());
        assertFalse(QualityPolicy.forceHardwareEncoder.get());
    }
}
