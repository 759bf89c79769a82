package com.netease.nrtc.voice.codec;

/**
 * A send codec setting for the native voice engine: RTP payload type, sample rate, channels,
 * samples per packet (from the packet time), bitrate in bps and discontinuous transmission.
 */
public class AudioCodec {
    public final int payloadType;
    public final int sampleRate;
    public final int channels;
    public final int packetSize;
    /**
     * bitrate and dtx may be changed after construction; the other fields are fixed.
     */
    public int bitrate;
    public boolean dtx;

    protected AudioCodec(int payloadType, int sampleRate, int packetMs, int bitrate) {
        this.payloadType = payloadType;
        this.sampleRate = sampleRate;
        // Always mono.
        this.channels = 1;
        // Samples per packet, e.g. 16000 * 20 / 1000 = 320. Integer division drops any fraction.
        this.packetSize = sampleRate * packetMs / 1000;
        this.bitrate = bitrate;
    }
}
