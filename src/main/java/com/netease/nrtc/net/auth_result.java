package com.netease.nrtc.net;

/**
 * The server's answer to a join: code 200 when the client is in the channel, the names of the
 * server recording files when recording was asked for, and whether high-quality audio is allowed.
 */
public class auth_result {
    /**
     * A pending NetEngine join or reconnect becomes connected (1) on 200 and not joined (0) on any
     * other code.
     */
    public int code;
    public String videoFileName;
    public String audioFileName;
    public boolean audioQualityLegal;

    @Override
    public String toString() {
        return "auth_result{code:" + code + ", video file:" + videoFileName + ", audio file:" + audioFileName
                + ", audio quality legal:" + audioQualityLegal + "}";
    }
}
