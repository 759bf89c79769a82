package com.netease.nrtc.video2.codec.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Builds video packets: the writer lays big-endian header fields and the payload into the array
 * it wraps (buffer's), then copies the packet out.
 */
public final class VideoPacketizer {
    /**
     * Holds one packet of up to 1500 bytes; writing past the end of the array the writer wraps
     * throws BufferOverflowException.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(1500);
    public final Writer writer = new Writer();

    public static final class Writer {
        private ByteBuffer out;

        /** Starts a packet at the front of array. */
        public void wrap(byte[] array) {
            // Each wrap starts at position 0, and the limit is the array's length. The byte order
            // is big-endian, the ByteBuffer default.
            out = ByteBuffer.wrap(array);
        }

        public Writer putInt(int value) {
            out.putInt(value);
            return this;
        }

        public Writer putLong(long value) {
            out.putLong(value);
            return this;
        }

        public Writer putShort(short value) {
            out.putShort(value);
            return this;
        }

        public Writer putByte(byte value) {
            out.put(value);
            return this;
        }

        /** Appends the first len bytes of src, whatever its position. */
        public void put(ByteBuffer src, int len) {
            // The duplicate shares src's bytes but has its own position and limit, so src is left
            // as it was. A len larger than src's capacity throws.
            ByteBuffer part = src.duplicate();
            ((Buffer) part).position(0);
            ((Buffer) part).limit(len);
            out.put(part);
        }

        /** Copies the packet written so far to the front of dst; returns its length. */
        public int copyTo(byte[] dst) {
            // Since wrap starts at 0, the position is the number of bytes written. Example: an
            // int, a short and 100 payload bytes give 106.
            int length = out.position();
            System.arraycopy(out.array(), 0, dst, 0, length);
            return length;
        }
    }
}
