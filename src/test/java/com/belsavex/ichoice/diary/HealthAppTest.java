/*
 * Checks what HealthApp does at start: the one initApp call with display size and the app's paths,
 * and a receiver for Bluetooth adapter state changes.
 */
package com.belsavex.ichoice.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import com.dalnozo.logger.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HealthAppTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void startHandsTheCoreDisplayAndPathsAndInitialisesBluetooth() {
        HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();
        ApplicationInfo ai = app.getApplicationInfo();
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;

        // The expected call is built from the same ApplicationInfo and display metrics, so it
        // holds on any configuration.
        assertEquals("HealthApp.initApp(HealthApp, " + w + ", " + h + ", \"" + ai.publicSourceDir + "\", \"" + ai.dataDir
                + "\", \"" + ai.sourceDir + "\", \"" + Utils.getExternalStorageDir(app) + "\")",
                trace.calls("HealthApp.initApp").get(0));
        // BtMan.init listens to the adapter's state changes
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }
}
