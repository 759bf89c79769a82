package com.netease.nrtc.net;

/**
 * What both sides of a call agreed on: codec indexes, the video level the peer decodes, both
 * protocol versions, the peer's screen resolution key and its network type (1, 2, 11 or 12).
 */
public class rtc_parameter {
    public int audio_parameter;
    public int video_parameter;
    public int video_resolution;
    /**
     * This side's version, then the peer's; both come with onCallEstablished.
     */
    public int my_protocal_version;
    public int other_protocal_version;
    public int other_screen_resolution;
    public int other_net_type;

    /**
     * Lists every field, so logging it shows the whole agreement.
     */
    @Override
    public String toString() {
        return "rtc_parameter{audio:" + audio_parameter + ", video:" + video_parameter + ", resolution:"
                + video_resolution + ", my version:" + my_protocal_version + ", other version:"
                + other_protocal_version + ", other screen:" + other_screen_resolution + ", other net:"
                + other_net_type + "}";
    }
}
