package com.netease.nrtc.engine.rawapi;

import java.util.List;

/**
 * What joinChannel needs: who joins which channel in which mode, the servers, and optional
 * network, audio and video tuning (each part may be null).
 */
public class RtcConfig {
    /** 1 audio, 2 video. */
    public int rtcMode;
    public long userId;
    public long channel;
    public short userType;
    public short peerUserType;
    public String encryptToken;
    /** 0 none, 1 and 2 the two encryption schemes. */
    public int encrypt_type;
    /** Groups of turn server addresses. */
    public List<List<String>> turn;
    public List<String> proxy;
    public String appKeyChannel;
    public NetOptionalParam netOptionalParam;
    public AudioOptionalParam audioOptionalParam;
    public VideoOptionalParam videoOptionalParam;

    /** A bitrate rule: operation 0 sets the max to value, 1 raises it by value, 2 lowers it by value. */
    public static class Bitrate {
        /**
         * With value 200, operation 0 makes the max 200, 1 adds 200 to it and 2 takes 200 off.
         */
        public int value;
        public int operation;
    }

    /** Round-trip time thresholds, in ms. */
    public static class Rtt {
        public int min;
        public int max;
    }

    public static class Switch {
        public boolean enable;
    }

    /** Bandwidth (kbps) and packet loss (percent) thresholds for the net layer. */
    public static class Threshold {
        public int bandwidthThreshold;
        public int packetLossThreshold;
    }

    public static class NetworkProxy {
        public String scheme;
        public String host;
        public int port;
        public String userName;
        public String userPassword;
    }

    /** Percent steps by which the rate goes up or down. */
    public static class Weight {
        /**
         * With up 10 and down 20, each step raises the rate by 10 percent or lowers it by 20
         * percent.
         */
        public int up;
        public int down;
    }

    public static class NetOptionalParam {
        public Rtt rtt2G;
        public Rtt rtt3G;
        public Rtt rtt4G;
        public Rtt rttWifi;
        public Switch p2p;
        public Switch dTunnel;
        public Threshold threshold;
        public NetworkProxy networkProxy;
    }

    /** Audio bitrate rules per network; ethernet follows wifi. */
    public static class AudioOptionalParam {
        public Bitrate bitrate2G;
        public Bitrate bitrate3G;
        public Bitrate bitrate4G;
        public Bitrate bitrateWifi;
        public Weight weight;
    }

    /**
     * Split into cellular, wifi and ethernet, while audio splits cellular by generation and has
     * ethernet follow wifi.
     */
    public static class VideoOptionalParam {
        public Bitrate bitrateCellular;
        public Bitrate bitrateWifi;
        public Bitrate bitrateEthernet;
    }
}
