package com.netease.nrtc.voice.codec;

/**
 * G.711 mu-law (PCMU, payload type 0): 8 kHz, 64 kbps.
 */
public class G711Codec extends AudioCodec {
    public G711Codec(int packetMs) {
        // At 8 kHz, 20 ms is 160 samples per packet.
        super(0, 8000, packetMs, 64000);
    }

    /** 20 ms packets. */
    public static G711Codec createDefault() {
        return new G711Codec(20);
    }
}
