package com.netease.nrtc.video2.channel;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * One remote user's video: received packets are decoded and drawn on the canvas set for the user.
 */
public interface RemoteVideoChannel {
    /**
     * The local device orientation in degrees; frames are drawn turned back by it.
     */
    void setDeviceOrientation(int orientation);

    /**
     * Rotate before rendering: the decoder turns the frame itself and the canvas draws it unturned.
     */
    void setRotateBeforeRendering(boolean rotateBeforeRendering);

    /**
     * The packet protocol version (0, 1 or 2) the peer sends.
     */
    void setProtocolVersion(int protocolVersion);

    /**
     * The codec index; a change resets the decoder.
     */
    void setCodec(int codec);

    /**
     * Rendering on or off; frames are still decoded while off.
     */
    void enableRendering(boolean rendering);

    /**
     * Receiving on or off; packets are dropped while off.
     */
    void enableReceiving(boolean receiving);

    /**
     * Resets the decoder: decoding waits for the next key frame.
     */
    void resetDecoder();

    /**
     * A video packet of the user; sequence counts the user's packets.
     */
    void onPacket(int sequence, byte[] buffer, int length);

    /**
     * Attaches the canvas the frames are drawn on; null detaches the current one.
     */
    void setCanvas(SurfaceViewRender canvas, boolean mirror, int scalingType);

    /**
     * Saves the last decoded frame; the result is reported through VideoChannel.onSnapshot.
     */
    boolean takeSnapshot();

    /**
     * Whether packets are taken now. The impl starts at false until enableReceiving(true). Packets
     * already queued before receiving is turned off are still decoded.
     */
    boolean isReceiving();

    /**
     * The impl fixes this value at creation and at each decoder reset. A later CodecSupport switch
     * does not change it until the next reset.
     */
    boolean isHardwareDecoding();

    /**
     * Frees the decoder and detaches the canvas; later packets are ignored.
     */
    void release();
}
