/*
 * Asserts nothing; it only runs the app. Order matters: the service exists before the launcher
 * activity binds, and the started intents are delivered after setup. The activity is torn down
 * only after back has been handled.
 */
package com.belsavex.ichoice.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): runs the app in its host, Robolectric, the way Android starts it. The
 * application comes from the manifest, the launcher activity from the package's launch intent; then
 * a few seconds of looper time pass, so the 15 ms screen timer and the service's 5 s tick run, and
 * back is pressed. The native stand-in's trace goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent rather than being named here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        HealthService service = Device.createService(HealthService.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Device.deliverStartedIntents(service);

        // health.seconds sets the run time; Long.getLong gives 6 when the property is unset or not
        // a number, so the run lasts 6000 ms by default.
        long end = System.currentTimeMillis() + Long.getLong("health.seconds", 6) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping 15 ms between idles lets real time pass, which the wall-clock timers need
            // in order to fire.
            Thread.sleep(15);
        }
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
