/*
 * Application-wide setup and device helpers. Loading the class loads the health library; onCreate
 * then passes screen size and storage paths to native initApp, initialises Bluetooth and the
 * exception handler, and registers a screen-off receiver. In kiosk mode that receiver turns the
 * screen back on by briefly taking a full wake lock that causes wakeup. Other methods report
 * device ID, model, build and platform details, and CreateNotificationAt schedules a wakeup
 * broadcast at a given wall-clock time. A static list guarded by locks collects pending push
 * messages for GcmListenerService, and HealthActivity clears it.
 */
package com.belsavex.ichoice.diary;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.SpbExceptionHandler;
import com.dalnozo.logger.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthApp extends Application {
    /**
     * Action of the scheduled alarm broadcast; each alarm intent also carries its time in the data
     * URI.
     */
    public final static String ALARM_ALERT_ACTION = "com.dalnozo.ALARM_ALERT";
    private HealthApp instance;
    /**
     * Static and shared across threads. Every access goes through the helpers below, which lock on
     * the list itself.
     */
    private static ArrayList<String> pendingGCMNotifications = new ArrayList<String>();
    private PowerManager.WakeLock wakeupWakeLock;
    private OnScreenOffReceiver onScreenOffReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.str("HealthApp.onCreate");
        ApplicationInfo ai = getApplicationInfo();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Native init receives the display size in pixels plus the public source, data, source and
        // external storage paths.
        initApp(this, dm.widthPixels, dm.heightPixels, ai.publicSourceDir, ai.dataDir, ai.sourceDir, Utils.getExternalStorageDir(this));
        BtMan.init(this);
        SpbExceptionHandler.installHandler();
        instance = this;
        registerKioskModeScreenOffReceiver();
    }
    
    String GetDeviceID()
    {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
        
    String GetDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Formats the version as versionName.versionCode, so name "2.1" with code 45 gives "2.1.45".
     * Any lookup failure leaves the empty string.
     */
    String GetBuildVersion()
    {
        String strVersion = "";
        String pn = getPackageName();
        PackageManager packageManager = getPackageManager();
        if (null != packageManager)
        {
            try
            {
                PackageInfo pi = packageManager.getPackageInfo(pn, 0);
                strVersion = pi.versionName + "." + pi.versionCode;
            }
            catch (Exception err)
            {
            }
        }
        return strVersion;
    }

    String GetPlatformVersion()
    {
        return Build.VERSION.RELEASE;
    }

    String GetPlatformInfoJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("board", Build.BOARD);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("product", Build.PRODUCT);
            // Lollipop and newer list all supported ABIs; older releases report the primary and
            // secondary CPU ABI instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                jsonObject.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
            else {
                JSONArray abis = new JSONArray();
                abis.put(Build.CPU_ABI);
                abis.put(Build.CPU_ABI2);
                jsonObject.put("abis", abis);
            }

            // bt_name is added only when the device has a Bluetooth adapter. A JSONException keeps
            // whatever keys were already written.
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null) {
                jsonObject.put("bt_name", myDevice.getName());
            }
        } catch (JSONException ignored) {}

        return jsonObject.toString();
    }

    int GetPlatformVersionNumber()
    {
        return Build.VERSION.SDK_INT;
    }
    
    boolean CreateNotificationAt(long nTimeInMillisecs) {
        boolean bResult = false;
        
        Logger.str("CreateNotificationAt begin");
        
        Logger.str("at time =      " + nTimeInMillisecs);
        Logger.str("current time = " + System.currentTimeMillis());

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (null == am) {
            Logger.str("Alarm manager was not found");
        } else {
            Intent intent = new Intent(ALARM_ALERT_ACTION, Uri.parse("SMM://"+nTimeInMillisecs));
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // From Marshmallow on, setAndAllowWhileIdle lets the alarm fire in Doze; older
            // releases use plain set. Both use RTC_WAKEUP, so the device wakes at that wall-clock
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nTimeInMillisecs, sender);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, nTimeInMillisecs, sender);
            }
            
            Logger.str("CreateNotificationAt end");
            bResult = true;
        }
        
        // False only when no alarm manager service is available.
        return bResult;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while other threads add or
     * clear entries.
     */
    public static ArrayList <String> getPendingGCMNotifications() {
        synchronized (pendingGCMNotifications) {
            return new ArrayList<String>(pendingGCMNotifications);
        }
    }

    public static void addPendingGCMNotification(String pendingNotification) {
        synchronized (pendingGCMNotifications) {
            pendingGCMNotifications.add(pendingNotification);
        }
    }

    public static void clearPendingGCMNotification() {
        synchronized (pendingGCMNotifications) {
            pendingGCMNotifications.clear();
        }
    }

    /**
     * load the JNI library in the beginning
     */
    static {
        // Runs when the class initialises, before onCreate calls any native method.
        System.loadLibrary("health");
    }

    /**
     * JNI call for android app initialization on the native side
     */
    private static native void initApp(Object instance, int width, int height, String externalResourcePath, String appDataPath, String apkPath, String storagePath);

    /**
     * ACTION_SCREEN_OFF has to be registered at runtime like this; no unregister call appears in
     * this class.
     */
    private void registerKioskModeScreenOffReceiver() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        onScreenOffReceiver = new OnScreenOffReceiver();
        registerReceiver(onScreenOffReceiver, filter);
    }

    /**
     * Wakes the device up again when the screen goes off in kiosk mode.
     */
    private class OnScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                HealthApp app = (HealthApp) context.getApplicationContext();
                if (HealthActivity.isKioskModeActive()) {
                    wakeUpDevice(app);
                }
            }
        }

        private void wakeUpDevice(HealthApp context) {
            PowerManager.WakeLock wakeLock = context.getWakeupWakeLock();
            // Releases the lock first if it is held, so the acquire and release below start from
            // an unheld lock. Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the
            // immediate release lets the normal timeout apply.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            } //in case it is already held.
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    public PowerManager.WakeLock getWakeupWakeLock() {
        // Created lazily on first use and reused afterwards.
        if (null == wakeupWakeLock) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeupWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return wakeupWakeLock;
    }

    /**
     * Makes the same coarse location check as HealthActivity.requestBtPermission but never asks
     * the user.
     */
    public boolean hasBtPermission() {
        Logger.str("HealthApp.hasBtPermission");
        int locaccess = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return locaccess == PackageManager.PERMISSION_GRANTED;
    }
}
