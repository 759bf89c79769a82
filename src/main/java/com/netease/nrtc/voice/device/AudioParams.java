package com.netease.nrtc.voice.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * The capture format and effects for a call, read from the device: its output sample rate when
 * the recorder takes it (else 16 kHz), mono, 10 ms frames, the voice communication source. The
 * engine's own echo canceller or noise suppressor (sdkAec, sdkNs) is used when preferred or when
 * the platform has none.
 */
public final class AudioParams {
    private static final int DEFAULT_SAMPLE_RATE = 16000;

    public final int sampleRate;
    public final int channelCount;
    /** Samples per channel in a 10 ms frame. */
    public final int frameSize;
    public final boolean aecEnabled;
    public final boolean nsEnabled;
    /** The platform's gain control, where the device has one. */
    public final boolean agcEnabled;
    public final boolean sdkAec;
    public final boolean sdkNs;
    public final int audioSource;

    public AudioParams(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // A missing property (null) falls back to 16 kHz.
        int sampleRate = rate != null ? Integer.parseInt(rate) : DEFAULT_SAMPLE_RATE;
        // The recorder reports a rate it rejects as a size of zero or less, so 16 kHz is used
        // instead.
        if (AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) <= 0) {
            sampleRate = DEFAULT_SAMPLE_RATE;
        }
        this.sampleRate = sampleRate;
        this.channelCount = 1;
        // A frame is 10 ms: 48000 / 100 = 480 samples, 44100 / 100 = 441.
        this.frameSize = sampleRate / 100;
        this.aecEnabled = AudioEffects.isAecEnabled();
        // With echo cancellation off, sdkAec is false regardless of preference or platform
        // support.
        this.sdkAec = aecEnabled && (AudioEffects.isSdkAecPreferred() || !AcousticEchoCanceler.isAvailable());
        this.nsEnabled = AudioEffects.isNsEnabled();
        this.sdkNs = nsEnabled && (AudioEffects.isSdkNsPreferred() || !NoiseSuppressor.isAvailable());
        // This depends only on whether the device has gain control; no AudioEffects switch affects
        // it.
        this.agcEnabled = AutomaticGainControl.isAvailable();
        this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }
}
