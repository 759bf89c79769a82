package com.netease.nrtc.base;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Engine log: lines at or above the filter level go to logcat and, once a trace file is set, are
 * appended to that file too.
 */
public final class Trace {
    /** Levels in logcat's order; a filter drops every line below its level. */
    public enum TraceLevel {
        /**
         * Values are android.util.Log priorities; there is no warn level.
         */
        kTraceVerbose(Log.VERBOSE),
        kTraceDebug(Log.DEBUG),
        kTraceInfo(Log.INFO),
        kTraceError(Log.ERROR);

        public final int level;

        TraceLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Default keeps info and error, drops verbose and debug.
     */
    private static int filter = TraceLevel.kTraceInfo.level;
    private static Writer file;
    /**
     * SimpleDateFormat is not thread-safe; it is used only in write, under the class lock.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** Starts over with the default filter and no trace file. */
    public static synchronized void init() {
        // Closes any open file first.
        shutdown();
        filter = TraceLevel.kTraceInfo.level;
    }

    public static synchronized void setTraceFilter(int level) {
        filter = level;
    }

    /** Opens the file for the lines that follow; on failure logging stays on logcat only. */
    public static synchronized void setTraceFile(String path, boolean append) {
        // The old file is closed even when the new one fails to open; lines then go to logcat
        // only.
        shutdown();
        try {
            file = new FileWriter(path, append);
        } catch (IOException e) {
            Log.e("Trace_J", "can not open trace file " + path + ": " + e);
        }
    }

    /** Closes the trace file. */
    public static synchronized void shutdown() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e("Trace_J", "close trace file error: " + e);
            }
            // Nulled even when close throws, so later writes skip the file.
            file = null;
        }
    }

    /**
     * All levels go through the synchronized write, so lines from different threads don't
     * interleave.
     */
    public static void info(String tag, String msg) {
        write(TraceLevel.kTraceInfo, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(TraceLevel.kTraceDebug, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(TraceLevel.kTraceError, tag, msg);
    }

    /** An error about one channel or user; the id leads the message. */
    public static void error(String tag, long id, String msg) {
        write(TraceLevel.kTraceError, tag, "[" + id + "] " + msg);
    }

    private static synchronized void write(TraceLevel level, String tag, String msg) {
        // setTraceFilter(Log.ERROR) keeps only errors.
        if (level.level < filter) {
            return;
        }
        Log.println(level.level, tag, msg);
        if (file != null) {
            try {
                // The letter is picked by ordinal from "VDIE", so enum order must match that
                // string: info writes "I/tag: msg".
                file.write(TIME.format(new Date()) + " " + "VDIE".charAt(level.ordinal()) + "/" + tag
                        + ": " + msg + "\n");
                // Flushed per line, so the file holds every line even if never closed.
                file.flush();
            } catch (IOException e) {
                Log.e("Trace_J", "write trace file error: " + e);
            }
        }
    }
}
