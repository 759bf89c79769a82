package com.netease.nrtc.video2.render2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native GL renderer behind VideoRenderer: a handle stands for one
 * SurfaceViewRender, and drawing a frame tells that view the frame's size and rotation
 * (SurfaceViewRender.renderFrame), which is what the view reports on.
 */
public final class NativeRenderer {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, SurfaceViewRender> VIEWS = new ConcurrentHashMap<>();

    public static long create(SurfaceViewRender view) {
        long handle = HANDLES.incrementAndGet();
        VIEWS.put(handle, view);
        return handle;
    }

    public static void release(long handle) {
        VIEWS.remove(handle);
    }

    /** Draws a width x height frame turned by rotation degrees; a released handle draws nothing. */
    public static void render(long handle, int width, int height, int rotation) {
        SurfaceViewRender view = VIEWS.get(handle);
        if (view != null) {
            view.renderFrame(width, height, rotation);
        }
    }
}
