package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

/**
 * A captured audio frame handed to the app's frame filter: 16-bit little-endian PCM, channels
 * interleaved. The filter may change the samples in place.
 */
public class NRtcAudioFrame {
    /**
     * Holds samples * channels 16-bit values: 480 samples in stereo are 480 * 2 * 2 = 1920 bytes.
     */
    public ByteBuffer data;
    /** Samples per channel. */
    public int samples;
    public int channels;
    public int sampleRate;
}
