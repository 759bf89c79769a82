package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

/**
 * A captured video frame handed to the app's frame filter, which may change it in place.
 */
public class NRtcVideoFrame {
    public ByteBuffer data;
    /**
     * The valid bytes in data; read no further than this.
     */
    public int dataLen;
    public int width;
    public int height;
    public int rotate;
    public int format;
}
