package com.netease.nrtc.net;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's link to the media server through the network library: join, leave, reconnect,
 * mode and live streaming requests go out through Netlib, and the library's events come back to
 * the Callback. Events are posted to the main looper, where the engine's thread checks expect
 * them. Media packets (deliverVoicePacket, deliverVideoPacket) and the rate requests, whose result
 * the library waits for, are handed over at once on the library's network thread.
 */
public final class NetEngine {
    private static final String TAG = "NetEngine_J";

    /** 0 not joined, 2 joined and waiting for the server (join or reconnect), 1 connected. */
    public final AtomicInteger state = new AtomicInteger(0);
    private final Callback callback;
    /**
     * A single Handler on the main looper runs posts in the order they were made. The callback
     * therefore sees events in Netlib's order, but only after state has already moved.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * What the network library reports to the engine.
     */
    public interface Callback {
        void onConnectedServer(auth_result result);

        void onCallEstablished(rtc_parameter parameter);

        void onP2PState(int state);

        void onUserJoin(long uid, user_info user);

        void onUserLeave(long uid, int reason);

        /**
         * deliver* and set* are called on the network thread, the others on the main thread.
         */
        void deliverVideoPacket(byte[] buffer, long uid, int sequence, int length);

        void deliverVoicePacket(byte[] buffer, long uid, int sequence, int length);

        void onDisconnectServer();

        void onSelfLeave();

        void onPeerDisconnected();

        void onNetChange(long uid, int quality);

        int setVoiceBitrate(int bitrate);

        void onPeerNetTypeChange(int type);

        void onProtocolIncompatible(int status);

        int setVoicePacketSize(int size);

        int setVideoBitrate(int bitrate);

        void onCommandReceived(byte[] data, long uid);

        void onStartLiveResult(int code);

        void onStopLiveResult(int code);
    }

    public NetEngine(Callback callback) {
        this.callback = callback;
    }

    /**
     * Netlib gets the Events wrapper rather than callback, so state is updated before each event
     * is posted.
     */
    public boolean init() {
        return Netlib.init(new Events());
    }

    /**
     * Sends the join request; the answer comes as onConnectedServer. Refused while joined.
     */
    public boolean join(net_config config) {
        // Only 0 to 2. A join while waiting or connected is refused here and never sent.
        if (!state.compareAndSet(0, 2)) {
            Trace.error(TAG, "join refused (already joined)");
            return false;
        }
        Trace.info(TAG, "join " + config);
        // Not sent, so state goes back to 0 and a later join is not refused.
        if (!Netlib.join(config)) {
            state.set(0);
            return false;
        }
        return true;
    }

    /**
     * Leaves the channel, reporting the voice quality of the call (freeze, gap, out). Returns the
     * bytes received and sent, or null when not joined.
     */
    public long[] leave(int freeze, int gap, int out) {
        // Clears state whatever it was, so a connect answer that arrives after this leaves it at 0
        // (see onConnectedServer).
        if (state.getAndSet(0) == 0) {
            Trace.error(TAG, "leave refused (not joined)");
            return null;
        }
        return Netlib.leave(freeze, gap, out);
    }

    /**
     * Connects again to the channel; only while connected. The answer comes as onConnectedServer.
     */
    public boolean reconnect() {
        // Only 1 to 2. A join or reconnect still waiting (2) is refused as well.
        if (!state.compareAndSet(1, 2)) {
            Trace.error(TAG, "reconnect refused (not connected)");
            return false;
        }
        boolean sent = Netlib.reconnect();
        // A reconnect that could not be sent leaves state at 0, not 1, so leave then returns null.
        if (!sent) {
            state.set(0);
        }
        Trace.info(TAG, "reconnect -> " + sent);
        return sent;
    }

    public void setRtcMode(int mode) {
        Netlib.setRtcMode(mode);
    }

