package com.netease.nrtc.net;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stand-in for the native network library and the media server it talks to, in process and
 * without network traffic (the addresses in the join request are not dialled). One client per
 * process: the server authorizes its join from the request, announces stand-in peers added to the
 * channel (for one-to-one calls it also establishes the call once a peer is there), relays audio,
 * video and command packets between the client and the peers, counts the bytes relayed each way
 * and answers live start and stop. Video is relayed only while the channel is in video mode (2).
 * Events reach the client's NetEngine.Callback in order on one network thread. Tests add peers
 * with addPeer and drive them through Peer.
 */
public final class Netlib {
    private static final String TAG = "Netlib";
    /** The protocol version this library speaks. */
    private static final int VERSION = 24;
    private static final int AUDIO = 0;
    private static final int VIDEO = 1;
    private static final int COMMAND = 2;

    private static NetEngine.Callback events;
    private static ExecutorService network;
    /** The client's place in its channel; null while not joined. */
    private static Session session;
    /** Audio max, min, rtt max, min, video initial, max, min, video quality. */
    private static final int[] thresholds = new int[8];

    private static final class Session {
        final net_config config;
        final Map<Long, Peer> peers = new LinkedHashMap<>();
        int mode;
        boolean established;
        String liveUrl;
        long received;
        long sent;

        Session(net_config config) {
            this.config = config;
            this.mode = config.voip_mode;
            this.liveUrl = config.bypass_rtmp_url;
        }
    }

    /**
     * A stand-in remote user in the joined channel. It keeps what the server relays to it and,
     * while echo is on, sends each packet straight back under its own uid.
     */
    public static final class Peer {
        public final long uid;
        public volatile boolean echo;
        public final List<byte[]> audio = new CopyOnWriteArrayList<>();
        public final List<byte[]> video = new CopyOnWriteArrayList<>();
        public final List<String> commands = new CopyOnWriteArrayList<>();
        private int audioSequence;
        private int videoSequence;

        private Peer(long uid) {
            this.uid = uid;
        }

        public void sendAudio(byte[] data) {
            send(AUDIO, data.clone());
        }

        public void sendVideo(byte[] data) {
            send(VIDEO, data.clone());
        }

        public void sendCommand(String command) {
            send(COMMAND, command.getBytes(StandardCharsets.UTF_8));
        }

        private void send(int kind, byte[] data) {
            synchronized (Netlib.class) {
                if (session != null && session.peers.get(uid) == this && relayed(kind)) {
                    deliver(kind, data);
                }
            }
        }

        private void receive(int kind, byte[] data) {
            if (kind == AUDIO) {
                audio.add(data);
            } else if (kind == VIDEO) {
                video.add(data);
            } else {
                commands.add(new String(data, StandardCharsets.UTF_8));
            }
            if (echo) {
                deliver(kind, data);
            }
        }

        /** To the client, counted as received; runs under the Netlib lock. */
        private void deliver(int kind, byte[] data) {
            session.received += data.length;
            if (kind == AUDIO) {
                int sequence = audioSequence++;
                fire(client -> client.deliverVoicePacket(data, uid, sequence, data.length));
            } else if (kind == VIDEO) {
                int sequence = videoSequence++;
                fire(client -> client.deliverVideoPacket(data, uid, sequence, data.length));
            } else {
                fire(client -> client.onCommandReceived(data, uid));
            }
        }
    }

