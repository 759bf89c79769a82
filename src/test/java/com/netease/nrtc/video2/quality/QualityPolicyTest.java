/*
 * Checks the static resolution-level policy: pixel levels, quality and table lookups, aspect-ratio
 * keys, and how the maximum levels and the chosen level depend on device level, network type and
 * whether a hardware AVC encoder is present, enabled or forced. Device level is written straight
 * into DeviceLevel's static field. The network is set through the shadow ConnectivityManager, and
 * the encoder list through ShadowMediaCodecList followed by a new CodecSupport probe. setUp clears
 * the forced flag and monster mode and reprobes codecs, and tearDown puts the device level back to
 * 0, because these statics outlive a test.
 */
package com.netease.nrtc.video2.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.nrtc.utility.DeviceLevel;
import com.netease.nrtc.utility.MonsterMode;
import com.netease.nrtc.video2.codec.CodecSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QualityPolicyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Shared static state: without these resets, a forced encoder or monster mode left by one
        // test would change the levels in the next.
        QualityPolicy.forceHardwareEncoder.set(false);
        MonsterMode.setEnabled(false);
        CodecSupport.prepare();
        CodecSupport.probe();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(DeviceLevel.class, "level", 0);
    }

    /**
     * Reflection sets the cached level that the policy methods read, so no device measurement is
     * needed.
     */
    private static void deviceLevel(int level) {
        ReflectionHelpers.setStaticField(DeviceLevel.class, "level", level);
    }

    /**
     * The subtype is 0 except in the mobile LTE case.
     */
    private void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static void hardwareEncoder() {
        ShadowMediaCodecList.reset(); // drops the codec list MediaCodecList cached at the first probe
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.vendor.video.encoder.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[]{21}).setProfileLevels(
                                new android.media.MediaCodecInfo.CodecProfileLevel[0])
                        .setIsEncoder(true).build())
                .build());
        // Reprobes so CodecSupport sees the single 1280x720 AVC encoder just added.
        CodecSupport.probe();
    }

    @Test
    public void levelsAndLookups() {
        assertEquals(1, QualityPolicy.getPixelLevel(176, 144));
        assertEquals(2, QualityPolicy.getPixelLevel(352, 288));
        assertEquals(4, QualityPolicy.getPixelLevel(640, 480));
        assertEquals(5, QualityPolicy.getPixelLevel(1280, 720));
        // A zero width is rejected with an exception instead of getting a level.
        assertThrows(IllegalArgumentException.class, () -> QualityPolicy.getPixelLevel(0, 480));

        // Indexed by quality 0 to 6, with 7 as the second argument: qualities 0 and 6 both give 7,
        // the others give 1, 4, 5, 6 and 10.
        int[] levels = {7, 1, 4, 5, 6, 10, 7};
        for (int quality = 0; quality <= 6; quality++) {
            assertEquals(levels[quality], QualityPolicy.resolutionForQuality(quality, 7));
        }

        VideoResolution vga = ResolutionTable.getResolution(6);
        assertEquals(640, vga.width);
        assertEquals(480, vga.height);
        assertEquals(1920, ResolutionTable.getResolution(11).width);
        assertEquals(352, ResolutionTable.getResolution(0).width);
        assertEquals(288, ResolutionTable.getResolution(12).height);

        // Landscape 1280x720 gives key 6 and portrait 480x640 key 5; the near-square 500x480 gives
        // 1, and a 1:100 strip falls to 0.
        assertEquals(6, AspectRatioMatcher.findClosestKey(1280, 720));
        assertEquals(5, AspectRatioMatcher.findClosestKey(480, 640));
        assertEquals(1, AspectRatioMatcher.findClosestKey(500, 480));
        assertEquals(0, AspectRatioMatcher.findClosestKey(1, 100));
    }

    @Test
    public void maxLevelsFollowDeviceLevelAndNetwork() {
        // Indexed by device level 1 to 10, with slot 0 unused. On WiFi without a hardware encoder,
        // level 1 gives max 3 and encode 1, level 5 gives 5 and 4, and from level 6 on both are 6.
        int[] maxLevel = {0, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6};
        int[] maxEncode = {0, 1, 4, 4, 4, 4, 6, 6, 6, 6, 6};
        network(ConnectivityManager.TYPE_WIFI, 0);
        for (int level = 1; level <= 10; level++) {
            deviceLevel(level);
            assertEquals(maxLevel[level], QualityPolicy.getMaxLevel(false));
            // The true argument ignores device level and gives 11 at every level checked.
            assertEquals(11, QualityPolicy.getMaxLevel(true));
            assertEquals(maxEncode[level], QualityPolicy.getMaxEncodeLevel(context, false));
        }

        // With a hardware encoder, level 9 reaches encode level 10 instead of 6, on WiFi and on
        // Ethernet, until setEncoderEnabled(false) brings it back to 6.
        hardwareEncoder();
        deviceLevel(9);
        assertEquals(10, QualityPolicy.getMaxEncodeLevel(context, false));
        network(ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals(10, QualityPolicy.getMaxEncodeLevel(context, true));
        QualityPolicy.setEncoderEnabled(false);
        assertEquals(6, QualityPolicy.getMaxEncodeLevel(context, false));

        // On 4G only the forced hardware encoder gets past 6, and then recording drops to 5.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        QualityPolicy.setEncoderEnabled(true);
        assertEquals(6, QualityPolicy.getMaxEncodeLevel(context, true));
        QualityPolicy.forceHardwareEncoder.set(true);
        // Forced, the true argument gives 5 while false keeps 6.
        assertEquals(5, QualityPolicy.getMaxEncodeLevel(context, true));
        assertEquals(6, QualityPolicy.getMaxEncodeLevel(context, false));
    }

    @Test
    public void chooseResolutionLevelByHardwareEncoder() {
        deviceLevel(5);
        network(ConnectivityManager.TYPE_WIFI, 0);
        // No hardware encoder: software (1) whether forced or not.
        assertEquals(1, QualityPolicy.chooseResolutionLevel(context, 640, 480));
        QualityPolicy.forceHardwareEncoder.set(true);
        assertEquals(1, QualityPolicy.chooseResolutionLevel(context, 640, 480));

        hardwareEncoder();
        QualityPolicy.forceHardwareEncoder.set(false);
        // With the encoder present, 640x480 gets 4 but 352x288 stays at the software level 1;
        // disabling the encoder sends 640x480 back to 1 as well.
        assertEquals(4, QualityPolicy.chooseResolutionLevel(context, 640, 480));
        assertEquals(1, QualityPolicy.chooseResolutionLevel(context, 352, 288));
        QualityPolicy.setEncoderEnabled(false);
        assertEquals(1, QualityPolicy.chooseResolutionLevel(context, 640, 480));

        // Forcing re-enables the encoder, even for small sizes.
        QualityPolicy.forceHardwareEncoder.set(true);
        assertEquals(4, QualityPolicy.chooseResolutionLevel(context, 352, 288));
        // The forced choice also leaves CodecSupport preferring the hardware encoder.
        assertEquals(true, CodecSupport.isHardwareEncoderPreferred());
    }
}
