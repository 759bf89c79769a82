/*
 * Drives the screen from the proximity sensor during a call. Two things gate it: the owning
 * manager's RUNNING state and this class's enabled flag. While the call runs, setEnabled arms or
 * disarms the wake-lock controller at once. After that, each sensor event that arrives while
 * tracking and enabled turns the controller on for near and off for far. The flags
 * sensorRegistered and screenControllerEnabled let stopTracking unregister the sensor and release
 * the controller only when needed, and stopTracking always drops the display listener.
 */
package com.netease.nrtc.voice.device.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.view.Display;

import com.netease.nrtc.base.Trace;

/**
 * Turns the screen off while the phone is held to the ear: while tracking and enabled, the
 * proximity sensor's near turns the screen controller on and far turns it off.
 */
public class CallProximityManager implements SensorEventListener {
    private static final String TAG = "CallProximityManager";

    /**
     * Holds a proximity screen-off wake lock while enabled: the system then keeps the screen off
     * while something is near.
     */
    public static final class ScreenController {
        private final PowerManager.WakeLock wakeLock;

        ScreenController(Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "nrtc:proximity");
        }

        public void setEnabled(boolean enabled) {
            // Acquire only when not held and release only when held. Repeated calls with the same
            // value do nothing, so the reference-counted lock never needs more than one release,
            // and setEnabled never releases an unheld lock, which would throw.
            if (enabled && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!enabled && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /** Logs the default display turning on and off during the call. */
    public static class DisplayListener implements DisplayManager.DisplayListener {
        public final DisplayManager displayManager;

        DisplayListener(DisplayManager displayManager) {
            this.displayManager = displayManager;
        }

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Other displays are ignored; only the default display's state is logged.
            if (displayId == Display.DEFAULT_DISPLAY) {
                Trace.debug(TAG, "display state: " + displayManager.getDisplay(displayId).getState());
            }
        }
    }

    private final RtcAudioDeviceManager deviceManager;
    public final SensorManager sensorManager;
    public final Sensor proximitySensor;
    public final ScreenController screenController;
    public final DisplayListener displayListener;
    /**
     * These three flags follow the sensor registration, the tracking switch and the wake lock, so
     * stopTracking can tell what to undo.
     */
    public boolean sensorRegistered;
    public boolean tracking;
    public boolean screenControllerEnabled;
    /**
     * Set only through setEnabled; onSensorChanged ignores every event while it is false.
     */
    private boolean enabled;

    CallProximityManager(RtcAudioDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        Context context = deviceManager.context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        screenController = new ScreenController(context);
        displayListener = new DisplayListener((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
    }

    /** Off, the screen stays on; on during a call, the controller is armed again. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Outside a running call only the flag is stored. During one, the controller switches at
        // once, so enabling arms the lock before any near reading and disabling lets the screen
        // come back.
        if (deviceManager.state == RtcAudioDeviceManager.State.RUNNING && screenControllerEnabled != enabled) {
            screenController.setEnabled(enabled);
            screenControllerEnabled = enabled;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!tracking || !enabled) {
            return;
        }
        // Near means a reading under the sensor's maximum range: with a 5 cm range, 0 is near and
        // 5 is far.
        boolean near = event.values[0] < proximitySensor.getMaximumRange();
        Trace.debug(TAG, near ? "near" : "far");
        screenController.setEnabled(near);
        screenControllerEnabled = near;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void stopTracking() {
        Trace.info(TAG, "stop tracking");
        if (sensorRegistered) {
            sensorManager.unregisterListener(this, proximitySensor);
            sensorRegistered = false;
        }
        tracking = false;
        // Releases the lock only if it is on, so the screen is not left off after the call.
        if (screenControllerEnabled) {
            screenController.setEnabled(false);
            screenControllerEnabled = false;
        }
        displayListener.displayManager.unregisterDisplayListener(displayListener);
    }
}
