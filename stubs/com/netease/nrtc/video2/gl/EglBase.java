package com.netease.nrtc.video2.gl;

/**
 * Stand-in for EGL: no GL context exists on this host. It only hands out the shared context object
 * that the capture and the renderers pass around.
 */
public class EglBase {
    /**
     * The shared EGL context; an opaque token here.
     */
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
