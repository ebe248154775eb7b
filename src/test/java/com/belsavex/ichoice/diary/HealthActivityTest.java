/*
 * Opens the main screen the way Android would, with the bound service created first. It checks
 * through the trace what the activity hands the native core: touches, activation, permission
 * answers and the image picker's errors. The other tests cover the toast, the keep-screen-on flag
 * and the platform details HealthApp reports.
 */
package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalnozo.imagepicker.ImagePicker;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    /**
     * The service must exist before setup so that the activity's bindService connects to it and
     * onServiceConnected runs.
     */
    private static HealthActivity open() {
        Device.createService(HealthService.class);
        return Robolectric.buildActivity(HealthActivity.class).setup().get();
    }

    @Test
    public void mainScreenShowsTheLayoutHandsTheViewThePointerAndStartsAndBindsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        HealthActivity activity = open();

        HealthView view = activity.findViewById(R.id.main);
        // no action bar: no menu key at start, and the view has the whole display the core draws
        assertTrue(trace.calls("LayoutEngineActivity.OnMenu").isEmpty());
        // Matching the display size in both directions shows that no action bar or other
        // decoration takes space from the view.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, view.getHeight());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, view.getWidth());
        // A down event at x 10, y 20 reaches the core with those coordinates unchanged as its last
        // two arguments.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals("LayoutEngineView.Mouse(1, 0, 10, 20)", trace.calls("LayoutEngineView.Mouse").get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.edittext).getVisibility());
        assertEquals("LayoutEngineActivity.OnActivated(1, HealthActivity)", trace.calls("LayoutEngineActivity.OnActivated").get(0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.ACTION_START, started.getAction());
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, trace.calls("Logger.log(\"HealthActivity::HealthServiceConnection::onServiceConnected()").size());
    }

    @Test
    public void permissionRequestsAndAnswersReachTheCoreAndTheImagePicker() {
        HealthActivity activity = open();
        // true means a request was made, with request code 10; once the location permission is
        // granted the method returns false and asks nothing.
        assertTrue(activity.requestBtPermission());
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(activity.requestBtPermission());

        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        activity.onRequestPermissionsResult(10, location, new int[] {PackageManager.PERMISSION_GRANTED});
        // An empty result, as Android delivers when a request is cancelled, must count as refused,
        // so the core sees true then false.
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertEquals("[HealthActivity.onBtPermissionResult(true), HealthActivity.onBtPermissionResult(false)]",
                trace.calls("HealthActivity.onBtPermissionResult").toString());

        // Result code 5202 is routed to the image picker, which reports the denial to listener 9,
        // the id set here.
        ImagePicker.setListener(9);
        activity.onRequestPermissionsResult(5202, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("ImagePicker.onError(9, 3)", trace.calls("ImagePicker.onError").get(0));
    }

    @Test
    public void toastAndKeepScreenOn() {
        HealthActivity activity = open();
        // An empty text shows no toast at all.
        activity.showToast("");
        assertEquals(0, ShadowToast.shownToastCount());
        activity.showToast("Saved");
        // The toast appears only after the main looper runs what showToast posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        activity.setKeepScreenOn();
        // The flag is tested by mask because the window carries other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.clearKeepScreenOn();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void platformInfo() throws Exception {
        HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();
        assertEquals("1.0.1", app.GetBuildVersion());

        // The platform JSON must agree with Build's model, manufacturer and first supported ABI as
        // Robolectric reports them.
        JSONObject info = new JSONObject(app.GetPlatformInfoJSON());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.SUPPORTED_ABIS[0], info.getJSONArray("abis").getString(0));

        ShadowBuild.setModel("Pixel 3");
        // Both values are changed after start, so matching getters show that they read the current
        // values rather than anything cached earlier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("Pixel 3", app.GetDeviceModel());
        assertEquals("9774d56d682e549c", app.GetDeviceID());
    }
}
