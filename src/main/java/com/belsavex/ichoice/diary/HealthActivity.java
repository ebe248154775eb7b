/*
 * Hosts the layout engine view, wired to a native callback, and keeps HealthService started and
 * bound while it lives. The bound service's tick interval is switched to the active rate on
 * resume, and on pause to the suspended rate unless Bluetooth activity is ongoing. When NFC is
 * permitted, present and enabled at creation, foreground dispatch runs between resume and pause,
 * and tag intents are rebroadcast for the NFC manager. It also checks Play Services before
 * starting GCM registration, forwards results to the barcode scanner, image picker and native
 * Bluetooth handler, and applies kiosk-mode rules to keys, dialogs and screen flags.
 */
package com.belsavex.ichoice.diary;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norvolin.layoutengine.LayoutEngineActivity;
import com.norvolin.layoutengine.LayoutEngineView;
import com.dalnozo.barcodescanner.BarcodeScanner;
import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.imagepicker.ImagePicker;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.SpbExceptionHandler;
import com.dalnozo.nfc.NFCManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HealthActivity extends LayoutEngineActivity {

    /**
     * showToast posts this through runOnUiThread, so the toast is always created on the UI thread
     * whatever thread calls showToast.
     */
    class ToastShower implements Runnable {
        final String m_strText;

        public ToastShower(String strText) {
            m_strText = strText;
        }

        @Override
        public void run() {
            Toast.makeText(HealthActivity.this, m_strText, Toast.LENGTH_LONG).show();
        }
    }

    private static native long GetNativeCallback();
    private static native boolean IsScreenRotationEnabled();
    private static native boolean isDisabledGooglePlayServicesCheck();
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Pending intent, filters and tech lists for NFC foreground dispatch. They are set only in
     * onCreate when NFC is usable, and m_bIsNFCon guards every use of them.
     */
    PendingIntent m_PendingIntent;
    private IntentFilter [] m_Filters;
    private String [][] m_TechLists;

    private boolean m_bIsNFCon = false;

    /**
     * Timers are slowed on pause only while BtMan reports no activity, so an ongoing Bluetooth
     * exchange keeps the service at the active rate.
     */
    @Override
    protected boolean isPauseTimersOnDeactivate() {
        return !BtMan.isAnyActivity();
    }

    /**
     * Asks the package manager whether this package holds the given permission; onCreate uses it
     * to check NFC before touching the adapter.
     */
    private boolean CheckPermission(String sPermission) {
        PackageManager pm = getApplicationContext().getPackageManager();
        int nPermission = pm.checkPermission(sPermission, getApplicationContext().getPackageName());
        return (nPermission == PackageManager.PERMISSION_GRANTED);
    }

    private HealthService mHealthService;
    /**
     * This connection sets mHealthService once the bind completes. Until then mHealthService is
     * null, and the resume and pause checks skip the timer change.
     */
    private ServiceConnection mServiceConnection = new HealthServiceConnection(this);

    private boolean mbHealthServiceBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Native code decides orientation. When rotation is off, the activity is locked to
        // portrait before the content view is set.
        boolean bScreenRotationEnabled = IsScreenRotationEnabled();
        Logger.str("Activity.onCreate: screen rotation enabled? " + bScreenRotationEnabled);
        if (!bScreenRotationEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.main_screen);
        m_view = (LayoutEngineView) findViewById(R.id.main);
        // The native pointer is stored even if the view is missing; only handing it to the view
        // depends on findViewById succeeding.
        m_nNativePtr = GetNativeCallback();
        if (m_view != null) {
            m_view.setNativeCallback(m_nNativePtr);
        }

        Logger.str("Activity.onCreate: initiating service start");
        // The service is started before it is bound so it keeps running after the activity
        // unbinds. A service that is only bound stops when its last client leaves.
        Intent serviceHealth = new Intent(HealthService.ACTION_START).setClass(HealthActivity.this, HealthService.class);
        startService(serviceHealth);
        // Bound from here on, so onDestroy unbinds even before the connection arrives.
        mbHealthServiceBound = bindService(serviceHealth, mServiceConnection, Context.BIND_AUTO_CREATE);

        BarcodeScanner.init(this);
        ImagePicker.init(this);

        // NFC is set up only if the permission is held, the hardware feature exists, and an
        // adapter is present and enabled. Otherwise m_bIsNFCon stays false and resume and pause
        // skip dispatch.
        boolean bNeedNFC = CheckPermission("android.permission.NFC") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        Logger.str("Activity.onCreate: nfc exists and we have permission? " + bNeedNFC);
        if (bNeedNFC) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            boolean bEnabled = (nfcAdapter != null) && nfcAdapter.isEnabled();
            Logger.str("Activity.onCreate: nfc adapter available? " + bEnabled);
            if (bEnabled) {
                m_bIsNFCon = true;
                // With SINGLE_TOP, dispatched tags reach this instance through onNewIntent instead
                // of starting a new activity.
                m_PendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);

                m_Filters = new IntentFilter[]{
                        ndef,
                };
                // The tech list names only NfcF, which is matched for TECH_DISCOVERED dispatch.
                m_TechLists = new String[][] { new String[] { NfcF.class.getName() } };
            }
        }

        //make a call to google play services check
        boolean bPlayServicesAvailable = checkPlayServices();
        Logger.str("Activity.onCreate: Google Play Services available? " + bPlayServicesAvailable);

        // install exception logger
        SpbExceptionHandler.installHandler(this);

        if (bPlayServicesAvailable) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            startService(intent);
        }

        // reset pending notifications counter every activity start
        HealthApp.clearPendingGCMNotification();

        // If native code already reports kiosk mode at startup, the kiosk screen flags are applied
        // right away.
        if (isKioskModeActive()) {
            onKioskModeChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks are needed: the bound flag is set before the connection arrives, so
        // mHealthService can still be null here.
        if (mbHealthServiceBound && null != mHealthService) {
            Logger.str("HealthActivity::onResume: Setting HeathService timers check period to active frequency 5 sec");
            mHealthService.restartTimer(HealthService.TICK_INTERVAL_MILLIS_ACTIVE);
        }

        if (m_bIsNFCon) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, m_PendingIntent, m_Filters, m_TechLists);
            }
        }

        // reset pending notification counter every activity resume
        HealthApp.clearPendingGCMNotification();
    }

    private boolean checkPlayServices() {
        boolean bPlayServicesAvailable = false;

        // When native code disables this check the method returns false, so GCM registration is
        // skipped as well.
        if (!isDisabledGooglePlayServicesCheck()) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                // A recoverable error shows the Play Services dialog but still returns false, so
                // registration does not start during this onCreate.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    Logger.str("HealthActivity::checkPlayServices: UserRecoverableError.");
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Logger.str("HealthActivity::checkPlayServices: This device is not supported for GCM.");
                }
            } else {
                bPlayServicesAvailable = true;
            }
        }

        return bPlayServicesAvailable;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // BtMan is suspended on every pause; slowing the timer then depends on
        // isPauseTimersOnDeactivate.
        BtMan.suspend();
        if (mbHealthServiceBound && null != mHealthService && isPauseTimersOnDeactivate()) {
            Logger.str("HealthActivity::onPause: Setting HeathService timers check period to suspended frequency 60 sec");
            mHealthService.restartTimer(HealthService.TICK_INTERVAL_MILLIS_SUSPENDED);
        }

        if (m_bIsNFCon) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                // Foreground dispatch is turned off before the activity leaves the foreground,
                // matching enableForegroundDispatch in onResume.
                nfcAdapter.disableForegroundDispatch(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.str("HealthActivity::onDestroy()");
        // Unbinds only when bindService succeeded, because unbinding a connection that was never
        // registered throws.
        if (mbHealthServiceBound) {
            unbindService(mServiceConnection);
            mHealthService = null;
            mbHealthServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent _intent)
    {
        Logger.str("HealthActivity::onNewIntent " + _intent.getAction());
        // Only tech and tag discoveries are rebroadcast, as NFCManager.INTENT_TAG_DISCOVERED
        // carrying the tag and ID extras.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(_intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(_intent.getAction())) {
            Intent intent = new Intent();
            intent.setAction(NFCManager.INTENT_TAG_DISCOVERED);
            intent.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable) _intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            intent.putExtra(NfcAdapter.EXTRA_ID, _intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to both the barcode scanner and the image picker; no request code is
        // checked here.
        BarcodeScanner.onActivityResult(requestCode, resultCode, intent);
        ImagePicker.onActivityResult(requestCode, resultCode, intent);
    }

    void showToast(String strText) {
        // Null or empty text is ignored, so no blank toast is ever posted.
        if (null != strText && !strText.isEmpty()) {
            runOnUiThread(new ToastShower(strText));
        }
    }

    @Override
    public void finish() {
        Logger.str("HealthActivity::finish()");
        super.finish();
    }

    @Override
    public void exit() {
        Logger.str("HealthActivity::exit()");

        // Shuts down in this order: unbind, stop the service with ACTION_STOP so it is no longer
        // started, finish, then end the process with System.exit(0).
        unbindService(mServiceConnection);
        mHealthService = null;
        mbHealthServiceBound = false;
		stopService(new Intent(HealthService.ACTION_STOP).setClass(HealthActivity.this, HealthService.class));

        finish();
        System.exit(0);
    }

    /**
     * In kiosk mode, closes system dialogs whenever the window loses focus.
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isKioskModeActive() && !hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    public static native boolean isKioskModeActive();

    // keys ignored while kiosk mode is active
    private final List<Integer> blockedKeys = new ArrayList<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // While kiosk mode is active, volume up and down are consumed by returning true. All other
        // keys, and all keys outside kiosk mode, go through normal dispatch.
        if (isKioskModeActive()) {
            if (blockedKeys.contains(event.getKeyCode())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds the four keyguard and screen flags when kiosk mode is on and clears the same set when
     * it is off. This also clears FLAG_DISMISS_KEYGUARD, which onCreate adds regardless of kiosk
     * mode.
     */
    public void onKioskModeChanged() {
        if (isKioskModeActive()) {
            int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.getWindow().addFlags(flags);
            Logger.str("KioskMode: keep screen on");
        } else {
            int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.getWindow().clearFlags(flags);
            Logger.str("KioskMode: no longer keep screen on");
        }
    }

    private static native boolean onBtPermissionResult(boolean bIsGranted);

    /**
     * Returns true when a location permission request was launched, so the answer arrives later
     * through onRequestPermissionsResult and onBtPermissionResult. Returns false when the
     * permission is already granted.
     */
    public boolean requestBtPermission() {
        Logger.str("requestBtPermission");
        boolean bShouldRequest = false;

        int nLocationPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (nLocationPermission != PackageManager.PERMISSION_GRANTED) { //permission is not granted
            bShouldRequest = true;
            String [] requestPermissions = new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_COARSE_LOCATION_PERMISSIONS);
        }

        return bShouldRequest;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result counts as granted only when exactly one result came back and it is
        // PERMISSION_GRANTED. An empty array, as on a cancelled request, counts as rejected.
        boolean bGranted = ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION_PERMISSIONS: // Bluetooth
                Logger.str("onRequestPermissionsResult ACCESS_COARSE_LOCATION: " + (bGranted ? "granted" : "rejected"));
                onBtPermissionResult(bGranted);
                break;
            case ImagePicker.REQUEST_STORAGE_PERMISSIONS_CAMERA: // image picker requests
            case ImagePicker.REQUEST_STORAGE_PERMISSIONS_GALLERY:
                Logger.str("onRequestPermissionsResult WRITE_EXTERNAL_STORAGE: " + (bGranted ? "granted" : "rejected"));
                // Storage permission results reuse the image picker's activity-result path,
                // mapping a grant to RESULT_OK and a denial to RESULT_CANCELED, with no intent.
                ImagePicker.onActivityResult(requestCode, bGranted ? RESULT_OK : RESULT_CANCELED, null);
                break;
            default:
                Logger.str("[E] onRequestPermissionsResult: unexpected request " + requestCode);
                break;
        }
    }

    /**
     * Sets only FLAG_KEEP_SCREEN_ON, separately from kiosk mode. When onKioskModeChanged clears
     * its flags, it removes this one too.
     */
    public void setKeepScreenOn() {
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        this.getWindow().addFlags(flags);
    }

    public void clearKeepScreenOn() {
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        this.getWindow().clearFlags(flags);
    }

    /**
     * An inner class, so its callbacks write the activity's mHealthService and
     * mbHealthServiceBound directly.
     */
    private class HealthServiceConnection implements ServiceConnection {
        Context m_context = null;

        HealthServiceConnection(Context context) {
            m_context = context;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.str("HealthActivity::HealthServiceConnection::onServiceConnected()");
            HealthService.LocalBinder binder = (HealthService.LocalBinder) service;
            mHealthService = binder.getService();
            mbHealthServiceBound = true;
            // Gives the service the activity context on each connection, including reconnections.
            mHealthService.SetContext(m_context);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only on unexpected loss of the service, not on unbindService. The binding
            // stays registered and reconnects, so onDestroy still unbinds it.
            mHealthService = null;
        }
    }
}
