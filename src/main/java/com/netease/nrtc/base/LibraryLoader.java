package com.netease.nrtc.base;

/**
 * Loads native libraries; a library that is not installed is logged and skipped, since the Java
 * stand-ins in stubs/ take its place.
 */
public final class LibraryLoader {
    public static void load(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            Trace.info("LibraryLoader_J", "library " + libName + " is not installed, going on without it");
        }
    }
}
