/*
 * Bridges Java callers to the native voice engine and runs microphone capture. Each native call
 * sits between nativeEngine.acquire(false) and release(), and runs only when acquire succeeds.
 * Capture runs on its own thread: it opens an AudioRecord in the format from audioParams and reads
 * fixed-size 16-bit PCM frames. Each frame may go through the observer's filter, then goes to the
 * local recorder and the native engine. Capture failures clear running and are reported as device
 * events 1 to 3.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.PacketSender;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.voice.device.AudioParams;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Java side of the voice engine: the native engine, per-user channel calls and the microphone
 * {@link Sender}. The native engine hands its packets to the {@link PacketSender} and its reports
 * to the {@link VoiceEngineObserver}.
 */
public class VoiceEngine {
    private static final String TAG = "VoiceEngine_J";
    /** Device events, see {@link VoiceEngineObserver#onAudioDeviceEvent}. */
    private static final int EVENT_INIT_FAILED = 1;
    private static final int EVENT_START_FAILED = 2;
    private static final int EVENT_READ_FAILED = 3;
    /**
     * stop waits at most two seconds for the capture thread, then returns even if it is still
     * blocked in read; that thread still releases the AudioRecord in its finally block.
     */
    private static final long JOIN_TIMEOUT_MS = 2000;

    public final Context context;
    /** The capture format, rebuilt on each join. */
    public AudioParams audioParams;
    public final VoiceEngineNative nativeEngine;
    /** While on, each captured frame goes through the observer's filter first. */
    public final AtomicBoolean frameFilter = new AtomicBoolean(false);
    public Sender sender;
    /** While set, captured frames are also handed to the local recorder. */
    public volatile LocalRecorder recorder;
    private final VoiceEngineObserver observer;

    public VoiceEngine(Context context, PacketSender packetSender, VoiceEngineObserver observer) {
        this.context = context;
        this.observer = observer;
        this.nativeEngine = new VoiceEngineNative(packetSender, observer);
    }

    /**
     * Every channel call follows this pattern: the native call runs only when acquire succeeds,
     * and release runs on both paths.
     */
    public void createChannel(long uid) {
        if (nativeEngine.acquire(false)) {
            nativeEngine.createChannel(nativeEngine.handle, uid);
        }
        nativeEngine.release();
    }

    public void startReceive(long uid) {
        if (nativeEngine.acquire(false)) {
            nativeEngine.startReceive(nativeEngine.handle, uid);
        }
        nativeEngine.release();
    }

    public void stopReceive(long uid) {
        if (nativeEngine.acquire(false)) {
            nativeEngine.stopReceive(nativeEngine.handle, uid);
        }
        nativeEngine.release();
    }

    public void deleteChannel(long uid) {
        if (nativeEngine.acquire(false)) {
            nativeEngine.deleteChannel(nativeEngine.handle, uid);
        }
        nativeEngine.release();
    }

    public void stopPlayout(long uid) {
        if (nativeEngine.acquire(false)) {
            // Unlike the other channel calls, stopPlaying takes only the uid and no engine handle.
            nativeEngine.stopPlaying(uid);
        }
        nativeEngine.release();
    }

    /** Muted, the sender keeps sending packets, carrying silence. */
    public void setMute(boolean mute) {
        if (nativeEngine.acquire(false)) {
            nativeEngine.setMute(nativeEngine.handle, mute);
        }
        nativeEngine.release();
    }

    /**
     * The microphone sender. state is -1 while starting, 1 while capturing and 0 once stopped;
     * a capture that fails also clears running, so a later start can try again.
     */
    public class Sender {
        /**
         * The capture loop checks running before each read, so clearing it ends capture after at
         * most one more frame.
         */
        public final AtomicBoolean running = new AtomicBoolean(false);
        public final AtomicInteger state = new AtomicInteger(0);
        public final Source source = new Source();

        /** Stops capturing and waits for the capture thread to release the recorder. */
        public void stop() {
            // running is cleared first so the loop can exit; source.stop then waits for the thread
            // to finish.
            running.set(false);
            source.stop();
        }

