/*
 * Chooses video quality levels from frame size, device tier, network class, configuration and
 * hardware-encoder availability, and forwards encoder and decoder switches to CodecSupport. The
 * two static flags force hardware coding. When forceHardwareEncoder is set, both level pickers
 * enable the encoder before asking whether hardware encoding is preferred, so the question is
 * asked about an enabled encoder.
 */
package com.netease.nrtc.video2.quality;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Checker;
import com.netease.nrtc.utility.ConfigManager;
import com.netease.nrtc.utility.DeviceLevel;
import com.netease.nrtc.utility.MonsterMode;
import com.netease.nrtc.utility.network.NetworkUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QualityPolicy {
    public static AtomicBoolean forceHardwareEncoder = new AtomicBoolean(false);
    public static AtomicBoolean forceHardwareDecoder = new AtomicBoolean(false);

    public QualityPolicy() {
    }

    /**
     * Buckets the pixel count by upper bounds of 40000, 120000, 200000 and 350000. For example,
     * 352x288 = 101376 gives level 2, 640x480 = 307200 gives level 4, and 1280x720 = 921600 gives
     * level 5. The argument check requires a positive area.
     */
    public static int getPixelLevel(int width, int height) {
        Checker.checkArgument(width * height > 0);
        long pixels = width * height;
        if (pixels <= 40000L) {
            return 1;
        } else if (pixels <= 120000L) {
            return 2;
        } else if (pixels <= 200000L) {
            return 3;
        } else {
            return pixels <= 350000L ? 4 : 5;
        }
    }

    /**
     * Video qualities 1 to 5 map to resolution levels 1, 4, 5, 6 and 10; any other quality returns
     * the given level unchanged.
     */
    public static int resolutionForQuality(int quality, int level) {
        switch (quality) {
            case 1:
                level = 1;
                break;
            case 2:
                level = 4;
                break;
            case 3:
                level = 5;
                break;
            case 4:
                level = 6;
                break;
            case 5:
                level = 10;
                break;
            default:
                break;
        }

        return level;
    }

    public static void setEncoderEnabled(boolean enabled) {
        if (enabled) {
            com.netease.nrtc.video2.codec.CodecSupport.enableEncoder();
        } else {
            com.netease.nrtc.video2.codec.CodecSupport.disableEncoder();
        }

    }

    public static void setDecoderEnabled(boolean enabled) {
        if (enabled) {
            com.netease.nrtc.video2.codec.CodecSupport.enableDecoder();
        } else {
            com.netease.nrtc.video2.codec.CodecSupport.disableDecoder();
        }

    }

    /**
     * Default is level 4; configured video params override everything, and without them monster
     * mode feature 5 keeps 4.
     */
    public static int chooseResolutionLevel(Context context, int width, int height) {
        int level = 4;
        ConfigManager configManager = ConfigManager.getInstance();
        // suc first records whether configured video params apply, and is later reused to hold
        // whether hardware encoding is preferred.
        boolean suc;
        if (configManager.videoParamsEnabled && !TextUtils.isEmpty(configManager.videoParams)) {
            suc = true;
        } else {
            suc = false;
        }

        if (suc) {
            level = com.netease.nrtc.video2.param.VideoConfigParser.parseLevel(ConfigManager.getInstance().videoParams);
        } else if (!MonsterMode.hasFeature(5L)) {
            if (!forceHardwareEncoder.get()) {
                long pixels = width * height;
                // Only frames above 200000 pixels can keep level 4. Below 350000 pixels they also
                // need a device level under 7 or network class 10. For example, 640x480 (307200)
                // on a device at level 5 asks CodecSupport, while 352x288 (101376) skips the
                // question and drops to 1.
                if (pixels > 200000L && (pixels <= 200000L || pixels >= 350000L || DeviceLevel.get() < 7 || NetworkUtil.getNetworkClass(context.getApplicationContext()) == 10)) {
                    suc = com.netease.nrtc.video2.codec.CodecSupport.isHardwareEncoderPreferred();
                } else {
                    suc = false;
                }
            } else {
                // Forced hardware mode enables the encoder, then asks whether it is supported.
                com.netease.nrtc.video2.codec.CodecSupport.enableEncoder();
                suc = com.netease.nrtc.video2.codec.CodecSupport.isHardwareEncoderPreferred();
            }

            // Without a preferred hardware encoder, the level falls to the lowest, 1.
            if (!suc) {
                level = 1;
            }
        }

        return level;
    }

    public static int getMaxLevel(boolean isRecord) {
        // Recording always gets 11. Otherwise device levels 1, 2–3 and 4–5 cap at 3, 4 and 5, and
        // every other device level keeps 6. Cases 4 and 5 fall into the empty default, so they
        // keep 5.
        int level = 6;
        if (isRecord) {
            level = 11;
        } else {
            switch (DeviceLevel.get()) {
                case 1:
                    level = 3;
                    break;
                case 2:
                case 3:
                    level = 4;
                    break;
                case 4:
                case 5:
                    level = 5;
                default:
                    break;
            }
        }

        return level;
    }

    public static int getMaxEncodeLevel(Context appContext, boolean isRecord) {
        int baseLevel;
        boolean hardwareEncoder;
        // The first pass sets a base from the device level: 1, 4 or 6, or for tiers 8–10 either 10
        // or 6 depending on hardware encoding.
        switch (DeviceLevel.get()) {
            case 1:
                baseLevel = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                baseLevel = 4;
                break;
            case 6:
            case 7:
                baseLevel = 6;
                break;
            case 8:
            case 9:
            case 10:
                // Unforced, hardware encoding is considered only on network classes 10 or 20.
                // Forced, the encoder's preference alone decides.
                if (!QualityPolicy.forceHardwareEncoder.get()) {
                    int category = NetworkUtil.getNetworkClass(appContext.getApplicationContext());
                    if (category == 20 || category == 10) {
                        hardwareEncoder = com.netease.nrtc.video2.codec.CodecSupport.isHardwareEncoderPreferred();
                    } else {
                        hardwareEncoder = false;
                    }
                } else {
                    com.netease.nrtc.video2.codec.CodecSupport.enableEncoder();
                    hardwareEncoder = com.netease.nrtc.video2.codec.CodecSupport.isHardwareEncoderPreferred();
                }

                if (hardwareEncoder) {
                    baseLevel = 10;
                } else {
                    baseLevel = 6;
                }
                break;
            default:
                baseLevel = 6;
        }

        int category = NetworkUtil.getNetworkClass(appContext.getApplicationContext());
        // A base above 6 on a network class other than 10 or 20 is cut to 5 when recording,
        // otherwise to 6. For example, tier 9 with the encoder forced and preferred gets 10 on
        // class 20, but 5 or 6 on any other class.
        if (baseLevel > 6 && category != 10 && category != 20) {
            if (isRecord) {
                baseLevel = 5;
            } else {
                baseLevel = 6;
            }
        }

        int level;
        if (baseLevel > 10) {
            if (isRecord) {
                level = 6;
            } else {
                level = 10;
            }
        } else {
            level = baseLevel;
        }

        return level;
    }

    /**
     * Only level 4 is special; case 4 falls through to the shared return.
     */
    public static boolean isSpecialLevel(int level) {
        boolean isSpecial = false;
        switch (level) {
            case 4:
                isSpecial = true;
            default:
                return isSpecial;
        }
    }
}
