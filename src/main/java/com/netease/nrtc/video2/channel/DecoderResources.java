package com.netease.nrtc.video2.channel;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.video2.VideoNative;

import java.util.HashMap;
import java.util.Map;

/**
 * What the remote channels share: the worker they decode and render on, the native decoder side,
 * and the canvases set for users that have no channel yet (guarded by the registry's lock; a new
 * channel takes its canvas from here).
 */
public final class DecoderResources {
    public final Handler handler;
    public final VideoNative decoder = new VideoNative();
    public final Map<Long, RtcVideoCanvasConfig> canvases = new HashMap<>();

    public DecoderResources(Looper worker) {
        handler = new Handler(worker);
        // The native decoder side is created once here and disposed in release.
        decoder.create();
    }

    /**
     * Drops queued decoding work and frees every decoder.
     */
    public void release() {
        // This drops every decode and snapshot task not yet started. A task already running is not
        // stopped.
        handler.removeCallbacksAndMessages(null);
        decoder.dispose();
        // Canvases still waiting for a channel are dropped as well.
        canvases.clear();
    }
}
