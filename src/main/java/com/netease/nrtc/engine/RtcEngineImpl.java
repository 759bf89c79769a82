/*
 * Drives a real-time audio/video call on Android. The constructor loads the native libraries and
 * creates the net, voice and video engines. joinChannel validates an RtcConfig and hands a
 * net_config to NetEngine, and leaveChannel and dispose tear these down again. Net callbacks
 * (onConnectedServer, onCallEstablished, onUserJoin, onUserLeave and the deliver*Packet methods)
 * start and stop voice and video for each user, and many capture, device and recorder callbacks
 * are posted to the main thread before they reach the IRtcEventHandler. The atomic status moves
 * from STOP to STARTING to RUNNING, then through leaveChannel to STOPPING and back to STOP, and
 * most handlers do nothing unless it is RUNNING. remoteUsers holds every joined peer, plus the
 * local user once the call is established; pendingUsers buffers joins that arrive earlier, and
 * dispose throws if it runs before leaveChannel, but only after it has torn everything down.
 */
package com.netease.nrtc.engine;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.Checker;
import com.netease.nrtc.base.LibraryLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.ResolutionSpec;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;
import com.netease.nrtc.utility.DebugUtils;
import com.netease.nrtc.utility.MonsterMode;
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.RotationUtils;
import com.netease.nrtc.utility.ServerConfig;
import com.netease.nrtc.utility.WindowOrientationListener;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.network.NetworkObserver;
import com.netease.nrtc.utility.rate.RateController;
import com.netease.nrtc.utility.rate.RateRange;
import com.netease.nrtc.video2.ChannelRegistry;
import com.netease.nrtc.video2.capture.camera.CameraUtils;
import com.netease.nrtc.video2.channel.RemoteVideoChannel;
import com.netease.nrtc.video2.codec.CodecSupport;
import com.netease.nrtc.video2.quality.AspectRatioMatcher;
import com.netease.nrtc.video2.quality.QualityPolicy;
import com.netease.nrtc.video2.quality.ResolutionTable;
import com.netease.nrtc.video2.quality.VideoChannel;
import com.netease.nrtc.video2.quality.VideoEngine2;
import com.netease.nrtc.video2.quality.VideoResolution;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEngineObserver;
import com.netease.nrtc.voice.codec.AudioCodec;
import com.netease.nrtc.voice.codec.G711Codec;
import com.netease.nrtc.voice.codec.ILBCCodec;
import com.netease.nrtc.voice.codec.OpusCodec;
import com.netease.nrtc.voice.config.AudioConfig;
import com.netease.nrtc.voice.device.AudioEffects;
import com.netease.nrtc.voice.device.AudioParams;
import com.netease.nrtc.voice.device.manager.BluetoothManager;
import com.netease.nrtc.voice.device.manager.CallProximityManager;
import com.netease.nrtc.voice.device.manager.RtcAudioDeviceManager;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rtc Engine
 */
