package com.netease.nrtc.rec;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video2.quality.VideoEngine2;
import com.netease.nrtc.voice.VoiceEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records the local side of a call into a folder: the microphone audio the voice engine hands it
 * (16-bit PCM, audio.pcm) and the encoded video frames the video sender writes through its record
 * transport (video.yuv). A write that fails stops the recording and is reported as a warning on
 * the main thread.
 */
public final class LocalRecorder {
    private static final String TAG = "LocalRecorder_J";
    /** Warning codes: the files could not be created, or a write failed. */
    private static final long WARN_OPEN = 1L;
    private static final long WARN_WRITE = 2L;
    /**
     * Ids start at 1 and only grow, so 0 can mean not recording and an old id never reaches a
     * newer recorder.
     */
    private static final AtomicLong LAST_TRANSPORT = new AtomicLong();
    /**
     * Lets the static writeVideo, which gets only the id, find its recorder. Concurrent, because
     * video writes look it up without the recorder's lock.
     */
    private static final Map<Long, LocalRecorder> TRANSPORTS = new ConcurrentHashMap<>();

    public interface Callback {
        void onRecordWarning(long code);
    }

    private final Callback callback;
    private final VideoEngine2 videoEngine;
    private final VoiceEngine voiceEngine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These three fields are guarded by this, and writeVideo takes the same lock.
     */
    private OutputStream audio;
    private OutputStream video;
    private long transport;

    public LocalRecorder(Callback callback, VideoEngine2 videoEngine, VoiceEngine voiceEngine) {
        this.callback = callback;
        this.videoEngine = videoEngine;
        this.voiceEngine = voiceEngine;
    }

    public synchronized boolean isRecording() {
        return transport != 0L;
    }

    /**
     * Opens the files in dir and starts taking audio and video; false when already recording or
     * the files cannot be made.
     */
    public boolean start(String dir) {
        synchronized (this) {
            // A second start while recording is refused rather than replacing the files.
            if (transport != 0L) {
                return false;
            }
            try {
                // FileOutputStream truncates an existing file, so recording twice into one dir
                // replaces the earlier files.
                audio = new FileOutputStream(new File(dir, "audio.pcm"));
                video = new FileOutputStream(new File(dir, "video.yuv"));
            } catch (IOException e) {
                Trace.error(TAG, "start error: " + e.getMessage());
                // If audio opened but video failed, this releases the audio file too.
                close();
                warn(WARN_OPEN);
                return false;
            }
            transport = LAST_TRANSPORT.incrementAndGet();
            TRANSPORTS.put(transport, this);
            voiceEngine.recorder = this;
        }
        videoEngine.setRecTransport(transport);
        Trace.info(TAG, "start -> " + dir);
        return true;
    }

    public void stop() {
        synchronized (this) {
            if (transport == 0L) {
                return;
            }
            // Removed first, so writeVideo finds no recorder after this and drops the frame.
            TRANSPORTS.remove(transport);
            transport = 0L;
            voiceEngine.recorder = null;
            close();
        }
        videoEngine.setRecTransport(0L);
        Trace.info(TAG, "stop");
    }

    /** Captured microphone PCM from the voice engine. */
    public synchronized void writeAudio(byte[] data, int length) {
        // After stop or a failed write, audio is null and the data is dropped.
        write(audio, data, length);
    }

    /** An encoded video frame written through the record transport. */
    public static void writeVideo(long transport, byte[] data, int length) {
        LocalRecorder recorder = TRANSPORTS.get(transport);
        if (recorder != null) {
            synchronized (recorder) {
                // The lock keeps a frame from being written while stop or a failed audio write
                // closes the files.
                recorder.write(recorder.video, data, length);
            }
        }
    }

    private void write(OutputStream out, byte[] data, int length) {
        if (out == null) {
            return;
        }
        try {
            out.write(data, 0, length);
        } catch (IOException e) {
            Trace.error(TAG, "write error: " + e.getMessage());
            // Ends video lookups and closes both files, but transport stays set, so isRecording
            // stays true until stop runs.
            TRANSPORTS.remove(transport);
            close();
            warn(WARN_WRITE);
        }
    }

    private void close() {
        // Each stream is closed on its own, so one failing close does not leave the other open.
        for (OutputStream out : new OutputStream[]{audio, video}) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Trace.error(TAG, "close error: " + e.getMessage());
                }
            }
        }
        // Nulled even after a failed close, so later writes are dropped.
        audio = null;
        video = null;
    }

    /** Posted, so the engine's stop does not run on the capture or sender thread. */
    private void warn(final long code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecordWarning(code);
            }
        });
    }
}
