package com.netease.nrtc.engine;

/**
 * Where the voice and video engines hand their packets to be sent.
 */
public interface PacketSender {
    /**
     * Sends length bytes of buffer from offset; video packets start at index 0.
     */
    void sendAudioPacket(byte[] buffer, int offset, int length);

    /**
     * priority 2 marks a packet that must not be lost (key frames), 0 any other.
     */
    void sendVideoPacket(byte[] buffer, int length, int priority);
}