public final class RtcEngineImpl extends IRtcEngine
        implements SessionNotifier.Callback, PacketSender, NetEngine.Callback, LocalRecorder.Callback,
        RateController.Listener, NetworkObserver, VideoChannel, VoiceEngineObserver,
        RtcAudioDeviceManager.Callback {

    /**
     * Values of status. joinChannel moves STOP to STARTING and then to RUNNING on success, or back
     * to STOP on any failure; leaveChannel moves RUNNING to STOPPING and ends at STOP; no shown
     * code sets STOPPING anywhere else.
     */
    private static final int STATUS_STOP = 1;
    private static final int STATUS_STARTING = 2;
    private static final int STATUS_RUNNING = 3;
    private static final int STATUS_STOPPING = 4;

    /**
     * Created in the constructor, started only after a successful join, stopped by leaveChannel
     * and nulled by dispose; sendSyncNotify and onCommandReceived check it for null for that
     * reason.
     */
    private SessionNotifier sessionNotifier = null;
    /**
     * Its state is read as an int, and send paths (sendAudioPacket, sendVideoPacket, sendCommand,
     * live URL updates, rate pushes) only reach Netlib while that state equals 1.
     */
    private NetEngine netEngine; // 网络引擎
    /**
     * Nulled by dispose; the audio mixing, bitrate and device-change methods check for null, while
     * most other methods dereference it directly.
     */
    private VoiceEngine voiceEngine; // 语音引擎
    /**
     * Nulled by dispose together with its capture and channelManager, so after dispose any method
     * that touches video fails.
     */
    private VideoEngine2 videoEngine; // 视频引擎
    /**
     * Takes the video and voice engines at construction; stopRecorder and isLocalRecording check
     * it for null because dispose clears it.
     */
    private LocalRecorder localRecorder; // 本地录制
    /**
     * Started inline by onCallEstablished, not through a start method, and stopped by both
     * leaveChannel and dispose.
     */
    private RtcAudioDeviceManager audioDeviceManager; // 音频设备管理
    /**
     * Created disabled in the constructor; joinChannel registers its sensor listener and
     * leaveChannel unregisters it, both under listener.lock.
     */
    private WindowOrientationListener orientationListener;
    /**
     * Compared and set atomically so that two joins or two leaves cannot both pass their state
     * checks; callbacks from net threads read it without holding the object monitor.
     */
    private AtomicInteger status = new AtomicInteger(STATUS_STOP); // 状态
    /**
     * Set true only when netEngine.join succeeded. onConnectedServer consumes it with
     * compareAndSet(true, false), which marks the first connect of a join as a normal join and not
     * a reconnect.
     */
    private AtomicBoolean joining = new AtomicBoolean(false); // 正在加入
    /**
     * Set from the result of netEngine.reconnect() in updateReconnecting and consumed by
     * onConnectedServer, where a successful reconnect does not fire onJoinedChannel again;
     * leaveChannel clears it.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(false); // 正在重连
    /**
     * Always the application context, taken in the constructor, so the engine does not hold on to
     * the caller's Activity.
     */
    private Context context; // 上下文
    /**
     * Recreated on each acquiring call of updateWakeLocks and set back to null after it is
     * released.
     */
    private WifiManager.WifiLock wifiLock; // Wifi锁
    private PowerManager.WakeLock wakeLock; // 唤醒锁
    /**
     * Bound to the main looper; all callbacks that are posted and not called inline reach the
     * event handler through it.
     */
    private Handler mainHandler; // 主线程Handler
    /**
     * Nulled by dispose. Posted runnables check it at run time because they can run after dispose.
     */
    private IRtcEventHandler eventHandler; // 事件回调
    /**
     * Set at join from AudioConfig.defaultCodec for the current multi mode and copied into
     * net_config.audio_parameter.
     */
    private int audioParameter; // 音频参数
    /**
     * Fixed to 5 at join and copied into net_config.video_parameter; the codec actually used comes
     * from videoCodecIndex.
     */
    private int videoParameter; // 视频参数
    /**
     * Largest resolution level offered to the network at join: the larger of the policy maximum
     * and the encode level.
     */
    private int videoResolution; // 视频分辨率
    private String logDir; // 日志目录
    /**
     * Copied from the video_parameter that onCallEstablished receives and applied to every send
     * and receive channel.
     */
    private int videoCodecIndex; // 视频编码参数
    /**
     * Starts as the quality-adjusted maximum encode level at join; onCallEstablished caps it by
     * the level the peer accepts.
     */
    private int videoEncodeResolution; // 视频编码分辨率
    /**
     * Copied from the audio_parameter of onCallEstablished and used by startVoiceSend to choose
     * the codec (2, 4 or 5; any other value falls back to iLBC).
     */
    private int audioCodecIndex; // 音频编码参数
    /**
     * Null until the first joinChannel and kept after leaveChannel; setRole checks for null, but
     * getRtcMode, callbacks and the voice and video helpers dereference it directly.
     */
    private RtcConfig rtcConfig; // 配置
    /**
     * Replaced with a fresh object on every join, filled during leaveChannel and handed out by
     * getStatistic only once status is back to STOP.
     */
    private RtcStatistic rtcStatistic; // 统计数据
    /**
     * Starting at -1 means the first computed angle always counts as a change and reaches the
     * video engine.
     */
    private int orientation = -1; // 设备方向，-1为未知
    private String recordDir; // 录制文件目录
    /**
     * Guarded by liveLock. It is true from a successful startLive request until onStartLiveResult
     * or onStopLiveResult clears it, and while it is true live URL updates and startLive and
     * stopLive requests are refused.
     */
    private boolean liveStarting = false; // 直播状态
    private final Object liveLock = new Object(); // 直播状态锁
    /**
     * Can be turned off at connect time when the server result reports it not allowed, and in
     * onCallEstablished when the negotiated protocol version is below 24.
     */
    private boolean highQualityAudio = false; // 音频高清音质
    /**
     * Reused between reports and reallocated only when a report has more speakers than the current
     * length, so entries past the current count may hold older data.
     */
    private long[] speakerIds; // 正在讲话用户id数组
    private int[] speakerVolumes; // 正在讲话用户音量数组
    /**
     * Maps uid to the user_info from the net; onCallEstablished replays each entry through
     * onUserJoin and then clears it.
     */
    private Map pendingUsers = new HashMap(); // 通话建立前加入的用户
    private boolean serverAudioRecord; // 开启服务器录制音频
    private boolean serverVideoRecord; // 开启服务器录制视频
    /**
     * Applied at join; in onCallEstablished proximity is enabled only when this is set and the
     * call is not in video mode (rtcMode 2).
     */
    private boolean audioCallProximity; // 开启距离感应
    /**
     * Forced to false by joinChannel in multi mode, whatever was set before.
     */
    private boolean videoCropBeforeSend; // 发送前裁剪视频
    private boolean videoRotateBeforeRendering; // 渲染时翻转视频
    private boolean defaultFrontCamera; // 使用前置摄像头
    private int videoQuality; // 视频质量
    /**
     * Together with multiMode it decides the audience case: isAudienceRole is true only for multi
     * mode with role 1.
     */
    private int role; // 角色
    /**
     * Read at join and in many places afterwards; it disables mode switching, key frame requests
     * and the peer net type mapping.
     */
    private boolean multiMode; // 多人
    private boolean videoFpsReported; // 上报视频渲染帧率
    /**
     * Converted with RotationUtils.toDegrees and set as the initial video orientation at join.
     */
    private int deviceRotation; // 默认设备方向
    /**
     * Added, after the same conversion, to every orientation sensor reading in updateOrientation.
     */
    private int rotationOffset; // 设备方向偏移量
    /**
     * Only takes effect together with multiMode (see isLiveMode); onStartLiveResult and
     * onStopLiveResult also set it.
     */
    private boolean liveMode; // 直播模式开启标识
    private String liveUrl; // 直播URL
    private int frameRate; // 帧率
    private int pipMode; // 合流模式
    private int osCategory; // 操作系统分类
    /**
     * Stored clamped to 0..1; setParameters keeps the unrounded value while startAudioMixing
     * stores it rounded to one decimal.
     */
    private float mixingVolume; // 混音流音量
    private boolean muteLocalVideo; // 停止发送视频
    private boolean muteLocalAudio; // 静音
    private boolean dtxEnabled; // dtx
    private boolean liveRecord; // 服务器直播录制
    /**
     * Looked up from the peer's screen resolution key in onCallEstablished; null means capture
     * does not crop to fit the peer's screen.
     */
    private ResolutionSpec otherScreenResolution; // 屏幕裁切分辨率
    /**
     * Starts at 11 and is replaced by the peer's decode resolution level in onCallEstablished; it
     * caps the frame size chosen when video quality changes at runtime.
     */
    private int maxVideoResolution; // 最大视频接收质量
    /**
     * Set once per join by onCallEstablished and cleared by leaveChannel. Packet delivery, syncs,
     * commands and mute side effects are gated on it.
     */
    private boolean callEstablished; // 通话是否建立
    /**
     * A ConcurrentHashMap from uid to RtcUser, since net callbacks and packet paths read it from
     * other threads; after establishment it also holds the local user.
     */
    private Map remoteUsers; // 用户信息
    /**
     * Last quality value from onNetChange; requestRemoteKeyFrame waits (netQuality + 1) seconds
     * between requests.
     */
    private int netQuality = 0; // 当前网络质量
    /**
     * elapsedRealtime of the last key frame request sent to a peer, used for throttling.
     */
    private long lastKeyFrameTime = 0L; // 上次请求keyframe时间

    /**
     * Turns a rotation reported by the orientation listener into degrees and pushes it to the
     * video engine only when it changes. Reported value 1 maps to 270, 2 to 180, 3 to 90, and
     * anything else, including 0, maps to 0 before the fixed offset is added.
     */
    private void updateOrientation(int orientation) {
        int adjustedOrientation = 0;
        switch (orientation) {
            case 1:
                adjustedOrientation = 270;
                break;
            case 2:
                adjustedOrientation = 180;
                break;
            case 3:
                adjustedOrientation = 90;
                break;
            default:
                break;
        }
        // Example: a reading of 1 gives 270, and with an offset worth 180 degrees the result is
        // (270 + 180) % 360 = 90.
        int rotated = (adjustedOrientation + RotationUtils.toDegrees(this.rotationOffset)) % 360;
        // Repeated readings at the same angle are ignored, so the video engine is not reconfigured
        // for every sensor event.
        if (rotated != this.orientation) {
            this.orientation = rotated;
            Trace.info("RtcEngineImpl", "orientationChanged -> " + this.orientation);
            // The listener can still fire after dispose has nulled the video engine, so the new
            // angle is then only stored.
            if (this.videoEngine != null) {
                this.videoEngine.setOrientation(this.orientation);
            }
        }
    }

    /**
     * Maps a video device event code to the code space of the app callback: 1 to 5 become 1001 to
     * 1005, 10 becomes 1110, 11 becomes 1111, and any other value becomes 0. Used only by
     * onVideoDeviceEvent.
     */
    private static int toVideoDeviceEvent(int event) {
        int type;
        switch (event) {
            case 1:
                type = 1001;
                break;
            case 2:
                type = 1002;
                break;
            case 3:
                type = 1003;
                break;
            case 4:
                type = 1004;
                break;
            case 5:
                type = 1005;
                break;
            case 10:
                type = 1110;
                break;
            case 11:
                type = 1111;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Maps an audio device event code to the app callback's codes: 1 to 5 become 3001 to 3005 and
     * anything else 0. setRole and onCallEstablished post 3002 directly when voice sending fails,
     * in the same code space.
     */
    private static int toAudioDeviceEvent(int event) {
        int type;
        switch (event) {
            case 1:
                type = 3001;
                break;
            case 2:
                type = 3002;
                break;
            case 3:
                type = 3003;
                break;
            case 4:
                type = 3004;
                break;
            case 5:
                type = 3005;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Maps an audio mixing event code: 1, 2 and 4 become 3101, 3102 and 3104; 3 and all other
     * values become 0.
     */
    private static int toAudioMixingEvent(int event) {
        int type;
        switch (event) {
            case 1:
                type = 3101;
                break;
            case 2:
                type = 3102;
                break;
            case 4:
                type = 3104;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Loads the network library before the engine library, then compares IRtcEngine.versionCode()
     * with NativeVersion.buildVersionCode(); on a mismatch it throws Error and not an Exception,
     * so catch (Exception) blocks in callers do not absorb it.
     */
    private static void loadNativeLibraries() {
        LibraryLoader.load("nrtc_network");
        LibraryLoader.load("nrtc_engine");
        if (IRtcEngine.versionCode() != NativeVersion.buildVersionCode()) {
            throw new Error("native lib version wrong!!!");
        }
        Log.d("RtcEngineImpl", "check nrtc_engine.so ok");
    }

    /**
     * Builds the whole engine in a fixed order: argument and API level checks, native libraries,
     * clock and tracing, default parameter values, codec probing, then the net, voice and video
     * engines and their helpers. A failing net init or voice engine creation throws
     * RuntimeException, and by then the earlier objects already exist; wake locks are taken here
     * and held until dispose, not just during a call.
     */
    public RtcEngineImpl(Context context, IRtcEventHandler callback, String logDir) {
        Checker.checkNotNull(context, "create rtc engine error [context is null]");
        Checker.checkNotNull(callback, "create rtc engine error [callback is null]");
        Checker.checkNotNull(logDir, "create rtc engine error [log dir is null]");
        // JELLY_BEAN is API level 16, which the exception message states as the minimum.
        if (!ApiLevel.atLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            throw new IllegalStateException("Rtc require sdk level 16!");
        } else {
            this.context = context.getApplicationContext();
        }
        loadNativeLibraries();
        // elapsedRealtime keeps counting through sleep and does not follow wall clock changes, so
        // the engine clock baseline stays monotonic.
        EngineClock.startTime = SystemClock.elapsedRealtime();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.eventHandler = callback;
        this.logDir = logDir;
        Trace.init();
        // Tracing is verbose only when the app is debuggable and verbose logging is enabled;
        // otherwise it stays at info level.
        boolean debug = DebugUtils.isDebuggable(this.context) || "rel".equals("dev");
        Trace.setTraceFilter(
                debug && DebugUtils.isVerboseLogEnabled(this.context)
                        ? Trace.TraceLevel.kTraceVerbose.level : Trace.TraceLevel.kTraceInfo.level);
        // An empty logDir (null is rejected above) means no trace file is written; otherwise the
        // directory is created if needed and the log goes to nrtc_engine.log inside it.
        if (!TextUtils.isEmpty(this.logDir)) {
            File file = new File(this.logDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            Trace.setTraceFile(new File(this.logDir, "nrtc_engine.log").getAbsolutePath(), false);
        }
        // Missing permissions are only logged here; construction goes on and the affected features
        // fail later.
        this.checkPermissions();
        Trace.info("RtcEngineImpl",
                "SDK:" +
                        "ver:" +
                        versionName() +
                        "." +
                        versionCode() +
                        "," +
                        "rev:" +
                        buildRevision() +
                        "," +
                        "branch:" +
                        buildBranch() +
                        "," +
                        "date:" +
                        buildDate() +
                        "," +
                        "server:" +
                        serverEnv() +
                        "," +
                        "host:" +
                        buildHost() +
                        "," +
                        "type:" +
                        buildType());
        this.logHostInfo();
        // These defaults are what getParameters reports before any setParameters call, and what
        // joinChannel uses if nothing is set.
        this.serverAudioRecord = false;
        this.serverVideoRecord = false;
        this.audioCallProximity = true;
        this.videoCropBeforeSend = true;
        this.videoRotateBeforeRendering = true;
        this.defaultFrontCamera = true;
        this.videoQuality = 0;
        this.role = 1;
        this.multiMode = false;
        this.videoFpsReported = false;
        this.deviceRotation = 0;
        this.rotationOffset = 0;
        this.liveMode = false;
        this.liveUrl = null;
        this.frameRate = 15;
        this.pipMode = 0;
        this.osCategory = 1;
        this.mixingVolume = 0.5f;
        this.highQualityAudio = false;
        this.muteLocalVideo = false;
        this.muteLocalAudio = false;
        this.dtxEnabled = true;
        this.liveRecord = false;
        this.otherScreenResolution = null;
        this.maxVideoResolution = 11;
        this.callEstablished = false;
        this.remoteUsers = new ConcurrentHashMap();
        // init encode/decode VideoCodec switch
        QualityPolicy.forceHardwareDecoder = new AtomicBoolean(false);
        QualityPolicy.forceHardwareEncoder = new AtomicBoolean(false);
        CodecSupport.prepare();
        CodecSupport.probe();
        // start create Engine
        this.netEngine = new NetEngine(this);
        this.voiceEngine = new VoiceEngine(this.context, this, this);
        this.videoEngine = new VideoEngine2(this.context, this, this);
        // Net init failure aborts construction after the voice and video engines have already been
        // built.
        if (!Checker.checkResult(this.netEngine.init(), "RtcEngineImpl", "net#init")) {
            throw new RuntimeException("net engine init error");
        }
        // acquire(true) is the only acquire with true in this class; every later native voice call
        // is bracketed by acquire(false) and release().
        if (!Checker.checkResult(this.voiceEngine.nativeEngine.acquire(true), "RtcEngineImpl", "voe#create")) {
            throw new RuntimeException("voe create error");
        }
        if (this.videoEngine != null) {
            Checker.checkResult(true, "RtcEngineImpl", "vie#create");
        }
        this.sessionNotifier = new SessionNotifier(this);
        this.localRecorder = new LocalRecorder(this, this.videoEngine, this.voiceEngine);
        // create NetworkMonitor
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor(context);
        }
        NetworkMonitor.addListener(this);
        this.updateWakeLocks(true);
        // create DeviceManager
        this.audioDeviceManager = new RtcAudioDeviceManager(this.context);
        // create orientationListener
        this.orientationListener = new WindowOrientationListener(context, this.mainHandler) {
            @Override
            public final void onOrientationChanged(int orientation) {
                RtcEngineImpl.this.updateOrientation(orientation);
            }
        };
        // custom server
        ServerConfig configHolder = ServerConfig.getInstance();
        configHolder.useCustom = configHolder.apply(ServerConfig.readConfig(this.context));
    }

    /**
     * Logs each missing permission by name, skipping empty entries; it never throws or blocks
     * anything.
     */
    private void checkPermissions() {
        List permissions = PermissionUtils.missingPermissions(this.context);
        if (permissions.isEmpty()) {
            Trace.info("RtcEngineImpl", "permission is OK");
        } else {
            Iterator iterator = permissions.iterator();
            while (iterator.hasNext()) {
                String permission = (String) iterator.next();
                if (!TextUtils.isEmpty(permission)) {
                    Trace.error("RtcEngineImpl", "permission miss : " + permission);
                }
            }
        }
    }

    /**
     * Takes or releases a high-performance Wi-Fi lock and a partial wake lock, but only when the
     * app has the lock permissions; otherwise nothing happens in either direction. Both locks are
     * not reference counted, so one release undoes any number of acquires.
     */
    private void updateWakeLocks(boolean lock) {
        if (PermissionUtils.hasLockPermissions(this.context)) {
            Trace.info("RtcEngineImpl",
                    (new StringBuilder()).append(lock ? "acquire" : "release")
                            .append(" high performance wifi lock").toString());
            boolean acquired;
            WifiManager manager;
            if (lock) {
                manager = (WifiManager) this.context.
                        getSystemService(Context.WIFI_SERVICE);
                // A new Wi-Fi lock is created on every acquiring call, replacing the field's
                // earlier lock object.
                this.wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "nrtc.voip.wifilock");
                this.wifiLock.setReferenceCounted(false);
                // A lock that was just created is not held, so the check goes on to the connection
                // test.
                acquired = this.wifiLock != null && this.wifiLock.isHeld();
                if (!acquired) {
                    WifiInfo info = manager.getConnectionInfo();
                    if (info != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                        // The Wi-Fi lock is taken only while the supplicant state maps to
                        // OBTAINING_IPADDR or CONNECTED; when Wi-Fi is not connected, the object
                        // is kept but not acquired.
                        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR || state == NetworkInfo.DetailedState.CONNECTED) {
                            this.wifiLock.acquire();
                        }
                    }
                }
            } else {
                // Release only happens when the lock is held, and the field is then cleared, so an
                // unheld lock object stays in place.
                acquired = this.wifiLock != null && this.wifiLock.isHeld();
                if (acquired) {
                    this.wifiLock.release();
                    this.wifiLock = null;
                }
            }

            Trace.info("RtcEngineImpl", (new StringBuilder()).append(lock ? "acquire" : "release").append(" partial wake lock").toString());
            PowerManager powerManager;
            if (lock) {
                powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                // The wake lock object is made once and reused, unlike the Wi-Fi lock.
                if (this.wakeLock == null) {
                    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nrtc.voip.wakelock");
                    this.wakeLock.setReferenceCounted(false);
                }
                acquired = this.wakeLock != null && this.wakeLock.isHeld();
                if (!acquired) {
                    this.wakeLock.acquire();
                }
            } else {
                acquired = this.wakeLock != null && this.wakeLock.isHeld();
                if (acquired) {
                    this.wakeLock.release();
                    this.wakeLock = null;
                }
            }
        }
    }

    /**
     * Writes one trace line about the host package and one about the device. Any exception, such
     * as the package lookup failing, replaces both with a single Unknown line. SUPPORTED_ABIS is
     * read only on API 21 and later, with CPU_ABI before that, which is why the NewApi lint
     * warning is suppressed.
     */
    @SuppressLint("NewApi")
    private void logHostInfo() {
        try {
            PackageManager manager = this.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            String pacName = info.packageName;
            String version = info.versionName;
            int build = info.versionCode;
            int sdk = info.applicationInfo.targetSdkVersion;
            String[] abis;
            if (ApiLevel.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[]{Build.CPU_ABI};
            }
            StringBuilder abiBuilder = new StringBuilder();
            abiBuilder.append("SUPPORTED_ABIS:[ ");
            // Each ABI is followed by a space, so two ABIs print as "SUPPORTED_ABIS:[ a b ]".
            if (abis != null) {
                for (int i = 0; i < abis.length; ++i) {
                    abiBuilder.append(abis[i]).append(" ");
                }
            }
            abiBuilder.append("]");
            StringBuilder builder = new StringBuilder("Host App->");
            builder.append("{[").append(pacName).append("]").append("#")
                    .append("version:").append(version).append("#")
                    .append("build:").append(build).append("#")
                    .append("targetSdkVer:").append(sdk).append("#")
                    .append("debuggable:").append(DebugUtils.isDebuggable(this.context)).append("#")
                    .append("largeheap:");
            Checker.ensureNotNull(this.context);
            // The bit tested in the application flags is what the log reports under the largeheap
            // label.
            builder.append((this.context.getApplicationInfo().flags & 1048576) != 0)
                    .append("}");
            Trace.info("RtcEngineImpl", builder.toString());
            Trace.info("RtcEngineImpl",
                    "Host Device->" +
                            "{" +
                            "MANUFACTURER:" +
                            Build.MANUFACTURER +
                            "#" +
                            "MODEL:" +
                            Build.MODEL +
                            "#" +
                            "VERSION.SDK_INT:" +
                            Build.VERSION.SDK_INT +
                            "#" +
                            abiBuilder.toString() +
                            "}");
        } catch (Exception e) {
            Trace.info("RtcEngineImpl", "Host -> {Unknown}");
        }

    }

    /**
     * Role only counts in multi mode; a one-to-one call is never an audience, whatever role holds.
     */
    private boolean isAudienceRole() {
        return this.multiMode && this.role == 1;
    }

    /**
     * Returns the current value for every requested key, or for a fixed default key list when
     * query is null. Keys whose value resolves to null, which includes unsupported keys, are left
     * out. Each value is looked up twice, so unsupported keys log two errors and native-backed
     * keys make two native calls. key_video_max_bitrate is not in the default list and is read
     * only when asked for.
     */
    @Override
    public final synchronized RtcParameters getParameters(RtcParameters query) {
        RtcParameters params = new RtcParameters();
        List keys = new ArrayList();
        if (query == null) {
            keys.add("key_video_encoder_mode");
            keys.add("key_video_decoder_mode");
            keys.add("key_video_supported_hw_decoder");
            keys.add("key_video_supported_hw_encoder");
            keys.add("key_video_mute_local_stream");
            keys.add("key_video_quality");
            keys.add("key_video_crop_before_send");
            keys.add("key_video_rotate_before_rending");
            keys.add("key_video_default_front_camera");
            keys.add("key_video_fps_reported");
            keys.add("key_audio_call_proximity");
            keys.add("key_audio_mute_local_stream");
            keys.add("key_audio_effect_acoustic_echo_canceler");
            keys.add("key_audio_effect_noise_suppressor");
            keys.add("key_session_multi_mode_user_role");
            keys.add("key_session_multi_mode");
            keys.add("key_server_audio_record");
            keys.add("key_server_video_record");
            keys.add("key_device_default_rotation");
            keys.add("key_device_rotation_fixed_offset");
            keys.add("key_session_live_mode");
            keys.add("key_session_live_url");
            keys.add("key_video_frame_rate");
            keys.add("key_monster_mode");
            keys.add("key_monster_supported");
            keys.add("key_video_system_preview");
            keys.add("key_video_frame_filter");
            keys.add("key_audio_frame_filter");
            keys.add("key_audio_report_speaker");
            keys.add("key_session_live_pip_mode");
            keys.add("key_os_category");
            keys.add("key_audio_mixing_stream_volume");
            keys.add("key_audio_high_quality");
            keys.add("key_audio_dtx_enable");
            keys.add("key_server_live_record");
        } else {
            keys.addAll(query.keys());
        }

        Iterator iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (this.getParameterValue(key) != null) {
                params.setObject(key, this.getParameterValue(key));
            }
        }

        return params;
    }

    @Override
    public final synchronized void setParameters(RtcParameters configs) {
        Checker.checkArgument(configs != null, "RtcParameters is null");
        Set paramSet = configs.keys();
        if (paramSet.size() != 0) {
            // Keys and values are copied out first so the runtime check below can cover the whole
            // batch before any key is applied.
            String[] keys = new String[paramSet.size()];
            Object[] values = new Object[paramSet.size()];
            int i = 0;
            Iterator iterator = paramSet.iterator();
            while (iterator.hasNext()) {
                keys[i] = (String) iterator.next();
                values[i] = configs.getObject(keys[i]);
                i++;
            }

            // check runtime support
            if (this.status.get() == STATUS_RUNNING) {
                for (String key : keys) {
                    if (!RtcParameters.supportRuntime(key)) {
                        throw new IllegalArgumentException("Rtc Engine is running, param unsupported runtime");
                    }
                }
            }

            for (i = 0; i < keys.length; ++i) {
                String key = keys[i];
                Object value = values[i];
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                // A null value keeps the current setting, so a parameter cannot be reset through
                // null.
                if (value == null) {
                    Trace.info("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
                } else {
                    switch (key) {
                        // auto allows hardware encoding without forcing it, software disables it,
                        // and hardware forces it. An unknown mode string changes neither flag, but
                        // the codec is still reset while running.
                        case "key_video_encoder_mode":
                            switch ((String) value) {
                                case "media_codec_auto":
                                    QualityPolicy.forceHardwareEncoder.set(false);
                                    QualityPolicy.setEncoderEnabled(true);
                                    break;
                                case "media_codec_software":
                                    QualityPolicy.forceHardwareEncoder.set(false);
                                    QualityPolicy.setEncoderEnabled(false);
                                    break;
                                case "media_codec_hardware":
                                    QualityPolicy.forceHardwareEncoder.set(true);
                                    QualityPolicy.setEncoderEnabled(true);
                                    break;
                                default:
                                    break;
                            }

                            // While running, the encoder is rebuilt at once so the new mode takes
                            // effect mid-call; otherwise it is picked up when video starts.
                            if (this.status.get() == STATUS_RUNNING) {
                                this.videoEngine.resetCodec(true);
                            }
                            break;
                        case "key_video_decoder_mode":
                            switch ((String) value) {
                                case "media_codec_auto":
                                    QualityPolicy.forceHardwareDecoder.set(false);
                                    QualityPolicy.setDecoderEnabled(true);
                                    break;
                                case "media_codec_software":
                                    QualityPolicy.forceHardwareDecoder.set(false);
                                    QualityPolicy.setDecoderEnabled(false);
                                    break;
                                case "media_codec_hardware":
                                    QualityPolicy.forceHardwareDecoder.set(true);
                                    QualityPolicy.setDecoderEnabled(true);
                                    break;
                                default:
                                    break;
                            }

                            if (this.status.get() == STATUS_RUNNING) {
                                // The false argument resets the decoder side, matching the true
                                // used for the encoder above.
                                this.videoEngine.resetCodec(false);
                            }
                            break;
                        case "key_server_audio_record":
                            this.serverAudioRecord = (Boolean) value;
                            break;
                        case "key_server_video_record":
                            this.serverVideoRecord = (Boolean) value;
                            break;
                        case "key_audio_call_proximity":
                            this.audioCallProximity = (Boolean) value;
                            break;
                        // The quality is always stored for the next join; while capturing, it is
                        // also turned into a resolution level at once, capped first by the
                        // device's maximum encode level and then by the peer limit in
                        // maxVideoResolution.
                        case "key_video_quality":
                            this.videoQuality = (Integer) value;
                            if (this.videoEngine.capture.isCapturing()) {
                                int level =
                                        QualityPolicy.resolutionForQuality(this.videoQuality,
                                                QualityPolicy.getMaxEncodeLevel(this.context, this.multiMode));
                                // Example: if the quality maps to level 8 and the peer accepts at
                                // most 6, the table entry for level 6 is applied.
                                VideoResolution spec =
                                        ResolutionTable.getResolution(Math.min(this.maxVideoResolution, level));
                                this.videoEngine.capture.setFrameSize(spec.width, spec.height);
                            }
                            break;
                        case "key_video_crop_before_send":
                            this.videoCropBeforeSend = (Boolean) value;
                            if (this.status.get() == STATUS_RUNNING) {
                                this.videoEngine.setCropBeforeSend(this.videoCropBeforeSend);
                            }
                            break;
                        // The key string reads rending, not rendering; callers must use it exactly
                        // as written.
                        case "key_video_rotate_before_rending":
                            this.videoRotateBeforeRendering = (Boolean) value;
                            if (this.status.get() == STATUS_RUNNING) {
                                this.videoEngine.setRotateBeforeRendering(this.videoRotateBeforeRendering);
                            }
                            break;
                        case "key_video_default_front_camera":
                            this.defaultFrontCamera = (Boolean) value;
                            break;
                        case "key_audio_mute_local_stream":
                            this.muteLocalAudio = (Boolean) value;
                            break;
                        case "key_video_mute_local_stream":
                            this.muteLocalVideo = (Boolean) value;
                            break;
                        // Only stores the role; setRole is what starts or stops sending during a
                        // call.
                        case "key_session_multi_mode_user_role":
                            this.role = (Integer) value;
                            break;
                        case "key_session_multi_mode":
                            this.multiMode = (Boolean) value;
                            break;
                        case "key_video_fps_reported":
                            this.videoFpsReported = (Boolean) value;
                            break;
                        // Goes straight to the RateController singleton, so it also applies to
                        // other engine instances in the process.
                        case "key_video_max_bitrate":
                            RateController.getInstance().setMaxVideoBitrate(((Integer) value).intValue());
                            break;
                        // Disable turns echo cancellation off; the two priority modes turn it on
                        // and choose whether the SDK's or the platform's canceller is preferred.
                        // An unknown string changes nothing. The noise suppressor below follows
                        // the same scheme.
                        case "key_audio_effect_acoustic_echo_canceler":
                            switch ((String) value) {
                                case "audio_effect_mode_disable":
                                    AudioEffects.setAecEnabled(false);
                                    break;
                                case "audio_effect_mode_platform_builtin_priority":
                                    AudioEffects.setAecEnabled(true);
                                    AudioEffects.setSdkAecPreferred(false);
                                    break;
                                case "audio_effect_mode_sdk_builtin_priority":
                                    AudioEffects.setAecEnabled(true);
                                    AudioEffects.setSdkAecPreferred(true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "key_audio_effect_noise_suppressor":
                            switch ((String) value) {
                                case "audio_effect_mode_disable":
                                    AudioEffects.setNsEnabled(false);
                                    break;
                                case "audio_effect_mode_platform_builtin_priority":
                                    AudioEffects.setNsEnabled(true);
                                    AudioEffects.setSdkNsPreferred(false);
                                    break;
                                case "audio_effect_mode_sdk_builtin_priority":
                                    AudioEffects.setNsEnabled(true);
                                    AudioEffects.setSdkNsPreferred(true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Used only at join time, through setOrientation in joinChannel.
                        case "key_device_default_rotation":
                            this.deviceRotation = (Integer) value;
                            break;
                        // Read by updateOrientation on the next sensor change; setting it does not
                        // rotate the current video by itself.
                        case "key_device_rotation_fixed_offset":
                            this.rotationOffset = (Integer) value;
                            break;
                        case "key_session_live_mode":
                            this.liveMode = (Boolean) value;
                            break;
                        // While a live start is pending the new URL is dropped. The break inside
                        // the synchronized block leaves the switch and releases liveLock, so the
                        // URL is not stored either.
                        case "key_session_live_url": {
                            String finalValue = (String) value;
                            synchronized (this.liveLock) {
                                if (this.liveStarting) {
                                    Trace.info("RtcEngineImpl", "ignore update live url");
                                    break;
                                }
                            }

                            this.liveUrl = finalValue;
                            // While connected the URL goes to the native layer at once; otherwise
                            // it is only stored and buildNetConfig sends it at the next join.
                            if (this.status.get() == STATUS_RUNNING) {
                                if (this.netEngine.state.get() == 1) {
                                    Netlib.setLiveUrl(this.liveUrl);
                                }
                            }
                            break;
                        }
                        case "key_video_frame_rate":
                            this.frameRate = (Integer) value;
                            break;
                        case "key_monster_mode":
                            MonsterMode.setEnabled(((Boolean) value).booleanValue());
                            break;
                        // Expects a SurfaceView; it goes straight to the capture module.
                        case "key_video_preview_display":
                            this.videoEngine.capture.setPreviewSurface((SurfaceView) value);
                            break;
                        case "key_video_frame_filter":
                            this.videoEngine.capture.setFrameFilter((Boolean) value);
                            break;
                        case "key_audio_frame_filter": {
                            boolean enable = (Boolean) value;
                            Trace.info("VoiceEngine_J", "frame filter -> " + enable);
                            this.voiceEngine.frameFilter.set(enable);
                            break;
                        }
                        // When the native engine cannot be acquired the setting is lost; release()
                        // is called in both cases, matching the pattern used for every native
                        // voice call.
                        case "key_audio_report_speaker": {
                            boolean enable = (Boolean) value;
                            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                            if (nativeEngine.acquire(false)) {
                                nativeEngine.setReportSpeaker(nativeEngine.handle, enable);
                            }
                            nativeEngine.release();
                            break;
                        }
                        case "key_session_live_pip_mode":
                            this.pipMode = (Integer) value;
                            break;
                        // Stored first so buildNetConfig can copy it into os_type, then pushed to
                        // the native voice engine when it can be acquired.
                        case "key_os_category": {
                            this.osCategory = (Integer) value;
                            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                            if (nativeEngine.acquire(false)) {
                                nativeEngine.setOsCategory(nativeEngine.handle, this.osCategory);
                            }
                            nativeEngine.release();
                            break;
                        }
                        // Clamped to 0..1 and stored unrounded, while the native engine gets it
                        // rounded to one decimal: 0.46 becomes Math.round(4.6) / 10 = 0.5, and 1.7
                        // is clamped to 1.0.
                        case "key_audio_mixing_stream_volume": {
                            this.mixingVolume = (Float) value;
                            if (this.mixingVolume < 0.0F) {
                                this.mixingVolume = 0.0F;
                            }

                            if (this.mixingVolume > 1.0F) {
                                this.mixingVolume = 1.0F;
                            }

                            float volume = Math.round(this.mixingVolume * 10.0F) / 10.0F;
                            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                            if (nativeEngine.acquire(false)) {
                                nativeEngine.setMixingStreamVolume(nativeEngine.handle, volume);
                            }
                            nativeEngine.release();
                            break;
                        }
                        // A requested value that may still be turned off later by the server
                        // result or by the negotiated protocol version.
                        case "key_audio_high_quality":
                            this.highQualityAudio = (Boolean) value;
                            break;
                        // Stored for startVoiceSend's codec setup and also applied to the native
                        // engine at once when it can be acquired.
                        case "key_audio_dtx_enable": {
                            this.dtxEnabled = (Boolean) value;
                            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                            if (nativeEngine.acquire(false)) {
                                nativeEngine.setDtx(nativeEngine.handle, this.dtxEnabled);
                            }
                            nativeEngine.release();
                            break;
                        }
                        case "key_server_live_record":
                            this.liveRecord = (Boolean) value;
                            break;
                        // Unknown keys are logged and skipped, so a misspelt key fails silently
                        // for the caller.
                        default:
                            Trace.error("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                            break;
                    }
                }
            }

        }
    }

    /**
     * Resolves one key to its current value, or null with an error trace for an unsupported key.
     * Some keys report live state while the engine is running and stored or capability values when
     * it is not, so the same key can return a different kind of value before and during a call.
     */
    private Object getParameterValue(String key) {
        Object value;
        switch (key) {
            case "key_video_encoder_mode":
                // While running it reports the codec the capture actually uses, hardware or
                // software, and never auto.
                if (this.status.get() == STATUS_RUNNING) {
                    value = this.videoEngine.capture.isHardwareCodec() ? "media_codec_hardware" : "media_codec_software";
                } else if (CodecSupport.isHardwareEncoderSupported()) {
                    if (QualityPolicy.forceHardwareEncoder.get()) {
                        value = "media_codec_hardware";
                    } else if (CodecSupport.isHardwareEncoderPreferred()) {
                        value = "media_codec_auto";
                    } else {
                        value = "media_codec_software";
                    }
                } else {
                    value = "media_codec_software";
                }
                break;
            case "key_video_decoder_mode":
                // A running one-to-one call reports the decoder of the remote video channel;
                // multi-mode calls fall through to the capability answer below.
                if (this.status.get() == STATUS_RUNNING && !this.multiMode) {
                    VideoEngine2 engine = this.videoEngine;
                    Iterator iterator = this.remoteUsers.keySet().iterator();

                    long uid;
                    // Walks remoteUsers to the first uid that is not the local user. If only the
                    // local user is present, uid stays 0 and that uid is what the channel manager
                    // is asked about.
                    do {
                        if (!iterator.hasNext()) {
                            uid = 0L;
                            break;
                        }

                        uid = (Long) iterator.next();
                    } while (uid == this.rtcConfig.userId);

                    value = engine.channelManager.isHardwareDecoding(uid) ? "media_codec_hardware" : "media_codec_software";
                } else if (CodecSupport.isHardwareDecoderSupported()) {
                    if (QualityPolicy.forceHardwareDecoder.get()) {
                        value = "media_codec_hardware";
                    } else if (CodecSupport.isHardwareDecoderPreferred()) {
                        value = "media_codec_auto";
                    } else {
                        value = "media_codec_software";
                    }
                } else {
                    value = "media_codec_software";
                }
                break;
            case "key_video_supported_hw_encoder":
                value = CodecSupport.isHardwareEncoderSupported();
                break;
            case "key_video_supported_hw_decoder":
                value = CodecSupport.isHardwareDecoderSupported();
                break;
            case "key_audio_effect_acoustic_echo_canceler":
                if (AudioEffects.isAecEnabled()) {
                    if (AudioEffects.isSdkAecPreferred()) {
                        value = "audio_effect_mode_sdk_builtin_priority";
                    } else {
                        value = "audio_effect_mode_platform_builtin_priority";
                    }
                } else {
                    value = "audio_effect_mode_disable";
                }
                break;
            case "key_audio_effect_noise_suppressor":
                if (AudioEffects.isNsEnabled()) {
                    if (AudioEffects.isSdkNsPreferred()) {
                        value = "audio_effect_mode_sdk_builtin_priority";
                    } else {
                        value = "audio_effect_mode_platform_builtin_priority";
                    }
                } else {
                    value = "audio_effect_mode_disable";
                }
                break;
            case "key_server_audio_record":
                value = this.serverAudioRecord;
                break;
            case "key_server_video_record":
                value = this.serverVideoRecord;
                break;
            case "key_audio_call_proximity":
                value = this.audioCallProximity;
                break;
            case "key_video_quality":
                // While capturing this returns the capture's resolution level and not the stored
                // quality value.
                if (this.videoEngine.capture.isCapturing()) {
                    value = this.videoEngine.capture.getResolutionLevel();
                } else {
                    value = this.videoQuality;
                }
                break;
            case "key_video_crop_before_send":
                value = this.videoCropBeforeSend;
                break;
            case "key_video_rotate_before_rending":
                value = this.videoRotateBeforeRendering;
                break;
            case "key_video_default_front_camera":
                value = this.defaultFrontCamera;
                break;
            case "key_audio_mute_local_stream":
                value = this.muteLocalAudio;
                break;
            case "key_video_mute_local_stream":
                value = this.muteLocalVideo;
                break;
            case "key_session_multi_mode_user_role":
                value = this.role;
                break;
            case "key_session_multi_mode":
                value = this.multiMode;
                break;
            case "key_video_fps_reported":
                value = this.videoFpsReported;
                break;
            case "key_device_default_rotation":
                value = this.deviceRotation;
                break;
            case "key_device_rotation_fixed_offset":
                value = this.rotationOffset;
                break;
            case "key_video_max_bitrate":
                value = RateController.getInstance().videoRate().max;
                break;
            case "key_session_live_mode":
                // Reported through isLiveMode, so it is false in a one-to-one call even after
                // key_session_live_mode was set to true.
                value = this.isLiveMode();
                break;
            case "key_session_live_url":
                value = this.liveUrl;
                break;
            case "key_video_frame_rate":
                value = this.frameRate;
                break;
            case "key_monster_mode":
                value = MonsterMode.isEnabled();
                break;
            case "key_monster_supported":
                value = MonsterMode.isSupported();
                break;
            case "key_video_system_preview":
                value = MonsterMode.hasFeature(7L);
                break;
            case "key_video_frame_filter":
                value = this.videoEngine.capture.isFrameFilterEnabled();
                break;
            case "key_audio_frame_filter":
                value = this.voiceEngine.frameFilter.get();
                break;
            // Reads the native flag and reports false when the native engine cannot be acquired.
            case "key_audio_report_speaker": {
                boolean reportSpeaker = false;
                VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                if (nativeEngine.acquire(false)) {
                    reportSpeaker = nativeEngine.isReportSpeakerEnabled(nativeEngine.handle);
                }
                nativeEngine.release();
                value = reportSpeaker;
                break;
            }
            case "key_session_live_pip_mode":
                value = this.pipMode;
                break;
            case "key_os_category":
                value = this.osCategory;
                break;
            case "key_audio_mixing_stream_volume":
                value = this.mixingVolume;
                break;
            case "key_audio_high_quality":
                value = this.highQualityAudio;
                break;
            case "key_audio_dtx_enable":
                value = this.dtxEnabled;
                break;
            case "key_server_live_record":
                value = this.liveRecord;
                break;
            default:
                Trace.error("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
                value = null;
                break;
        }

        return value;
    }

    /**
     * Tears the engine down in a fixed order: net engine, voice sending and native voice, video
     * capture and channels, then the notifier, audio devices, recorder, network listener, rate
     * controller and wake locks, and finally the references. When the net engine reports it was
     * still joined, the IllegalStateException comes only after all of this and after tracing has
     * shut down, so the object is unusable either way.
     */
    @Override
    public final synchronized void dispose() {
        Trace.info("RtcEngineImpl", "dispose");
        // needLeave is the negation of netEngine.dispose(), which returns false when leaveChannel
        // was not called first.
        boolean needLeave = !this.netEngine.dispose();
        VoiceEngine voice = this.voiceEngine;
        Trace.info("VoiceEngine_J", "dispose start");
        if (voice.sender != null) {
            voice.sender.stop();
        }
        voice.nativeEngine.release();
        Trace.info("VoiceEngine_J", "dispose done");
        VideoEngine2 video = this.videoEngine;
        Trace.info("VideoEngine2_J", "vie2 dispose start");
        video.capture.dispose();
        ChannelRegistry registry = video.channelManager;
        try {
            // The write lock excludes deliverVideoPacket, which holds the read lock, so no packet
            // reaches a channel while it is released.
            registry.lock.writeLock().lock();
            for (RemoteVideoChannel channel : registry.channels.values()) {
                if (channel != null) {
                    channel.release();
                }
            }
            registry.channels.clear();
            // The shared channel resource is released only after every channel using it has been
            // released and the map cleared.
            registry.sharedResource.release();
        } finally {
            registry.lock.writeLock().unlock();
        }
        // The references are cleared after the lock is released, so later calls fail on null
        // instead of using released objects.
        video.capture = null;
        video.channelManager = null;
        video.worker.quit();
        video.worker = null;
        Trace.info("VideoEngine2_J", "vie2 dispose done");
        this.sessionNotifier.stop();
        this.audioDeviceManager.stop();
        this.localRecorder.stop();
        NetworkMonitor.removeListener(this);
        RateController.getInstance().release();
        this.updateWakeLocks(false);
        this.voiceEngine = null;
        this.videoEngine = null;
        this.sessionNotifier = null;
        this.audioDeviceManager = null;
        this.localRecorder = null;
        this.orientationListener = null;
        this.eventHandler = null;
        Trace.info("RtcEngineImpl", "dispose done");
        // Tracing shuts down before a possible exception, so that exception is not written to the
        // trace file.
        Trace.shutdown();
        if (needLeave) {
            throw new IllegalStateException("need leave channel before dispose");
        }
    }

    /**
     * Starts joining a channel: claims the STARTING state, initializes native audio, validates the
     * config, derives codec and resolution settings, then asks the net engine to join. It returns
     * false when the engine is not stopped, audio init fails or the net join fails, and throws
     * IllegalArgumentException for an invalid config. A true result means only that the join
     * request was accepted; onConnectedServer and onCallEstablished arrive later.
     */
    @Override
    public final synchronized boolean joinChannel(RtcConfig config) {
        Trace.info("RtcEngineImpl", "joinChannel");
        Checker.checkNotNull(config, "join channel error [config is null]");
        boolean result;
        // The compare-and-set rejects a second join, and joins during a leave, without changing
        // any state.
        if (!this.status.compareAndSet(STATUS_STOP, STATUS_STARTING)) {
            Trace.error("RtcEngineImpl", "joinChannel error (status not stop)");
            result = false;
        } else {
            VoiceEngine voice = this.voiceEngine;
            // Audio parameters are re-read from the device on every join, before the config is
            // validated.
            voice.audioParams = new AudioParams(voice.context);
            boolean voiceInitialized = false;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                AudioParams params = voice.audioParams;
                voiceInitialized = nativeEngine.initAudioParameters(nativeEngine.handle, params.sampleRate,
                        params.channelCount, params.aecEnabled, params.nsEnabled, params.agcEnabled,
                        params.sdkAec, params.sdkNs, params.audioSource) == 0;
            }
            voice.nativeEngine.release();
            // A native init result other than 0, or a failed acquire, sends status back to STOP so
            // a later join can retry.
            if (!voiceInitialized) {
                Trace.error("RtcEngineImpl", "joinChannel error (voe init error)");
                this.status.set(STATUS_STOP);
                result = false;
            } else {
                // Accepted values: rtcMode 1 or 2 (switchToAudioMode and switchToVideoMode use
                // them), userId above 0, at least one turn group, a non-zero channel, userType 0,
                // 1, 2, 3, 101 or 201, a non-null encryptToken and encrypt_type 0, 1 or 2. Each
                // failure goes through invalidConfig, which resets status.
                if (config.rtcMode != 2 && config.rtcMode != 1) {
                    throw this.invalidConfig("rtcMode");
                }
                if (config.userId <= 0L) {
                    throw this.invalidConfig("id");
                }
                if (config.turn == null || config.turn.size() == 0) {
                    throw this.invalidConfig("turn");
                }
                if (config.channel == 0L) {
                    throw this.invalidConfig("channel");
                }
                if (config.userType != 201
                        && config.userType != 101
                        && config.userType != 1
                        && config.userType != 0
                        && config.userType != 2
                        && config.userType != 3) {
                    throw this.invalidConfig("userType");
                }
                if (config.encryptToken == null) {
                    throw this.invalidConfig("encryptToken");
                }
                if (config.encrypt_type != 1
                        && config.encrypt_type != 2
                        && config.encrypt_type != 0) {
                    throw this.invalidConfig("encrypt_type");
                }
                StringBuilder builder;
                Trace.info("Config_J",
                        "type:" +
                                config.rtcMode +
                                ", userId:" +
                                config.userId +
                                ", userType:" +
                                config.userType +
                                ", remote_user_type:" +
                                config.peerUserType);
                Trace.info("Config_J", "channel:" + config.channel);
                // Only the encryption type is logged; the token itself is masked.
                Trace.info("Config_J", "encrypt_type:" + config.encrypt_type + ", token:*********************");
                // The optional parameter blocks are traced field by field, with [null] for absent
                // sub-objects, so a join's full configuration can be read from the log.
                builder = new StringBuilder("net optional = {");
                if (config.netOptionalParam == null) {
                    builder.append("null");
                } else {
                    builder.append("rtt_2g:");
                    if (config.netOptionalParam.rtt2G == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[min:").append(config.
                                netOptionalParam.rtt2G.min);
                        builder.append(", max:").append(config.netOptionalParam.rtt2G.max).append("]");
                    }

                    builder.append(", rtt_3g:");
                    if (config.netOptionalParam.rtt3G == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[min:").append(config.netOptionalParam.rtt3G.min);
                        builder.append(", max:").append(config.netOptionalParam.rtt3G.max).append("]");
                    }

                    builder.append(", rtt_4g:");
                    if (config.netOptionalParam.rtt4G == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[min:").append(config.netOptionalParam.rtt4G.min);
                        builder.append(", max:").append(config.netOptionalParam.rtt4G.max).append("]");
                    }

                    builder.append(", rtt_wifi:");
                    if (config.netOptionalParam.rttWifi == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[min:").append(config.netOptionalParam.rttWifi.min);
                        builder.append(", max:").append(config.netOptionalParam.rttWifi.max).append("]");
                    }

                    builder.append(", p2p:");
                    if (config.netOptionalParam.p2p == null) {
                        builder.append("[null]");
                    } else {
                        builder.append(config.netOptionalParam.p2p.enable);
                    }

                    builder.append(", dTunnel:");
                    if (config.netOptionalParam.dTunnel == null) {
                        builder.append("[null]");
                    } else {
                        builder.append(config.netOptionalParam.dTunnel.enable);
                    }

                    builder.append(", other:");
                    if (config.netOptionalParam.threshold == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[bandwidth:").append(config.netOptionalParam.threshold.bandwidthThreshold);
                        builder.append(", packet loss:").append(config.netOptionalParam.threshold.packetLossThreshold).append("]");
                    }
                }

                Trace.info("Config_J", builder.append("}").toString());
                builder =
                        new StringBuilder("audio_optional = {");
                if (config.audioOptionalParam == null) {
                    builder.append("null");
                } else {
                    builder.append("2g:");
                    if (config.audioOptionalParam.bitrate2G == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.audioOptionalParam.bitrate2G.value);
                        builder.append(", op:").append(config.audioOptionalParam.bitrate2G.operation).append("]");
                    }

                    builder.append(", 3g:");
                    if (config.audioOptionalParam.bitrate3G == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.audioOptionalParam.bitrate3G.value);
                        builder.append(", op:").append(config.
                                audioOptionalParam.bitrate3G.operation).append("]");
                    }

                    builder.append(", 4g:");
                    if (config.audioOptionalParam.bitrate4G == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.audioOptionalParam.bitrate4G.value);
                        builder.append(", op:").append(config.audioOptionalParam.bitrate4G.operation).append("]");
                    }

                    builder.append(", wifi:");
                    if (config.audioOptionalParam.bitrateWifi == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.audioOptionalParam.bitrateWifi.value);
                        builder.append(", op:").append(config.audioOptionalParam.bitrateWifi.operation).append("]");
                    }

                    builder.append(", weight:");
                    if (config.audioOptionalParam.weight == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[up:").append(config.audioOptionalParam.weight.up);
                        builder.append(", down:").append(config.audioOptionalParam.weight.down).append("]");
                    }
                }

                Trace.info("Config_J", builder.append("}").toString());
                builder = new StringBuilder("video_optional = {");
                if (config.videoOptionalParam == null) {
                    builder.append("null");
                } else {
                    builder.append("cellular:");
                    if (config.videoOptionalParam.bitrateCellular == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.
                                videoOptionalParam.bitrateCellular.value);
                        builder.append(", op:").append(config.videoOptionalParam.bitrateCellular.operation).append("]");
                    }

                    builder.append(", wifi:");
                    if (config.videoOptionalParam.bitrateWifi == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.videoOptionalParam.bitrateWifi.value);
                        builder.append(", op:").append(config.videoOptionalParam.bitrateWifi.operation).append("]");
                    }

                    builder.append(", ethernet:");
                    if (config.videoOptionalParam.bitrateEthernet == null) {
                        builder.append("[null]");
                    } else {
                        builder.append("[v:").append(config.videoOptionalParam.bitrateEthernet.value);
                        builder.append(", op:").append(config.videoOptionalParam.bitrateEthernet.operation).append("]");
                    }
                }

                Trace.info("Config_J", builder.append("}").toString());
                // Stored by reference, so the mode switches and buildNetConfig's turn replacement
                // later change the caller's object.
                this.rtcConfig = config;
                if (this.multiMode) {
                    // Multi mode turns crop-before-send off for this and every later join, since
                    // the field is overwritten.
                    this.videoCropBeforeSend = false;
                }

                RateController.getInstance().init(this.context, config.netOptionalParam, config.audioOptionalParam,
                        config.videoOptionalParam);
                this.audioDeviceManager.setProximityEnabled(this.audioCallProximity);
                // The local uid is stored in the video engine so setupVideoCanvas and takeSnapshot
                // can tell the local view from remote ones.
                long localUid = this.videoEngine.localUid = config.userId;
                this.videoEngine.capture.setChannelId(localUid);
                this.videoEngine.setCropBeforeSend(this.videoCropBeforeSend);
                this.videoEngine.setRotateBeforeRendering(this.videoRotateBeforeRendering);
                this.videoEngine.setOrientation(RotationUtils.toDegrees(this.deviceRotation));
                this.audioParameter = AudioConfig.defaultCodec(this.multiMode);
                this.videoParameter = 5;
                // Example: with a maximum encode level of 9 that the quality maps to 7, and a
                // policy maximum of 6, videoEncodeResolution becomes 7 and videoResolution becomes
                // max(6, 7) = 7.
                this.videoEncodeResolution = QualityPolicy.getMaxEncodeLevel(this.context, this.multiMode);
                this.videoResolution = QualityPolicy.getMaxLevel(this.multiMode);
                this.videoEncodeResolution = QualityPolicy.resolutionForQuality(this.videoQuality, this.videoEncodeResolution);
                this.videoResolution = Math.max(this.videoResolution, this.videoEncodeResolution);
                this.rtcStatistic = new RtcStatistic();
                // Built after every field above is set, because buildNetConfig reads them.
                net_config netConfig = this.buildNetConfig();
                // joining takes the value netEngine.join returned. status becomes RUNNING only when
                // the net join succeeded, and falls back to STOP otherwise.
                boolean joined = this.netEngine.join(netConfig);
                boolean success = this.joining.compareAndSet(false, joined) && joined;
                if (success) {
                    this.status.set(STATUS_RUNNING);
                } else {
                    this.status.set(STATUS_STOP);
                }

                // On success the notifier, rate listener, network monitoring and orientation
                // sensor start; a failed join starts none of them.
                if (success) {
                    this.sessionNotifier.start();
                    RateController.getInstance().setListener(this, true);
                    NetworkMonitor monitor = NetworkMonitor.instance;
                    Trace.info("NetworkMonitor_J", "Start network monitoring");
                    monitor.setEnabled(true);
                    WindowOrientationListener listener = this.orientationListener;
                    // Registration happens only when a sensor exists and the listener is not
                    // already enabled, so a repeated join does not register twice.
                    synchronized (listener.lock) {
                        if (listener.sensor == null) {
                            Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                        } else if (!listener.enabled) {
                            listener.sensorListener.reset();
                            listener.sensorManager.registerListener(listener.sensorListener, listener.sensor,
                                    listener.rate, listener.handler);
                            listener.enabled = true;
                        }
                    }
                }

                Trace.info("RtcEngineImpl", "joinChannel (" + (success ? "ok" : "failed") + ")");
                result = success;
            }
        }

        return result;
    }

    /**
     * An invalid config ends the join attempt, so the status goes back to STOP before the throw.
     */
    private IllegalArgumentException invalidConfig(String field) {
        // Returns the exception instead of throwing it so callers can write throw
        // invalidConfig(...), which lets the compiler see that the branch ends.
        this.status.set(STATUS_STOP);
        return new IllegalArgumentException("RtcConfig invalid [" + field + "]");
    }

    /**
     * Leaves the current channel. The joining and reconnecting flags are cleared first, even when
     * the engine is not running, so a late onConnectedServer is ignored. Media is torn down per
     * user before remoteUsers is cleared, because the -1 helpers iterate that map; leaveChannel
     * then gathers statistics, reports them to the net engine and only then returns to STOP.
     */
    @Override
    public final synchronized void leaveChannel() {
        Trace.info("RtcEngineImpl", "leaveChannel");
        this.joining.set(false);
        this.reconnecting.set(false);
        // Leaving is only valid from RUNNING; in any other state the call only logs.
        if (!this.status.compareAndSet(STATUS_RUNNING, STATUS_STOPPING)) {
            Trace.error("RtcEngineImpl", "leaveChannel error (status not running)");
        } else {
            this.callEstablished = false;
            // Sending stops first, then remote video rendering, receiving and channels, then voice
            // playout, receiving and channels; the -1 argument means every user in remoteUsers.
            this.stopVideoSend();
            this.stopVoiceSend();
            this.stopVideoRendering(-1L);
            this.stopVideoReceive(-1L);
            this.deleteVideoChannel(-1L);
            this.stopVoicePlayout(-1L);
            this.stopVoiceReceiving(-1L);
            // deleteVoiceChannel collects each peer's receive statistics before deleting it, which
            // fills the map read further down.
            this.deleteVoiceChannel(-1L);
            // The users of this channel are gone; the next join starts without them.
            this.remoteUsers.clear();
            this.pendingUsers.clear();
            if (this.isLocalRecording()) {
                this.stopLocalRecording();
            }

            this.audioDeviceManager.stop();
            this.sessionNotifier.stop();
            RateController.getInstance().setListener(this, false);
            NetworkMonitor monitor = NetworkMonitor.instance;
            Trace.info("NetworkMonitor_J", "Stop network monitoring");
            monitor.setEnabled(false);
            WindowOrientationListener listener = this.orientationListener;
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Invalid disable");
                } else if (listener.enabled) {
                    listener.sensorManager.unregisterListener(listener.sensorListener);
                    listener.enabled = false;
                }
            }
            int[] sendReport;
            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
            if (nativeEngine.acquire(false)) {
                // The native call fills two ints; only the first is used, as the recorded send
                // value.
                sendReport = new int[2];
                if (!nativeEngine.getSendChannelStatistics(nativeEngine.handle, sendReport)) {
                    sendReport = null;
                }
            } else {
                sendReport = null;
            }
            nativeEngine.release();
            // Picks the peer entry with the lowest freeze and reports its gap and out values with
            // it. Example: entries (freeze 5, gap 2, out 1) and (freeze 3, gap 7, out 4) pass 3,
            // 7, 4; with no entries all three stay Integer.MAX_VALUE.
            int freeze = Integer.MAX_VALUE;
            int gap = Integer.MAX_VALUE;
            int out = Integer.MAX_VALUE;
            for (VoiceStatRX statRx : this.rtcStatistic.voiceStatRXMap.values()) {
                if (statRx.freeze < freeze) {
                    gap = statRx.gap;
                    out = statRx.out;
                    freeze = statRx.freeze;
                }
            }

            // The returned array is [received, sent] traffic; when it is null both are recorded as
            // 0.
            long[] traffic = this.netEngine.leave(freeze, gap, out);
            if (traffic != null) {
                this.rtcStatistic.trafficStat.RX = traffic[0];
                this.rtcStatistic.trafficStat.TX = traffic[1];
            } else {
                this.rtcStatistic.trafficStat.RX = 0L;
                this.rtcStatistic.trafficStat.TX = 0L;
            }

            if (sendReport != null) {
                this.rtcStatistic.voiceStatTX.record = sendReport[0];
            } else {
                this.rtcStatistic.voiceStatTX.record = 0;
            }

            // STOP is set last, so getStatistic can only return the statistics once they are
            // complete.
            this.status.set(STATUS_STOP);
            Trace.info("RtcEngineImpl", "leaveChannel done");
            Trace.info("RtcEngineImpl", this.rtcStatistic.toString());
        }

    }

    /**
     * Returns the statistics only after a leave has completed; during a call, and before the first
     * join, it returns null.
     */
    @Override
    public final synchronized RtcStatistic getStatistic() {
        return this.status.get() == STATUS_STOP ? this.rtcStatistic : null;
    }

    /**
     * Asks the net engine to reconnect while running. The flag records whether that started, so
     * the next onConnectedServer is treated as a reconnect and a successful one does not fire
     * onJoinedChannel again.
     */
    private void updateReconnecting() {
        if (this.status.get() == STATUS_RUNNING) {
            this.reconnecting.set(this.netEngine.reconnect());
        }
    }

    /**
     * Translates rtcConfig and the stored parameters into the native net_config. Lists are
     * flattened into strings: non-empty proxies are joined by commas, and turn groups are joined
     * by # with their addresses joined by commas inside each group. Rate thresholds come from the
     * RateController singleton, which joinChannel has already initialized from the same config.
     */
    private net_config buildNetConfig() {
        net_config config = new net_config();
        config.checkproxy = 0;
        config.client_type = this.rtcConfig.userType;
        config.peer_client_type = this.rtcConfig.peerUserType;
        config.app_key_source = this.rtcConfig.appKeyChannel;
        StringBuilder list = new StringBuilder();
        if (this.rtcConfig.proxy != null) {
            for (Iterator proxyIp = this.rtcConfig.proxy.iterator(); proxyIp.hasNext(); ) {
                String proxy = (String) proxyIp.next();
                if (!TextUtils.isEmpty(proxy)) {
                    // Empty entries are skipped and commas go only between kept entries: ["a", "",
                    // "b"] becomes "a,b".
                    if (list.length() > 0) {
                        list.append(",");
                    }
                    list.append(proxy);
                }
            }
        }

        String proxies = list.toString();
        // No usable proxy gives a null proxyip, which also leaves checkproxy at 0 below.
        if (TextUtils.isEmpty(proxies)) {
            config.proxyip = null;
        } else {
            config.proxyip = proxies;
        }

        ServerConfig serverConfig = ServerConfig.getInstance();
        boolean hasCustom =
                serverConfig.useCustom && !TextUtils.isEmpty(serverConfig.customServer);
        // A custom server replaces the whole turn list of the stored config with one group holding
        // just that server.
        if (hasCustom) {
            List turnGroups = new ArrayList();
            ArrayList customTurn = new ArrayList();
            customTurn.add(ServerConfig.getInstance().customServer);
            turnGroups.add(customTurn);
            this.rtcConfig.turn = turnGroups;
        }

        list.delete(0, list.length());
        Iterator groups = this.rtcConfig.turn.iterator();

        while (groups.hasNext()) {
            List group = (List) groups.next();
            // The # goes in before every group after the first, even an empty one: [["a"], [],
            // ["b"]] gives "a##b", and [["1", "2"], ["3"]] gives "1,2#3".
            if (list.length() > 0) {
                list.append("#");
            }

            StringBuilder ip = new StringBuilder();
            Iterator addresses = group.iterator();

            while (addresses.hasNext()) {
                String s = (String) addresses.next();
                if (!TextUtils.isEmpty(s)) {
                    if (ip.length() > 0) {
                        ip.append(",");
                    }
                    ip.append(s);
                }
            }

            list.append(ip.toString());
        }

        config.turnip = list.toString();
        if (!TextUtils.isEmpty(config.proxyip)) {
            config.checkproxy = 1;
        }

        config.id = this.rtcConfig.userId + "";
        config.channel = this.rtcConfig.channel + "";
        // P2P checking and double tunnel default to on, and a present netOptionalParam sub-object
        // can switch either off.
        config.checkp2p = 1;
        config.double_tunnel = true;
        if (this.rtcConfig.netOptionalParam != null) {
            if (this.rtcConfig.netOptionalParam.p2p != null) {
                config.checkp2p = this.rtcConfig.netOptionalParam.p2p.enable ? 1 : 0;
            }

            if (this.rtcConfig.netOptionalParam.dTunnel != null) {
                config.double_tunnel = this.rtcConfig.netOptionalParam.dTunnel.enable;
            }

            if (this.rtcConfig.netOptionalParam.networkProxy != null) {
                config.use_net_proxy = true;
                config.net_proxy_scheme = this.rtcConfig.netOptionalParam.networkProxy.scheme;
                config.net_proxy_username = this.rtcConfig.netOptionalParam.networkProxy.userName;
                config.net_proxy_password = this.rtcConfig.netOptionalParam.networkProxy.userPassword;
                // The proxy address is built as host:port from the two separate fields.
                config.net_proxy_address = this.rtcConfig.netOptionalParam.networkProxy.host +
                        ":" +
                        this.rtcConfig.netOptionalParam.networkProxy.port;
            }
        }

        config.checkpull = 0;
        if (TextUtils.isEmpty(this.logDir)) {
            config.log_path = "";
        } else {
            config.log_path = this.logDir;
        }

        config.client_name = "nrtc_net";
        // Log level 6 by default, and 7 only for debuggable apps with verbose logging enabled.
        config.log_level = 6;
        if (DebugUtils.isDebuggable(this.context) || "rel".equals("dev")) {
            config.log_level = DebugUtils.isVerboseLogEnabled(this.context) ? 7 : 6;
        }

        config.video_parameter = this.videoParameter;
        config.video_resolution = this.videoResolution;
        config.audio_parameter = this.audioParameter;
        config.voip_mode = this.rtcConfig.rtcMode;
        config.encrypt_token = this.rtcConfig.encryptToken;
        config.encrypt_type = this.rtcConfig.encrypt_type;
        config.net_type = RateController.getInstance().netType();
        config.bandwidth_threshold = RateController.getInstance().bandwidthThreshold();
        config.packetloss_threshold = RateController.getInstance().packetLossThreshold();
        config.codec_rate_max_threshold = RateController.getInstance().audioRate().max;
        config.codec_rate_min_threshold = RateController.getInstance().audioRate().min;
        config.rate_down_weight = RateController.getInstance().rateDownWeight();
        config.rate_up_weight = RateController.getInstance().rateUpWeight();
        config.rtt_max_threshold = RateController.getInstance().rttMaxThreshold();
        config.rtt_min_threshold = RateController.getInstance().rttMinThreshold();
        // 255 is kept unless the SIM operator code has the three-digit prefix tested below
        // followed by digits only; then the rest is parsed, so 46007 gives 7.
        config.isp_type = 255;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = null;
        if (null != telephonyManager) {
            simOperator = telephonyManager.getSimOperator();
        }

        if (!TextUtils.isEmpty(simOperator) && simOperator.startsWith("460")) {
            String ispCode = simOperator.substring(3);
            if (TextUtils.isDigitsOnly(ispCode)) {
                config.isp_type = Integer.parseInt(ispCode);
            }
        }

        config.os_type = this.osCategory;
        // The screen resolution key is only sent when the SDK version code is at least 1011;
        // onCallEstablished uses the same threshold for the peer's value.
        if (versionCode() >= 1011) {
            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            config.screen_resolution = AspectRatioMatcher.findClosestKey(display.getWidth(), display.getHeight());
        }

        config.support_audio_record = this.serverAudioRecord;
        config.support_video_record = this.serverVideoRecord;
        config.multi_user = this.multiMode;
        // The local side counts as the bypass host whenever a live URL is set, while RTMP bypass
        // support also needs multi mode and live mode.
        config.bypass_is_host = !TextUtils.isEmpty(this.liveUrl);
        config.support_bypass_rtmp = this.multiMode && this.liveMode;
        config.bypass_rtmp_url = this.liveUrl;
        config.participant_mode = this.pipMode;
        config.support_live_record = this.liveRecord;
        config.audio_high_quality = this.highQualityAudio;
        return config;
    }

    /**
     * Live mode is only in effect in multi mode; the liveMode flag alone does nothing in a
     * one-to-one call.
     */
    private boolean isLiveMode() {
        return this.multiMode && this.liveMode;
    }

    /**
     * Starts hearing a remote user, or every remote user when uid is -1; a call for the local uid
     * does nothing. For -1, each peer's channel is created and starts receiving, and then the
     * shared playout starts. For one uid, only that uid's stream starts playing.
     */
    private void startVoicePlayout(long uid) {
        Trace.info("RtcEngineImpl", "startVoicePlayout ->" + uid);
        if (this.rtcConfig.userId != uid) {
            if (uid == -1L) {
                Iterator iterator = this.remoteUsers.keySet().iterator();

                while (iterator.hasNext()) {
                    Long peerId = (Long) iterator.next();
                    if (peerId != this.rtcConfig.userId) {
                        // Each peer is wrapped separately so an exception for one uid does not
                        // stop the others; it is only printed.
                        try {
                            this.voiceEngine.createChannel(peerId);
                            this.voiceEngine.startReceive(peerId.longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                if (nativeEngine.acquire(false)) {
                    nativeEngine.startPlayout(nativeEngine.handle);
                }
                nativeEngine.release();
            } else {
                this.voiceEngine.createChannel(uid);
                this.voiceEngine.startReceive(uid);
                VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                if (nativeEngine.acquire(false)) {
                    nativeEngine.startPlaying(uid);
                }
                nativeEngine.release();
            }
        }

        Trace.info("RtcEngineImpl", "startVoicePlayout done");
    }

    /**
     * Stops receiving voice for one remote uid, or for every user except the local one when uid is
     * -1; the local uid is ignored.
     */
    private void stopVoiceReceiving(long uid) {
        Trace.info("RtcEngineImpl", "stopVoiceReceiving ->" + uid);
        if (this.rtcConfig.userId != uid) {
            if (uid == -1L) {
                Iterator iterator = this.remoteUsers.keySet().iterator();

                while (iterator.hasNext()) {
                    Long peerId = (Long) iterator.next();
                    if (peerId != this.rtcConfig.userId) {
                        try {
                            this.voiceEngine.stopReceive(peerId.longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                this.voiceEngine.stopReceive(uid);
            }
        }

        Trace.info("RtcEngineImpl", "stopVoiceReceiving done");
    }

    /**
     * Deletes voice channels in the same way, first saving each peer's receive statistics so
     * leaveChannel can report them after the channels are gone.
     */
    private void deleteVoiceChannel(long uid) {
        Trace.info("RtcEngineImpl", "deleteVoiceChannel ->" + uid);
        if (this.rtcConfig.userId != uid) {
            if (uid == -1L) {
                Iterator iterator = this.remoteUsers.keySet().iterator();

                while (iterator.hasNext()) {
                    Long peerId = (Long) iterator.next();
                    if (peerId != this.rtcConfig.userId) {
                        try {
                            this.collectVoiceReceiveStats(peerId.longValue());
                            this.voiceEngine.deleteChannel(peerId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                this.collectVoiceReceiveStats(uid);
                this.voiceEngine.deleteChannel(uid);
            }
        }

        Trace.info("RtcEngineImpl", "deleteVoiceChannel done");
    }

    /**
     * For -1 it stops the shared native playout instead of each peer's playback; for one uid it
     * stops only that uid. The local uid is ignored.
     */
    private void stopVoicePlayout(long uid) {
        Trace.info("RtcEngineImpl", "stopVoicePlayout ->" + uid);
        if (this.rtcConfig.userId != uid) {
            if (uid == -1L) {
                VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                if (nativeEngine.acquire(false)) {
                    nativeEngine.stopPlayout(nativeEngine.handle);
                }
                nativeEngine.release();
            } else {
                this.voiceEngine.stopPlayout(uid);
            }
        }

        Trace.info("RtcEngineImpl", "stopVoicePlayout done");
    }

    /**
     * Reads three ints per peer (gap, out, freeze, in that order) into a VoiceStatRX and stores it
     * under the uid, replacing any earlier entry. If the native call fails nothing is stored, and
     * the peer then does not take part in leaveChannel's lowest-freeze choice.
     */
    private void collectVoiceReceiveStats(long uid) {
        int[] stats;
        VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
        if (nativeEngine.acquire(false)) {
            stats = new int[3];
            if (!nativeEngine.getReceiveChannelStatistics(nativeEngine.handle, uid, stats)) {
                stats = null;
            }
        } else {
            stats = null;
        }
        nativeEngine.release();
        if (stats != null) {
            VoiceStatRX statRX = new VoiceStatRX();
            statRX.gap = stats[0];
            statRX.out = stats[1];
            statRX.freeze = stats[2];
            this.rtcStatistic.voiceStatRXMap.put(uid, statRX);
        }

    }

    /**
     * Sets up the audio send codec and starts sending. It needs the local RtcUser that
     * onCallEstablished puts into remoteUsers, and it runs after the stored mute state is applied.
     * The return value is true only when this call started the native sender; if a sender is
     * already running, success stays false.
     */
    private boolean startVoiceSend() {
        Trace.info("RtcEngineImpl", "startVoiceSend");
        boolean isHighQuality = false;
        // High quality needs both the setting and a device sample rate above 16000 Hz.
        if (this.highQualityAudio) {
            isHighQuality =
                    this.voiceEngine.audioParams != null && this.voiceEngine.audioParams.sampleRate > 16000;
        }

        AudioCodec audioCodec = null;
        RtcUser user = (RtcUser) this.remoteUsers.get(this.rtcConfig.userId);
        RateController.getInstance().setAudioCodec(this.audioCodecIndex, isHighQuality);
        // peers below protocol version 3 need the engine in manual mode
        boolean legacyPeer = false;
        if (user.protocolVersion < 3) {
            legacyPeer = true;
        }

        int codecIndex = this.audioCodecIndex;
        // In manual mode the codec is chosen from the codec index alone; otherwise the peer net
        // type that onCallEstablished stored picks the frame length.
        boolean manualMode = legacyPeer || this.isLiveMode() || this.multiMode;
        int bitrate = RateController.getInstance().audioRate().initial;
        int peerNetType = RateController.getInstance().peerNetType();
        boolean useDtx = this.dtxEnabled;
        if (manualMode) {
            switch (codecIndex) {
                case 2:
                    // In manual mode G.711 uses 60 ms packets, while Opus and iLBC use their
                    // default settings.
                    audioCodec = new G711Codec(60);
                    break;
                case 4:
                    audioCodec = OpusCodec.createDefault(isHighQuality);
                    break;
                case 5:
                    audioCodec = ILBCCodec.createDefault();
                    break;
                default:
                    break;
            }
        } else {
            // Peer net types come from onCallEstablished's mapping (0, 20, 30, 40 or 50). Example:
            // a one-to-one peer with other_net_type 2 gives 20, so codec index 4 becomes Opus at
            // 16000 Hz with 40 ms packets, or 48000 Hz when high quality.
            switch (peerNetType) {
                case 0:
                    switch (codecIndex) {
                        case 2:
                            audioCodec = G711Codec.createDefault();
                            break;
                        case 4:
                            audioCodec = OpusCodec.createAlternative(isHighQuality);
                            break;
                        case 5:
                            audioCodec = ILBCCodec.createDefault();
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (codecIndex) {
                        case 2:
                            Trace.info("CodecG711Inst_J", "create codec 30ms");
                            audioCodec = new G711Codec(30);
                            break;
                        case 4:
                            Trace.info("CodecOpusInst_J", "create codec 40ms, high quality:" + isHighQuality);
                            audioCodec = new OpusCodec(isHighQuality ? 48000 : 16000, 40);
                            break;
                        case 5:
                            Trace.info("CodecILBCInst_J", "create codec 30ms");
                            audioCodec = new ILBCCodec(30);
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                case 40:
                    switch (codecIndex) {
                        case 2:
                            audioCodec = G711Codec.createDefault();
                            break;
                        case 4:
                            audioCodec = OpusCodec.createDefault(isHighQuality);
                            break;
                        case 5:
                            audioCodec = ILBCCodec.createDefault();
                            break;
                        default:
                            break;
                    }
                    break;
                case 50:
                    switch (codecIndex) {
                        case 2:
                            audioCodec = G711Codec.createDefault();
                            break;
                        case 4:
                            audioCodec = OpusCodec.createAlternative(isHighQuality);
                            break;
                        case 5:
                            audioCodec = ILBCCodec.createDefault();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Any codec index or peer net type without a case leaves the codec null, and it falls back
        // to default iLBC.
        if (audioCodec == null) {
            audioCodec = ILBCCodec.createDefault();
        }
        // The initial audio rate from RateController and the DTX setting overwrite whatever the
        // codec factory set.
        audioCodec.bitrate = bitrate;
        audioCodec.dtx = useDtx;
        VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
        if (nativeEngine.acquire(false)) {
            nativeEngine.setSendCodec(nativeEngine.handle, audioCodec.payloadType, audioCodec.sampleRate,
                    audioCodec.channels, audioCodec.packetSize, audioCodec.bitrate, audioCodec.dtx);
        }
        nativeEngine.release();
        // Manual mode is pushed to the native engine only for a legacy peer; multi and live modes
        // only affect which codec was chosen.
        if (legacyPeer) {
            if (nativeEngine.acquire(false)) {
                nativeEngine.setEngineManualMode(nativeEngine.handle, audioCodec.payloadType, audioCodec.sampleRate);
            }
            nativeEngine.release();
        }

        // The stored mute state is applied before sending starts, so a mute set before the call
        // takes effect from the first packet.
        this.voiceEngine.setMute(this.muteLocalAudio);
        VoiceEngine voice = this.voiceEngine;
        boolean success = false;
        if (voice.sender == null) {
            voice.sender = voice.new Sender();
        }
        // The Java audio source starts only when the native send returned 0, and the
        // compare-and-set keeps a second start from opening the source twice.
        if (!voice.sender.running.get()) {
            if (voice.nativeEngine.acquire(false)) {
                success = voice.nativeEngine.startSend(voice.nativeEngine.handle) == 0;
            }
            voice.nativeEngine.release();
            if (success) {
                VoiceEngine.Sender sender = voice.sender;
                if (sender.running.compareAndSet(false, true)) {
                    sender.state.set(-1);
                    sender.running.set(true);
                    // Capture uses the sample rate and frame size read from the device at join.
                    sender.source.start(voice.audioParams.sampleRate, voice.audioParams.frameSize);
                }
            }
        } else {
            Trace.info("VoiceEngine_J", "sender is already running");
        }
        return Checker.checkResult(success, "RtcEngineImpl", "voe#startSend");
    }

    /**
     * Stops and discards the Java sender only if it is running, then always asks the native engine
     * to stop sending; a failure is only traced.
     */
    private void stopVoiceSend() {
        boolean success = false;
        VoiceEngine voice = this.voiceEngine;
        if (voice.sender != null && voice.sender.running.get()) {
            voice.sender.stop();
            voice.sender = null;
        }
        if (voice.nativeEngine.acquire(false)) {
            if (voice.nativeEngine.stopSend(voice.nativeEngine.handle) == 0) {
                success = true;
            }
        }
        voice.nativeEngine.release();
        Checker.checkResult(success, "RtcEngineImpl", "voe#stopSend");
    }

    /**
     * Configures and starts local video capture and sending. It reads the local RtcUser that
     * onCallEstablished stores, so it is meant to run after that point. A device without cameras
     * is only logged and the rest still runs.
     */
    private void startVideoSend() {
        Trace.info("RtcEngineImpl", "startVideoSend");
        if (Camera.getNumberOfCameras() <= 0) {
            Trace.error("RtcEngineImpl", "no video capture device");
        }

        RtcUser user = (RtcUser) this.remoteUsers.get(Long.valueOf(this.rtcConfig.userId));
        // The local channel uses the negotiated protocol version stored for the local user, mapped
        // by toProtocolVersion.
        int version = toProtocolVersion(user.protocolVersion);
        Trace.info("RtcEngineImpl", "local video protocol ver -> " + version);
        this.videoEngine.setChannelProtocol(this.rtcConfig.userId, version);
        // A null size, as set when the peer or SDK version is too old, disables fitting the
        // capture to the peer's screen.
        this.videoEngine.capture.setRemoteFitSize(this.otherScreenResolution);
        this.videoEngine.setChannelCodec(this.rtcConfig.userId, this.videoCodecIndex);
        this.videoEngine.startChannelRendering(this.rtcConfig.userId);
        this.videoEngine.capture.setCodecFrameSkip(this.isLiveMode());
        VideoResolution spec = ResolutionTable.getResolution(this.videoEncodeResolution);
        boolean isFront = this.defaultFrontCamera;
        // A camera already chosen by the capture module keeps its facing, so a restart does not
        // undo switchCamera.
        int current = this.videoEngine.capture.getCameraId();
        if (current >= 0) {
            isFront = CameraUtils.isFrontFacing(current);
        }

        // falls back to the front camera when no back camera is found
        boolean front = isFront
                ? !TextUtils.isEmpty(CameraUtils.cameraName(1))
                : TextUtils.isEmpty(CameraUtils.cameraName(0));
        this.videoEngine.capture.startSend(front, spec.width, spec.height, this.frameRate);
        // Capture always starts; a muted local video only keeps the video engine stopped.
        if (this.muteLocalVideo) {
            this.videoEngine.stop();
        } else {
            this.videoEngine.start();
        }

    }

    /**
     * Stops capture and sending and always returns true.
     */
    private boolean stopVideoSend() {
        Trace.info("RtcEngineImpl", "stopVideoSend");
        this.videoEngine.capture.stopSend();
        Trace.info("RtcEngineImpl", "stopVideoSend done");
        return true;
    }

    /**
     * Adds and starts a channel for uid, or for every remote user when uid is -1. Each
     * channel's protocol is the lower of the local netlib version and the user's version. Returns
     * false only when uid is the local user.
     */
    private boolean startVideoReceive(long uid) {
        Trace.info("RtcEngineImpl", "startVideoReceive ->" + uid);
        boolean started = false;
        if (this.rtcConfig.userId != uid) {
            if (uid == -1L) {
                // For -1 every non-local user gets a channel with the same setup as the single-uid
                // case below.
                Iterator iterator = this.remoteUsers.values().iterator();

                while (iterator.hasNext()) {
                    RtcUser user = (RtcUser) iterator.next();
                    // The local user, also kept in remoteUsers, gets no receive channel.
                    if (user.uid == this.rtcConfig.userId) {
                        continue;
                    }
                    // Example: local netlib version 14 and a user at 12 give min 12, which
                    // toProtocolVersion maps to 1.
                    this.videoEngine.addChannel(user.uid, toProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
                    this.videoEngine.setChannelCodec(user.uid, this.videoCodecIndex);
                    this.videoEngine.setChannelProtocol(user.uid, toProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
                    this.videoEngine.startChannelReceive(user.uid);
                    this.videoEngine.startChannelRendering(user.uid);
                }

                started = true;
            } else {
                RtcUser user = (RtcUser) this.remoteUsers.get(uid);
                // An unknown uid sets up nothing, but the method still reports true.
                if (user != null) {
                    this.videoEngine.addChannel(user.uid, toProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
                    this.videoEngine.setChannelCodec(user.uid, this.videoCodecIndex);
                    this.videoEngine.setChannelProtocol(user.uid, toProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
                    this.videoEngine.startChannelReceive(user.uid);
                    this.videoEngine.startChannelRendering(user.uid);
                }

                started = true;
            }
        }

        Trace.info("RtcEngineImpl", "startVideoReceive done");
        return started;
    }

    /**
     * Removes video channels for one uid or, with -1, for every entry in remoteUsers, the local
     * user included; unlike the voice helpers there is no local-uid guard.
     */
    private void deleteVideoChannel(long uid) {
        Trace.info("RtcEngineImpl", "deleteVideoChannel ->" + uid);
        if (uid == -1L) {
            Iterator iterator = this.remoteUsers.values().iterator();

            while (iterator.hasNext()) {
                RtcUser user = (RtcUser) iterator.next();
                this.videoEngine.removeChannel(user.uid);
            }
        } else {
            this.videoEngine.removeChannel(uid);
        }

        Trace.info("RtcEngineImpl", "deleteVideoChannel done");
    }

    /**
     * Stops rendering for one uid, or for every entry in remoteUsers including the local user when
     * uid is -1.
     */
    private void stopVideoRendering(long uid) {
        Trace.info("RtcEngineImpl", "stopVideoRending(" + uid + ") start");
        if (uid == -1L) {
            Iterator iterator = this.remoteUsers.values().iterator();

            while (iterator.hasNext()) {
                RtcUser user = (RtcUser) iterator.next();
                this.videoEngine.stopChannelRendering(user.uid);
            }
        } else {
            this.videoEngine.stopChannelRendering(uid);
        }

        Trace.info("RtcEngineImpl", "stopVideoRending(" + uid + ") done");
    }

    /**
     * Stops receiving for one uid, or for every entry in remoteUsers including the local user when
     * uid is -1.
     */
    private void stopVideoReceive(long uid) {
        Trace.info("RtcEngineImpl", "stopVideoReceive(" + uid + ") start");
        if (uid == -1L) {
            Iterator iterator = this.remoteUsers.values().iterator();

            while (iterator.hasNext()) {
                RtcUser user = (RtcUser) iterator.next();
                this.videoEngine.stopChannelReceive(user.uid);
            }
        } else {
            this.videoEngine.stopChannelReceive(uid);
        }

        Trace.info("RtcEngineImpl", "stopVideoReceive(" + uid + ") done");
    }

    /**
     * Binds a canvas to a user's video. It is not synchronized and can run alongside other calls.
     * uid 0 is rejected, and a canvas already attached to a different uid must be detached first.
     * The local uid set at join goes to the capture's local renderer and any other uid to the
     * channel manager.
     */
    @Override
    public final void setupVideoCanvas(RtcVideoCanvasConfig config) {
        Trace.info("RtcEngineImpl",
                new StringBuilder().append("setupVideoCanvas:").append(config.uid).append("#")
                        .append(config.canvas == null ? "null" : "canvas").toString());
        Checker.checkNotNull(config, "config is null");
        Checker.checkArgument((config.uid != 0L), "uid can not be 0.");
        if (config.canvas != null && config.canvas.attached() && config.canvas.attachedId() != config.uid) {
            throw new RuntimeException("the canvas already attached a user, reuse need detach.");
        } else {
            if (config.uid == this.videoEngine.localUid) {
                this.videoEngine.capture.setupLocalRender(config.canvas, config.mirror, config.scalingType);
            } else {
                this.videoEngine.channelManager.setupCanvas(config.uid, config.canvas, config.mirror, config.scalingType);
            }
        }
    }

    /**
     * Counts the cameras through the old Camera API.
     */
    @Override
    public final synchronized boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public final synchronized boolean frontCameraIsUsing() {
        return this.videoEngine.capture.isFrontCamera();
    }

    /**
     * Delegates to the capture module; the chosen facing is kept for later startVideoSend calls.
     */
    @Override
    public final synchronized void switchCamera() {
        Trace.info("RtcEngineImpl", "switchCamera");
        this.videoEngine.capture.switchCamera();
    }

    /**
     * Only starts the snapshot. The result and file arrive later through onSnapshot.
     */
    @Override
    public final synchronized boolean takeSnapshot(long uid) {
        Trace.info("RtcEngineImpl", "takeSnapshot: " + uid);
        return uid == this.videoEngine.localUid
                ? this.videoEngine.capture.takeSnapshot()
                : this.videoEngine.channelManager.takeSnapshot(uid);
    }

    /**
     * Changes the role in a multi-mode call. It needs a config from an earlier join and multi
     * mode, and returns true at once when the role is unchanged. Before the call is established it
     * only stores the role. Afterwards, becoming an audience member (role 1) stops recording and
     * all sending, while any other role starts voice and, in video mode, video sending.
     */
    @Override
    public final synchronized boolean setRole(int role) {
        Trace.info("RtcEngineImpl", "setRole: " + role);
        if (this.rtcConfig == null) {
            Trace.info("RtcEngineImpl", "setRole config is null");
            return false;
        } else if (!this.multiMode) {
            Trace.info("RtcEngineImpl", "role only supported multi mode");
            return false;
        } else if (role == this.role) {
            return true;
        } else {
            this.role = role;
            if (this.callEstablished) {
                if (this.role == 1) {
                    if (this.isLocalRecording()) {
                        this.stopLocalRecording();
                    }

                    this.stopVideoSend();
                    this.stopVoiceSend();
                } else {
                    // A failed voice start is reported as device event 3002 on the main thread;
                    // the role change still returns true.
                    if (!this.startVoiceSend()) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (RtcEngineImpl.this.eventHandler != null) {
                                    RtcEngineImpl.this.eventHandler.onDeviceEvent(3002, "start voice send error");
                                }

                            }
                        });
                    }

                    if (this.rtcConfig.rtcMode == 2) {
                        this.startVideoSend();
                    }
                }
            }

            return true;
        }
    }

    @Override
    public final synchronized int getRole() {
        return this.role;
    }

    /**
     * Switches a one-to-one call to video: routes audio to the device that setSpeakerOn(true) also
     * selects, turns proximity off, starts sending and receiving video for everyone, then tells
     * the net engine and the peer. It is not gated on the call being established; only the peer
     * sync is.
     */
    @Override
    public final synchronized boolean switchToVideoMode() {
        Trace.info("RtcEngineImpl", "switchToVideoMode");
        if (this.multiMode) {
            Trace.info("RtcEngineImpl", "the channel is multi, unsupported switch mode");
            return false;
        } else if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience unsupported switch mode");
            return false;
        } else {
            this.rtcConfig.rtcMode = 2;
            this.audioDeviceManager.setDefaultAudioDevice(0);
            this.audioDeviceManager.setProximityEnabled(false);
            this.startVideoSend();
            this.startVideoReceive(-1L);
            this.netEngine.setRtcMode(this.rtcConfig.rtcMode);
            this.sendSyncNotify(SessionNotifier.SyncType.SYNC_MODE, -1L);
            return true;
        }
    }

    /**
     * Switches a one-to-one call back to audio: proximity follows the setting again and all video
     * sending and receiving stops. The audio device chosen for video mode is not switched back.
     */
    @Override
    public final synchronized boolean switchToAudioMode() {
        Trace.info("RtcEngineImpl", "switchToAudioMode");
        if (this.multiMode) {
            Trace.info("RtcEngineImpl", "the channel is multi, unsupported switch mode");
            return false;
        } else if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience unsupported switch mode");
            return false;
        } else {
            this.rtcConfig.rtcMode = 1;
            this.audioDeviceManager.setProximityEnabled(this.audioCallProximity);
            this.stopVideoSend();
            this.stopVideoReceive(-1L);
            this.netEngine.setRtcMode(this.rtcConfig.rtcMode);
            this.sendSyncNotify(SessionNotifier.SyncType.SYNC_MODE, -1L);
            return true;
        }
    }

    /**
     * Dereferences rtcConfig, so it fails before the first join.
     */
    @Override
    public final synchronized int getRtcMode() {
        return this.rtcConfig.rtcMode;
    }

    /**
     * Stores the mute so a later startVideoSend respects it. Once the call is established it also
     * stops or starts the video engine at once and tells the peers. Audience members are refused.
     */
    @Override
    public final synchronized boolean muteLocalVideoStream(boolean mute) {
        Trace.info("RtcEngineImpl", "muteLocalVideoStream: " + mute);
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience, unsupported muteLocalVideoStream");
            return false;
        } else {
            this.muteLocalVideo = mute;
            if (this.callEstablished) {
                if (mute) {
                    this.videoEngine.stop();
                } else {
                    this.videoEngine.start();
                }

                this.sendSyncNotify(SessionNotifier.SyncType.SYNC_VIDEO_CAMERA, -1L);
            }

            return true;
        }
    }

    /**
     * Acts only on a change: muting stops receiving and unmuting starts it again through
     * startVideoReceive. It always returns true.
     */
    @Override
    public final synchronized boolean muteRemoteVideoStream(long uid, boolean mute) {
        Trace.info("RtcEngineImpl", "muteRemoteVideoStream: " + uid + "#" + mute);
        if (mute) {
            if (!this.remoteVideoStreamMuted(uid)) {
                this.stopVideoReceive(uid);
            }
        } else if (this.remoteVideoStreamMuted(uid)) {
            this.startVideoReceive(uid);
        }

        return true;
    }

    @Override
    public final synchronized boolean localVideoStreamMuted() {
        return this.muteLocalVideo;
    }

    /**
     * Reports muted whenever the channel is not receiving, which also covers uids with no channel.
     */
    @Override
    public final synchronized boolean remoteVideoStreamMuted(long uid) {
        return !this.videoEngine.channelManager.isReceiving(uid);
    }

    /**
     * Sends the current local state to peers, and only once a call is established. It captures
     * audio mute (read from the native engine), video sending, rtc mode and recording. A uid above
     * 0 targets that user; 0 or -1 targets everyone in remoteUsers except the local user.
     */
    private void sendSyncNotify(SessionNotifier.SyncType type, long uid) {
        if (this.sessionNotifier != null && this.callEstablished) {
            SessionNotifier.LocalStatus localStatus = new SessionNotifier.LocalStatus(this.localAudioStreamMuted(),
                    this.videoEngine.capture.isSendingEnabled(), this.rtcConfig.rtcMode, this.localRecorder.isRecording());
            List targets;
            if (uid > 0L) {
                targets = new ArrayList();
                targets.add(Long.valueOf(uid));
            } else {
                targets = new ArrayList(this.remoteUsers.keySet());
                targets.remove(Long.valueOf(this.rtcConfig.userId));
            }
            this.sessionNotifier.sync(type, localStatus, targets);
        }
    }

    /**
     * Starts recording into a new directory named by the current time (yyyyMMddHHmmss) under the
     * app's external record directory. It needs a recorder, storage permission, an available
     * external directory and a successful mkdirs. On success the peers are told; audience members
     * are refused.
     */
    @Override
    public final synchronized boolean startLocalRecording() {
        Trace.info("RtcEngineImpl", "startLocalRecording");
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience unsupported recorder");
            return false;
        } else {
            boolean success = true;
            if (this.localRecorder == null) {
                Trace.error("RtcEngineImpl", "start recorder error -> rec is null");
                success = false;
            }

            if (success) {
                if (!PermissionUtils.hasStoragePermission(this.context)) {
                    Trace.error("RtcEngineImpl", "start recorder error -> no permission");
                    success = false;
                }

                if (success) {
                    File dir = this.context.getExternalFilesDir("record");
                    if (dir == null) {
                        success = false;
                        Trace.error("RtcEngineImpl", "start recorder error -> external files dir ");
                    }

                    String baseDir;
                    if (success) {
                        success = false;
                        dir = this.context.getExternalFilesDir("record");
                        baseDir = null;
                        if (dir != null) {
                            baseDir = dir.getAbsolutePath();
                        }

                        if (!TextUtils.isEmpty(baseDir)) {
                            baseDir = baseDir +
                                    "/" +
                                    (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).
                                            format(new Date());
                            File recDir = new File(baseDir);
                            // File.delete only removes a file or an empty directory, so an
                            // existing directory with content stays and mkdirs then returns false.
                            if (recDir.exists()) {
                                recDir.delete();
                            }

                            if (recDir.mkdirs()) {
                                this.recordDir = recDir.getAbsolutePath();
                                success = this.localRecorder.start(this.recordDir);
                            }
                        }

                        if (success) {
                            this.sendSyncNotify(SessionNotifier.SyncType.SYNC_RECORD, -1L);
                        }
                    }
                }
            }

            return success;
        }
    }

    @Override
    public final synchronized void stopLocalRecording() {
        Trace.info("RtcEngineImpl", "stopLocalRecording");
        this.stopRecorder(0);
    }

    /**
     * Limits the frame rate only in live mode. remoteUsers includes the local user, so a size
     * above 1 means at least one peer. Example: a 24 fps setting with a peer present is set to 15,
     * a 10 fps setting is left untouched, and when the last peer leaves the setting is applied
     * again.
     */
    private void applyVideoLimits() {
        if (this.isLiveMode()) {
            if (this.remoteUsers.size() > 1) {
                if (this.frameRate > 15) {
                    this.videoEngine.setFrameRate(15);
                }
            } else {
                this.videoEngine.setFrameRate(this.frameRate);
            }
        }

    }

    /**
     * Stops the recorder and reports the files in the last recording directory to the app on the
     * main thread. error is 0 for a user stop and 1 when onRecordWarning stops it. Peers are told
     * only if recording was active. recordDir keeps its last value, so a later stop lists that
     * same directory again.
     */
    private void stopRecorder(final int error) {
        Trace.info("RtcEngineImpl", "stopRecorderImpl(" + error + ")");
        if (this.localRecorder != null) {
            boolean wasRecording = this.localRecorder.isRecording();
            this.localRecorder.stop();
            if (wasRecording) {
                this.sendSyncNotify(SessionNotifier.SyncType.SYNC_RECORD, -1L);
            }
        }

        String[] paths = null;
        if (!TextUtils.isEmpty(this.recordDir)) {
            File recordDir = new File(this.recordDir);
            if (recordDir.isDirectory()) {
                // Only the directory's direct entries are listed. If it cannot be read, the
                // callback gets null instead of an empty array.
                File[] files = recordDir.listFiles();
                if (files != null) {
                    paths = new String[files.length];

                    for (int i = 0; i < files.length; ++i) {
                        paths[i] = files[i].getAbsolutePath();
                    }

                    Trace.info("RtcEngineImpl",
                            "Record file path->" +
                                    recordDir.getAbsolutePath() +
                                    "#count->" +
                                    files.length);
                }
            }
        }

        final String[] recordFiles = paths;
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onLocalRecordEnd(recordFiles, error);
                }

            }
        });
    }

    @Override
    public final synchronized boolean isLocalRecording() {
        return this.localRecorder != null && this.localRecorder.isRecording();
    }

    /**
     * Requests live streaming to the stored URL, in multi mode only. While an earlier start is
     * pending it returns false; in one-to-one mode it returns the current flag, which is false. A
     * true result only means the request was accepted; onStartLiveResult carries the outcome and
     * clears the pending flag.
     */
    @Override
    public final synchronized boolean startLive() {
        Trace.info("RtcEngineImpl", "start live");
        synchronized (this.liveLock) {
            if (this.liveStarting) {
                Trace.error("RtcEngineImpl", "Ignoring start live request.");
                return false;
            } else {
                if (this.multiMode) {
                    this.liveStarting = NetEngine.startLive(this.liveUrl);
                }

                return this.liveStarting;
            }
        }
    }

    /**
     * Refused while a start is still pending; otherwise it returns whatever NetEngine.stopLive
     * reports, with the outcome arriving later through onStopLiveResult.
     */
    @Override
    public final synchronized boolean stopLive() {
        Trace.info("RtcEngineImpl", "stop live");
        synchronized (this.liveLock) {
            if (this.liveStarting) {
                Trace.error("RtcEngineImpl", "Ignoring stop live request.");
                return false;
            }
        }

        return NetEngine.stopLive();
    }

    /**
     * Starts mixing an audio file into the outgoing stream. The path must name an existing regular
     * file, and audience members are refused. The volume is clamped to 0..1, rounded to one
     * decimal and stored: 0.74 becomes Math.round(7.4) / 10 = 0.7. Success means the native start
     * returned 0, after which playback also starts under uid 0.
     */
    @Override
    public final synchronized boolean startAudioMixing(String filePath, boolean loop, boolean replace, int cycle, float mixingVolume) {
        boolean success = false;
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience unsupported startAudioMixing");
        } else if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl", "start audio mixing error, voe is null!");
        } else if (TextUtils.isEmpty(filePath)) {
            Trace.error("RtcEngineImpl", "start audio mixing error, file path is empty!");
        } else {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                float formatVolume = mixingVolume;
                if (mixingVolume < 0.0F) {
                    formatVolume = 0.0F;
                }

                if (formatVolume > 1.0F) {
                    formatVolume = 1.0F;
                }

                this.mixingVolume = Math.round(formatVolume * 10.0F) / 10.0F;
                Trace.info("RtcEngineImpl",
                        "start audio mixing (file:" +
                                file.getName() +
                                ",loop:" +
                                loop +
                                ",replace:" +
                                replace +
                                ",cycle:" +
                                cycle +
                                ",volume:" + this.mixingVolume + ")");
                int code = -1;
                VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                if (nativeEngine.acquire(false)) {
                    code = nativeEngine.startAudioMixing(nativeEngine.handle, filePath, loop, replace, cycle, this.mixingVolume);
                    if (code == 0) {
                        nativeEngine.startPlaying(0L);
                    }
                }
                nativeEngine.release();
                if (code == 0) {
                    success = true;
                }
            } else {
                Trace.error("RtcEngineImpl", "start audio mixing error, file illegality!");
            }
        }

        return success;
    }

    /**
     * Stops mixing and stops the uid 0 playback that startAudioMixing started; it reports success
     * only when the native stop returned 0.
     */
    @Override
    public final synchronized boolean stopAudioMixing() {
        boolean success = false;
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience unsupported stopAudioMixing");
            return false;
        } else {
            if (this.voiceEngine == null) {
                Trace.error("RtcEngineImpl", "stop audio mixing error, voe is null!");
                success = false;
            } else {
                Trace.info("RtcEngineImpl", "stop audio mixing");
                int code = -1;
                VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
                if (nativeEngine.acquire(false)) {
                    code = nativeEngine.stopAudioMixing(nativeEngine.handle);
                    if (code == 0) {
                        nativeEngine.stopPlaying(0L);
                    }
                }
                nativeEngine.release();
                success = code == 0;
            }

            return success;
        }
    }

    /**
     * Returns true whenever the voice engine exists, even if the native engine could not be
     * acquired.
     */
    @Override
    public final synchronized boolean resumeAudioMixing() {
        boolean success = false;
        if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl", "resume audio mixing error, voe is null!");
            success = false;
        } else {
            Trace.info("RtcEngineImpl", "resume audio mixing");
            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
            if (nativeEngine.acquire(false)) {
                nativeEngine.resumeAudioMixing(nativeEngine.handle);
            }
            nativeEngine.release();
            success = true;
        }

        return success;
    }

    /**
     * Like resumeAudioMixing, true means only that the voice engine exists.
     */
    @Override
    public final synchronized boolean pauseAudioMixing() {
        boolean success = false;
        if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl", "pause audio mixing error, voe is null!");
            success = false;
        } else {
            Trace.info("RtcEngineImpl", "pause audio mixing");
            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
            if (nativeEngine.acquire(false)) {
                nativeEngine.pauseAudioMixing(nativeEngine.handle);
            }
            nativeEngine.release();
            success = true;
        }

        return success;
    }

    /**
     * Handles the net engine's connect result, but only for a connect the engine was waiting for.
     * Both flags are consumed, so a late result after leaveChannel is dropped. It runs without the
     * object monitor. In multi mode a successful connect is treated as call establishment right
     * away, using local defaults for the peer parameters.
     */
    @Override
    public final void onConnectedServer(auth_result result) {
        // Both compare-and-sets always run, so both flags are cleared whichever one was set.
        boolean normal = this.joining.compareAndSet(true, false);
        boolean reconn = this.reconnecting.compareAndSet(true, false);
        if (normal || reconn) {
            Trace.info("RtcEngineImpl", "onConnectedServer->" + result.toString());
            if (this.status.get() != STATUS_RUNNING) {
                Trace.info("RtcEngineImpl", "status not running");
            } else {
                // High quality audio can only be turned off here, never on.
                this.highQualityAudio = this.highQualityAudio && result.audioQualityLegal;
                if (this.eventHandler != null) {
                    // The join result is reported for a first connect, or for a reconnect that
                    // failed; a successful reconnect (code 200) is not reported again.
                    if (!reconn || result.code != 200) {
                        this.eventHandler.onJoinedChannel(result.code, result.videoFileName, result.audioFileName);
                    }
                }

                // Multi mode has no single peer to negotiate with, so the peer values are local
                // defaults: both protocol versions set to the local netlib version and screen
                // resolution key 0. other_net_type is ignored, because onCallEstablished only maps
                // it in one-to-one mode.
                if (this.multiMode && result.code == 200) {
                    rtc_parameter parameter = new rtc_parameter();
                    parameter.audio_parameter = AudioConfig.defaultCodec(this.multiMode);
                    parameter.video_parameter = 5;
                    parameter.video_resolution = QualityPolicy.getMaxLevel(this.multiMode);
                    parameter.my_protocal_version = Netlib.version();
                    parameter.other_protocal_version = Netlib.version();
                    parameter.other_screen_resolution = 0;
                    parameter.other_net_type = 2;
                    this.onCallEstablished(parameter);
                }

            }
        }
    }

    /**
     * Completes call setup once per join; later calls while established only log. It stores the
     * local user with the lower of the two protocol versions and takes the codec and resolution
     * limits from the peer. It then starts the audio device manager inline, sets the peer net
     * type, starts sending unless in the audience, and replays users who joined before this point.
     */
    @Override
    public final synchronized void onCallEstablished(rtc_parameter parameter) {
        int peerNetType = 0;
        Trace.info("RtcEngineImpl", "onCallEstablished");
        Trace.info("RtcEngineImpl", parameter.toString());
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            if (!this.callEstablished) {
                this.callEstablished = true;
                int version = Math.min(parameter.my_protocal_version, parameter.other_protocal_version);
                Trace.info("RtcEngineImpl", "my protocol version -> " + parameter.my_protocal_version);
                Trace.info("RtcEngineImpl", "remote protocol version -> " + parameter.other_protocal_version);
                RtcUser myUser = new RtcUser();
                myUser.uid = this.rtcConfig.userId;
                myUser.protocolVersion = version;
                // startVoiceSend and startVideoSend read this local entry, so it has to be stored
                // before they run below.
                this.remoteUsers.put(this.rtcConfig.userId, myUser);
                this.audioCodecIndex = parameter.audio_parameter;
                Trace.info("RtcEngineImpl", "audio codec index -> " + this.audioCodecIndex);
                this.videoCodecIndex = parameter.video_parameter;
                Trace.info("RtcEngineImpl", "video codec index -> " + this.videoCodecIndex);
                Trace.info("RtcEngineImpl", "video other decode resolution index -> " + parameter.video_resolution);
                this.maxVideoResolution = parameter.video_resolution;
                // Example: a local encode level of 8 with a peer accepting 6 gives 6; a peer
                // accepting 10 leaves 8.
                this.videoEncodeResolution = Math.min(this.videoEncodeResolution, this.maxVideoResolution);
                Trace.info("RtcEngineImpl", "video encode resolution index -> " + this.videoEncodeResolution);
                int spec = parameter.other_screen_resolution;
                if (AspectRatioMatcher.resolutionMap == null) {
                    AspectRatioMatcher.initResolutionMap();
                }
                this.otherScreenResolution = (ResolutionSpec) AspectRatioMatcher.resolutionMap.get(spec);
                Trace.info("RtcEngineImpl",
                        "video other resolution -> " + (this.otherScreenResolution == null ? "null" : this.otherScreenResolution.toString()));
                // Cropping to the peer's screen needs a protocol version of at least 10 on both
                // sides and an SDK version code of at least 1011.
                if (version < 10 || versionCode() < 1011) {
                    this.otherScreenResolution = null;
                    Trace.info("RtcEngineImpl", "disable video crop");
                }

                if (version < 24) {
                    Trace.info("RtcEngineImpl", "disable audio high quality");
                    this.highQualityAudio = false;
                }

                if (this.eventHandler != null) {
                    this.eventHandler.onCallEstablished();
                }

                RtcAudioDeviceManager deviceManager = this.audioDeviceManager;
                int defaultDevice;
                // Audio mode starts on device 2 and video mode on device 0, the device that
                // setSpeakerOn(true) selects.
                if (this.rtcConfig.rtcMode != 2) {
                    defaultDevice = 2;
                } else {
                    defaultDevice = 0;
                }
                Checker.checkNotNull(Integer.valueOf(defaultDevice),
                        "RtcAudioDeviceManager start error, default audio device is null");
                Checker.checkNotNull(this, "RtcAudioDeviceManager start error, event callback is null");
                Trace.info("RtcAudioDeviceManager", "start");
                ThreadUtils.checkThread();
                if (deviceManager.state == RtcAudioDeviceManager.State.RUNNING) {
                    Trace.error("RtcAudioDeviceManager", "AudioManager is already active");
                } else {
                    Trace.debug("RtcAudioDeviceManager", "AudioManager starts...");
                    deviceManager.callback = this;
                    deviceManager.state = RtcAudioDeviceManager.State.RUNNING;
                    // The current system mode, speakerphone and microphone state are saved before
                    // the call changes them.
                    deviceManager.savedAudioMode = deviceManager.audioManager.getMode();
                    deviceManager.savedSpeakerphoneOn = deviceManager.audioManager.isSpeakerphoneOn();
                    deviceManager.savedMicrophoneMute = deviceManager.audioManager.isMicrophoneMute();
                    Trace.info("RtcAudioDeviceManager",
                            "save system audio state[audio mode:"
                                    + RtcAudioDeviceManager.audioModeToString(deviceManager.savedAudioMode)
                                    + ", microphone mute:" + deviceManager.savedMicrophoneMute
                                    + ", speakerphone on:" + deviceManager.savedSpeakerphoneOn + "]");
                    deviceManager.hasWiredHeadset = deviceManager.audioManager.isWiredHeadsetOn();
                    deviceManager.audioFocusListener = new RtcAudioDeviceManager.AudioFocusListener(deviceManager);
                    // The log treats a result of 1 as focus granted for voice call streams; if
                    // focus is refused, only an error is traced and setup goes on.
                    if (deviceManager.audioManager.requestAudioFocus(deviceManager.audioFocusListener, 0, 2) == 1) {
                        Trace.info("RtcAudioDeviceManager", "Audio focus request granted for VOICE_CALL streams");
                    } else {
                        Trace.error("RtcAudioDeviceManager", "Audio focus request failed");
                    }
                    Trace.info("RtcAudioDeviceManager", "set audio mode: "
                            + RtcAudioDeviceManager.audioModeToString(deviceManager.profile.audioMode));
                    deviceManager.audioManager.setMode(deviceManager.profile.audioMode);
                    deviceManager.setMicrophoneMute(false);
                    deviceManager.userSelectedDevice = -1;
                    deviceManager.selectedDevice = -1;
                    // A default device chosen earlier, for example through setSpeakerOn, is kept;
                    // the mode-based default applies only when none is set.
                    if (deviceManager.defaultDevice == -1) {
                        deviceManager.defaultDevice = defaultDevice;
                    }
                    deviceManager.availableDevices.clear();
                    BluetoothManager bluetoothManager = deviceManager.bluetoothManager;
                    ThreadUtils.checkThread();
                    Trace.debug("BluetoothManager", "start");
                    // Bluetooth headset support starts only with the Bluetooth permission, SCO
                    // available off call, the manager still UNINITIALIZED, an adapter present and
                    // a granted profile proxy. Any failure is logged and the call goes on without
                    // Bluetooth.
                    if (!PermissionUtils.hasBluetoothPermission(bluetoothManager.context)) {
                        Trace.error("BluetoothManager", "Missing permission android.permission.BLUETOOTH");
                    } else if (!bluetoothManager.audioManager.isBluetoothScoAvailableOffCall()) {
                        Trace.error("BluetoothManager", "Bluetooth is not available off call");
                    } else if (bluetoothManager.state != BluetoothManager.State.UNINITIALIZED) {
                        Trace.error("BluetoothManager", "Invalid BT state");
                    } else {
                        bluetoothManager.bluetoothHeadset = null;
                        bluetoothManager.bluetoothDevice = null;
                        bluetoothManager.scoConnectionAttempts = 0;
                        bluetoothManager.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothManager.bluetoothAdapter == null) {
                            Trace.error("BluetoothManager", "Bluetooth is not supported  on this hardware platform");
                        } else {
                            BluetoothManager.logBluetoothAdapterInfo(bluetoothManager.bluetoothAdapter);
                            if (!bluetoothManager.bluetoothAdapter.getProfileProxy(bluetoothManager.context,
                                    bluetoothManager.profileListener, 1)) {
                                Trace.error("BluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                            } else {
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                                filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                                filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                                // The receiver follows headset connection, headset audio and SCO
                                // audio state changes.
                                bluetoothManager.context.registerReceiver(bluetoothManager.receiver, filter);
                                Trace.debug("BluetoothManager",
                                        "HEADSET profile state: "
                                                + BluetoothManager.stateToString(
                                                bluetoothManager.bluetoothAdapter.getProfileConnectionState(1)));
                                Trace.debug("BluetoothManager", "Bluetooth proxy for headset profile has started");
                                bluetoothManager.state = BluetoothManager.State.HEADSET_UNAVAILABLE;
                                Trace.debug("BluetoothManager", "start done: BT state=" + bluetoothManager.state);
                            }
                        }
                    }
                    deviceManager.updateAudioDeviceState();
                    deviceManager.context.registerReceiver(deviceManager.wiredHeadsetReceiver,
                            new IntentFilter("android.intent.action.HEADSET_PLUG"));
                    CallProximityManager proximityManager = deviceManager.proximityManager;
                    Trace.info("CallProximityManager", "start tracking");
                    // The proximity sensor is registered only once per start, and the screen
                    // controller and display listener are enabled after it.
                    if (proximityManager.proximitySensor != null && !proximityManager.sensorRegistered) {
                        proximityManager.tracking = true;
                        Log.d("CallProximityManager", "Register sensor");
                        proximityManager.sensorManager.registerListener(proximityManager,
                                proximityManager.proximitySensor, 3);
                        proximityManager.sensorRegistered = true;
                    }
                    if (!proximityManager.screenControllerEnabled) {
                        proximityManager.screenController.setEnabled(true);
                        proximityManager.screenControllerEnabled = true;
                    }
                    if (proximityManager.displayListener != null) {
                        CallProximityManager.DisplayListener displayListener = proximityManager.displayListener;
                        displayListener.displayManager.registerDisplayListener(displayListener, null);
                    }
                    Trace.debug("RtcAudioDeviceManager", "AudioManager started");
                }
                // Proximity sensing applies only outside video mode and only when the setting
                // allows it.
                this.audioDeviceManager.setProximityEnabled(this.rtcConfig.rtcMode != 2 && this.audioCallProximity);
                RateController rateController = RateController.getInstance();
                if (!this.multiMode) {
                    // One-to-one calls map the peer's reported type: 1 to 40, 2 to 20, 11 to 50,
                    // 12 to 30, anything else to 0. Multi-mode calls always store 0.
                    switch (parameter.other_net_type) {
                        case 1:
                            peerNetType = 40;
                            break;
                        case 2:
                            peerNetType = 20;
                            break;
                        case 11:
                            peerNetType = 50;
                            break;
                        case 12:
                            peerNetType = 30;
                            break;
                        default:
                            peerNetType = 0;
                            break;
                    }
                }
                rateController.setPeerNetType(peerNetType);
                if (this.isAudienceRole()) {
                    Trace.info("RtcEngineImpl", "role is audience");
                } else {
                    if (!this.startVoiceSend()) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (RtcEngineImpl.this.eventHandler != null) {
                                    RtcEngineImpl.this.eventHandler.onDeviceEvent(3002, "start voice send error");
                                }

                            }
                        });
                    }

                    if (this.rtcConfig.rtcMode == 2) {
                        this.startVideoSend();
                    }
                }

                // callEstablished is already true, so each replayed user takes the normal join
                // path inside onUserJoin.
                Iterator iterator = this.pendingUsers.keySet().iterator();

                while (iterator.hasNext()) {
                    long peerId = (Long) iterator.next();
                    this.onUserJoin(peerId, (user_info) this.pendingUsers.get(Long.valueOf(peerId)));
                }

                this.pendingUsers.clear();
            } else {
                Trace.info("RtcEngineImpl", "reConnecting");
            }

        }
    }

    @Override
    public final void onP2PState(int state) {
        Trace.info("RtcEngineImpl", "onP2PState->" + state);
    }

    /**
     * Handles a user joining. Before establishment the user_info is buffered, and a second join of
     * the same uid replaces the earlier one. A uid already known has its voice, video and notifier
     * state torn down first but keeps its stored RtcUser, so its protocol version is not
     * refreshed. It then starts voice playout and video receiving, re-applies frame limits,
     * notifies the app inline and sends that user the full local state.
     */
    @Override
    public final synchronized void onUserJoin(long uid, user_info user) {
        Trace.info("RtcEngineImpl", "onUserJoin->" + uid + ", " + user.toString());
        // The callEstablished check comes before the status check, so a join during leaving is
        // still buffered; leaveChannel clears the buffer.
        if (!this.callEstablished) {
            this.pendingUsers.put(uid, user);
            Trace.info("RtcEngineImpl", "pending user");
        } else if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            if (this.remoteUsers.containsKey(uid)) {
                this.videoEngine.stopChannelRendering(uid);
                this.videoEngine.stopChannelReceive(uid);
                this.videoEngine.removeChannel(uid);
                this.voiceEngine.stopPlayout(uid);
                this.voiceEngine.stopReceive(uid);
                this.voiceEngine.deleteChannel(uid);
                if (this.sessionNotifier != null) {
                    this.sessionNotifier.removeUser(uid);
                }
            } else {
                RtcUser otherUser = new RtcUser();
                otherUser.uid = uid;
                otherUser.protocolVersion = user.net_version;
                otherUser.joinType = user.join_type;
                this.remoteUsers.put(uid, otherUser);
            }

            this.startVoicePlayout(uid);
            this.startVideoReceive(uid);
            this.applyVideoLimits();
            if (this.eventHandler != null) {
                this.eventHandler.onUserJoined(uid);
            }

            this.sendSyncNotify(SessionNotifier.SyncType.SYNC_ALL_STATUS, uid);
        }
    }

    /**
     * Tears down one user: voice playout, receiving and channel (saving its statistics), then
     * video rendering, receiving and channel, then its map and notifier entries. Frame limits are
     * re-applied because one fewer user is present.
     */
    @Override
    public final synchronized void onUserLeave(long uid, int reason) {
        Trace.info("RtcEngineImpl", "onUserLeave->" + uid + " #" + reason);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            this.stopVoicePlayout(uid);
            this.stopVoiceReceiving(uid);
            this.deleteVoiceChannel(uid);
            this.stopVideoRendering(uid);
            this.stopVideoReceive(uid);
            this.deleteVideoChannel(uid);
            this.remoteUsers.remove(Long.valueOf(uid));
            this.sessionNotifier.removeUser(uid);
            this.applyVideoLimits();
            Trace.info("RtcEngineImpl", "user remained->" + this.remoteUsers.size());
            if (this.eventHandler != null) {
                this.eventHandler.onUserLeave(uid, reason);
            }

        }
    }

    /**
     * Hands a received video packet to that user's channel. It runs on the net thread without the
     * object monitor and holds only the registry's read lock, so deliveries run in parallel but
     * never overlap dispose. Packets before establishment, and for uids without a channel, are
     * dropped.
     */
    @Override
    public final void deliverVideoPacket(byte[] buffer, long uid, int sequence, int length) {
        if (this.callEstablished) {
            ChannelRegistry registry = this.videoEngine.channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = registry.channels.get(uid);
                if (channel != null) {
                    channel.onPacket(sequence, buffer, length);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }
    }

    /**
     * Hands a received voice packet to the native engine at offset 0; packets arriving before the
     * call is established are dropped.
     */
    @Override
    public final void deliverVoicePacket(byte[] buffer, long uid, int sequence, int length) {
        if (this.callEstablished) {
            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
            if (nativeEngine.acquire(false)) {
                nativeEngine.receivePacket(nativeEngine.handle, uid, buffer, 0, length, sequence);
            }
            nativeEngine.release();
        }
    }

    @Override
    public final void onDisconnectServer() {
        Trace.info("RtcEngineImpl", "onDisconnectServer");
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            if (this.eventHandler != null) {
                this.eventHandler.onDisconnectServer();
            }

        }
    }

    /**
     * Forwarded even when not running, because it reports the leave itself.
     */
    @Override
    public final void onSelfLeave() {
        Trace.info("RtcEngineImpl", "onSelfLeave");
        if (this.eventHandler != null) {
            this.eventHandler.onLeaveChannel();
        }
    }

    @Override
    public final void onPeerDisconnected() {
        Trace.info("RtcEngineImpl", "onPeerDisconnected");
    }

    /**
     * The stored quality also sets the key frame request throttle (see requestRemoteKeyFrame).
     */
    @Override
    public final void onNetChange(long uid, int quality) {
        Trace.info("RtcEngineImpl", "onNetChange->" + quality);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            this.netQuality = quality;
            if (this.eventHandler != null) {
                this.eventHandler.onNetworkQuality(uid, quality);
            }

        }
    }

    /**
     * The bitrate is applied even when not running; the status check only logs, and the result is
     * always 0.
     */
    @Override
    public final int setVoiceBitrate(int bitrate) {
        Trace.info("RtcEngineImpl", "Voice bitrate->" + bitrate);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        }

        if (this.voiceEngine != null) {
            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
            if (nativeEngine.acquire(false)) {
                nativeEngine.setSendCodecRate(nativeEngine.handle, bitrate);
            }
            nativeEngine.release();
        }

        return 0;
    }

    /**
     * The type is passed to RateController as reported, unlike onCallEstablished, which maps the
     * peer's type first.
     */
    @Override
    public final void onPeerNetTypeChange(int type) {
        Trace.info("RtcEngineImpl", "onPeerNetTypeChange->" + type);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            RateController.getInstance().setPeerNetType(type);
        }
    }

    @Override
    public final void onProtocolIncompatible(int status) {
        Trace.info("RtcEngineImpl", "onProtocolIncompatible->" + status);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            if (this.eventHandler != null) {
                this.eventHandler.onProtocolIncompatible(status);
            }

        }
    }

    /**
     * Returns -1 when not running or in live mode and 0 otherwise; no packet size is actually
     * changed.
     */
    @Override
    public final int setVoicePacketSize(int size) {
        Trace.info("RtcEngineImpl", "voice packet size->" + size);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
            return -1;
        } else if (this.isLiveMode()) {
            Trace.info("RtcEngineImpl", "adjust packet size unsupported in live mode");
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns -1 when not running. While running the bitrate reaches capture only when sending is
     * enabled, and the result is 0 either way.
     */
    @Override
    public final int setVideoBitrate(int bitrate) {
        Trace.info("RtcEngineImpl", "Video bitrate->" + bitrate);
        if (this.status.get() != STATUS_RUNNING) {
            Trace.info("RtcEngineImpl", "status not running");
            return -1;
        } else {
            if (this.videoEngine.capture.isSendingEnabled()) {
                this.videoEngine.capture.setBitrate(bitrate);
            }

            return 0;
        }
    }

    /**
     * Commands are accepted only from uids in remoteUsers and are decoded with the platform
     * default charset, while sendCommand encodes with UTF-8.
     */
    @Override
    public final void onCommandReceived(byte[] bytes, long uid) {
        if (bytes != null && this.sessionNotifier != null && this.remoteUsers.containsKey(uid)) {
            this.sessionNotifier.onCommand(new String(bytes), uid);
        }
    }

    /**
     * Always clears the pending start. Results 200 and 201 both count as success, turn live mode
     * on and are reported to the app as 200; other codes are passed through.
     */
    @Override
    public final void onStartLiveResult(int result) {
        synchronized (this.liveLock) {
            this.liveStarting = false;
            if (result == 200 || result == 201) {
                this.liveMode = true;
                result = 200;
            }
        }

        if (this.eventHandler != null) {
            this.eventHandler.onStartLiveResult(result);
        }

    }

    /**
     * Always clears the pending flag; 200 and 250 count as success, turn live mode off and are
     * reported as 200.
     */
    @Override
    public final void onStopLiveResult(int result) {
        synchronized (this.liveLock) {
            this.liveStarting = false;
            if (result == 200 || result == 250) {
                this.liveMode = false;
                result = 200;
            }
        }

        if (this.eventHandler != null) {
            this.eventHandler.onStopLiveResult(result);
        }

    }

    /**
     * Audio goes to the network only while the net engine state is 1; otherwise packets are
     * dropped.
     */
    @Override
    public final void sendAudioPacket(byte[] buffer, int offset, int length) {
        if (this.netEngine != null && this.netEngine.state.get() == 1) {
            Netlib.sendAudio(buffer, offset, length);
        }
    }

    /**
     * Priority is not used, and the buffer is always sent from offset 0.
     */
    @Override
    public final void sendVideoPacket(byte[] buffer, int length, int priority) {
        if (this.netEngine != null && this.netEngine.state.get() == 1) {
            Netlib.sendVideo(buffer, 0, length);
        }
    }

    /**
     * Acts only on a change. Muting stops that uid's playback; unmuting goes through
     * startVoicePlayout, which also recreates the channel and starts receiving.
     */
    @Override
    public final synchronized void muteRemoteAudioStream(long uid, boolean mute) {
        if (mute) {
            if (!this.remoteAudioStreamMuted(uid)) {
                this.stopVoicePlayout(uid);
            }
        } else if (this.remoteAudioStreamMuted(uid)) {
            this.startVoicePlayout(uid);
        }

    }

    /**
     * The native mute is applied even before the call is established; peers are told only once it
     * is. Audience members are refused.
     */
    @Override
    public final synchronized boolean muteLocalAudioStream(boolean mute) {
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return false;
        } else {
            this.voiceEngine.setMute(mute);
            this.muteLocalAudio = mute;
            if (this.callEstablished) {
                this.sendSyncNotify(SessionNotifier.SyncType.SYNC_AUDIO_MUTE, -1L);
            }

            return true;
        }
    }

    /**
     * Reads the mute from the native engine and reports false when it cannot be acquired.
     */
    @Override
    public final synchronized boolean localAudioStreamMuted() {
        boolean muted = false;
        VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
        if (nativeEngine.acquire(false)) {
            muted = nativeEngine.isMute(nativeEngine.handle);
        }
        nativeEngine.release();
        return muted;
    }

    /**
     * A uid counts as muted when it is not playing, and also when the native engine cannot be
     * acquired.
     */
    @Override
    public final synchronized boolean remoteAudioStreamMuted(long uid) {
        boolean playing;
        VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
        if (nativeEngine.acquire(false)) {
            playing = nativeEngine.playing(nativeEngine.handle, uid);
        } else {
            playing = false;
        }
        nativeEngine.release();

        return !playing;
    }

    /**
     * Device 0 is the one setSpeakerOn(true) selects, so speaker is on only while that device is
     * selected.
     */
    @Override
    public final synchronized boolean isSpeakerOn() {
        RtcAudioDeviceManager deviceManager = this.audioDeviceManager;
        ThreadUtils.checkThread();
        return deviceManager.selectedDevice == 0;
    }

    /**
     * Sets the default device: 0 for speaker and 2 otherwise. onCallEstablished keeps a default
     * set this way instead of choosing one by mode.
     */
    @Override
    public final synchronized void setSpeakerOn(boolean enable) {
        this.audioDeviceManager.setDefaultAudioDevice(enable ? 0 : 2);
    }

    /**
     * Sends a UTF-8 command to one uid. A call that is not established or running is logged; a net
     * engine whose state is not 1 drops the command without a log.
     */
    @Override
    public final void sendCommand(String command, long uid) {
        if (this.callEstablished && this.status.get() == STATUS_RUNNING && this.netEngine != null) {
            if (this.netEngine.state.get() == 1) {
                byte[] data = command.getBytes(Charset.forName("UTF-8"));
                Netlib.sendNotify(data, data.length, uid);
            }
        } else {
            Trace.info("RtcEngineImpl", "can not send command");
        }
    }

    /**
     * Posted to the main thread; the handler is checked when the runnable runs, since dispose may
     * have cleared it.
     */
    @Override
    public final void onMuteStatusChange(final long uid, final boolean muted) {
        Trace.info("RtcEngineImpl", "onMuteStatusChange->" + uid + "#" + muted);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onUserMuteAudio(uid, muted);
                }

            }
        });
    }

    /**
     * Reported only in video mode, checked when the runnable runs, and the app receives the
     * negation of closed.
     */
    @Override
    public final void onCameraStatusChange(final long uid, final boolean closed) {
        Trace.info("RtcEngineImpl", "onCameraStatusChange->" + uid + "#" + closed);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    if (RtcEngineImpl.this.rtcConfig.rtcMode == 2) {
                        RtcEngineImpl.this.eventHandler.onUserMuteVideo(uid, !closed);
                    }
                }

            }
        });
    }

    /**
     * Mode 2 is reported as a switch to video and any other mode as a switch to audio.
     */
    @Override
    public final void onRtcModeChange(final long uid, final int mode) {
        Trace.info("RtcEngineImpl", "onRtcModeChange->" + uid + "#" + mode);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    if (mode == 2) {
                        RtcEngineImpl.this.eventHandler.onUserSwitchToVideo(uid);
                    } else {
                        RtcEngineImpl.this.eventHandler.onUserSwitchToAudio(uid);
                    }
                }

            }
        });
    }

    @Override
    public final void onRecordStatusChange(final long uid, final boolean recording) {
        Trace.info("RtcEngineImpl", "onRecordStatusChange->" + uid + "#" + recording);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onUserRecordStatusChange(uid, recording);
                }

            }
        });
    }

    @Override
    public final void onFirstVideoFrameAvailable(final long uid) {
        Trace.info("RtcEngineImpl", "onFirstVideoFrameAvailable->" + uid);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onFirstVideoFrameAvailable(uid);
                }

            }
        });
    }

    @Override
    public final void onVideoDeviceEvent(final long uid, final int event, final String desc) {
        Trace.info("RtcEngineImpl", "onVideoDeviceEvent->" + uid + "#" + event + "#" + desc);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onDeviceEvent(RtcEngineImpl.toVideoDeviceEvent(event), desc);
                }

            }
        });
    }

    /**
     * Asks a one-to-one peer for a key frame, throttled by network quality: with quality 2 at most
     * one request goes out every (2 + 1) * 1000 = 3000 ms. Multi-mode calls never send it, and the
     * request only goes out once the call is established, through sendSyncNotify.
     */
    @Override
    public final void requestRemoteKeyFrame(long uid) {
        if (!this.multiMode && SystemClock.elapsedRealtime() - this.lastKeyFrameTime
                > (this.netQuality + 1) * 1000) {
            this.sendSyncNotify(SessionNotifier.SyncType.REQ_VIDEO_KEY_FRAME, uid);
            Trace.info("RtcEngineImpl", "request remote key frame!");
            this.lastKeyFrameTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Forwarded only when key_video_fps_reported is enabled; otherwise reports are dropped here.
     */
    @Override
    public final void onVideoFpsReported(final long uid, final int fps) {
        if (this.videoFpsReported) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (RtcEngineImpl.this.eventHandler != null) {
                        RtcEngineImpl.this.eventHandler.onVideoFpsReported(uid, fps);
                    }

                }
            });
        }

    }

    @Override
    public final void onFirstFrameRendered(final long uid) {
        Trace.info("RtcEngineImpl", "onFirstFrameRendered->" + uid);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onFirstVideoFrameRendered(uid);
                }

            }
        });
    }

    @Override
    public final void onFrameResolutionChanged(final long uid, final int width, final int height, final int rotation) {
        Trace.info("RtcEngineImpl",
                "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + rotation);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoFrameResolutionChanged(uid, width, height, rotation);
                }

            }
        });
    }

    @Override
    public final void onSnapshot(final long uid, final boolean success, final String file) {
        Trace.info("RtcEngineImpl", "onSnapshot->" + uid + "#" + success);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onTakeSnapshotResult(uid, success, file);
                }

            }
        });
    }

    @Override
    public final void onVideoCapturerStarted(final boolean success) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoCapturerStarted(success);
                }

            }
        });
    }

    @Override
    public final void onVideoCapturerStopped() {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoCapturerStopped();
                }

            }
        });
    }

    /**
     * Runs inline on the caller's thread and returns the app's result, or 0 when no handler is
     * set.
     */
    @Override
    public final int filterVideoFrame(NRtcVideoFrame videoFrame) {
        return this.eventHandler != null ? this.eventHandler.onVideoFrameFilter(videoFrame) : 0;
    }

    /**
     * A peer's key frame request makes the local capture produce one.
     */
    @Override
    public final void onRequestKeyFrame(long uid) {
        Trace.info("RtcEngineImpl", "onRequestKeyFrame->" + uid);
        this.videoEngine.capture.requestKeyFrame();
    }

    /**
     * A recorder warning ends recording and reports it with error code 1.
     */
    @Override
    public final void onRecordWarning(long code) {
        Trace.error("RtcEngineImpl", "onRecordWarning ->" + code);
        this.stopRecorder(1);
    }

    /**
     * Pushes the RateController's current audio, video and RTT thresholds to the native net layer
     * when its state is 1. It also replaces videoQuality with the controller's value, overwriting
     * one set through setParameters. The three flags only choose which ranges are logged.
     */
    @Override
    public final void onBitrateThresholdChanged(boolean video, boolean audio, boolean netVideo) {
        RateRange videoRate = RateController.getInstance().videoRate();
        RateRange audioRate = RateController.getInstance().audioRate();
        int rttMax = RateController.getInstance().rttMaxThreshold();
        int rttMin = RateController.getInstance().rttMinThreshold();
        if (this.netEngine.state.get() == 1) {
            Netlib.setAudioRateAndRttThreshold(audioRate.max, audioRate.min, rttMax, rttMin);
            Netlib.setVideoRateThreshold(videoRate.initial, videoRate.max, videoRate.min);
        }
        this.videoQuality = RateController.getInstance().videoQuality();
        if (this.netEngine.state.get() == 1) {
            Netlib.setVideoQuality(this.videoQuality);
        }
        if (video || netVideo) {
            Trace.info("RtcEngineImpl", "video bitrate -> " + videoRate.toString());
        }

        if (video || audio) {
            Trace.info("RtcEngineImpl", "audio bitrate -> " + audioRate.toString());
        }

    }

    /**
     * Reports the new connection type on the main thread. For any type other than 70 it also asks
     * for a reconnect, one second later for user type 2 and immediately otherwise;
     * updateReconnecting does nothing unless running.
     */
    @Override
    public final void onConnectionTypeChanged(final int netType) {
        Trace.info("RtcEngineImpl", "onConnectionTypeChanged (" + netType + ")");
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onConnectionTypeChanged(netType);
                }

            }
        });
        if (netType != 70) {
            if (this.rtcConfig.userType == 2) {
                this.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        RtcEngineImpl.this.updateReconnecting();
                    }
                }, 1000L);
            } else {
                this.updateReconnecting();
            }
        }

    }

    /**
     * Converted with toAudioDeviceEvent, so unmapped events reach the app as 0.
     */
    @Override
    public final void onAudioDeviceEvent(final int event, final String desc) {
        Trace.info("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" + desc);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onDeviceEvent(RtcEngineImpl.toAudioDeviceEvent(event), desc);
                }

            }
        });
    }

    /**
     * Like filterVideoFrame, runs inline and returns 0 when no handler is set.
     */
    @Override
    public final int filterAudioFrame(NRtcAudioFrame audioFrame) {
        return this.eventHandler != null ? this.eventHandler.onAudioFrameFilter(audioFrame) : 0;
    }

    /**
     * Copies the speaker list into reused arrays, growing them only when count exceeds their
     * length, and replaces id 0 with the local uid. The posted runnable passes the shared arrays
     * along with count, so only the first count entries are current.
     */
    @Override
    public final void onReportSpeaker(final int count, long[] ids, int[] volumes, final int totalVolume) {
        if (this.speakerIds == null || this.speakerVolumes == null
                || this.speakerIds.length < count) {
            this.speakerIds = new long[count];
            this.speakerVolumes = new int[count];
        }

        for (int i = 0; i < count; ++i) {
            long id = ids[i];
            int volume = volumes[i];
            if (id == 0L) {
                id = this.rtcConfig.userId;
            }

            this.speakerIds[i] = id;
            this.speakerVolumes[i] = volume;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onReportSpeaker(count,
                            RtcEngineImpl.this.speakerIds,
                            RtcEngineImpl.this.speakerVolumes,
                            totalVolume);
                }

            }
        });
    }

    /**
     * Converted with toAudioMixingEvent, so events without a mapping reach the app as 0.
     */
    @Override
    public final void onAudioMixingEvent(final int event) {
        Trace.info("RtcEngineImpl", "onAudioMixingEvent->" + event);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onAudioMixingEvent(RtcEngineImpl.toAudioMixingEvent(event));
                }

            }
        });
    }

    /**
     * Maps a protocol version to a channel protocol: 12 gives 1, 13 and above give 2, and anything
     * lower gives 0, so 11 gives 0 and 20 gives 2.
     */
    private static int toProtocolVersion(int version) {
        return version == 12 ? 1 : version >= 13 ? 2 : 0;
    }

    /**
     * The native voice engine learns the new route first; then the app is notified inline, not
     * through the main handler.
     */
    @Override
    public final void onAudioDeviceChanged(int deviceType, Set devices) {
        if (this.voiceEngine != null) {
            VoiceEngineNative nativeEngine = this.voiceEngine.nativeEngine;
            if (nativeEngine.acquire(false)) {
                nativeEngine.notifyAudioRouter(nativeEngine.handle, deviceType);
            }
            nativeEngine.release();
        }

        if (this.eventHandler != null) {
            this.eventHandler.onAudioDeviceChanged(deviceType, devices);
        }

    }
}
