package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;

/**
 * What the voice engine reports to its owner.
 */
public interface VoiceEngineObserver {
    /** Capture device trouble: 1 init failed, 2 start failed, 3 read failed. */
    void onAudioDeviceEvent(int event, String desc);

    /** Sees each captured frame while the frame filter is on; a non-zero result drops the frame. */
    int filterAudioFrame(NRtcAudioFrame frame);

    /** Peak levels (0..32767) since the last report; id 0 is the local user. */
    void onReportSpeaker(int count, long[] ids, int[] volumes, int totalVolume);

    /** Audio mixing: 1 finished, 2 file error, 4 paused or resumed. */
    void onAudioMixingEvent(int event);
}
