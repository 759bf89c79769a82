package com.netease.nrtc.video2;

import java.nio.ByteBuffer;

/**
 * What the native encoder reports to its sender, on the thread that handed it the frame.
 */
public interface NativeSenderCallback {
    /**
     * An encoded frame of size bytes; frameType 1 is a key frame. Returns 0 when taken.
     */
    int onEncoded(ByteBuffer buffer, int size, byte frameType, byte mediaType, long timeStamp,
                  long encodeTime, boolean isMirror, int frameRotate);

    /**
     * The encoder's output frame rate: the frames it encoded in the last second.
     */
    void onStatusReport(int status);
}
