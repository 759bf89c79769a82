package com.netease.nrtc.base;

/**
 * Argument and result checks: the check* and ensure* methods throw when a condition fails.
 */
public final class Checker {
    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * msg becomes the exception message.
     */
    public static void checkArgument(boolean condition, String msg) {
        if (!condition) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void checkNotNull(Object object, String msg) {
        if (object == null) {
            throw new NullPointerException(msg);
        }
    }

    public static void ensureNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /** Logs the outcome of an operation and returns it. */
    public static boolean checkResult(boolean ok, String tag, String op) {
        // Unlike the check methods it never throws; a failure is logged at error level, which the
        // default filter keeps.
        if (ok) {
            Trace.info(tag, op + " ok");
        } else {
            Trace.error(tag, op + " failed");
        }
        return ok;
    }
}
