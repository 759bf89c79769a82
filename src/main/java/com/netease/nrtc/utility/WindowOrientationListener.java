package com.netease.nrtc.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Turns accelerometer readings into the rotation index the device is held in (the Surface
 * ROTATION_* values): 0 upright, 1 turned 90 degrees counter-clockwise (top to the left), 2
 * upside down, 3 turned 90 degrees clockwise. The owner registers sensorListener for sensor with
 * sensorManager at rate on handler while it wants updates (under lock, keeping enabled), and
 * onOrientationChanged is called on the handler's thread whenever the index changes.
 */
public abstract class WindowOrientationListener {
    /** Readings are ignored while the screen is tilted further than this from vertical (lying flat). */
    private static final double MAX_TILT = 75;
    /** Degrees the device must turn past a 45 degree boundary before the index changes. */
    private static final double HYSTERESIS = 15;

    public final Object lock = new Object();
    public final SensorManager sensorManager;
    /** The accelerometer; null when the device has none. */
    public final Sensor sensor;
    public final SensorListener sensorListener = new SensorListener();
    public final int rate = SensorManager.SENSOR_DELAY_UI;
    public final Handler handler;
    public boolean enabled;

    public WindowOrientationListener(Context context, Handler handler) {
        this.handler = handler;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public abstract void onOrientationChanged(int rotationIndex);

    public final class SensorListener implements SensorEventListener {
        private int rotation = -1;

        /** Forgets the last index, so the next reading is reported. */
        public void reset() {
            rotation = -1;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Gravity seen from the device: x to its right, y to its top, z out of the screen.
            double x = event.values[0];
            double y = event.values[1];
            double z = event.values[2];
            double magnitude = Math.sqrt(x * x + y * y + z * z);
            if (magnitude == 0 || Math.abs(Math.toDegrees(Math.asin(z / magnitude))) > MAX_TILT) {
                return;
            }
            // 0 when the top points up, 90 when the right side does (turned counter-clockwise).
            double angle = (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
            int index = (int) Math.round(angle / 90) % 4;
            double distance = Math.abs(angle - index * 90);
            if (rotation >= 0 && index != rotation && Math.min(distance, 360 - distance) > 45 - HYSTERESIS) {
                return;
            }
            if (index != rotation) {
                rotation = index;
                onOrientationChanged(index);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
