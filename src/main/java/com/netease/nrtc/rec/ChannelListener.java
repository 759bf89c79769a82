package com.netease.nrtc.rec;

/**
 * Told the record transport when local recording starts, and 0 when it stops.
 */
public interface ChannelListener {
    /**
     * transport is the key LocalRecorder.writeVideo takes; 0 means no recording.
     */
    void setRecTransport(long transport);
}
