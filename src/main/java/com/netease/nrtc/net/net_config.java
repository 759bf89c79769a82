package com.netease.nrtc.net;

/**
 * The join request handed to the network library: who joins which channel through which servers,
 * the media it offers and the rate limits it starts with.
 */
public class net_config {
    public int checkproxy;
    public short client_type;
    public short peer_client_type;
    public String app_key_source;
    /** Proxy addresses joined by ','. */
    public String proxyip;
    /** Turn server groups joined by '#', addresses within a group by ','. */
    public String turnip;
    public String id;
    public String channel;
    public int checkp2p;
    public boolean double_tunnel;
    public boolean use_net_proxy;
    public String net_proxy_scheme;
    public String net_proxy_username;
    public String net_proxy_password;
    public String net_proxy_address;
    public int checkpull;
    public String log_path;
    public String client_name;
    public int log_level;
    public int video_parameter;
    public int video_resolution;
    public int audio_parameter;
    /** 1 audio, 2 video. */
    public int voip_mode;
    public String encrypt_token;
    public int encrypt_type;
    public int net_type;
    public int bandwidth_threshold;
    public int packetloss_threshold;
    /**
     * These are starting limits only. During the call the library asks for rates through
     * NetEngine.Callback.setVoiceBitrate and setVideoBitrate.
     */
    public int codec_rate_max_threshold;
    public int codec_rate_min_threshold;
    public int rate_down_weight;
    public int rate_up_weight;
    public int rtt_max_threshold;
    public int rtt_min_threshold;
    public int isp_type;
    public int os_type;
    public int screen_resolution;
    public boolean support_audio_record;
    public boolean support_video_record;
    public boolean multi_user;
    public boolean bypass_is_host;
    public boolean support_bypass_rtmp;
    public String bypass_rtmp_url;
    public int participant_mode;
    public boolean support_live_record;
    /**
     * Whether the server allows it comes back as auth_result.audioQualityLegal.
     */
    public boolean audio_high_quality;

    /** The token and proxy password are left out. */
    @Override
    public String toString() {
        // NetEngine.join logs this string, so any field added here ends up in the log. The proxy
        // user name and address are left out as well.
        return "net_config{id:" + id + ", channel:" + channel + ", turn:" + turnip + ", proxy:" + proxyip
                + ", mode:" + voip_mode + ", multi:" + multi_user + ", client type:" + client_type
                + ", net type:" + net_type + ", audio:" + audio_parameter + ", video:" + video_parameter
                + ", resolution:" + video_resolution + ", screen:" + screen_resolution + ", record audio:"
                + support_audio_record + ", record video:" + support_video_record + ", high quality audio:"
                + audio_high_quality + ", rtmp:" + bypass_rtmp_url + "}";
    }
}
