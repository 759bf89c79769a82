/*
 * Base for engine tests. Before each test it installs host camera and microphone devices and
 * builds an RtcEngineImpl. The engine's event handler is a dynamic proxy that appends each
 * callback to events as its name and deep-printed arguments. After each test it leaves, disposes
 * and resets shared static state. Subclasses drive the engine with join, call and answer, change
 * settings with set and get, feed camera frames, and wait with await and pump, which run the
 * Robolectric main looper so posted work executes on the test thread.
 */
package com.netease.nrtc.engine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.netease.nrtc.HostDevices;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * An engine as an app creates it, on the host's cameras and microphone (Robolectric) and the
 * stand-in server. Each handler callback is recorded as "name[args]".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    static final long ME = 1001;
    static final long PEER = 2002;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so await can stream the list while callbacks keep appending, without
     * ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final File logDir = new File(app.getFilesDir(), "log");
    RtcEngineImpl engine;

    @Before
    public void createEngine() {
        HostDevices.install(app);
        engine = new RtcEngineImpl(app, (IRtcEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IRtcEventHandler.class}, (proxy, method, args) -> {
                    // A callback with no arguments is recorded as name[]; others look like
                    // onUserLeave[3003, 0], which await matches by prefix.
                    events.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
                    // Handler methods returning int get 0; all others get null.
                    return method.getReturnType() == int.class ? 0 : null;
                }), logDir.getPath());
    }

    @After
    public void disposeEngine() {
        // A test that disposes the engine itself sets engine to null so this teardown skips it.
        if (engine != null) {
            engine.leaveChannel();
            engine.dispose();
        }
        // Static state outlives the test, so the audio source and the network monitor singleton
        // are reset for the next test.
        ShadowAudioRecord.clearSource();
        NetworkMonitor.instance = null;
    }

    /**
     * Builds a valid config for user ME on channel 42 with one TURN server and an empty token;
     * tests change one field to make it invalid.
     */
    static RtcConfig config(int rtcMode) {
        RtcConfig config = new RtcConfig();
        config.rtcMode = rtcMode;
        config.userId = ME;
        config.channel = 42;
        config.turn = Collections.singletonList(Collections.singletonList("turn.localhost:3478"));
        config.encryptToken = "";
        return config;
    }

    void set(String key, Object value) {
        RtcParameters params = new RtcParameters();
        params.setObject(key, value);
        engine.setParameters(params);
    }

    Object get(String key) {
        RtcParameters query = new RtcParameters();
        // A key with a null value asks the engine for that key's current value.
        query.setObject(key, null);
        return engine.getParameters(query).getObject(key);
    }

    void join(int rtcMode) {
        // Waits for an onJoinedChannel whose first argument starts with 200.
        assertTrue(engine.joinChannel(config(rtcMode)));
        await("onJoinedChannel[200");
    }

    /** One-to-one call with a stand-in peer that echoes what it gets. */
    Netlib.Peer call(int rtcMode) {
        join(rtcMode);
        return answer();
    }

    Netlib.Peer answer() {
        // Registers PEER with the network library, then waits until the engine reports it joined.
        Netlib.Peer peer = Netlib.addPeer(PEER, 24, 2);
        peer.echo = true;
        await("onUserJoined[" + PEER);
        return peer;
    }

    SurfaceViewRender canvas(long uid) {
        RtcVideoCanvasConfig config = new RtcVideoCanvasConfig();
        config.uid = uid;
        config.canvas = new SurfaceViewRender(app);
        engine.setupVideoCanvas(config);
        return config.canvas;
    }

    /** Preview frames of the camera in use, once it is open, 70 ms apart (under the 15 fps the decimator keeps). */
    void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // The one-element array lets the lambda hand back the camera, which is looked up again
            // for every frame.
            Camera[] camera = new Camera[1];
            await(() -> (camera[0] = HostDevices.camera(engine)) != null);
            // A 70 ms spacing is about 14.3 fps, under the 15 fps limit, so no frame is dropped.
            HostDevices.previewFrame(camera[0], 70);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until condition holds (5 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before each idle, so one that already holds returns at once.
        // Otherwise the looper is idled every 5 ms until 5000 ms have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Waits for a callback starting with prefix and returns it. */
    String await(String prefix) {
        String[] found = new String[1];
        try {
            // map stores the first matching event in found as a side effect of the search.
            await(() -> events.stream().filter(e -> e.startsWith(prefix)).findFirst().map(e -> found[0] = e).isPresent());
        } catch (AssertionError e) {
            // The timeout's AssertionError is replaced by one that lists every recorded event.
            fail("no " + prefix + " in " + events);
        }
        return found[0];
    }

    /** Lets queued work run for ms. */
    static void pump(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs work posted during the last sleep; with ms of 0 it is the only one.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
