package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

import java.util.Set;

/**
 * What the engine tells the app. Calls come on the main thread, except the frame filters, which
 * come on the capture threads.
 */
public interface IRtcEventHandler {
    /** Video device events 1001-1005, 1110, 1111; audio device events 3001-3005. */
    void onDeviceEvent(int code, String desc);

    /** error 0 after stopLocalRecording, 1 after a recording failure. */
    void onLocalRecordEnd(String[] files, int error);

    /** code 200 when joined; the file names are set when server recording was asked for. */
    void onJoinedChannel(int code, String videoFile, String audioFile);

    void onCallEstablished();

    void onUserJoined(long uid);

    void onUserLeave(long uid, int reason);

    void onDisconnectServer();

    void onLeaveChannel();

    void onNetworkQuality(long uid, int quality);

    void onProtocolIncompatible(int status);

    /**
     * Answers IRtcEngine.startLive; onStopLiveResult answers stopLive.
     */
    void onStartLiveResult(int code);

    void onStopLiveResult(int code);

    void onUserMuteAudio(long uid, boolean muted);

    /** open is true while the peer's camera is on. */
    void onUserMuteVideo(long uid, boolean open);

    void onUserSwitchToVideo(long uid);

    void onUserSwitchToAudio(long uid);

    void onUserRecordStatusChange(long uid, boolean recording);

    void onFirstVideoFrameAvailable(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onFirstVideoFrameRendered(long uid);

    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    /**
     * Answers IRtcEngine.takeSnapshot for that uid.
     */
    void onTakeSnapshotResult(long uid, boolean success, String file);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    /** May change the captured frame in place before it is sent. */
    int onVideoFrameFilter(NRtcVideoFrame frame);

    /**
     * Comes on the main thread, unlike the two frame filters, which run on capture threads and
     * hold up each frame for as long as they run.
     */
    void onConnectionTypeChanged(int netType);

    /** May change the captured samples in place; a non-zero answer drops the frame. */
    int onAudioFrameFilter(NRtcAudioFrame frame);

    /** Only the first count entries of uids and volumes are valid. */
    void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume);

    /** 3101, 3102 or 3104. */
    void onAudioMixingEvent(int code);

    void onAudioDeviceChanged(int device, Set<Integer> devices);
}