    /**
     * Shuts the library down. A channel still joined is left first, and false reports it.
     */
    public boolean dispose() {
        // Here and in leave, getAndSet lets only one of the two find the channel joined and call
        // Netlib.leave.
        boolean joined = state.getAndSet(0) != 0;
        if (joined) {
            // The byte counts this returns are dropped.
            Netlib.leave(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        Netlib.dispose();
        return !joined;
    }

    /** The result comes as onStartLiveResult when this returns true. */
    public static boolean startLive(String url) {
        // Static, so it does not check state.
        return Netlib.startLive(url);
    }

    /** The result comes as onStopLiveResult when this returns true. */
    public static boolean stopLive() {
        return Netlib.stopLive();
    }

    private void post(Runnable event) {
        mainHandler.post(event);
    }

    /**
     * What Netlib calls on its network thread: keeps state up to date and passes each event on.
     */
    private final class Events implements Callback {
        @Override
        public void onConnectedServer(auth_result result) {
            // Only a pending join or reconnect moves the state; a late answer after leave does not.
            state.compareAndSet(2, result.code == 200 ? 1 : 0);
            // Posted after the change, so callback.onConnectedServer already sees the new state.
            post(() -> callback.onConnectedServer(result));
        }

        @Override
        public void onCallEstablished(rtc_parameter parameter) {
            post(() -> callback.onCallEstablished(parameter));
        }

        @Override
        public void onP2PState(int p2pState) {
            post(() -> callback.onP2PState(p2pState));
        }

        @Override
        public void onUserJoin(long uid, user_info user) {
            post(() -> callback.onUserJoin(uid, user));
        }

        @Override
        public void onUserLeave(long uid, int reason) {
            post(() -> callback.onUserLeave(uid, reason));
        }

        @Override
        public void deliverVideoPacket(byte[] buffer, long uid, int sequence, int length) {
            // Not posted: it runs on the network thread in arrival order, so a slow callback holds
            // up the network thread.
            callback.deliverVideoPacket(buffer, uid, sequence, length);
        }

        @Override
        public void deliverVoicePacket(byte[] buffer, long uid, int sequence, int length) {
            callback.deliverVoicePacket(buffer, uid, sequence, length);
        }

        @Override
        public void onDisconnectServer() {
            // A drop while connected goes back to waiting (2). Until onConnectedServer answers,
            // reconnect is refused but leave still works.
            state.compareAndSet(1, 2);
            post(callback::onDisconnectServer);
        }

        @Override
        public void onSelfLeave() {
            post(callback::onSelfLeave);
        }

        @Override
        public void onPeerDisconnected() {
            post(callback::onPeerDisconnected);
        }

        @Override
        public void onNetChange(long uid, int quality) {
            post(() -> callback.onNetChange(uid, quality));
        }

        @Override
        public int setVoiceBitrate(int bitrate) {
            // Returned straight to Netlib, which waits on the network thread for this answer.
            return callback.setVoiceBitrate(bitrate);
        }

        @Override
        public void onPeerNetTypeChange(int type) {
            post(() -> callback.onPeerNetTypeChange(type));
        }

        @Override
        public void onProtocolIncompatible(int status) {
            post(() -> callback.onProtocolIncompatible(status));
        }

        /**
         * This and setVideoBitrate are also answered on the network thread.
         */
        @Override
        public int setVoicePacketSize(int size) {
            return callback.setVoicePacketSize(size);
        }

        @Override
        public int setVideoBitrate(int bitrate) {
            return callback.setVideoBitrate(bitrate);
        }

        @Override
        public void onCommandReceived(byte[] data, long uid) {
            // Only the reference to data is captured, and the main thread reads the array later.
            post(() -> callback.onCommandReceived(data, uid));
        }

        @Override
        public void onStartLiveResult(int code) {
            post(() -> callback.onStartLiveResult(code));
        }

        @Override
        public void onStopLiveResult(int code) {
            post(() -> callback.onStopLiveResult(code));
        }
    }
}