    /** Starts the library with the sink for its events; a running instance is replaced. */
    static synchronized boolean init(NetEngine.Callback sink) {
        dispose();
        events = sink;
        network = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "netlib");
            thread.setDaemon(true);
            return thread;
        });
        Arrays.fill(thresholds, 0);
        return true;
    }

    /** Events already queued are still delivered. */
    static synchronized void dispose() {
        session = null;
        if (network != null) {
            network.shutdown();
            network = null;
        }
    }

    /** False when not initialized or already joined; otherwise the server answers onConnectedServer. */
    static synchronized boolean join(net_config config) {
        if (network == null || session != null) {
            return false;
        }
        auth_result result = authorize(config);
        if (result.code == 200) {
            session = new Session(config);
        }
        fire(client -> client.onConnectedServer(result));
        return true;
    }

    /** Returns {bytes received, bytes sent} and answers onSelfLeave; null when not joined. */
    static synchronized long[] leave(int freeze, int gap, int out) {
        if (session == null) {
            return null;
        }
        Log.i(TAG, "leave " + session.config.channel + ", voice freeze:" + freeze + ", gap:" + gap + ", out:" + out);
        long[] traffic = {session.received, session.sent};
        session = null;
        fire(NetEngine.Callback::onSelfLeave);
        return traffic;
    }

    /** The server authorizes the same request again and answers onConnectedServer. */
    static synchronized boolean reconnect() {
        if (session == null) {
            return false;
        }
        auth_result result = authorize(session.config);
        fire(client -> client.onConnectedServer(result));
        return true;
    }

    static synchronized void setRtcMode(int mode) {
        if (session != null) {
            session.mode = mode;
        }
    }

    /** Answers onStartLiveResult: 200, or 400 for an empty URL. False when not joined. */
    static synchronized boolean startLive(String url) {
        if (session == null) {
            return false;
        }
        int code = TextUtils.isEmpty(url) ? 400 : 200;
        if (code == 200) {
            session.liveUrl = url;
        }
        fire(client -> client.onStartLiveResult(code));
        return true;
    }

    /** Answers onStopLiveResult(200). False when not joined. */
    static synchronized boolean stopLive() {
        if (session == null) {
            return false;
        }
        fire(client -> client.onStopLiveResult(200));
        return true;
    }

    public static int version() {
        return VERSION;
    }

    public static synchronized void setLiveUrl(String url) {
        if (session != null) {
            session.liveUrl = url;
        }
    }

    public static synchronized void sendAudio(byte[] buffer, int offset, int length) {
        relay(AUDIO, Arrays.copyOfRange(buffer, offset, offset + length), 0L);
    }

    public static synchronized void sendVideo(byte[] buffer, int offset, int length) {
        relay(VIDEO, Arrays.copyOfRange(buffer, offset, offset + length), 0L);
    }

    /** A command for one peer. */
    public static synchronized void sendNotify(byte[] data, int length, long uid) {
        relay(COMMAND, Arrays.copyOf(data, length), uid);
    }

    public static synchronized void setAudioRateAndRttThreshold(int audioMax, int audioMin, int rttMax, int rttMin) {
        thresholds[0] = audioMax;
        thresholds[1] = audioMin;
        thresholds[2] = rttMax;
        thresholds[3] = rttMin;
    }

    public static synchronized void setVideoRateThreshold(int initial, int max, int min) {
        thresholds[4] = initial;
        thresholds[5] = max;
        thresholds[6] = min;
    }

    public static synchronized void setVideoQuality(int quality) {
        thresholds[7] = quality;
    }

    /**
     * Adds a stand-in peer speaking the given protocol version on the given network type (1, 2,
     * 11 or 12) to the joined channel. It runs the same codecs and screen as the client.
     */
    public static synchronized Peer addPeer(long uid, int protocolVersion, int netType) {
        if (session == null) {
            throw new IllegalStateException("no channel joined");
        }
        Peer peer = new Peer(uid);
        session.peers.put(uid, peer);
        user_info user = new user_info();
        user.net_version = protocolVersion;
        fire(client -> client.onUserJoin(uid, user));
        if (!session.config.multi_user && !session.established) {
            session.established = true;
            net_config config = session.config;
            rtc_parameter parameter = new rtc_parameter();
            parameter.audio_parameter = config.audio_parameter;
            parameter.video_parameter = config.video_parameter;
            parameter.video_resolution = config.video_resolution;
            parameter.my_protocal_version = VERSION;
            parameter.other_protocal_version = protocolVersion;
            parameter.other_screen_resolution = config.screen_resolution;
            parameter.other_net_type = netType;
            fire(client -> client.onCallEstablished(parameter));
        }
        return peer;
    }

    /** The peer leaves the joined channel (reason 0). */
    public static synchronized void removePeer(long uid) {
        if (session != null && session.peers.remove(uid) != null) {
            fire(client -> client.onUserLeave(uid, 0));
        }
    }

    /** The client's current live URL; null when not joined. */
    public static synchronized String liveUrl() {
        return session == null ? null : session.liveUrl;
    }

    /** What the client set: audio max, min, rtt max, min, video initial, max, min, video quality. */
    public static synchronized int[] rateThresholds() {
        return thresholds.clone();
    }

    /** Code 200 for a request with an id, a channel and a turn address, else 400. */
    private static auth_result authorize(net_config config) {
        auth_result result = new auth_result();
        boolean wellFormed = !TextUtils.isEmpty(config.id) && !TextUtils.isEmpty(config.channel)
                && config.turnip != null && !config.turnip.replaceAll("[#,]", "").isEmpty();
        result.code = wellFormed ? 200 : 400;
        if (wellFormed && config.support_video_record) {
            result.videoFileName = config.channel + "-" + config.id + ".mp4";
        }
        if (wellFormed && config.support_audio_record) {
            result.audioFileName = config.channel + "-" + config.id + ".aac";
        }
        result.audioQualityLegal = config.audio_high_quality;
        return result;
    }

    /** From the client to one peer (uid) or to all (0); counted as sent. */
    private static void relay(int kind, byte[] data, long uid) {
        if (session == null) {
            return;
        }
        session.sent += data.length;
        if (!relayed(kind)) {
            return;
        }
        for (Peer peer : session.peers.values()) {
            if (uid == 0L || peer.uid == uid) {
                peer.receive(kind, data);
            }
        }
    }

    private static boolean relayed(int kind) {
        return kind != VIDEO || session.mode == 2;
    }

    private static void fire(Consumer<NetEngine.Callback> event) {
        NetEngine.Callback sink = events;
        network.execute(() -> event.accept(sink));
    }
}
