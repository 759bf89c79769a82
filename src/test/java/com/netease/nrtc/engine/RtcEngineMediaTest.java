/*
 * Drives a live engine through calls with one other party, checking each media feature two ways:
 * by what reaches the Netlib.Peer returned from call (its commands, audio and video lists) and by
 * the callback strings gathered in events. Tests change engine keys with set, push frames with
 * frames, and block on await. await takes either a prefix, returning the first full event string
 * that starts with it, or a condition to poll. Some tests reach engine internals by reflection,
 * the video engine's worker and the local recorder, to wait on or drive them directly.
 */
package com.netease.nrtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;

import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.video2.quality.VideoEngine2;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RtcEngineMediaTest extends EngineTestBase {

    @Test
    public void remoteVideoIsRenderedOnItsCanvasWithItsCallbacks() throws Exception {
        set("key_video_fps_reported", true);
        call(2);
        SurfaceViewRender canvas = canvas(PEER);
        frames(30);
        // canvas(PEER) hands back the render the engine was given; attachedId shows the engine
        // bound it to that remote uid.
        assertEquals(PEER, canvas.attachedId());
        await("onFirstVideoFrameAvailable[" + PEER);
        await("onFirstVideoFrameRendered[" + PEER);
        await("onVideoFrameResolutionChanged[" + PEER);
        await("onVideoFpsReported[" + PEER);
    }

    @Test
    public void aStreamWithoutKeyFrameAsksForOneAtMostOncePerSecond() throws Exception {
        call(2);
        // The second and third addPeer arguments become the peer's net version and net type, as
        // NetEngineTest checks with addPeer(7, 12, 11).
        Netlib.Peer other = Netlib.addPeer(3003, 24, 2);
        await("onUserJoined[3003");
        // Moving the clock past one second first keeps the first delta frame clear of the
        // one-second window. Trace: frames land at 1001, 1901 and 2101 ms. The frame at 1001 asks
        // for a key frame. The frame at 1901 is only 900 ms after it and is held back. The frame
        // at 2101 is 1100 ms after it and asks again, so two requests are expected.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        for (long ms : new long[]{0, 900, 200}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            deliverDeltaFrame(3003);
        }
        await(() -> other.commands.stream().filter("keyframe=1"::equals).count() == 2);
        // Pumping again and recounting shows that no late third request follows the two awaited
        // ones.
        pump(50);
        assertEquals(2, other.commands.stream().filter("keyframe=1"::equals).count());
    }

    /** A delta frame from uid as the network delivers it, once the video worker has handled it. */
    private void deliverDeltaFrame(long uid) throws InterruptedException {
        // The fields written fill 24 bytes of the 28 allocated, so four zero bytes trail them, and
        // the whole array is passed as the packet.
        byte[] delta = ByteBuffer.allocate(28).putInt(24).putLong(0).putShort((short) 2).putShort((short) 1)
                .put(new byte[]{0, 0, 0, 0}).putInt(0).array();
        engine.deliverVideoPacket(delta, uid, 0, delta.length);
        // Each frame has to be handled before the clock moves again, otherwise all three would be
        // judged at the same clock time.
        VideoEngine2 video = ReflectionHelpers.getField(engine, "videoEngine");
        CountDownLatch handled = new CountDownLatch(1);
        // A post queues behind messages already on the worker's looper, so the latch falls only
        // after the worker has cleared what was queued before it.
        new Handler(video.worker.getLooper()).post(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void localVideoCanvasCameraSnapshotMutesAndModes() throws Exception {
        Netlib.Peer peer = call(2);
        canvas(ME);
        frames(4);
        await("onFirstVideoFrameRendered[" + ME);
        assertTrue(engine.hasMultipleCameras());
        assertTrue(engine.frontCameraIsUsing());
        engine.switchCamera();
        await("onDeviceEvent[1110, false]");
        assertFalse(engine.frontCameraIsUsing());
        frames(2);
        assertTrue(engine.takeSnapshot(ME));
        String snapshot = await("onTakeSnapshotResult[" + ME + ", true, ");
        // The snapshot path is the last field of the event, between the final ", " and the closing
        // bracket. For example "onTakeSnapshotResult[x, true, /f/s.jpg]" yields "/f/s.jpg".
        assertTrue(new File(snapshot.substring(snapshot.lastIndexOf(", ") + 2, snapshot.length() - 1)).isFile());

        assertTrue(engine.muteLocalVideoStream(true));
        assertTrue(engine.localVideoStreamMuted());
        // Muting the local video tells the peer "camera=0", and the unchanged video count after
        // three more frames shows that nothing further is sent.
        await(() -> peer.commands.contains("camera=0"));
        int sent = peer.video.size();
        frames(3);
        assertEquals(sent, peer.video.size());
        engine.muteLocalVideoStream(false);
        assertTrue(engine.muteRemoteVideoStream(PEER, true));
        assertTrue(engine.remoteVideoStreamMuted(PEER));
        engine.muteRemoteVideoStream(PEER, false);
        assertFalse(engine.remoteVideoStreamMuted(PEER));

        assertTrue(engine.switchToAudioMode());
        assertEquals(1, engine.getRtcMode());
        await("onVideoCapturerStopped");
        await(() -> peer.commands.contains("mode=1"));
        // Clearing the events makes the await below match a capturer start caused by
        // switchToVideoMode, not one logged earlier in the call.
        events.clear();
        assertTrue(engine.switchToVideoMode());
        assertEquals(2, engine.getRtcMode());
        await("onVideoCapturerStarted[true]");
    }

    @Test
    public void audioMutesSpeakerMixingFiltersAndSpeakerReports() throws Exception {
        Netlib.Peer peer = call(1);
        set("key_audio_frame_filter", true);
        set("key_audio_report_speaker", true);
        await("onAudioFrameFilter");
        // The report starts with the count 2 and then lists both uids.
        await("onReportSpeaker[2, [" + ME + ", " + PEER);
        set("key_audio_dtx_enable", false);
        assertTrue(engine.muteLocalAudioStream(true));
        assertTrue(engine.localAudioStreamMuted());
        await(() -> peer.commands.contains("mute=1"));
        int sent = peer.audio.size();
        await(() -> peer.audio.size() > sent + 1);
        byte[] packet = peer.audio.get(peer.audio.size() - 1);
        // Every byte after the first five of the latest muted packet is zero, so muted audio still
        // goes out, as silence.
        assertTrue(Arrays.equals(new byte[packet.length - 5], Arrays.copyOfRange(packet, 5, packet.length)));

        engine.muteRemoteAudioStream(PEER, true);
        assertTrue(engine.remoteAudioStreamMuted(PEER));
        engine.muteRemoteAudioStream(PEER, false);
        assertFalse(engine.remoteAudioStreamMuted(PEER));
        engine.setSpeakerOn(true);
        assertTrue(engine.isSpeakerOn());
        assertEquals("onAudioDeviceChanged[0, [0, 2]]", await("onAudioDeviceChanged[0"));

        File mix = new File(app.getFilesDir(), "mix.pcm");
        try (FileOutputStream out = new FileOutputStream(mix)) {
            // The mixing source is 32000 zero bytes written to app storage.
            out.write(new byte[32000]);
        }
        // A path that does not exist makes startAudioMixing return false.
        assertFalse(engine.startAudioMixing(mix.getPath() + ".none", false, false, 1, 1f));
        assertTrue(engine.startAudioMixing(mix.getPath(), false, false, 1, 1.7f));
        // The requested volume of 1.7 is stored as 1.0.
        assertEquals(1.0f, get("key_audio_mixing_stream_volume"));
        assertTrue(engine.pauseAudioMixing());
        assertTrue(engine.resumeAudioMixing());
        assertTrue(engine.stopAudioMixing());
        await(() -> events.stream().filter("onAudioMixingEvent[3104]"::equals).count() == 2);
    }

    @Test
    public void commandsFromThePeerReachTheHandler() throws Exception {
        Netlib.Peer peer = call(2);
        frames(4);
        // Each command string sent by the peer should surface as one of the handler callbacks
        // awaited below.
        for (String command : new String[]{"mute=1", "camera=0", "mode=1", "record=1", "keyframe=1"}) {
            peer.sendCommand(command);
        }
        await("onUserMuteAudio[" + PEER + ", true]");
        // "camera=0" is reported as onUserMuteVideo with false, not true.
        await("onUserMuteVideo[" + PEER + ", false]");
        await("onUserSwitchToAudio[" + PEER);
        await("onUserRecordStatusChange[" + PEER + ", true]");
        // Pumping first lets the key-frame request settle before counting sent video. The next
        // packet sent then carries 1 at index 17.
        pump(50);
        int sent = peer.video.size();
        frames(1);
        await(() -> peer.video.size() > sent);
        assertEquals(1, peer.video.get(sent)[17]);
    }

    @Test
    public void localRecordingEndsWithItsFilesAndAWarningEndsIt() throws Exception {
        Netlib.Peer peer = call(2);
        assertTrue(engine.startLocalRecording());
        assertTrue(engine.isLocalRecording());
        await(() -> peer.commands.contains("record=1"));
        frames(4);
        pump(50);
        engine.stopLocalRecording();
        await(() -> peer.commands.contains("record=0"));
        String end = await("onLocalRecordEnd");
        // A normal stop ends the event with ", 0]" and lists both the video.yuv and the audio.pcm
        // file.
        assertTrue(end.contains("video.yuv") && end.contains("audio.pcm") && end.endsWith(", 0]"));
        // The first listed file runs from after "[[" up to the first ", ", and its parent is the
        // recording directory. For example "onLocalRecordEnd[[/d/video.yuv, /d/audio.pcm], 0]"
        // gives /d.
        File dir = new File(end.substring(end.indexOf("[[") + 2, end.indexOf(", "))).getParentFile();
        assertTrue(new File(dir, "video.yuv").length() > 0 && new File(dir, "audio.pcm").length() > 0);

        events.clear();
        LocalRecorder recorder = ReflectionHelpers.getField(engine, "localRecorder");
        // Starting the recorder on a path named none inside that directory fails and ends with ",
        // 1]", unlike the ", 0]" of a normal stop.
        assertFalse(recorder.start(new File(dir, "none").getPath()));
        assertTrue(await("onLocalRecordEnd").endsWith(", 1]"));
    }

    @Test
    public void audioDevicesFollowHeadsetsAndProximityAndAreRestoredOnLeave() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Muting the microphone before the call lets the test see the engine unmute it during the
        // call and put the mute back on leave.
        audio.setMicrophoneMute(true);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_DISCONNECTED);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        // The shadows for audio, Bluetooth and the proximity sensor are set up first, then the
        // engine is rebuilt so the new engine sees them from its creation.
        engine.dispose();
        createEngine();

        call(1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
        await("onAudioDeviceChanged[2, [0, 2]]");
        // Plugging a wired headset changes the report to [1, [1]], and unplugging it brings back
        // [2, [0, 2]].
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        await("onAudioDeviceChanged[1, [1]]");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await("onAudioDeviceChanged[2, [0, 2]]");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // Only after both the headset connection and the SCO audio state arrive is the report
        // awaited, with 3 selected and added to the list.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        await("onAudioDeviceChanged[3, [0, 2, 3]]");

        // The latest wake lock is the one the proximity reading toggles. A reading of 0, below the
        // maximum range of 5, holds it, and a reading at 5 releases it.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0}).build());
        assertTrue(screen.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5}).build());
        assertFalse(screen.isHeld());

        // Leaving restores MODE_NORMAL and the muted microphone that was in place before the call.
        engine.leaveChannel();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isMicrophoneMute());
    }
}
