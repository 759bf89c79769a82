package com.netease.nrtc.voice.codec;

/**
 * Opus (payload type 111): 16 kHz wideband, or 48 kHz fullband for high quality.
 */
public class OpusCodec extends AudioCodec {
    public OpusCodec(int sampleRate, int packetMs) {
        // Any rate above 16 kHz gets 48 kbps; 16 kHz and below gets 20 kbps.
        super(111, sampleRate, packetMs, sampleRate > 16000 ? 48000 : 20000);
    }

    /** 20 ms packets. */
    public static OpusCodec createDefault(boolean highQuality) {
        return new OpusCodec(highQuality ? 48000 : 16000, 20);
    }

    /** 60 ms packets: a third of the packets and their overhead, for slow or unknown networks. */
    public static OpusCodec createAlternative(boolean highQuality) {
        // Example: 60 ms at 48 kHz is 2880 samples per packet.
        return new OpusCodec(highQuality ? 48000 : 16000, 60);
    }
}
