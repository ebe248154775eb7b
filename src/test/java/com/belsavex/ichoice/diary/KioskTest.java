/*
 * Runs the main screen, the screen-off receiver and the service's watchdog with the core answering
 * that kiosk mode is on. The tests check the window flags, swallowed volume keys and closed system
 * dialogs. They also check the wake lock taken when the screen goes off, and that a backgrounded
 * app is brought to the front again.
 */
package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private static final int KIOSK_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Rule
    public NativeTrace trace = new NativeTrace();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        trace.answer("isKioskModeActive", true);
    }

    @Test
    public void mainScreenSwallowsVolumeKeysClosesDialogsAndFollowsTheMode() {
        Device.createService(HealthService.class);
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        // Masking with the four flags checks that all of them are set whatever else the window
        // has.
        assertEquals(KIOSK_FLAGS, activity.getWindow().getAttributes().flags & KIOSK_FLAGS);

        // true means the activity consumed the volume key, so the system never sees it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Losing window focus must broadcast ACTION_CLOSE_SYSTEM_DIALOGS, the first broadcast this
        // test sees.
        activity.onWindowFocusChanged(false);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());

        trace.answer("isKioskModeActive", false);
        // onKioskModeChanged reads the mode again and, now that it is off, clears all four flags.
        activity.onKioskModeChanged();
        assertEquals(0, activity.getWindow().getAttributes().flags & KIOSK_FLAGS);
    }

    @Test
    public void screenOffWakesTheDevice() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("wakeup", shadowOf(wakeLock).getTag());
        // The wake lock was acquired exactly once and is no longer held when the test looks.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void watchdogBringsTheAppBackWhenItIsNotInFront() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1,
                new String[] {app.getPackageName()});
        // Background importance is what makes the app count as not in front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        HealthService service = Robolectric.buildService(HealthService.class).create().get();
        service.onStartCommand(new Intent(HealthService.ACTION_START), 0, 1);
        Intent restored = null;
        // The watchdog runs on another thread, so the test polls for up to 2 s: 200 tries of 10
        // ms.
        for (int i = 0; i < 200 && restored == null; i++) {
            Thread.sleep(10);
            restored = shadowOf(app).getNextStartedActivity();
        }
        // The service is destroyed before the assertions so its watchdog stops even when they
        // fail.
        service.onDestroy();

        assertEquals(HealthActivity.class.getName(), restored.getComponent().getClassName());
        assertTrue((restored.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
