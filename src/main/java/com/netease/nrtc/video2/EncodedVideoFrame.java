package com.netease.nrtc.video2;

import java.nio.ByteBuffer;

/**
 * One encoded frame on its way into a video packet.
 */
public class EncodedVideoFrame {
    public int format;
    public int width;
    public int height;
    public int dataLen;
    public ByteBuffer data;
    /** 1 for a key frame, 0 otherwise. */
    public byte frameType;
    /** The encoder's frame kind; see VideoNative. */
    public byte mediaType;
    public long timestamp;
    public int rotate;
    public byte keyFrameIndex;
    public int flags;
    /** Sent with priority 2. */
    public boolean important;
}
