package com.netease.nrtc.voice.codec;

/**
 * iLBC (payload type 102): 8 kHz, 20 ms frames at 15.2 kbps or 30 ms frames at 13.33 kbps.
 */
public class ILBCCodec extends AudioCodec {
    public ILBCCodec(int packetMs) {
        // Any multiple of 30 ms, 60 included, takes 13.33 kbps; every other packet time takes 15.2
        // kbps. Example: 30 ms gives 240 samples.
        super(102, 8000, packetMs, packetMs % 30 == 0 ? 13330 : 15200);
    }

    /** 20 ms packets. */
    public static ILBCCodec createDefault() {
        return new ILBCCodec(20);
    }
}