        /** Reads 16-bit PCM frames from an AudioRecord on its own thread while running. */
        public class Source {
            /**
             * Holds only the most recent capture thread, so each start should be paired with a
             * stop before the next start.
             */
            private Thread thread;

            public void start(final int sampleRate, final int frameSize) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        capture(sampleRate, frameSize);
                    }
                }, "voice-capture");
                thread.start();
            }

            void stop() {
                // The field is copied to a local and cleared first, so a second stop finds nothing
                // to join.
                Thread capture = thread;
                thread = null;
                if (capture != null) {
                    try {
                        capture.join(JOIN_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller can still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            private void capture(int sampleRate, int frameSize) {
                // audioParams is read once per capture and must not be null, so a new format only
                // takes effect on the next start.
                AudioParams params = audioParams;
                int channels = params.channelCount;
                int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
                // Bytes per frame at 16 bits per sample: at 16 kHz, 160 samples x 1 channel x 2
                // bytes = 320 bytes.
                int frameBytes = frameSize * channels * 2;
                int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = null;
                try {
                    // The buffer holds at least two frames (640 bytes in that example), or the
                    // platform minimum if that is larger.
                    record = new AudioRecord(params.audioSource, sampleRate, channelConfig,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameBytes * 2));
                } catch (IllegalArgumentException e) {
                    Trace.error(TAG, "AudioRecord ctor error: " + e.getMessage());
                }
                // A record that failed to initialize is released before the failure is reported,
                // because the finally block below is never reached.
                if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
                    if (record != null) {
                        record.release();
                    }
                    fail(EVENT_INIT_FAILED, "audio record init error");
                    return;
                }
                // From here on, the finally block stops and releases the record on every exit,
                // including the early returns.
                try {
                    try {
                        record.startRecording();
                    } catch (IllegalStateException e) {
                        Trace.error(TAG, "startRecording error: " + e.getMessage());
                    }
                    // A failed startRecording is only logged above; the recording state decides
                    // whether capture goes on.
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        fail(EVENT_START_FAILED, "audio record start error");
                        return;
                    }
                    // state becomes 1 only after recording is confirmed.
                    state.set(1);
                    Trace.info(TAG, "capture started: " + sampleRate + "Hz x" + channels + ", " + frameSize + " samples");
                    // A single array is reused for every frame, and data wraps that same array, so
                    // any bytes the filter changes are the bytes that are recorded and sent.
                    byte[] buffer = new byte[frameBytes];
                    ByteBuffer data = ByteBuffer.wrap(buffer);
                    NRtcAudioFrame frame = new NRtcAudioFrame();
                    while (running.get()) {
                        int read = record.read(buffer, 0, frameBytes);
                        // Both a short read and a negative error code end capture with event 3.
                        if (read != frameBytes) {
                            fail(EVENT_READ_FAILED, "audio record read error: " + read);
                            return;
                        }
                        if (frameFilter.get()) {
                            // clear resets position and limit to the whole frame, because the
                            // filter may have moved them on the previous frame.
                            data.clear();
                            frame.data = data;
                            frame.samples = frameSize;
                            frame.channels = channels;
                            frame.sampleRate = sampleRate;
                            // A dropped frame skips both the recorder and the native engine.
                            if (observer.filterAudioFrame(frame) != 0) {
                                continue;
                            }
                        }
                        // The volatile field is read once, so it cannot become null between the
                        // check and the write.
                        LocalRecorder rec = recorder;
                        if (rec != null) {
                            rec.writeAudio(buffer, read);
                        }
                        if (nativeEngine.acquire(false)) {
                            nativeEngine.recordFrame(nativeEngine.handle, buffer, read);
                        }
                        nativeEngine.release();
                    }
                } finally {
                    // state is set to 0 here even when fail already did, so it is 0 on every exit.
                    state.set(0);
                    // The record is stopped only if it is recording, because startRecording may
                    // have failed.
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop();
                    }
                    record.release();
                }
            }

            /**
             * Runs on the capture thread; clearing running lets a later start try again, and the
             * observer is told on this thread.
             */
            private void fail(int event, String desc) {
                Trace.error(TAG, desc);
                running.set(false);
                state.set(0);
                observer.onAudioDeviceEvent(event, desc);
            }
        }
    }
}
