/*
 * Holds four volatile flags: two switches that callers turn on and off, and two support results
 * that only probe sets. Support stays false until probe runs, so neither path is preferred before
 * probing. prepare restores only the switches and leaves the probed results. probe scans
 * MediaCodecList, skips Android's own software codecs by name prefix, and marks the encoder or
 * decoder as supported when any remaining codec lists video/avc.
 */
package com.netease.nrtc.video2.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.nrtc.base.Trace;

/**
 * Hardware H.264 support, probed from MediaCodecList, and the switches that allow it; the
 * hardware path is preferred when it is both allowed and supported.
 */
public final class CodecSupport {
    private static volatile boolean encoderEnabled = true;
    private static volatile boolean decoderEnabled = true;
    private static volatile boolean encoderSupported;
    private static volatile boolean decoderSupported;

    /** Allows the hardware encoder and decoder again, as for a new engine. */
    public static void prepare() {
        encoderEnabled = true;
        decoderEnabled = true;
    }

    /** Looks for hardware (non-platform-software) H.264 encoders and decoders. */
    public static void probe() {
        boolean encoder = false;
        boolean decoder = false;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            String name = info.getName();
            if (name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    if (info.isEncoder()) {
                        encoder = true;
                    } else {
                        decoder = true;
                    }
                }
            }
        }
        // Both results are replaced together, so a later probe can also clear support found
        // earlier.
        encoderSupported = encoder;
        decoderSupported = decoder;
        Trace.info("CodecSupport_J", "hardware H.264 encoder:" + encoder + ", decoder:" + decoder);
    }

    public static boolean isHardwareEncoderSupported() {
        return encoderSupported;
    }

    public static boolean isHardwareDecoderSupported() {
        return decoderSupported;
    }

    public static boolean isHardwareEncoderPreferred() {
        // E.g. after disableEncoder this is false even though isHardwareEncoderSupported may still
        // be true.
        return encoderEnabled && encoderSupported;
    }

    public static boolean isHardwareDecoderPreferred() {
        return decoderEnabled && decoderSupported;
    }

    public static void enableEncoder() {
        encoderEnabled = true;
    }

    public static void disableEncoder() {
        encoderEnabled = false;
    }

    public static void enableDecoder() {
        decoderEnabled = true;
    }

    public static void disableDecoder() {
        decoderEnabled = false;
    }
}
