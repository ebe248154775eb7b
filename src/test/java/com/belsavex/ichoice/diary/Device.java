/*
 * Holds static helpers only. createService must run before an activity binds, so that the bind
 * reaches the returned instance. deliverStartedIntents is called after that activity has started
 * the service.
 */
package com.belsavex.ichoice.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the part of Android that Robolectric leaves to the test: services. Robolectric records
 * startService and answers bindService with no binder; here the service is created as Android
 * creates it, bindService gets its binder, and started intents reach its onStartCommand.
 */
public final class Device {
    private Device() {
    }

    public static <T extends Service> T createService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        // onBind runs once, here, with a fresh intent; every later bindService for this component
        // gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(new Intent(app, serviceClass)));
        return controller.get();
    }

    /** Hands each intent started so far to the service, which must be the one it names. */
    public static void deliverStartedIntents(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        // Each intent is removed from the queue as it is read, so intents for other services are
        // dropped, and every delivery uses startId 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getClass().getName()))
                service.onStartCommand(intent, 0, 1);
        }
    }
}
