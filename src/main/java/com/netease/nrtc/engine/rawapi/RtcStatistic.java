package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of one call: voice receive quality per remote uid, bytes received and sent, and the
 * voice frames recorded for sending.
 */
public class RtcStatistic {
    /**
     * A HashMap, so toString lists the uids in no fixed order.
     */
    public final Map<Long, VoiceStatRX> voiceStatRXMap = new HashMap<>();
    public final TrafficStat trafficStat = new TrafficStat();
    public final VoiceStatTX voiceStatTX = new VoiceStatTX();

    public static class TrafficStat {
        /**
         * The fields are final, so the statistics are filled in place rather than replaced.
         */
        public long RX;
        public long TX;
    }

    public static class VoiceStatTX {
        public int record;
    }

    @Override
    public String toString() {
        return "RtcStatistic{voice rx:" + voiceStatRXMap + ", traffic rx:" + trafficStat.RX + ", tx:"
                + trafficStat.TX + ", voice tx record:" + voiceStatTX.record + "}";
    }
}
