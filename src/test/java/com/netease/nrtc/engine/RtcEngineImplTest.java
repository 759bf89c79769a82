/*
 * Exercises RtcEngineImpl end to end through EngineTestBase: creation and disposal, parameter
 * reads and writes before and during a call, and config validation with join and leave rules. It
 * also covers one-to-one and multi mode calls, peers joining and leaving with statistics, a
 * network type change with reconnect, and live streaming. Each test drives the engine, then waits
 * on recorded callbacks, on what the network library's peers received, or on the engine's log.
 */
package com.netease.nrtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Consumer;

public class RtcEngineImplTest extends EngineTestBase {

    @Test
    public void createLogsAndLocksThenDisposeReleasesAndNeedsLeave() throws Exception {
        // Creating the engine in setUp has already written the log file with the SDK version line
        // and taken the wake lock.
        String log = new String(Files.readAllBytes(new File(logDir, "nrtc_engine.log").toPath()));
        assertTrue(log.contains("SDK:ver:1.0.11.1011"));
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(engine, "wakeLock");
        assertTrue(wakeLock.isHeld());

        join(1);
        // Before any peer joins, that peer's audio reads as muted.
        assertTrue(engine.remoteAudioStreamMuted(PEER));
        VoiceEngineNative voice = ((VoiceEngine) ReflectionHelpers.getField(engine, "voiceEngine")).nativeEngine;
        // Disposing while in a channel throws, yet the wake lock is freed and the native voice
        // engine can no longer be acquired.
        assertThrows(IllegalStateException.class, engine::dispose);
        assertFalse(wakeLock.isHeld());
        assertFalse(voice.acquire(false));
        // The engine is already disposed, so the teardown must not leave or dispose it again.
        engine = null;
    }

    @Test
    public void parametersReadBackAndOnlyRuntimeKeysChangeWhileRunning() {
        // Every key of the default list but the live URL, which is not set.
        assertEquals(34, engine.getParameters(null).keys().size());
        set("key_video_frame_rate", 20);
        set("key_video_crop_before_send", false);
        set("key_audio_mixing_stream_volume", 0.46f);
        set("key_no_such_key", 1);
        // Values read back as set. The unknown key is dropped without error and is neither listed
        // nor readable, while a null parameter set is refused.
        assertEquals(20, get("key_video_frame_rate"));
        assertEquals(false, get("key_video_crop_before_send"));
        assertEquals(0.46f, get("key_audio_mixing_stream_volume"));
        assertFalse(engine.getParameters(null).keys().contains("key_no_such_key"));
        assertNull(get("key_no_such_key"));
        assertThrows(IllegalArgumentException.class, () -> engine.setParameters(null));

        join(1);
        RtcParameters batch = new RtcParameters();
        batch.setObject("key_video_frame_rate", 10);
        batch.setObject("key_session_multi_mode", true);
        // While joined, a batch that mixes a runtime key with the multi-mode key is refused as a
        // whole, so the frame rate stays 20.
        assertThrows(IllegalArgumentException.class, () -> engine.setParameters(batch));
        assertEquals(20, get("key_video_frame_rate"));
        set("key_video_frame_rate", 10);
        // The same frame-rate key is accepted alone during the call.
        assertEquals(10, get("key_video_frame_rate"));
    }

    @Test
    public void invalidConfigsAreRefusedAndTheEngineCanStillJoinOnce() {
        Consumer<RtcConfig>[] mistakes = new Consumer[]{
                (Consumer<RtcConfig>) c -> c.rtcMode = 3, (Consumer<RtcConfig>) c -> c.userId = 0,
                (Consumer<RtcConfig>) c -> c.turn = Collections.emptyList(), (Consumer<RtcConfig>) c -> c.channel = 0,
                (Consumer<RtcConfig>) c -> c.userType = 4, (Consumer<RtcConfig>) c -> c.encryptToken = null,
                (Consumer<RtcConfig>) c -> c.encrypt_type = 3};
        // Each mistake is applied to a fresh valid config and must make joinChannel throw. The
        // join after the loop shows that none of these refusals uses up the engine.
        for (Consumer<RtcConfig> mistake : mistakes) {
            RtcConfig config = config(1);
            mistake.accept(config);
            assertThrows(IllegalArgumentException.class, () -> engine.joinChannel(config));
        }
        join(1);
        // A second join while in a channel returns false, and statistics become available only
        // once the channel is left; a second leave does not throw.
        assertFalse(engine.joinChannel(config(1)));
        assertNull(engine.getStatistic());
        engine.leaveChannel();
        await("onLeaveChannel");
        engine.leaveChannel();
        assertNotNull(engine.getStatistic());

        // The network library refuses the join: the engine stays stopped.
        ReflectionHelpers.callStaticMethod(Netlib.class, "dispose");
        assertFalse(engine.joinChannel(config(1)));
        // The last call's statistics remain readable after the refused join.
        assertNotNull(engine.getStatistic());
    }

    @Test
    public void oneToOneCallIsEstablishedWhenThePeerAnswersAndSendsBothMedia() throws Exception {
        join(2);
        // Before the peer answers, 50 ms pass without onCallEstablished.
        pump(50);
        assertFalse(events.contains("onCallEstablished[]"));
        Netlib.Peer peer = answer();
        await("onCallEstablished");
        // Camera frames are fed so that video as well as audio reaches the peer.
        frames(4);
        await(() -> !peer.audio.isEmpty() && !peer.video.isEmpty());
        // One control command the peer received must match this exact string.
        assertTrue(peer.commands.contains("mute=0;camera=1;mode=2;record=0"));
        // Outside multi mode, setRole and startLive both return false.
        assertFalse(engine.setRole(0));
        assertFalse(engine.startLive());
    }

