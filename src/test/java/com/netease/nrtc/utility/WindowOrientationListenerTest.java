/*
 * Feeds accelerometer readings straight to the listener's sensor listener and checks which
 * rotation indexes the overriding onOrientationChanged receives. The test registers the listener
 * itself, using the listener's own sensor, rate and handler, so readings go through the same path
 * the listener would set up. A second reset at the end shows that reset forgets the last reported
 * index.
 */
package com.netease.nrtc.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindowOrientationListenerTest {
    @Test
    public void accelerometerReadingsBecomeRotationIndexes() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        List<Integer> rotations = new ArrayList<>();
        // The anonymous subclass records every rotation index reported, so the list shows exactly
        // which readings produced a change.
        WindowOrientationListener listener = new WindowOrientationListener(app, new Handler(Looper.getMainLooper())) {
            @Override
            public void onOrientationChanged(int rotationIndex) {
                rotations.add(rotationIndex);
            }
        };
        // The listener is reset before registering so the first upright reading is reported.
        listener.sensorListener.reset();
        listener.sensorManager.registerListener(listener.sensorListener, listener.sensor, listener.rate,
                listener.handler);

        // Readings are given in multiples of Earth's gravity, so a full-strength tilt has the
        // magnitude of a real device at rest.
        float g = SensorManager.GRAVITY_EARTH;
        float[][] readings = {
                {0, g, 0},        // upright: 0
                {0, g, 1},        // still upright: nothing
                {g, 0, 0},        // top to the left: 1
                {0, -g, 0},       // upside down: 2
                {-g, 0, 0},       // top to the right: 3
                {0, 0.5f, g},     // lying flat: nothing
                {-0.62f * g, 0.78f * g, 0}, // 38 degrees short of upright: not past 45 - 15, nothing
                {-g, 0, 0},       // still 3: nothing
                {-0.3f * g, 0.95f * g, 0}, // 18 degrees short of upright: 0
        };
        for (float[] values : readings) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        // Only five of the nine readings produce a report; the others leave the index unchanged.
        assertEquals(Arrays.asList(0, 1, 2, 3, 0), rotations);

        // After reset, the upright reading is reported again even though 0 was the last index
        // sent.
        listener.sensorListener.reset();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[0]).build());
        assertEquals(Arrays.asList(0, 1, 2, 3, 0, 0), rotations);
    }
}
