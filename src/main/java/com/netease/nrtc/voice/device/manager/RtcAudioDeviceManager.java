package com.netease.nrtc.voice.device.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio among the speakerphone (device 0), a wired headset (1), the earpiece (2) and
 * a Bluetooth headset (3): a Bluetooth headset wins, then a wired headset, else the default
 * device. The call's owner starts it (saving the system audio state, taking audio focus, setting
 * the call mode, starting Bluetooth, the headset receiver and proximity tracking); {@link #stop()}
 * undoes all that. Runs on the main thread.
 */
public class RtcAudioDeviceManager {
    private static final String TAG = "RtcAudioDeviceManager";
    static final int SPEAKER_PHONE = 0;
    static final int WIRED_HEADSET = 1;
    static final int EARPIECE = 2;
    static final int BLUETOOTH = 3;

    public enum State {
        UNINITIALIZED,
        RUNNING
    }

    /** Told the selected device and the available ones whenever either changes. */
    public interface Callback {
        void onAudioDeviceChanged(int deviceType, Set devices);
    }

    /** The audio settings of a call. */
    public static final class Profile {
        public final int audioMode = AudioManager.MODE_IN_COMMUNICATION;
    }

    /** Puts the call mode back when focus returns after another app took it for a while. */
    public static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final RtcAudioDeviceManager manager;

        public AudioFocusListener(RtcAudioDeviceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            Trace.info(TAG, "audio focus change: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN && manager.state == State.RUNNING) {
                manager.audioManager.setMode(manager.profile.audioMode);
            }
        }
    }

    public final Context context;
    public final AudioManager audioManager;
    public final Profile profile = new Profile();
    public final BluetoothManager bluetoothManager;
    public final CallProximityManager proximityManager;
    public State state = State.UNINITIALIZED;
    public Callback callback;
    public int savedAudioMode = AudioManager.MODE_INVALID;
    public boolean savedSpeakerphoneOn;
    public boolean savedMicrophoneMute;
    public boolean hasWiredHeadset;
    public AudioFocusListener audioFocusListener;
    public int userSelectedDevice = -1;
    public int selectedDevice = -1;
    public int defaultDevice = -1;
    public final Set<Integer> availableDevices = new HashSet<>();

    /** HEADSET_PLUG: state 1 plugged, 0 unplugged. */
    public final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            Trace.info(TAG, "wired headset " + (hasWiredHeadset ? "plugged" : "unplugged"));
            updateAudioDeviceState();
        }
    };

    public RtcAudioDeviceManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothManager = new BluetoothManager(this);
        this.proximityManager = new CallProximityManager(this);
    }

    public static String audioModeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return "MODE_INVALID";
        }
    }

    /** The device used when no headset is there: speakerphone (0) or earpiece (2). */
    public void setDefaultAudioDevice(int device) {
        ThreadUtils.checkThread();
        if (device != SPEAKER_PHONE && device != EARPIECE) {
            Trace.error(TAG, "invalid default audio device: " + device);
            return;
        }
        defaultDevice = device;
        updateAudioDeviceState();
    }

    /** Whether the proximity sensor may turn the screen off. */
    public void setProximityEnabled(boolean enabled) {
        proximityManager.setEnabled(enabled);
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /** Picks the device from what is connected; tells the callback of changes. Idle until started. */
    public void updateAudioDeviceState() {
        ThreadUtils.checkThread();
        if (state != State.RUNNING) {
            return;
        }
        BluetoothManager bluetooth = bluetoothManager;
        if (bluetooth.state == BluetoothManager.State.HEADSET_AVAILABLE
                || bluetooth.state == BluetoothManager.State.HEADSET_UNAVAILABLE) {
            bluetooth.updateDevice();
        }
        Set<Integer> devices = new HashSet<>();
        if (bluetooth.state != BluetoothManager.State.UNINITIALIZED
                && bluetooth.state != BluetoothManager.State.HEADSET_UNAVAILABLE) {
            devices.add(BLUETOOTH);
        }
        if (hasWiredHeadset) {
            devices.add(WIRED_HEADSET);
        } else {
            devices.add(SPEAKER_PHONE);
            devices.add(EARPIECE);
        }
        boolean useBluetooth = bluetooth.state == BluetoothManager.State.SCO_CONNECTING
                || bluetooth.state == BluetoothManager.State.SCO_CONNECTED || bluetooth.startScoAudio();
        int device = useBluetooth ? BLUETOOTH : hasWiredHeadset ? WIRED_HEADSET : defaultDevice;
        boolean changed = !devices.equals(availableDevices);
        if (changed) {
            availableDevices.clear();
            availableDevices.addAll(devices);
        }
        if (device != selectedDevice) {
            audioManager.setSpeakerphoneOn(device == SPEAKER_PHONE);
            selectedDevice = device;
            changed = true;
        }
        Trace.info(TAG, "audio devices " + availableDevices + ", selected " + selectedDevice);
        if (changed && callback != null) {
            callback.onAudioDeviceChanged(selectedDevice, new HashSet<>(availableDevices));
        }
    }

    /** Restores the saved audio state and undoes what start registered. */
    public void stop() {
        ThreadUtils.checkThread();
        if (state != State.RUNNING) {
            return;
        }
        Trace.info(TAG, "stop");
        state = State.UNINITIALIZED;
        context.unregisterReceiver(wiredHeadsetReceiver);
        bluetoothManager.stop();
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusListener);
        audioFocusListener = null;
        proximityManager.stopTracking();
        Trace.info(TAG, "restored audio mode " + audioModeToString(savedAudioMode));
    }
}
