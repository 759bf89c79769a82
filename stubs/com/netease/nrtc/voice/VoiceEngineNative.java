package com.netease.nrtc.voice;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.PacketSender;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native voice engine. It keeps the engine's state (channels, receiving and
 * playing uids, mute, send codec, dtx, mixing, report-speaker flag) and does no signal
 * processing: captured 16-bit PCM is cut into packets of the send codec's packet time (a 5-byte
 * header: payload type, 32-bit big-endian sequence; then the samples, little-endian) and handed to
 * the {@link PacketSender}; muted, the samples are silence, and with dtx a packet whose peak stays
 * under {@link #DTX_LEVEL} is not sent. Received packets are counted per uid from their
 * sequence numbers. Speaker levels are the peaks of the local capture (id 0) and of the received
 * packets of playing uids, reported at most every 200 ms. Mixing adds (or with replace, puts in
 * place of the microphone) raw PCM read from a file, in the capture format, into what is sent.
 * Every call but startPlaying/stopPlaying takes the handle; a stale handle fails. Codes: 0 ok,
 * -1 failed.
 */
public final class VoiceEngineNative {
    private static final String TAG = "VoiceEngineNative";
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final int HEADER = 5;
    private static final int DTX_LEVEL = 64;
    private static final long REPORT_INTERVAL_NS = 200_000_000L;
    private static final int MIXING_FINISHED = 1;
    private static final int MIXING_ERROR = 2;
    private static final int MIXING_PAUSED_OR_RESUMED = 4;

    /** The engine's handle while it exists, else 0. */
    public volatile long handle;
    private int references;
    private Engine engine;
    private final PacketSender packetSender;
    private final VoiceEngineObserver observer;

    /** One remote user's receive state. */
    private static final class Channel {
        boolean receiving;
        int received;
        long highest;
        /** Sequence numbers skipped when the sequence jumped ahead (lost or not yet arrived). */
        int gap;
        /** Packets that arrived at or below the highest sequence seen: late or repeated. */
        int out;
        /** Times the sequence jumped ahead: each is a break in playout. */
        int freeze;
        int peak;
    }

    private static final class SpeakerReport {
        final long[] ids;
        final int[] volumes;
        int total;

        SpeakerReport(int count) {
            ids = new long[count];
            volumes = new int[count];
        }
    }

    /** State of one created engine; dropped when the last reference goes. */
    private static final class Engine {
        int sampleRate;
        int channelCount;
        int payloadType = -1;
        int codecRate;
        int packetSize;
        int bitrate;
        boolean dtx;
        boolean sending;
        boolean muted;
        boolean reportSpeaker;
        final Map<Long, Channel> channels = new HashMap<>();
        final Set<Long> playing = new HashSet<>();
        short[] pending;
        int pendingCount;
        int sequence;
        int packetsSent;
        int framesRecorded;
        int localPeak;
        long lastReport;
        short[] mixing;
        int mixingPosition;
        /** Plays left, -1 for endless. */
        int mixingCycles;
        boolean mixingReplace;
        boolean mixingPaused;
        float mixingVolume = 1.0F;
    }

    VoiceEngineNative(PacketSender packetSender, VoiceEngineObserver observer) {
        this.packetSender = packetSender;
        this.observer = observer;
    }

    /**
     * Takes a reference. With create, makes the engine if there is none; without, succeeds only
     * while the engine exists.
     */
    public synchronized boolean acquire(boolean create) {
        if (engine == null) {
            if (!create) {
                return false;
            }
            engine = new Engine();
            handle = HANDLES.incrementAndGet();
            Trace.info(TAG, "create engine " + handle);
        }
        references++;
        return true;
    }

    /** Drops a reference; the last one destroys the engine. Without references it does nothing. */
    public synchronized void release() {
        if (references > 0 && --references == 0) {
            Trace.info(TAG, "destroy engine " + handle);
            engine = null;
            handle = 0;
        }
    }

    private Engine get(long h) {
        return h != 0 && h == handle ? engine : null;
    }

    public synchronized int initAudioParameters(long h, int sampleRate, int channelCount, boolean aec, boolean ns,
                                                boolean agc, boolean sdkAec, boolean sdkNs, int audioSource) {
        Engine e = get(h);
        if (e == null || sampleRate <= 0 || channelCount < 1 || channelCount > 2) {
            return -1;
        }
        e.sampleRate = sampleRate;
        e.channelCount = channelCount;
        e.pending = null;
        return 0;
    }

    public synchronized void setSendCodec(long h, int payloadType, int sampleRate, int channels, int packetSize,
                                          int bitrate, boolean dtx) {
        Engine e = get(h);
        if (e != null) {
            e.payloadType = payloadType;
            e.codecRate = sampleRate;
            e.packetSize = packetSize;
            e.bitrate = bitrate;
            e.dtx = dtx;
            e.pending = null;
        }
    }

    /** Fixes the codec: the engine does not switch codecs by itself any more. */
    public synchronized void setEngineManualMode(long h, int payloadType, int sampleRate) {
        Engine e = get(h);
        if (e != null) {
            e.payloadType = payloadType;
            e.codecRate = sampleRate;
            e.pending = null;
        }
    }

    public synchronized void setSendCodecRate(long h, long bitrate) {
        Engine e = get(h);
        if (e != null) {
            e.bitrate = (int) bitrate;
        }
    }

    public synchronized void setDtx(long h, boolean dtx) {
        Engine e = get(h);
        if (e != null) {
            e.dtx = dtx;
        }
    }

    /** The os category only tunes native audio paths, which the stand-in has none of. */
    public void setOsCategory(long h, int category) {
    }

    public synchronized void setMixingStreamVolume(long h, float volume) {
        Engine e = get(h);
        if (e != null) {
            e.mixingVolume = volume;
        }
    }

    public synchronized void setReportSpeaker(long h, boolean enable) {
        Engine e = get(h);
        if (e != null) {
            e.reportSpeaker = enable;
        }
    }

    public synchronized boolean isReportSpeakerEnabled(long h) {
        Engine e = get(h);
        return e != null && e.reportSpeaker;
    }

    public synchronized void setMute(long h, boolean mute) {
        Engine e = get(h);
        if (e != null) {
            e.muted = mute;
        }
    }

    public synchronized boolean isMute(long h) {
        Engine e = get(h);
        return e != null && e.muted;
    }

    /** The audio device now routed (the device manager's type); the stand-in plays nothing out. */
    public void notifyAudioRouter(long h, int deviceType) {
    }

    /** Needs the capture format and a send codec. */
    public synchronized int startSend(long h) {
        Engine e = get(h);
        if (e == null || e.sampleRate == 0 || e.packetSize <= 0 || e.codecRate <= 0) {
            return -1;
        }
        e.sending = true;
        return 0;
    }

    public synchronized int stopSend(long h) {
        Engine e = get(h);
        if (e == null) {
            return -1;
        }
        e.sending = false;
        e.pending = null;
        return 0;
    }

    /** out[0] packets sent, out[1] frames recorded. */
    public synchronized boolean getSendChannelStatistics(long h, int[] out) {
        Engine e = get(h);
        if (e == null) {
            return false;
        }
        out[0] = e.packetsSent;
        out[1] = e.framesRecorded;
        return true;
    }

    public synchronized int createChannel(long h, long uid) {
        Engine e = get(h);
        if (e == null || e.channels.containsKey(uid)) {
            return -1;
        }
        e.channels.put(uid, new Channel());
        return 0;
    }

    public synchronized int deleteChannel(long h, long uid) {
        Engine e = get(h);
        if (e == null || e.channels.remove(uid) == null) {
            return -1;
        }
        e.playing.remove(uid);
        return 0;
    }

    public synchronized int startReceive(long h, long uid) {
        return setReceiving(get(h), uid, true);
    }

    public synchronized int stopReceive(long h, long uid) {
        return setReceiving(get(h), uid, false);
    }

    private static int setReceiving(Engine e, long uid, boolean receiving) {
        Channel channel = e != null ? e.channels.get(uid) : null;
        if (channel == null) {
            return -1;
        }
        channel.receiving = receiving;
        return 0;
    }

    /** Plays every channel. */
    public synchronized void startPlayout(long h) {
        Engine e = get(h);
        if (e != null) {
            e.playing.addAll(e.channels.keySet());
        }
    }

    /** Stops every channel; the mixing stream (uid 0) keeps playing. */
    public synchronized void stopPlayout(long h) {
        Engine e = get(h);
        if (e != null) {
            e.playing.removeAll(e.channels.keySet());
        }
    }

    /** Plays one uid; 0 is the local mixing stream. */
    public synchronized void startPlaying(long uid) {
        if (engine != null) {
            engine.playing.add(uid);
        }
    }

    public synchronized void stopPlaying(long uid) {
        if (engine != null) {
            engine.playing.remove(uid);
        }
    }

    public synchronized boolean playing(long h, long uid) {
        Engine e = get(h);
        return e != null && e.playing.contains(uid);
    }

    /** gap, out and freeze (see {@link Channel}); false when the uid has no packets. */
    public synchronized boolean getReceiveChannelStatistics(long h, long uid, int[] out) {
        Engine e = get(h);
        Channel channel = e != null ? e.channels.get(uid) : null;
        if (channel == null || channel.received == 0) {
            return false;
        }
        out[0] = channel.gap;
        out[1] = channel.out;
        out[2] = channel.freeze;
        return true;
    }

    /** Counts a packet of a receiving uid; its level counts while the uid plays. */
    public void receivePacket(long h, long uid, byte[] buffer, int offset, int length, long sequence) {
        SpeakerReport report;
        synchronized (this) {
            Engine e = get(h);
            Channel channel = e != null ? e.channels.get(uid) : null;
            if (channel == null || !channel.receiving) {
                return;
            }
            if (channel.received == 0 || sequence > channel.highest) {
                if (channel.received > 0 && sequence > channel.highest + 1) {
                    channel.gap += (int) (sequence - channel.highest - 1);
                    channel.freeze++;
                }
                channel.highest = sequence;
            } else {
                channel.out++;
            }
            channel.received++;
            if (e.reportSpeaker && e.playing.contains(uid)) {
                for (int i = offset + HEADER; i + 1 < offset + length; i += 2) {
                    channel.peak = Math.max(channel.peak, Math.abs((short) ((buffer[i] & 0xff) | buffer[i + 1] << 8)));
                }
            }
            report = speakerReport(e);
        }
        report(report);
    }

    /**
     * Takes one captured frame (16-bit little-endian PCM, length in bytes) while sending: mixing,
     * mute, then packets of the codec's packet time, sent once the lock is let go.
     */
    public int recordFrame(long h, byte[] pcm, int length) {
        List<byte[]> packets = new ArrayList<>();
        boolean mixingFinished = false;
        SpeakerReport report;
        synchronized (this) {
            Engine e = get(h);
            if (e == null || !e.sending) {
                return -1;
            }
            e.framesRecorded++;
            short[] frame = new short[length / 2];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
            }
            if (e.mixing != null && !e.mixingPaused) {
                mixingFinished = mix(e, frame);
            }
            if (e.muted) {
                Arrays.fill(frame, (short) 0);
            }
            if (e.pending == null) {
                e.pending = new short[e.sampleRate * e.packetSize / e.codecRate * e.channelCount];
                e.pendingCount = 0;
            }
            for (short sample : frame) {
                e.localPeak = Math.max(e.localPeak, Math.abs(sample));
                e.pending[e.pendingCount++] = sample;
                if (e.pendingCount == e.pending.length) {
                    byte[] packet = packetize(e);
                    if (packet != null) {
                        packets.add(packet);
                    }
                    e.pendingCount = 0;
                }
            }
            report = speakerReport(e);
        }
        for (byte[] packet : packets) {
            packetSender.sendAudioPacket(packet, 0, packet.length);
        }
        if (mixingFinished) {
            observer.onAudioMixingEvent(MIXING_FINISHED);
        }
        report(report);
        return 0;
    }

    private static byte[] packetize(Engine e) {
        int peak = 0;
        for (short sample : e.pending) {
            peak = Math.max(peak, Math.abs(sample));
        }
        if (e.dtx && peak < DTX_LEVEL) {
            return null;
        }
        int sequence = e.sequence++;
        byte[] packet = new byte[HEADER + e.pending.length * 2];
        packet[0] = (byte) e.payloadType;
        packet[1] = (byte) (sequence >>> 24);
        packet[2] = (byte) (sequence >>> 16);
        packet[3] = (byte) (sequence >>> 8);
        packet[4] = (byte) sequence;
        for (int i = 0; i < e.pending.length; i++) {
            packet[HEADER + 2 * i] = (byte) e.pending[i];
            packet[HEADER + 2 * i + 1] = (byte) (e.pending[i] >> 8);
        }
        e.packetsSent++;
        return packet;
    }

    /** Mixes the file into the frame; true when its last play ended. */
    private static boolean mix(Engine e, short[] frame) {
        for (int i = 0; i < frame.length; i++) {
            int sample = (int) (e.mixing[e.mixingPosition++] * e.mixingVolume);
            sample = e.mixingReplace ? sample : frame[i] + sample;
            frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            if (e.mixingPosition == e.mixing.length) {
                e.mixingPosition = 0;
                if (e.mixingCycles > 0 && --e.mixingCycles == 0) {
                    e.mixing = null;
                    return true;
                }
            }
        }
        return false;
    }

    /** The levels since the last report when one is due, else null. */
    private static SpeakerReport speakerReport(Engine e) {
        long now = System.nanoTime();
        if (!e.reportSpeaker || e.lastReport != 0 && now - e.lastReport < REPORT_INTERVAL_NS) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        List<Integer> volumes = new ArrayList<>();
        if (e.sending) {
            ids.add(0L);
            volumes.add(e.localPeak);
        }
        for (Map.Entry<Long, Channel> entry : e.channels.entrySet()) {
            if (e.playing.contains(entry.getKey())) {
                ids.add(entry.getKey());
                volumes.add(entry.getValue().peak);
            }
            entry.getValue().peak = 0;
        }
        e.localPeak = 0;
        if (ids.isEmpty()) {
            return null;
        }
        e.lastReport = now;
        SpeakerReport report = new SpeakerReport(ids.size());
        for (int i = 0; i < report.ids.length; i++) {
            report.ids[i] = ids.get(i);
            report.volumes[i] = volumes.get(i);
            report.total = Math.min(Short.MAX_VALUE, report.total + report.volumes[i]);
        }
        return report;
    }

    private void report(SpeakerReport report) {
        if (report != null) {
            observer.onReportSpeaker(report.ids.length, report.ids, report.volumes, report.total);
        }
    }

    /**
     * Reads the file (raw 16-bit little-endian PCM in the capture format; a WAV header is skipped)
     * and mixes it into what is sent: once, or with loop cycle times (endless for cycle 0 or
     * less). An unreadable or empty file reports event 2 and fails.
     */
    public int startAudioMixing(long h, String path, boolean loop, boolean replace, int cycle, float volume) {
        short[] samples = readPcm(path);
        if (samples == null) {
            observer.onAudioMixingEvent(MIXING_ERROR);
            return -1;
        }
        synchronized (this) {
            Engine e = get(h);
            if (e == null) {
                return -1;
            }
            e.mixing = samples;
            e.mixingPosition = 0;
            e.mixingCycles = !loop ? 1 : cycle > 0 ? cycle : -1;
            e.mixingReplace = replace;
            e.mixingPaused = false;
            e.mixingVolume = volume;
            return 0;
        }
    }

    public synchronized int stopAudioMixing(long h) {
        Engine e = get(h);
        if (e == null || e.mixing == null) {
            return -1;
        }
        e.mixing = null;
        return 0;
    }

    public void pauseAudioMixing(long h) {
        setMixingPaused(h, true);
    }

    public void resumeAudioMixing(long h) {
        setMixingPaused(h, false);
    }

    private void setMixingPaused(long h, boolean paused) {
        synchronized (this) {
            Engine e = get(h);
            if (e == null || e.mixing == null || e.mixingPaused == paused) {
                return;
            }
            e.mixingPaused = paused;
        }
        observer.onAudioMixingEvent(MIXING_PAUSED_OR_RESUMED);
    }

    private static short[] readPcm(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            int start = bytes.length > 44 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F' ? 44 : 0;
            short[] samples = new short[(bytes.length - start) / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((bytes[start + 2 * i] & 0xff) | bytes[start + 2 * i + 1] << 8);
            }
            return samples.length > 0 ? samples : null;
        } catch (IOException e) {
            Trace.error(TAG, "read mixing file error: " + e.getMessage());
            return null;
        }
    }
}