    @Test
    public void multiModeIsEstablishedAtOnceAndTheAudienceSendsNothing() throws Exception {
        set("key_session_multi_mode", true);
        // setRole is refused before the join.
        assertFalse(engine.setRole(0));
        join(1);
        // In multi mode the call is established on joining, without waiting for a peer.
        await("onCallEstablished");
        Netlib.Peer peer = Netlib.addPeer(PEER, 24, 2);
        await("onUserJoined[" + PEER);
        // As audience, every sending action returns false, and after 100 ms the peer has received
        // no audio.
        assertFalse(engine.muteLocalAudioStream(true));
        assertFalse(engine.muteLocalVideoStream(true));
        assertFalse(engine.startLocalRecording());
        assertFalse(engine.startAudioMixing(app.getPackageCodePath(), false, false, 1, 1f));
        assertFalse(engine.switchToVideoMode());
        pump(100);
        assertTrue(peer.audio.isEmpty());

        // After switching to role 0, the engine starts sending audio to the peer.
        assertTrue(engine.setRole(0));
        assertEquals(0, engine.getRole());
        await(() -> !peer.audio.isEmpty());
    }

    @Test
    public void peersJoinAndLeaveAndLeavingRecordsStatistics() {
        Netlib.Peer peer = call(1);
        // Waits until both of PEER's remote streams are unmuted and more than three audio items
        // have reached it.
        await(() -> !engine.remoteAudioStreamMuted(PEER) && !engine.remoteVideoStreamMuted(PEER));
        await(() -> peer.audio.size() > 3);
        Netlib.addPeer(3003, 24, 2);
        await("onUserJoined[3003");
        Netlib.removePeer(3003);
        // A leaving user is reported with a second argument of 0, and its streams then read as
        // muted.
        assertEquals("onUserLeave[3003, 0]", await("onUserLeave"));
        assertTrue(engine.remoteAudioStreamMuted(3003));
        assertTrue(engine.remoteVideoStreamMuted(3003));

        engine.leaveChannel();
        // Statistics taken after leaving include traffic both ways, recorded voice and a receive
        // entry for PEER.
        RtcStatistic statistic = engine.getStatistic();
        assertTrue(statistic.trafficStat.TX > 0 && statistic.trafficStat.RX > 0);
        assertTrue(statistic.voiceStatTX.record > 0);
        assertNotNull(statistic.voiceStatRXMap.get(PEER));
        assertTrue(engine.remoteVideoStreamMuted(PEER));

        // The next call starts without the users of the last one.
        events.clear();
        join(1);
        Netlib.addPeer(3003, 24, 2);
        await("onUserJoined[3003");
        assertTrue(engine.switchToVideoMode());
        assertFalse(engine.remoteVideoStreamMuted(3003));
        // PEER belonged to the last call and is not in this one, so its video stays muted while
        // 3003's is unmuted after the switch to video.
        assertTrue(engine.remoteVideoStreamMuted(PEER));
    }

    @Test
    public void networkChangeIsReportedAndReconnectsAndRatesReachTheNet() {
        join(1);
        set("key_video_max_bitrate", 300000);
        // The maximum video bitrate is passed to the network library as its sixth rate threshold
        // and reads back unchanged.
        assertEquals(300000, Netlib.rateThresholds()[5]);
        assertEquals(300000, get("key_video_max_bitrate"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET,
                        0, true, NetworkInfo.State.CONNECTED));
        // The broadcast reports an ethernet network, which the engine passes on as connection type
        // 10.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("onConnectionTypeChanged[10]", await("onConnectionTypeChanged"));
        // The engine logs a second onConnectedServer after the change, yet onJoinedChannel is
        // reported only once, so a reconnect is not a new join.
        await(() -> ShadowLog.getLogsForTag("RtcEngineImpl").stream()
                .filter(item -> item.msg.startsWith("onConnectedServer")).count() == 2);
        assertEquals(1, events.stream().filter(e -> e.startsWith("onJoinedChannel")).count());
    }

    @Test
    public void liveStartsAndStopsAndItsUrlIsFrozenWhileAStartIsPending() {
        set("key_session_multi_mode", true);
        set("key_session_multi_mode_user_role", 0);
        set("key_session_live_url", "rtmp://localhost/a");
        join(1);
        // While the start is pending, a new live URL is ignored and further startLive and stopLive
        // calls return false.
        assertTrue(engine.startLive());
        set("key_session_live_url", "rtmp://localhost/b");
        assertEquals("rtmp://localhost/a", get("key_session_live_url"));
        assertFalse(engine.startLive());
        assertFalse(engine.stopLive());
        await("onStartLiveResult[200]");
        // After the start result, live mode reads true and URL changes reach the network library.
        assertEquals(true, get("key_session_live_mode"));
        set("key_session_live_url", "rtmp://localhost/b");
        assertEquals("rtmp://localhost/b", Netlib.liveUrl());
        assertTrue(engine.stopLive());
        await("onStopLiveResult[200]");
        // Stopping sets live mode back to false.
        assertEquals(false, get("key_session_live_mode"));
    }
}
