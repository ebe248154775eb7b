/*
 * Checks the push-message and token-refresh paths end to end. deliver resolves an intent through
 * the manifest to its service, builds it with that intent and gives it one start command, and the
 * native calls are read back from the trace. The last two tests open the main screen instead and
 * check the Play Services dialog and that no registration service was queued. setUp resets the
 * app's pending push notification so each test starts with none shown.
 */
package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Service;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        HealthApp.clearPendingGCMNotification();
    }

    /** Delivers the intent to the service that the manifest names for its action. */
    private void deliver(Intent intent) {
        intent.setPackage(app.getPackageName());
        // resolveService needs the package set on the intent; with no matching manifest entry it
        // returns null and the test fails here.
        String serviceName = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        try {
            Robolectric.buildService(Class.forName(serviceName).asSubclass(Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent push(String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("message", message)
                .putExtra("protocol", "https://").putExtra("host", "diary.example").putExtra("port", "8443")
                .putExtra("tag", "tag").putExtra("observer", "observer");
    }

    @Test
    public void pushMessageReachesTheCoreAndShowsANotificationThenAnInbox() {
        // Without this answer the core refuses the message, which the second test relies on.
        trace.answer("onGCMMessageReceived", true);
        deliver(push("first"));

        assertEquals("GcmListenerService.onGCMMessageReceived(\"tag\", \"https://diary.example:8443\", \"observer\")",
                trace.calls("GcmListenerService.onGCMMessageReceived").get(0));
        Notification shown = shadowOf(notifications).getNotification(GcmListenerService.NOTIFICATION_ID);
        assertEquals("first", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second message while the first is still pending replaces the single notification with
        // a summary counting both.
        deliver(push("second"));
        shown = shadowOf(notifications).getNotification(GcmListenerService.NOTIFICATION_ID);
        assertEquals("2 new notifications", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
    }

    @Test
    public void pushMessageTheCoreRefusesShowsNothing() {
        deliver(push("first"));

        assertEquals(1, trace.calls("GcmListenerService.onGCMMessageReceived").size());
        assertNull(shadowOf(notifications).getNotification(GcmListenerService.NOTIFICATION_ID));
    }

    @Test
    public void tokenRefreshStartsRegistrationWhichHandsTheCoreTheSameTokenTwice() {
        // The token-refresh service queues the registration service, which is then built and run
        // by hand below.
        deliver(new Intent("com.google.android.gms.iid.InstanceID"));
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        GcmRegistrationIntentService service = Robolectric.buildService(GcmRegistrationIntentService.class, registration).create().get();
        // Handling the same intent twice must hand the core an identical token, 36 characters of
        // hex digits and hyphens.
        service.onHandleIntent(registration);
        service.onHandleIntent(registration);

        List<String> tokens = trace.calls("GcmRegistrationIntentService.onGCMTokenReceived");
        assertEquals(2, tokens.size());
        assertTrue(tokens.get(0).matches("GcmRegistrationIntentService.onGCMTokenReceived\\(\"[-0-9a-f]{36}\"\\)"));
        assertEquals(tokens.get(0), tokens.get(1));
    }

    private boolean registrationStarted() {
        // Reads and discards queued intents until it finds the registration service or the queue
        // is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(GcmRegistrationIntentService.class.getName()))
                return true;
        }
        return false;
    }

    @Test
    public void mainScreenShowsPlayServicesDialogAndStartsNoRegistration() {
        // The service is created first so the activity's bind reaches it.
        Device.createService(HealthService.class);
        Robolectric.buildActivity(HealthActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(!registrationStarted());
    }

    @Test
    public void disabledPlayServicesCheckShowsNoDialog() {
        // With the check disabled no dialog appears, and registration still does not start.
        trace.answer("isDisabledGooglePlayServicesCheck", true);
        Device.createService(HealthService.class);
        Robolectric.buildActivity(HealthActivity.class).setup();

        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(!registrationStarted());
    }
}
