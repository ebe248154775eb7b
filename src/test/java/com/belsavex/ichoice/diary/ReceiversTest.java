/*
 * Checks the app's broadcast receivers: an alarm set through CreateNotificationAt, boot, time-zone
 * and screen-on events, and boot in kiosk mode. Each receiver's effects are read back as started
 * services and activities from Robolectric's queues and as native calls from the trace.
 */
package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private final HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();

    /**
     * Manifest receivers run on the main looper, so it is idled before any check.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertServiceStarted() {
        // Reading removes the intent from the queue, so each call checks the next started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.ACTION_START, started.getAction());
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void alarmFiresAtItsTimeStartsTheServiceAndTellsTheCore() throws Exception {
        // One minute ahead, so the alarm is scheduled but not yet due.
        long at = System.currentTimeMillis() + 60000;
        app.CreateNotificationAt(at);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm must wake the device and fire at exactly the requested time.
        assertEquals(at, alarm.triggerAtTime);
        // Robolectric registers manifest receivers by action only, so one whose filter names a data
        // scheme is resolved through the package manager, as Android delivers it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        String receiver = app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(app, fired);

        assertServiceStarted();
        // The receiver tells the core through OnAlarm, once for the one fired alarm.
        assertEquals(1, trace.calls("AlarmReceiver.OnAlarm()").size());
    }

    @Test
    public void bootAndTimeZoneChangesReachTheCore() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertServiceStarted();
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertServiceStarted();
        // Screen-on is handed straight to the receiver; only two OnSystemEvent calls are expected
        // for the three events, and nothing else starts.
        new SystemEventReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));

        assertEquals("[SystemEventReceiver.OnSystemEvent(0), SystemEventReceiver.OnSystemEvent(1)]",
                trace.calls("SystemEventReceiver.OnSystemEvent").toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootInKioskModeOpensTheMainScreen() {
        trace.answer("isKioskModeActive", true);
        // In kiosk mode, boot must also bring up the main screen.
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(HealthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
