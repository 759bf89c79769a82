package com.netease.nrtc.utility.rate;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.network.NetworkObserver;
import com.netease.nrtc.utility.network.NetworkUtil;
import com.netease.nrtc.video2.quality.QualityPolicy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio and video bitrate ranges and RTT thresholds for the call. They follow the slower of the
 * local and peer network class (see NetworkUtil; 0 = not known yet), the audio codec, the video
 * codec type and send size, the join options and the max video bitrate; listeners hear when they
 * change.
 */
public final class RateController {
    private static final String TAG = "RateController_J";
    private static final int NONE = Integer.MAX_VALUE;
    // Per row: ethernet, wifi, 4G, 3G, 2G.
    private static final int[] AUDIO_CAP = {NONE, NONE, NONE, 32000, 16000};
    private static final int[] VIDEO_CAP = {NONE, NONE, 1500000, 600000, 200000};
    private static final int[] RTT_MIN = {100, 100, 150, 250, 400};
    private static final int[] RTT_MAX = {300, 300, 400, 600, 1000};
    // Initial video bitrate per pixel level; also the least max rate each video quality needs.
    private static final int[] VIDEO_INITIAL = {150000, 300000, 500000, 800000, 1500000};
    private static final RateController INSTANCE = new RateController();

    /**
     * video: the video range changed through a local setting; audio: the audio range or RTT
     * changed; netVideo: the video range changed with the network.
     */
    public interface Listener {
        void onBitrateThresholdChanged(boolean video, boolean audio, boolean netVideo);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final NetworkObserver networkObserver = new NetworkObserver() {
        @Override
        public void onConnectionTypeChanged(int type) {
            synchronized (RateController.this) {
                netType = type;
            }
            update(true);
        }
    };
    private RtcConfig.NetOptionalParam netParam;
    private RtcConfig.AudioOptionalParam audioParam;
    private RtcConfig.VideoOptionalParam videoParam;
    private int netType;
    private int peerNetType;
    private int audioCodec = 4;
    private boolean highQuality;
    private int codecType = 1;
    private int width;
    private int height;
    private int maxVideoBitrate;
    private RateRange audio;
    private RateRange video;
    private int rttMin;
    private int rttMax;

    private RateController() {
        compute();
    }

    public static RateController getInstance() {
        return INSTANCE;
    }

    /** Takes the join options and the current network, and follows network changes from here on. */
    public void init(Context context, RtcConfig.NetOptionalParam net, RtcConfig.AudioOptionalParam audio,
                     RtcConfig.VideoOptionalParam video) {
        synchronized (this) {
            netParam = net;
            audioParam = audio;
            videoParam = video;
            netType = NetworkUtil.getNetworkClass(context);
        }
        if (NetworkMonitor.instance != null) {
            NetworkMonitor.addListener(networkObserver);
        }
        update(true);
    }

    /** Drops listeners and options and goes back to the defaults. */
    public void release() {
        if (NetworkMonitor.instance != null) {
            NetworkMonitor.removeListener(networkObserver);
        }
        listeners.clear();
        synchronized (this) {
            netParam = null;
            audioParam = null;
            videoParam = null;
            netType = 0;
            peerNetType = 0;
            audioCodec = 4;
            highQuality = false;
            codecType = 1;
            width = 0;
            height = 0;
            maxVideoBitrate = 0;
            compute();
        }
    }

