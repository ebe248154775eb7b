/*
 * A single Robolectric test adds a shadow accelerometer, starts GSensor and sends it one event. It
 * then checks that the core gets the three axes in thousandths of g with the time in milliseconds,
 * and that Stop unregisters the listener.
 */
package com.dalnozo.gsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GSensorTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void readingsGoToTheCoreInThousandthsOfGUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        GSensor.Start(app);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.80665f, 0, -9.80665f}).setTimestamp(7_000_000_000L).build());
        assertEquals("[GSensor.onGSensorData(1000, 0, -1000, 7000)]", trace.calls("GSensor.onGSensorData").toString());

        GSensor.Stop();
        // Stop leaves no listener registered with the sensor manager.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
