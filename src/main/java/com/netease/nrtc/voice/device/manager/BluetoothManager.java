/*
 * Tracks a Bluetooth headset and its SCO audio link through a small state machine held in state.
 * Three sources drive it: the profile proxy listener, the broadcast receiver, and the package
 * methods the device manager calls. Each state change tells the device manager to choose its
 * device again. While state is UNINITIALIZED, both listeners ignore events and stop does nothing.
 */
package com.netease.nrtc.voice.device.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.netease.nrtc.base.Trace;

import java.util.List;

/**
 * Follows a Bluetooth headset for the device manager: the headset profile proxy and its
 * connection, and the SCO audio link the call uses. Each change makes the device manager pick
 * its device again.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    /**
     * After two SCO starts without a new headset connection, startScoAudio refuses until the
     * headset connects again.
     */
    private static final int MAX_SCO_CONNECTION_ATTEMPTS = 2;

    public enum State {
        UNINITIALIZED,
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_CONNECTING,
        SCO_CONNECTED
    }

    public final Context context;
    public final AudioManager audioManager;
    private final RtcAudioDeviceManager deviceManager;
    /**
     * Not synchronized; it is written from listener callbacks, the receiver and the package
     * methods.
     */
    public State state = State.UNINITIALIZED;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothHeadset bluetoothHeadset;
    public BluetoothDevice bluetoothDevice;
    /** SCO starts since the headset connected; after two the headset is left unused. */
    public int scoConnectionAttempts;

    public final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            Trace.debug(TAG, "headset proxy connected");
            bluetoothHeadset = (BluetoothHeadset) proxy;
            // The proxy is stored even while uninitialized, but the device manager is notified
            // only after initialization.
            if (state != State.UNINITIALIZED) {
                deviceManager.updateAudioDeviceState();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || state == State.UNINITIALIZED) {
                return;
            }
            Trace.debug(TAG, "headset proxy disconnected");
            // SCO is stopped while the audio manager is still in use, before the headset
            // references are dropped.
            stopScoAudio();
            bluetoothHeadset = null;
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
            deviceManager.updateAudioDeviceState();
        }
    };

    /** Headset connection, headset audio and SCO audio state changes. */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == State.UNINITIALIZED) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int connection = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Trace.debug(TAG, "headset " + stateToString(connection));
                if (connection == BluetoothProfile.STATE_CONNECTED) {
                    bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A new connection resets the counter, so SCO gets two fresh attempts.
                    scoConnectionAttempts = 0;
                    state = State.HEADSET_AVAILABLE;
                } else if (connection == BluetoothProfile.STATE_DISCONNECTED) {
                    stopScoAudio();
                    bluetoothDevice = null;
                    state = State.HEADSET_UNAVAILABLE;
                } else {
                    // Connecting and disconnecting are intermediate states, so they return without
                    // notifying.
                    return;
                }
            } else {
                // This branch handles both headset audio changes and audio manager SCO changes,
                // which use different extras and constants depending on the action.
                boolean headsetAudio = BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action);
                int audio = headsetAudio
                        ? intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                        : intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                Trace.debug(TAG, action + ": " + audio);
                // Connected moves straight to SCO_CONNECTED, whatever the previous state was.
                if (audio == (headsetAudio ? BluetoothHeadset.STATE_AUDIO_CONNECTED : AudioManager.SCO_AUDIO_STATE_CONNECTED)) {
                    state = State.SCO_CONNECTED;
                } else if (audio == (headsetAudio ? BluetoothHeadset.STATE_AUDIO_DISCONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                        && (state == State.SCO_CONNECTING || state == State.SCO_CONNECTED)) {
                    // A disconnect counts only while connecting or connected; the manager then
                    // falls back to available if a device is still known.
                    state = bluetoothDevice != null ? State.HEADSET_AVAILABLE : State.HEADSET_UNAVAILABLE;
                } else {
                    return;
                }
            }
            // Reached only on paths that changed state, because every other path returned early.
            deviceManager.updateAudioDeviceState();
        }
    };

    BluetoothManager(RtcAudioDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        this.context = deviceManager.context;
        // Shares the device manager's context and audio manager instead of looking them up again.
        this.audioManager = deviceManager.audioManager;
    }

    public static void logBluetoothAdapterInfo(BluetoothAdapter adapter) {
        Trace.debug(TAG, "BluetoothAdapter: enabled=" + adapter.isEnabled() + ", state=" + adapter.getState()
                + ", name=" + adapter.getName() + ", address=" + adapter.getAddress());
    }

    /** A BluetoothProfile connection state by name. */
    public static String stateToString(int state) {
        // Unknown values map to "INVALID" rather than throwing.
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "INVALID";
        }
    }

    /** Takes the headset from the profile proxy's connected devices, where there is a proxy. */
    void updateDevice() {
        if (bluetoothHeadset == null) {
            return;
        }
        List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
        // An empty device list clears the device, even from SCO states.
        if (devices.isEmpty()) {
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
        } else if (state == State.HEADSET_UNAVAILABLE) {
            bluetoothDevice = devices.get(0);
            scoConnectionAttempts = 0;
            state = State.HEADSET_AVAILABLE;
        }
    }

    /** Starts the SCO link to an available headset; false when there is none or it kept failing. */
    boolean startScoAudio() {
        // Refuses unless the headset is available and fewer than two attempts have been made.
        if (state != State.HEADSET_AVAILABLE || scoConnectionAttempts >= MAX_SCO_CONNECTION_ATTEMPTS) {
            return false;
        }
        Trace.debug(TAG, "start SCO audio, attempt " + (scoConnectionAttempts + 1));
        // The attempt is counted before SCO starts, so attempts that fail still use up the limit.
        scoConnectionAttempts++;
        state = State.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        return true;
    }

    void stopScoAudio() {
        // Does nothing unless SCO is connecting or connected.
        if (state != State.SCO_CONNECTING && state != State.SCO_CONNECTED) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Returns to available even if the device is gone, so callers such as the disconnect path
        // set the final state afterwards.
        state = State.HEADSET_AVAILABLE;
    }

    /** Undoes start: receiver, SCO, profile proxy. */
    void stop() {
        // A second stop returns at once, because the first one leaves state UNINITIALIZED.
        if (state == State.UNINITIALIZED) {
            return;
        }
        // The receiver is unregistered first, so no broadcast changes state during teardown.
        context.unregisterReceiver(receiver);
        stopScoAudio();
        if (bluetoothHeadset != null) {
            // Needs bluetoothAdapter to be non-null whenever a proxy is held.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
        }
        bluetoothDevice = null;
        bluetoothAdapter = null;
        state = State.UNINITIALIZED;
    }
}
