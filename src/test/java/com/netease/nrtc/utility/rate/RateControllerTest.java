/*
 * Checks the bitrate ranges, thresholds and listener calls of the shared RateController as the
 * network type, the peer's network, the codecs, the send size and the max setting change. Each
 * test sets a Robolectric connectivity state, re-initialises the singleton through init and reads
 * the ranges back. The listener logs each notification as a "video,audio,netVideo" string, so the
 * exact sequence of calls can be compared. tearDown releases the controller so the next test
 * starts from a fresh init.
 */
package com.netease.nrtc.utility.rate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton: every test instance gets the same object, which is why both init and tearDown
     * call release.
     */
    private final RateController rates = RateController.getInstance();
    private final List<String> calls = new ArrayList<>();
    private final RateController.Listener listener = (video, audio, netVideo) ->
            calls.add(video + "," + audio + "," + netVideo);

    @After
    public void tearDown() {
        rates.release();
    }

    /**
     * The active network is set on the shadow ConnectivityManager before init, since WiFi and
     * Ethernet below get different ranges from the same defaults; release first drops whatever the
     * last init left.
     */
    private void init(int type, RtcConfig.AudioOptionalParam audio, RtcConfig.VideoOptionalParam video) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
        rates.release();
        rates.init(app, null, audio, video);
        rates.setListener(listener, true);
    }

    private static void assertRange(int min, int max, int initial, RateRange range) {
        // Compared as one joined string so a failure shows all three values at once.
        assertEquals(min + "/" + max + "/" + initial, range.min + "/" + range.max + "/" + range.initial);
    }

    private static RtcConfig.Bitrate rule(int value, int operation) {
        RtcConfig.Bitrate bitrate = new RtcConfig.Bitrate();
        bitrate.value = value;
        bitrate.operation = operation;
        return bitrate;
    }

    @Test
    public void rangesFollowNetworkCodecAndSettings() {
        init(ConnectivityManager.TYPE_WIFI, null, null);
        assertEquals(20, rates.netType());
        assertRange(8000, 32000, 20000, rates.audioRate());
        assertRange(200000, 1600000, 800000, rates.videoRate());
        assertEquals(300, rates.rttMaxThreshold());
        assertEquals(0, rates.videoQuality());

        // A 2G peer caps both ranges; that is a network change for video.
        rates.setPeerNetType(50);
        assertRange(8000, 16000, 16000, rates.audioRate());
        assertRange(200000, 200000, 200000, rates.videoRate());
        assertEquals(1000, rates.rttMaxThreshold());
        assertEquals(1, rates.videoQuality());
        // One peer change gives exactly one call, with the audio and netVideo flags set.
        assertEquals(List.of("false,true,true"), calls);
        // The same peer type again changes nothing, so no call is added.
        rates.setPeerNetType(50);
        assertEquals(1, calls.size());

        rates.setPeerNetType(20);
        rates.setAudioCodec(2, false);
        assertRange(64000, 64000, 64000, rates.audioRate());
        rates.setAudioCodec(4, true);
        assertRange(24000, 96000, 48000, rates.audioRate());

        // Hardware codec and send size scale the video range; the max setting overrides it.
        rates.setCodecType(4);
        rates.setResolution(1280, 720);
        assertRange(468750, 3750000, 1875000, rates.videoRate());
        rates.setMaxVideoBitrate(600000);
        // A max setting of 600000 lowers the max and pulls the initial down to it, while the min
        // of 468750 stays.
        assertRange(468750, 600000, 600000, rates.videoRate());
        assertEquals(3, rates.videoQuality());
        // Zero lifts the override, and the max returns to the 3750000 derived from codec type and
        // size.
        rates.setMaxVideoBitrate(0);
        assertEquals(3750000, rates.videoRate().max);
        // Eight calls in order: peer 50, peer back to 20, the two audio codecs, the codec type,
        // the resolution and both max settings; the repeated peer 50 added none.
        assertEquals(List.of("false,true,true", "false,true,true", "false,true,false", "false,true,false",
                "true,false,false", "true,false,false", "true,false,false", "true,false,false"), calls);

        // With false the listener gets no more calls, so the max change below leaves the count at
        // 8.
        rates.setListener(listener, false);
        rates.setMaxVideoBitrate(500000);
        assertEquals(8, calls.size());
    }

    @Test
    public void optionalParamsAdjustTheMaxForTheNetwork() {
        RtcConfig.AudioOptionalParam audio = new RtcConfig.AudioOptionalParam();
        audio.bitrateWifi = rule(8000, 2);
        audio.bitrate3G = rule(4000, 1);
        RtcConfig.VideoOptionalParam video = new RtcConfig.VideoOptionalParam();
        video.bitrateEthernet = rule(500000, 0);
        video.bitrateCellular = rule(100000, 2);
        init(ConnectivityManager.TYPE_ETHERNET, audio, video);
        // The audio max of 24000 is 8000 below the 32000 WiFi default of the first test, the same
        // amount as the WiFi audio rule; the Ethernet video rule puts both max and initial at its
        // 500000.
        assertRange(8000, 24000, 20000, rates.audioRate());
        assertRange(200000, 500000, 500000, rates.videoRate());

        rates.setPeerNetType(40);
        // After peer type 40 the audio max is back at 32000, and the video max of 1500000 is
        // 100000 below the 1600000 default, matching the cellular video rule.
        assertRange(8000, 32000, 20000, rates.audioRate());
        assertRange(200000, 1500000, 800000, rates.videoRate());
    }
}
