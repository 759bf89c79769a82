/*
 * Checks RtcAudioDeviceManager under Robolectric by setting its fields and calling its receivers
 * directly instead of going through a full start. A proximity sensor with maximum range 5 is
 * registered before the manager is built. Every device change reaching the callback is logged as
 * the chosen device followed by the list of available devices. The first test walks wired-headset
 * and Bluetooth broadcasts through device selection and the Bluetooth state machine. The second
 * drives the proximity wake lock and checks that stop puts back the saved audio mode, microphone
 * mute and speakerphone state and unregisters everything.
 */
package com.netease.nrtc.voice.device.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtcAudioDeviceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final List<String> changes = new ArrayList<>();
    private RtcAudioDeviceManager manager;
    private Sensor sensor;

    @Before
    public void setUp() {
        // Registered before the manager is constructed, so its proximity component finds a sensor;
        // the far reading of 5 used later equals this maximum range.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5.0F);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        manager = new RtcAudioDeviceManager(app);
        manager.callback = (device, devices) -> changes.add(device + " " + devices);
    }

    /** The parts of RtcEngineImpl's inlined start a test needs. */
    private void start(int defaultDevice) {
        // Marks the manager running and applies the default device; the callback fires from this
        // update.
        manager.state = RtcAudioDeviceManager.State.RUNNING;
        manager.defaultDevice = defaultDevice;
        manager.updateAudioDeviceState();
    }

    private void headsetPlug(int state) {
        // Calls the receiver directly with the headset state extra, so no broadcast registration
        // is needed.
        manager.wiredHeadsetReceiver.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void bluetooth(String action, String extra, int state) {
        // Each Bluetooth intent carries a device extra along with its state value.
        manager.bluetoothManager.receiver.onReceive(app, new Intent(action).putExtra(extra, state)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
    }

    @Test
    public void headsetsAndSpeakerChooseTheDeviceAndReachTheCallback() {
        // Before start nothing is reported; start(2) then records the first change.
        manager.setDefaultAudioDevice(2);
        assertTrue(changes.isEmpty());
        start(2);
        // Device 0 turns the speakerphone on; plugging a headset leaves only device 1 available
        // and turns the speakerphone off.
        manager.setDefaultAudioDevice(0);
        assertTrue(audio.isSpeakerphoneOn());
        headsetPlug(1);
        assertFalse(audio.isSpeakerphoneOn());
        // Changing the default while the headset is in records nothing; unplugging then falls back
        // to the new default 2, as the expected log shows.
        manager.setDefaultAudioDevice(2);
        headsetPlug(0);
        assertEquals("[2 [0, 2], 0 [0, 2], 1 [1], 2 [0, 2]]", changes.toString());

        changes.clear();
        BluetoothManager bt = manager.bluetoothManager;
        // Forced so the connection broadcast starts from a known state.
        bt.state = BluetoothManager.State.HEADSET_UNAVAILABLE;
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
                BluetoothProfile.STATE_CONNECTED);
        assertSame(BluetoothManager.State.SCO_CONNECTING, bt.state);
        bluetooth(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE,
                AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // Once SCO is connected, device 3 is chosen and added to the list.
        assertSame(BluetoothManager.State.SCO_CONNECTED, bt.state);
        // A dropped SCO link is tried once more, then the headset is left unused.
        bluetooth(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE,
                AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertSame(BluetoothManager.State.SCO_CONNECTING, bt.state);
        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
                BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        // An audio disconnect during the retry gives up on SCO, choosing device 2 while 3 stays
        // listed until the headset disconnects.
        assertSame(BluetoothManager.State.HEADSET_AVAILABLE, bt.state);
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
                BluetoothProfile.STATE_DISCONNECTED);
        assertSame(BluetoothManager.State.HEADSET_UNAVAILABLE, bt.state);
        assertEquals("[3 [0, 2, 3], 2 [0, 2, 3], 2 [0, 2]]", changes.toString());
    }

    @Test
    public void proximityDrivesTheScreenAndStopRestoresTheSavedState() {
        // Reproduces by hand what start saves and changes: the original mode and a muted
        // microphone are saved, then mode and mute are switched and the receivers and sensor
        // listener installed, so stop has something to restore.
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setMicrophoneMute(true);
        manager.savedAudioMode = audio.getMode();
        manager.savedMicrophoneMute = audio.isMicrophoneMute();
        manager.savedSpeakerphoneOn = audio.isSpeakerphoneOn();
        manager.audioFocusListener = new RtcAudioDeviceManager.AudioFocusListener(manager);
        audio.setMode(manager.profile.audioMode);
        manager.setMicrophoneMute(false);
        app.registerReceiver(manager.wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        CallProximityManager proximity = manager.proximityManager;
        proximity.tracking = true;
        // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
        proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, 3);
        proximity.sensorRegistered = true;
        start(0);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Enabling proximity takes the wake lock at once; a far reading (5, the maximum range)
        // releases it and a near reading (0) takes it again.
        manager.setProximityEnabled(true);
        assertTrue(lock.isHeld());
        shadowOf(proximity.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5}).build());
        assertFalse(lock.isHeld());
        shadowOf(proximity.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0}).build());
        assertTrue(lock.isHeld());
        // Once disabled, near readings no longer take the lock.
        manager.setProximityEnabled(false);
        assertFalse(lock.isHeld());
        shadowOf(proximity.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0}).build());
        assertFalse(lock.isHeld());
        // Re-enabled just before stop, so stop itself must release the lock.
        manager.setProximityEnabled(true);

        assertTrue(audio.isSpeakerphoneOn());
        // Stop restores the saved mode, mute and speakerphone values, abandons audio focus,
        // unregisters the headset receiver and sensor listener and releases the lock.
        manager.stop();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        assertSame(RtcAudioDeviceManager.State.UNINITIALIZED, manager.state);
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() instanceof RtcAudioDeviceManager.AudioFocusListener);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        assertFalse(shadowOf(proximity.sensorManager).hasListener(proximity));
        assertFalse(lock.isHeld());
        // A second stop on an uninitialized manager must not throw.
        manager.stop();
    }
}
