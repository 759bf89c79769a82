package com.netease.nrtc;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.netease.nrtc.engine.RtcEngineImpl;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: the RTC engine as an app drives it, on the stand-in media server. A one-to-one video
 * call with a stand-in peer that echoes what it gets, then a multi-user session for live streaming.
 * Each callback and each step's result is printed. The cameras, the microphone and the frames
 * they deliver are the host's part (Robolectric's shadows).
 */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineExample {
    /**
     * The local uid, set in every config and given to the local canvas.
     */
    private static final long ME = 1001;
    private static final long PEER = 2002;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in run before canvas and frames use it.
     */
    private RtcEngineImpl engine;

    @Test
    public void run() throws Exception {
        // Cameras, microphone and permissions must exist before the engine is created. BLUETOOTH
        // and BLUETOOTH_CONNECT are both granted so the Bluetooth check holds at any API level.
        HostDevices.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // Prints each callback with its arguments; brackets become parentheses, so args {42L,
        // 1001L} print as "(42, 1001)". Methods returning int get 0; all others get null.
        IRtcEventHandler handler = (IRtcEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IRtcEventHandler.class}, (proxy, method, args) -> {
                    System.out.println("  callback " + method.getName() + (args == null ? "()"
                            : Arrays.deepToString(args).replace('[', '(').replace(']', ')')));
                    return method.getReturnType() == int.class ? 0 : null;
                });
        File logDir = new File(app.getFilesDir(), "rtc-log");
        engine = new RtcEngineImpl(app, handler, logDir.getPath());
        print("create engine, log file exists", new File(logDir, "nrtc_engine.log").exists());

        RtcParameters params = new RtcParameters();
        params.setObject("key_video_fps_reported", true);
        params.setObject("key_audio_report_speaker", true);
        params.setObject("key_video_frame_rate", 20);
        engine.setParameters(params);
        // Reads back the parameters and prints every key with its value.
        RtcParameters all = engine.getParameters(null);
        for (String key : all.keys()) {
            print("  get " + key, all.getObject(key));
        }

        RtcConfig config = config();
        // Channel 0 is tried first. If joinChannel throws IllegalArgumentException, its message is
        // printed, and the run goes on with a fresh config for channel 42.
        config.channel = 0;
        try {
            engine.joinChannel(config);
        } catch (IllegalArgumentException e) {
            print("join with channel 0", e.getMessage());
        }
        print("join channel 42", engine.joinChannel(config()));
        // Gives the join's callbacks 300 ms to arrive on the main looper.
        pump(300);

        SurfaceViewRender local = canvas(ME);
        SurfaceViewRender remote = canvas(PEER);
        Netlib.Peer peer = Netlib.addPeer(PEER, 24, 2);
        // The peer's audio, video and commands lists are printed later to show what reached it.
        peer.echo = true;
        System.out.println("stand-in peer " + PEER + " joins and echoes");
        frames(4);
        print("local canvas attached to", local.attachedId());
        print("peer canvas attached to", remote.attachedId());
        print("packets the peer got: audio", peer.audio.size() + ", video " + peer.video.size());

        print("mute local audio", engine.muteLocalAudioStream(true));
        print("mute local video", engine.muteLocalVideoStream(true));
        pump(200);
        // Shows the commands the peer received after the two mutes.
        print("commands the peer got", peer.commands);
        // Unmutes so the camera steps run with audio and video on.
        engine.muteLocalAudioStream(false);
        engine.muteLocalVideoStream(false);

        print("has multiple cameras", engine.hasMultipleCameras());
        print("front camera in use", engine.frontCameraIsUsing());
        // frames looks up the open camera again on each frame, so after the switch frames come
        // from whichever camera capture then holds.
        engine.switchCamera();
        pump(300);
        print("front camera in use after switch", engine.frontCameraIsUsing());
        frames(3);
        print("take snapshot", engine.takeSnapshot(ME));
        pump(300);

        print("start local recording", engine.startLocalRecording());
        frames(3);
        engine.stopLocalRecording();
        pump(200);

        // A raw file of 32000 zero bytes to mix.
        File mix = new File(app.getFilesDir(), "mix.pcm");
        try (FileOutputStream out = new FileOutputStream(mix)) {
            out.write(new byte[32000]);
        }
        print("start audio mixing", engine.startAudioMixing(mix.getPath(), false, false, 1, 0.5f));
        print("pause audio mixing", engine.pauseAudioMixing());
        print("resume audio mixing", engine.resumeAudioMixing());
        print("stop audio mixing", engine.stopAudioMixing());
        pump(200);

        engine.setSpeakerOn(false);
        print("speaker on", engine.isSpeakerOn());
        engine.setSpeakerOn(true);
        print("speaker on", engine.isSpeakerOn());
        print("switch to audio mode", engine.switchToAudioMode());
        pump(200);
        print("rtc mode", engine.getRtcMode());

        engine.leaveChannel();
        pump(200);
        print("statistics", engine.getStatistic());

        // Set between leave and rejoin, so the second join uses multi mode.
        RtcParameters multi = new RtcParameters();
        multi.setObject("key_session_multi_mode", true);
        multi.setObject("key_session_multi_mode_user_role", 0);
        multi.setObject("key_session_live_url", "rtmp://localhost/live/42");
        engine.setParameters(multi);
        print("join channel 42 again, in multi mode", engine.joinChannel(config()));
        pump(300);
        print("start live", engine.startLive());
        pump(200);
        print("stop live", engine.stopLive());
        pump(200);
        engine.leaveChannel();
        pump(200);
        // dispose comes last; the engine is not used after it.
        engine.dispose();
        print("disposed", true);
    }

    /**
     * Builds a fresh config on each call, so setting channel 0 on one copy does not carry over.
     */
    private static RtcConfig config() {
        RtcConfig config = new RtcConfig();
        config.rtcMode = 2;
        config.userId = ME;
        config.channel = 42;
        config.turn = Collections.singletonList(Collections.singletonList("turn.localhost:3478"));
        config.encryptToken = "";
        return config;
    }

    /**
     * Binds a new SurfaceViewRender to uid and returns it, so attachedId can be printed later.
     */
    private SurfaceViewRender canvas(long uid) {
        RtcVideoCanvasConfig canvas = new RtcVideoCanvasConfig();
        canvas.uid = uid;
        canvas.canvas = new SurfaceViewRender(app);
        engine.setupVideoCanvas(canvas);
        return canvas.canvas;
    }

    /** Preview frames from the camera in use, 50 ms apart. */
    private void frames(int count) throws Exception {
        // Each step advances the shadow clock by 50 ms and pumps for 100 ms real time. frames(4)
        // thus moves the clock 200 ms and pumps at least 400 ms. If no camera is open, the step
        // only pumps.
        for (int i = 0; i < count; i++) {
            Camera camera = HostDevices.camera(engine);
            if (camera != null) {
                HostDevices.previewFrame(camera, 50);
            }
            pump(100);
        }
    }

    /** Runs the main looper, where the engine's callbacks arrive, for ms. */
    private static void pump(long ms) throws InterruptedException {
        // Idles the main looper every 10 ms until ms of wall time pass. The idle after the loop
        // runs what was posted during the last sleep, and pump(0) still idles once.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints a step as "step: result".
     */
    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }
}
