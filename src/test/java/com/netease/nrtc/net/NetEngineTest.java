/*
 * Exercises NetEngine with Netlib peers that the tests add and remove, covering join, call setup,
 * two-way packet relay, byte counts on leave, reconnect, live streaming and dispose. A dynamic
 * proxy implements NetEngine.Callback and logs each call as an array holding the method name, its
 * arguments and whether it ran on the main looper. await pulls matching entries out of that log
 * while idling the main looper. The tests read the state field directly, which is 1 after a good
 * connect and 0 after a refused join.
 */
package com.netease.nrtc.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetEngineTest {
    /** Each event: method name, its arguments, and whether it ran on the main looper. */
    private final List<Object[]> events = new ArrayList<>();
    private final NetEngine net = new NetEngine((NetEngine.Callback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[]{NetEngine.Callback.class}, (proxy, method, arguments) -> {
                // Methods with no parameters pass null, which becomes an empty array here so the
                // copy and the flag slot still work.
                Object[] args = arguments == null ? new Object[0] : arguments;
                Object[] event = new Object[args.length + 2];
                event[0] = method.getName();
                System.arraycopy(args, 0, event, 1, args.length);
                // The flag goes in the last slot. In the sublists below, control callbacks end
                // with true and packet deliveries with false.
                event[args.length + 1] = Looper.myLooper() == Looper.getMainLooper();
                synchronized (events) {
                    events.add(event);
                }
                // Callbacks returning int get 0, because a null there would fail to unbox; every
                // other callback gets null.
                return method.getReturnType() == int.class ? 0 : null;
            }));

    @After
    public void tearDown() {
        net.dispose();
    }

    private static net_config config(boolean multi) {
        net_config config = new net_config();
        config.id = "1001";
        config.channel = "42";
        config.turnip = "turn-a,turn-b#turn-c";
        config.voip_mode = 2;
        config.multi_user = multi;
        config.audio_parameter = 4;
        config.video_parameter = 5;
        config.video_resolution = 8;
        config.screen_resolution = 3;
        return config;
    }

    /** Takes the first event called name, running the main looper until it comes. */
    private Object[] await(String name) throws InterruptedException {
        // Each round idles the main looper so that callbacks posted there run, scans the log, then
        // sleeps briefly, for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object[] event : events) {
                    if (event[0].equals(name)) {
                        // Removing the match lets a later await for the same name find the next
                        // one. Returning straight after the removal keeps the for-each loop from
                        // hitting a concurrent modification.
                        events.remove(event);
                        return event;
                    }
                }
            }
            Thread.sleep(5);
        }
        fail("no " + name);
        return null;
    }

    private void connect(net_config config) throws InterruptedException {
        assertTrue(net.init());
        assertTrue(net.join(config));
        assertEquals(200, ((auth_result) await("onConnectedServer")[1]).code);
        assertEquals(1, net.state.get());
    }

    @Test
    public void joinIsAnsweredFromTheRequestAndRefusedWhileJoined() throws InterruptedException {
        assertTrue(net.init());
        // Leaving before any join returns null.
        assertNull(net.leave(0, 0, 0));
        net_config config = config(false);
        config.support_video_record = true;
        config.audio_high_quality = true;
        assertTrue(net.join(config));
        // A second join while the first is still pending is refused.
        assertFalse(net.join(config));
        Object[] event = await("onConnectedServer");
        auth_result result = (auth_result) event[1];
        assertEquals(200, result.code);
        // With video recording on, the file name is the channel, a dash and the id: "42" and
        // "1001" give "42-1001.mp4". No audio file name is set.
        assertEquals("42-1001.mp4", result.videoFileName);
        assertNull(result.audioFileName);
        assertTrue(result.audioQualityLegal);
        assertEquals(true, event[2]);
        assertEquals(1, net.state.get());
        // With no traffic, leave returns two zero counts.
        assertArrayEquals(new long[]{0, 0}, net.leave(0, 0, 0));
        await("onSelfLeave");

        // A turnip made only of separators is still accepted by join, but the answer is code 400
        // and the state falls back to 0.
        config.turnip = "#,";
        assertTrue(net.join(config));
        assertEquals(400, ((auth_result) await("onConnectedServer")[1]).code);
        assertEquals(0, net.state.get());
        assertNull(net.leave(0, 0, 0));
        assertTrue(net.dispose());
    }

    @Test
    public void oneToOneCallRelaysPacketsBothWaysAndLeaveCountsThem() throws InterruptedException {
        connect(config(false));
        Netlib.Peer peer = Netlib.addPeer(7, 12, 11);
        Object[] join = await("onUserJoin");
        assertEquals(7L, join[1]);
        assertEquals(12, ((user_info) join[2]).net_version);
        rtc_parameter parameter = (rtc_parameter) await("onCallEstablished")[1];
        assertEquals(Netlib.version(), parameter.my_protocal_version);
        assertEquals(12, parameter.other_protocal_version);
        assertEquals(11, parameter.other_net_type);
        assertEquals(3, parameter.other_screen_resolution);

        peer.echo = true;
        // Only bytes 1 to 3 of the array are sent, so the leading 9 never reaches the peer or
        // comes back.
        Netlib.sendAudio(new byte[]{9, 1, 2, 3}, 1, 3);
        Netlib.sendVideo(new byte[5], 0, 5);
        byte[] command = "mute=1".getBytes(StandardCharsets.UTF_8);
        Netlib.sendNotify(command, command.length, 7);
        Object[] voice = await("deliverVoicePacket");
        // Index 1 holds the data, then come uid 7, 0 and the length 3, and the final false is the
        // looper flag.
        assertEquals(Arrays.asList(7L, 0, 3, false), Arrays.asList(voice).subList(2, 6));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) voice[1]);
        assertEquals(Arrays.asList(7L, 0, 5, false), Arrays.asList(await("deliverVideoPacket")).subList(2, 6));
        Object[] received = await("onCommandReceived");
        assertEquals("mute=1", new String((byte[]) received[1], StandardCharsets.UTF_8));
        assertEquals(Arrays.asList(7L, true), Arrays.asList(received).subList(2, 4));
        assertArrayEquals(new byte[]{1, 2, 3}, peer.audio.get(0));
        assertEquals(1, peer.video.size());
        assertEquals(Arrays.asList("mute=1"), peer.commands);

        peer.echo = false;
        peer.sendAudio(new byte[2]);
        // The argument after the uid is 1 for a packet the peer sent itself, against 0 for echoed
        // ones.
        assertEquals(1, await("deliverVoicePacket")[3]);
        Netlib.removePeer(7);
        assertEquals(Arrays.asList(7L, 0, true), Arrays.asList(await("onUserLeave")).subList(1, 4));
        // 16 adds the peer's own 2-byte packet to the echoed 3 + 5 + 6 bytes, and 14 counts only
        // the three sends (6 being the length of "mute=1"). A second leave then returns null.
        assertArrayEquals(new long[]{3 + 5 + 6 + 2, 3 + 5 + 6}, net.leave(1, 2, 3));
        await("onSelfLeave");
        assertNull(net.leave(1, 2, 3));
    }

    @Test
    public void reconnectLiveAndDisposeWhileJoined() throws InterruptedException {
        assertTrue(net.init());
        // Before any join, both reconnect and startLive return false.
        assertFalse(net.reconnect());
        assertFalse(NetEngine.startLive("rtmp://live/1"));
        connect(config(true));
        assertTrue(net.reconnect());
        assertEquals(200, ((auth_result) await("onConnectedServer")[1]).code);
        assertEquals(1, net.state.get());

        assertTrue(NetEngine.startLive("rtmp://live/1"));
        assertEquals(200, await("onStartLiveResult")[1]);
        assertEquals("rtmp://live/1", Netlib.liveUrl());
        // An empty URL is still accepted by startLive, but the result code is 400.
        assertTrue(NetEngine.startLive(""));
        assertEquals(400, await("onStartLiveResult")[1]);
        assertTrue(NetEngine.stopLive());
        assertEquals(200, await("onStopLiveResult")[1]);

        Netlib.addPeer(8, 24, 2);
        assertEquals(8L, await("onUserJoin")[1]);
        // Disposing while joined returns false, yet onSelfLeave is still delivered.
        assertFalse(net.dispose());
        await("onSelfLeave");
        // A multi-user join never produces onCallEstablished, even after a peer has joined.
        for (Object[] event : events) {
            assertFalse("multi mode call is not established by the server", event[0].equals("onCallEstablished"));
        }
    }
}
