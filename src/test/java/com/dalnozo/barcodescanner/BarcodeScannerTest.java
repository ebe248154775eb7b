/*
 * A single Robolectric test follows a QR scan from BarcodeScanner.startScan, through the scan
 * intent it starts for a result, and back to native listener 8. A HealthActivity is set up first
 * because the scan is launched from it, and answers are then delivered by calling its
 * onActivityResult directly. The test covers one success and three kinds of failure, each reported
 * with its own error code.
 */
package com.dalnozo.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belsavex.ichoice.diary.Device;
import com.belsavex.ichoice.diary.HealthActivity;
import com.belsavex.ichoice.diary.HealthService;
import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    /**
     * The action of the external scanner app's scan intent, which startScan fires.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void qrScanAsksTheScannerAppAndItsAnswersReachTheCore() {
        Device.createService(HealthService.class);
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        BarcodeScanner.setListener(8);
        BarcodeScanner.startScan(BarcodeScanner.BCK_QR);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The QR kind asks the scanner for QR_CODE_MODE through the SCAN_MODE extra.
        assertEquals(SCAN + " QR_CODE_MODE", scan.intent.getAction() + " " + scan.intent.getStringExtra("SCAN_MODE"));

        // A successful answer carries the scanned text and its format, and these are passed on
        // unchanged as onResult.
        activity.onActivityResult(scan.requestCode, Activity.RESULT_OK,
                new Intent(SCAN).putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // A cancelled scan gives error 1, and an OK answer without the result extras gives error
        // 3.
        activity.onActivityResult(scan.requestCode, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent());
        // From here on, starting an intent that no activity handles fails as it would on a device
        // without the scanner app, so startScan returns false and reports error 2.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(BarcodeScanner.startScan(BarcodeScanner.BCK_QR));

        assertEquals("[BarcodeScanner.onResult(8, \"4006381333931\", \"EAN_13\")]", trace.calls("BarcodeScanner.onResult").toString());
        assertEquals("[BarcodeScanner.onError(8, 1), BarcodeScanner.onError(8, 3), BarcodeScanner.onError(8, 2)]",
                trace.calls("BarcodeScanner.onError").toString());
    }
}
