package com.netease.nrtc.engine.rawapi;

/**
 * The engine's public API, and the build it comes from.
 */
public abstract class IRtcEngine {
    /** Must equal the native engine build's version code. */
    public static int versionCode() {
        // Kept in step with versionName and buildRevision, which carry the same build as text.
        return 1011;
    }

    public static String versionName() {
        return "1.0.11";
    }

    public static String buildRevision() {
        return "r1011";
    }

    public static String buildBranch() {
        return "main";
    }

    public static String buildDate() {
        return "2024-01-01";
    }

    /** The server environment the build talks to ("rel" for release servers). */
    public static String serverEnv() {
        return "rel";
    }

    public static String buildHost() {
        return "localhost";
    }

    public static String buildType() {
        return "release";
    }

    /** The values of the keys in query, or of every key when query is null. */
    public abstract RtcParameters getParameters(RtcParameters query);

    /** While in a channel only keys that RtcParameters.supportRuntime accepts may be set. */
    public abstract void setParameters(RtcParameters parameters);

    public abstract void dispose();

    /**
     * The outcome arrives as IRtcEventHandler.onJoinedChannel, with code 200 once in the channel.
     */
    public abstract boolean joinChannel(RtcConfig config);

    public abstract void leaveChannel();

    /** The statistics of the last call, once it is left. */
    public abstract RtcStatistic getStatistic();

    public abstract void setupVideoCanvas(RtcVideoCanvasConfig config);

    public abstract boolean hasMultipleCameras();

    public abstract boolean frontCameraIsUsing();

    public abstract void switchCamera();

    /**
     * The result arrives as IRtcEventHandler.onTakeSnapshotResult for the same uid.
     */
    public abstract boolean takeSnapshot(long uid);

    public abstract boolean setRole(int role);

    public abstract int getRole();

    public abstract boolean switchToVideoMode();

    public abstract boolean switchToAudioMode();

    public abstract int getRtcMode();

    public abstract boolean muteLocalVideoStream(boolean mute);

    public abstract boolean muteRemoteVideoStream(long uid, boolean mute);

    public abstract boolean localVideoStreamMuted();

    public abstract boolean remoteVideoStreamMuted(long uid);

    /**
     * When recording ends, the files arrive in IRtcEventHandler.onLocalRecordEnd.
     */
    public abstract boolean startLocalRecording();

    public abstract void stopLocalRecording();

    public abstract boolean isLocalRecording();

    /**
     * The server's answer comes as onStartLiveResult; stopLive's comes as onStopLiveResult.
     */
    public abstract boolean startLive();

    public abstract boolean stopLive();

    /**
     * Mixing state changes arrive as IRtcEventHandler.onAudioMixingEvent.
     */
    public abstract boolean startAudioMixing(String filePath, boolean loop, boolean replace, int cycle, float volume);

    public abstract boolean stopAudioMixing();

    public abstract boolean resumeAudioMixing();

    public abstract boolean pauseAudioMixing();

    public abstract void muteRemoteAudioStream(long uid, boolean mute);

    public abstract boolean muteLocalAudioStream(boolean mute);

    public abstract boolean localAudioStreamMuted();

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract boolean isSpeakerOn();

    public abstract void setSpeakerOn(boolean enable);
}
