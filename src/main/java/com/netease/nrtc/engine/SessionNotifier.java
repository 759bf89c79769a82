package com.netease.nrtc.engine;

import com.netease.nrtc.base.Trace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells peers about the local status and reads theirs, as text commands that go out through
 * Callback.sendCommand and come back in through onCommand. A command is key=value pairs joined by
 * ';': mute=0|1 (audio muted), camera=0|1 (camera on), mode=1|2 (rtc mode), record=0|1
 * (recording), keyframe=1 (a key frame request). SYNC_ALL_STATUS sends the four status pairs.
 * A peer's status is reported only when it differs from the last one reported for that peer;
 * key frame requests always are. Commands go out and are read only between start and stop.
 */
final class SessionNotifier {
    private static final String TAG = "SessionNotifier_J";

    /**
     * sync sends anything its switch does not name, REQ_VIDEO_KEY_FRAME included, as a key frame
     * request.
     */
    enum SyncType {
        SYNC_MODE,
        SYNC_VIDEO_CAMERA,
        SYNC_RECORD,
        SYNC_ALL_STATUS,
        SYNC_AUDIO_MUTE,
        REQ_VIDEO_KEY_FRAME
    }

    interface Callback {
        void sendCommand(String command, long uid);

        void onMuteStatusChange(long uid, boolean muted);

        void onCameraStatusChange(long uid, boolean closed);

        void onRtcModeChange(long uid, int mode);

        void onRecordStatusChange(long uid, boolean recording);

        void onRequestKeyFrame(long uid);
    }

    static final class LocalStatus {
        final boolean audioMuted;
        final boolean cameraOn;
        final int rtcMode;
        final boolean recording;

        LocalStatus(boolean audioMuted, boolean cameraOn, int rtcMode, boolean recording) {
            this.audioMuted = audioMuted;
            this.cameraOn = cameraOn;
            this.rtcMode = rtcMode;
            this.recording = recording;
        }
    }

    private final Callback callback;
    /**
     * Volatile so the unsynchronized sync sees start and stop from other threads.
     */
    private volatile boolean started;
    /** Per peer uid, the last value reported for each status key. */
    private final Map<Long, Map<String, String>> reported = new HashMap<>();

    SessionNotifier(Callback callback) {
        this.callback = callback;
    }

    void start() {
        started = true;
    }

    synchronized void stop() {
        started = false;
        // After a restart each peer's first status is reported in full again.
        reported.clear();
    }

    /** Sends the part of status that type names (or a key frame request) to each target uid. */
    void sync(SyncType type, LocalStatus status, List<Long> targets) {
        if (!started) {
            return;
        }
        // Built all at once for SYNC_ALL_STATUS: muted, camera on, mode 2, not recording gives
        // "mute=1;camera=1;mode=2;record=0".
        String mute = "mute=" + (status.audioMuted ? 1 : 0);
        String camera = "camera=" + (status.cameraOn ? 1 : 0);
        String mode = "mode=" + status.rtcMode;
        String record = "record=" + (status.recording ? 1 : 0);
        String command;
        switch (type) {
            case SYNC_AUDIO_MUTE:
                command = mute;
                break;
            case SYNC_VIDEO_CAMERA:
                command = camera;
                break;
            case SYNC_MODE:
                command = mode;
                break;
            case SYNC_RECORD:
                command = record;
                break;
            case SYNC_ALL_STATUS:
                command = mute + ";" + camera + ";" + mode + ";" + record;
                break;
            default:
                command = "keyframe=1";
                break;
        }
        // An empty list sends nothing; sendCommand runs without this object's lock.
        for (long target : targets) {
            callback.sendCommand(command, target);
        }
    }

    /** Reads a command from peer uid and reports what it says. */
    synchronized void onCommand(String data, long uid) {
        if (!started) {
            Trace.info(TAG, "not started, ignore command from " + uid);
            return;
        }
        // An entry is made for any sender, even one that only asks for key frames.
        Map<String, String> last = reported.get(uid);
        if (last == null) {
            last = new HashMap<>();
            reported.put(uid, last);
        }
        // Empty data splits into one empty pair, logged as unknown.
        for (String pair : data.split(";")) {
            int split = pair.indexOf('=');
            // A pair with no '=' is key and value both: "keyframe" alone is a key frame request.
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = pair.substring(split + 1);
            if ("keyframe".equals(key)) {
                callback.onRequestKeyFrame(uid);
                continue;
            }
            // A repeated value is skipped: "mute=1" twice is reported once.
            if (value.equals(last.get(key))) {
                continue;
            }
            switch (key) {
                case "mute":
                    callback.onMuteStatusChange(uid, "1".equals(value));
                    break;
                case "camera":
                    // Reported as closed: camera=0 gives true.
                    callback.onCameraStatusChange(uid, !"1".equals(value));
                    break;
                case "mode":
                    // Any value but "2" is reported as mode 1.
                    callback.onRtcModeChange(uid, "2".equals(value) ? 2 : 1);
                    break;
                case "record":
                    callback.onRecordStatusChange(uid, "1".equals(value));
                    break;
                default:
                    Trace.error(TAG, "unknown command from " + uid + ": " + pair);
                    // Unknown keys are never remembered, so each is logged every time.
                    continue;
            }
            last.put(key, value);
        }
    }

    /** Forgets what was reported for uid, so its next status is reported in full. */
    synchronized void removeUser(long uid) {
        // The next command from uid is reported in full, repeats included.
        reported.remove(uid);
    }
}