    public void setListener(Listener listener, boolean register) {
        if (!register) {
            listeners.remove(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Caps the video max at bitrate (bps); 0 or less removes the cap. */
    public void setMaxVideoBitrate(int bitrate) {
        synchronized (this) {
            maxVideoBitrate = bitrate;
        }
        update(false);
    }

    /** Codec index 2 is G711, 4 Opus (wider when high quality), 5 iLBC. */
    public void setAudioCodec(int codecIndex, boolean highQuality) {
        synchronized (this) {
            audioCodec = codecIndex;
            this.highQuality = highQuality;
        }
        update(false);
    }

    /** Codec type 4 (hardware) needs a quarter more video bitrate than 1 (software). */
    public void setCodecType(int type) {
        synchronized (this) {
            codecType = type;
        }
        update(false);
    }

    public void setResolution(int width, int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
        }
        update(false);
    }

    public void setPeerNetType(int type) {
        synchronized (this) {
            peerNetType = type;
        }
        update(true);
    }

    public synchronized int netType() {
        return netType;
    }

    public synchronized int peerNetType() {
        return peerNetType;
    }

    public synchronized RateRange audioRate() {
        return audio;
    }

    public synchronized RateRange videoRate() {
        return video;
    }

    public synchronized int rttMaxThreshold() {
        return rttMax;
    }

    public synchronized int rttMinThreshold() {
        return rttMin;
    }

    /** In kbps; 50 unless the join options set it. */
    public synchronized int bandwidthThreshold() {
        return netParam != null && netParam.threshold != null ? netParam.threshold.bandwidthThreshold : 50;
    }

    /** In percent; 30 unless the join options set it. */
    public synchronized int packetLossThreshold() {
        return netParam != null && netParam.threshold != null ? netParam.threshold.packetLossThreshold : 30;
    }

    /** Percent step down; 30 unless the join options set it. */
    public synchronized int rateDownWeight() {
        return audioParam != null && audioParam.weight != null ? audioParam.weight.down : 30;
    }

    /** Percent step up; 10 unless the join options set it. */
    public synchronized int rateUpWeight() {
        return audioParam != null && audioParam.weight != null ? audioParam.weight.up : 10;
    }

    /**
     * The video quality (QualityPolicy.resolutionForQuality) the video max allows: the highest of
     * 1..4 whose initial rate fits, at least 1, or 0 (no limit) when even 720p fits.
     */
    public synchronized int videoQuality() {
        if (video.max >= VIDEO_INITIAL[4]) {
            return 0;
        }
        int quality = 1;
        while (quality < 4 && video.max >= VIDEO_INITIAL[quality]) {
            quality++;
        }
        return quality;
    }

    private void update(boolean fromNetwork) {
        boolean audioChanged;
        boolean videoChanged;
        synchronized (this) {
            RateRange oldAudio = audio;
            RateRange oldVideo = video;
            int oldRttMin = rttMin;
            int oldRttMax = rttMax;
            compute();
            audioChanged = !same(audio, oldAudio) || rttMin != oldRttMin || rttMax != oldRttMax;
            videoChanged = !same(video, oldVideo);
            if (audioChanged || videoChanged) {
                Trace.info(TAG, "net " + netType + "/" + peerNetType + ", audio " + audio + ", video " + video
                        + ", rtt " + rttMin + "-" + rttMax);
            }
        }
        if (audioChanged || videoChanged) {
            for (Listener listener : listeners) {
                listener.onBitrateThresholdChanged(videoChanged && !fromNetwork, audioChanged,
                        videoChanged && fromNetwork);
            }
        }
    }

    private void compute() {
        // An unknown side does not count; with neither known the wifi row applies.
        int row = Math.max(row(netType), row(peerNetType));
        if (row < 0) {
            row = 1;
        }
        RtcConfig.Rtt rtt = null;
        RtcConfig.Bitrate audioRule = null;
        if (netParam != null) {
            rtt = row == 2 ? netParam.rtt4G : row == 3 ? netParam.rtt3G
                    : row == 4 ? netParam.rtt2G : netParam.rttWifi;
        }
        if (audioParam != null) {
            audioRule = row == 2 ? audioParam.bitrate4G : row == 3 ? audioParam.bitrate3G
                    : row == 4 ? audioParam.bitrate2G : audioParam.bitrateWifi;
        }
        rttMin = rtt != null ? rtt.min : RTT_MIN[row];
        rttMax = rtt != null ? rtt.max : RTT_MAX[row];

        RateRange codec = audioCodec == 2 ? new RateRange(64000, 64000, 64000)
                : audioCodec == 5 ? new RateRange(13330, 15200, 15200)
                : highQuality ? new RateRange(24000, 96000, 48000) : new RateRange(8000, 32000, 20000);
        int max = audioRule != null ? apply(audioRule, codec.max) : Math.min(codec.max, AUDIO_CAP[row]);
        max = Math.max(codec.min, Math.min(codec.max, max));
        audio = new RateRange(codec.min, max, Math.min(codec.initial, max));

        int initial = VIDEO_INITIAL[width * height > 0 ? QualityPolicy.getPixelLevel(width, height) - 1 : 3];
        if (codecType == 4) {
            initial += initial / 4;
        }
        RtcConfig.Bitrate videoRule = null;
        if (videoParam != null) {
            videoRule = row == 0 ? videoParam.bitrateEthernet : row == 1 ? videoParam.bitrateWifi
                    : videoParam.bitrateCellular;
        }
        max = videoRule != null ? apply(videoRule, initial * 2) : Math.min(initial * 2, VIDEO_CAP[row]);
        if (maxVideoBitrate > 0) {
            max = maxVideoBitrate;
        }
        video = new RateRange(Math.min(initial / 4, max), max, Math.min(initial, max));
    }

    /** Table row of a network class, -1 for an unknown class or none. */
    private static int row(int net) {
        return net == 10 || net == 20 || net == 30 || net == 40 || net == 50 ? net / 10 - 1 : -1;
    }

    private static int apply(RtcConfig.Bitrate rule, int base) {
        return rule.operation == 1 ? base + rule.value : rule.operation == 2 ? base - rule.value : rule.value;
    }

    private static boolean same(RateRange a, RateRange b) {
        return b != null && a.min == b.min && a.max == b.max && a.initial == b.initial;
    }
}
