/*
 * Drives a VoiceEngine end to end under Robolectric, with the test itself acting as packet sender
 * and observer. The shadowed microphone yields a constant sample level, captured frames come back
 * as audio packets, and observer callbacks are logged as strings. setUp acquires the native engine
 * and keeps its handle h, which every native call takes; tearDown stops any sender before
 * releasing that engine. The send tests call startSend and then poll with await, because packets
 * and events arrive on the engine's own threads. The receive test feeds packets directly and reads
 * the results back synchronously.
 */
package com.netease.nrtc.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.engine.PacketSender;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.voice.codec.AudioCodec;
import com.netease.nrtc.voice.codec.G711Codec;
import com.netease.nrtc.voice.device.AudioParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest implements PacketSender, VoiceEngineObserver {
    /**
     * Copy-on-write because the sender thread appends while the test thread polls; each buffer is
     * cloned, so a stored packet keeps its bytes even if the engine reuses its array.
     */
    private final List<byte[]> packets = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Sample value the shadowed microphone writes into every slot; volatile since the capture
     * thread reads it.
     */
    private volatile short micLevel = 1000;
    private volatile int readResult;
    /**
     * Returned by filterAudioFrame; the tests expect 0 to let the rewritten frame through and 1 to
     * keep it from being sent.
     */
    private volatile int filterResult = -1;
    private volatile int filtered;
    private VoiceEngine voice;
    private VoiceEngineNative nativeEngine;
    private long h;

    @Override
    public void sendAudioPacket(byte[] buffer, int offset, int length) {
        packets.add(buffer.clone());
    }

    @Override
    public void sendVideoPacket(byte[] buffer, int length, int priority) {
    }

    @Override
    public void onAudioDeviceEvent(int event, String desc) {
        events.add("device " + event);
    }

    @Override
    public int filterAudioFrame(NRtcAudioFrame frame) {
        filtered++;
        for (int i = 0; i < frame.samples * frame.channels; i++) {
            // Writes 7 byte-swapped into every sample, so sample(), which decodes little-endian,
            // reads 7 from the sent packet.
            frame.data.putShort(2 * i, Short.reverseBytes((short) 7));
        }
        return filterResult;
    }

    @Override
    public void onReportSpeaker(int count, long[] ids, int[] volumes, int totalVolume) {
        events.add("speaker " + count + " " + ids[0] + " " + volumes[0]);
    }

    @Override
    public void onAudioMixingEvent(int event) {
        events.add("mixing " + event);
    }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills the requested bytes as little-endian 16-bit samples of micLevel; an odd
                // trailing byte is left untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) micLevel;
                    data[i + 1] = (byte) (micLevel >> 8);
                }
                try {
                    // Paces the capture loop; an interrupt while sleeping reports 0 bytes read.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return 0;
                }
                // A nonzero readResult replaces the byte count, which is how the failed-read test
                // injects -3.
                return readResult != 0 ? readResult : size;
            }
        });
        voice = new VoiceEngine(RuntimeEnvironment.getApplication(), this, this);
        nativeEngine = voice.nativeEngine;
        // acquire must succeed before handle is read, since every native call below passes h.
        assertTrue(nativeEngine.acquire(true));
        h = nativeEngine.handle;
    }

    @After
    public void tearDown() {
        if (voice.sender != null) {
            voice.sender.stop();
        }
        nativeEngine.release();
        ShadowAudioRecord.clearSource();
    }

    /** What RtcEngineImpl's joinChannel and startVoiceSend do. */
    private void startSend() {
        // Pushes audio parameters to native first, then the G.711 send codec, then starts native
        // send; only after that is a Sender marked running and its capture source started at the
        // parameter sample rate and frame size.
        voice.audioParams = new AudioParams(voice.context);
        AudioParams p = voice.audioParams;
        assertEquals(0, nativeEngine.initAudioParameters(h, p.sampleRate, p.channelCount, p.aecEnabled,
                p.nsEnabled, p.agcEnabled, p.sdkAec, p.sdkNs, p.audioSource));
        AudioCodec codec = G711Codec.createDefault();
        nativeEngine.setSendCodec(h, codec.payloadType, codec.sampleRate, codec.channels, codec.packetSize,
                codec.bitrate, codec.dtx);
        assertEquals(0, nativeEngine.startSend(h));
        voice.sender = voice.new Sender();
        voice.sender.running.set(true);
        // Starts at -1; the first test expects 0 once the sender is stopped.
        voice.sender.state.set(-1);
        voice.sender.source.start(p.sampleRate, p.frameSize);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms and fails the test after 5 s rather than hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    private static int sample(byte[] packet, int index) {
        // Reads the sample at index as a signed little-endian short after the 5-byte header; index
        // 319 uses bytes 643 and 644, the last two of a 645-byte packet.
        return (short) ((packet[5 + 2 * index] & 0xff) | packet[6 + 2 * index] << 8);
    }

    private byte[] last() {
        return packets.get(packets.size() - 1);
    }

    @Test
    public void capturedAudioBecomesPacketsSilentWhenMutedAndPassesTheFilter() throws Exception {
        startSend();
        await(() -> packets.size() >= 3);
        // 16 kHz capture, G.711 20 ms packets: 320 samples after a 5-byte header.
        byte[] first = packets.get(0);
        assertEquals(5 + 640, first.length);
        assertEquals(0, first[0]);
        // Byte 4 of the header goes up by one from one packet to the next.
        assertEquals(1, packets.get(1)[4] - first[4]);
        assertEquals(1000, sample(first, 319));

        voice.setMute(true);
        // Waits for a packet built after mute whose first and last samples are both 0.
        await(() -> sample(last(), 0) == 0 && sample(last(), 319) == 0);

        voice.setMute(false);
        filterResult = 0;
        voice.frameFilter.set(true);
        // Unmuted, with the filter on and returning 0, the filter's 7s replace the microphone's
        // 1000s in the packets.
        await(() -> sample(last(), 0) == 7 && sample(last(), 319) == 7);

        // With the filter returning 1, frames are still filtered but none are sent: the packet
        // count taken after 5 more filter calls is unchanged after 15.
        filterResult = 1;
        int seen = filtered;
        await(() -> filtered > seen + 5);
        int sent = packets.size();
        await(() -> filtered > seen + 15);
        assertEquals(sent, packets.size());
        int[] stats = new int[2];
        assertTrue(nativeEngine.getSendChannelStatistics(h, stats));
        // The native send statistics count the same packets the sender handed over.
        assertEquals(packets.size(), stats[0]);

        voice.sender.stop();
        assertEquals(0, voice.sender.state.get());
        // A clean run raises no device event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void failedReadReportsDeviceEventAndStopsTheSender() throws Exception {
        // Every read now returns -3, which the engine is expected to report as device event 3
        // before stopping its sender.
        readResult = -3;
        startSend();
        await(() -> !events.isEmpty());
        assertEquals("device 3", events.get(0));
        assertFalse(voice.sender.running.get());
    }

    @Test
    public void receiveAndPlayoutPerUserWithStatisticsAndSpeakerReport() {
        voice.createChannel(7);
        voice.startReceive(7);
        nativeEngine.startPlaying(7);
        // Playout can be stopped per user; the engine-wide startPlayout below brings user 7 back.
        assertTrue(nativeEngine.playing(h, 7));
        voice.stopPlayout(7);
        assertFalse(nativeEngine.playing(h, 7));
        nativeEngine.startPlayout(h);
        assertTrue(nativeEngine.playing(h, 7));

        int[] stats = new int[3];
        // No statistics exist for a channel that has received nothing yet.
        assertFalse(nativeEngine.getReceiveChannelStatistics(h, 7, stats));
        // Speaker reporting is on before the first packet, so a delivery reports user 7 at the
        // level the assertion expects.
        nativeEngine.setReportSpeaker(h, true);
        byte[] packet = {111, 0, 0, 0, 1, (byte) 0xd2, 0x04, 0x10, 0x00};
        for (long sequence : new long[]{1, 2, 5, 3, 6}) {
            nativeEngine.receivePacket(h, 7, packet, 0, packet.length, sequence);
        }
        assertEquals("speaker 1 7 1234", events.get(0));
        // 3 and 4 were skipped at one jump; 3 came late.
        assertTrue(nativeEngine.getReceiveChannelStatistics(h, 7, stats));
        assertArrayEquals(new int[]{2, 1, 1}, stats);

        // After stopReceive, a packet with sequence 9 leaves the statistics as they were.
        voice.stopReceive(7);
        nativeEngine.receivePacket(h, 7, packet, 0, packet.length, 9);
        assertTrue(nativeEngine.getReceiveChannelStatistics(h, 7, stats));
        assertArrayEquals(new int[]{2, 1, 1}, stats);
        nativeEngine.stopPlayout(h);
        assertFalse(nativeEngine.playing(h, 7));
        voice.deleteChannel(7);
        // Deleting the channel removes its statistics.
        assertFalse(nativeEngine.getReceiveChannelStatistics(h, 7, stats));
    }

    @Test
    public void audioMixingReplacesTheMicrophoneUntilFinished() throws Exception {
        File file = File.createTempFile("mix", ".pcm");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 640 samples of 500, exactly two 320-sample packets' worth.
            for (int i = 0; i < 640; i++) {
                out.write(new byte[]{(byte) 0xf4, 0x01});
            }
        }
        // A path that does not exist is refused with -1 and adds no event.
        assertEquals(-1, nativeEngine.startAudioMixing(h, file + ".missing", false, true, 1, 1.0F));
        assertEquals(0, nativeEngine.startAudioMixing(h, file.getPath(), false, true, 1, 1.0F));
        nativeEngine.pauseAudioMixing(h);
        nativeEngine.pauseAudioMixing(h);
        nativeEngine.resumeAudioMixing(h);
        // The successful start, the two pauses and the resume leave exactly these three events,
        // with 4 recorded twice.
        assertEquals("[mixing 2, mixing 4, mixing 4]", events.toString());

        startSend();
        // Event 1 is awaited as the sign that the file has been played through.
        await(() -> events.contains("mixing 1"));
        await(() -> packets.size() >= 4);
        // The first two packets carry the file's samples instead of the microphone's; afterwards
        // the microphone's 1000 returns.
        assertEquals(500, sample(packets.get(0), 0));
        assertEquals(500, sample(packets.get(1), 319));
        assertEquals(1000, sample(last(), 0));
        // Stopping after the file has finished returns -1; a fresh mix started with different
        // options can be stopped with 0.
        assertEquals(-1, nativeEngine.stopAudioMixing(h));
        assertEquals(0, nativeEngine.startAudioMixing(h, file.getPath(), true, false, 0, 0.5F));
        assertEquals(0, nativeEngine.stopAudioMixing(h));
    }
}
