/*
 * Runs HealthService against the real wall clock and Robolectric's sensor and notification
 * shadows. The tick timer is counted across sleeps, foreground changes are driven through BtMan's
 * broadcast, and step sensors are fed events whose packets the native side receives. Each test
 * ends by destroying its services or unregistering its sensors, so no timer or listener outlives
 * it.
 */
package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.dalnozo.bluetooth.BtMan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HealthServiceTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The ticks follow real time, so the test sleeps first and then idles the main looper to run
     * whatever was posted meanwhile.
     */
    private void waitAndIdle(long nMillis) throws InterruptedException {
        Thread.sleep(nMillis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startTicksEveryFiveSecondsThePausedScreenSlowsThemAndStopEndsThem() throws Exception {
        // Bluetooth work keeps the ticks fast; drop what other tests in this JVM left registered.
        ReflectionHelpers.<Set<?>>getStaticField(BtMan.class, "m_activities").clear();
        HealthService bound = Device.createService(HealthService.class);
        ActivityController<HealthActivity> screen = Robolectric.buildActivity(HealthActivity.class).setup();
        // The activity's ACTION_START is handed to the bound instance, starting its 5 s tick.
        Device.deliverStartedIntents(bound);
        // 5800 ms leaves room for exactly one 5 s tick.
        waitAndIdle(5800);
        assertEquals(1, trace.calls("HealthService.onHealthServiceTick()").size());

        // While the bound service waits 60 s after the pause, a second one is started and stopped.
        screen.pause();
        // A second instance started and then stopped must add no ticks of its own.
        HealthService stopped = Robolectric.buildService(HealthService.class).create().get();
        stopped.onStartCommand(new Intent(HealthService.ACTION_START), 0, 1);
        stopped.onStartCommand(new Intent(HealthService.ACTION_STOP), 0, 2);
        // After the pause the bound service waits a minute before ticking, so the count stays at
        // 1.
        waitAndIdle(5800);
        assertEquals(1, trace.calls("HealthService.onHealthServiceTick()").size());
        // Destroying both stops their timers before other tests in this JVM run.
        bound.onDestroy();
        stopped.onDestroy();
    }

    @Test
    public void foregroundBroadcastsShowAndRemoveTheNotificationAndBatteryRequestOpens() {
        // With this answer, creating the service opens the system screen asking to ignore battery
        // optimisation for this package.
        trace.answer("shouldIgnoreBatteryOptimization", true);
        HealthService service = Device.createService(HealthService.class);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // The event reaches the service through the main looper, hence the idle before each check.
        BtMan.SendForegroundActivityEvent(true);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Health Diary: Click to open", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT));

        BtMan.SendForegroundActivityEvent(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());

        // A destroyed service no longer listens.
        service.onDestroy();
        BtMan.SendForegroundActivityEvent(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stepSensorsSendPacketsUntilUnregistered() throws Exception {
        HealthService.m_SensorManager = null; // a static that outlives each test's application
        HealthService service = Device.createService(HealthService.class);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(counter);

        // The name "Pedometer" registers no listener with the SensorManager.
        service.RegisterSensor("Pedometer");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        service.RegisterSensor("AndroidAccelerometerStepCounter");
        service.RegisterSensor("AndroidStepCounter");
        float[] samples = {4, 5, 5, 5, -5};
        for (float z : samples) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, z}).setTimestamp(5_000_000_000L).build());
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[] {1234}).setTimestamp(6_000_000_000L).build());

        // Each packet is 14 bytes, 28 hex digits. 1388 and 1770 are 5000 and 6000, the event
        // timestamps in milliseconds, and 4D2 is the counter's 1234; in the same place the
        // accelerometer packet holds 1 for the step found in the samples.
        assertEquals("[HealthService.onSensorData(0041000000010000000000001388, 14), "
                + "HealthService.onSensorData(0050000004D20000000000001770, 14)]",
                trace.await("HealthService.onSensorData", 2).toString());

        service.UnregisterSensor("AndroidAccelerometerStepCounter");
        service.UnregisterSensor("AndroidStepCounter");
        // Unregistering both names must leave the SensorManager with no listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
