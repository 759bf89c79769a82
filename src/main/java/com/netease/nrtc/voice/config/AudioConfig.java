package com.netease.nrtc.voice.config;

/**
 * Audio codec indexes as negotiated between peers: 2 G.711, 4 Opus, 5 iLBC.
 */
public final class AudioConfig {
    /**
     * G.711 (2) has no constant because defaultCodec never picks it.
     */
    private static final int CODEC_OPUS = 4;
    private static final int CODEC_ILBC = 5;

    /**
     * Opus for one-to-one calls. Multi mode receives every member's stream, so it takes the
     * cheaper fixed-rate iLBC.
     */
    public static int defaultCodec(boolean multiMode) {
        return multiMode ? CODEC_ILBC : CODEC_OPUS;
    }
}
