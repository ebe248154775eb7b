/*
 * Runs a long-lived background service that drives native health code. A timer posts a periodic
 * tick to the main thread. Sensor listeners turn step-counter readings and detected acceleration
 * steps into 14-byte records for native code. A one-second watchdog thread relaunches
 * HealthActivity while kiosk mode is active and the app is not in front. onCreate sets up native
 * state and the foreground-request receiver, onStartCommand starts or stops the timer and
 * watchdog, and onDestroy tears all of it down. Foreground status is reference-counted across
 * broadcasts and the start command, and sensors are attached by name through public methods.
 */
package com.belsavex.ichoice.diary;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HealthService extends Service {

    public final static String ACTION_START = "com.belsavex.ichoice.diary.action.healthservice.START";
    public final static String ACTION_STOP = "com.belsavex.ichoice.diary.action.healthservice.STOP";
    public final static String ACTION_RESTART = "com.belsavex.ichoice.diary.action.healthservice.RESTART";
    /**
     * Period of the tick timer in milliseconds; onStartCommand uses it both for a start and for a
     * restart.
     */
    public final static int TICK_INTERVAL_MILLIS_ACTIVE = 5000;
    public final static int TICK_INTERVAL_MILLIS_SUSPENDED = 60000;
    /**
     * Sampling period in microseconds for the linear-acceleration sensor; 25000 µs gives 40
     * samples per second.
     */
    private final static int ACCELEROMETER_DELAY = 25000;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Minimum acceleration magnitude a sample must exceed before isStep looks at its direction at
     * all.
     */
    private static final int ACCURACY = 3;
    /**
     * isStep reports a step only after more than this many same-direction samples, so at least
     * three.
     */
    private static final int MIN_SEQUENCE_LENGTH = 2;
    /**
     * A sample counts as aligned with or reversed against the peak vector only if the absolute
     * cosine exceeds 0.7, an angle of about 45 degrees.
     */
    private static final double MIN_COS = 0.7;

    /**
     * Shared across instances and fetched lazily by RegisterSensor or UnregisterSensor;
     * UnregisterSensors does nothing while it is still null.
     */
    public static volatile SensorManager m_SensorManager = null;
    private static Context m_context = null;

    /**
     * onCreate calls initHealthService before any receiver or timer is set up, and onDestroy calls
     * stopHealthService before anything else is torn down.
     */
    private static native void initHealthService(Context context);

    private static native void stopHealthService();

    private static native void onHealthServiceTick();
    
    private static native boolean shouldIgnoreBatteryOptimization();

    /**
     * Receives one record built by SensorListener.send, with size set to the byte count of data.
     */
    private static native void onSensorData(byte[] data, int size);

    /**
     * Sleep between watchdog checks, 1000 ms.
     */
    private final static long KIOSK_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private Timer m_timer = null;
    private ExecutorService m_ServiceCallbackExecutor;
    private TimerTask m_serviceTickTask = null;
    /**
     * Set by the timer thread when a tick is posted and cleared on the main thread after the
     * native tick, so ticks never pile up behind a slow one; volatile because both threads touch
     * it.
     */
    private volatile boolean m_bBusy = false;
    private Handler m_handler = null;
    private PowerManager.WakeLock m_wakeLock;
    
    PeriodicTask m_periodicTask = new PeriodicTask();
    /**
     * Runs on the main looper and clears m_bBusy only after the native tick returns, so the next
     * timer firing may post again.
     */
    class PeriodicTask implements Runnable {

        @Override
        public void run() {
            HealthService.onHealthServiceTick();
            m_bBusy = false;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.str("HealthService::onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.str("HealthService::onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Native init comes first, then the single-thread executor that later carries sensor records,
     * then the receiver for foreground requests on the application context.
     */
    public void onCreate() {

        Logger.str("HealthService::onCreate()");
        HealthService.initHealthService(this);
        if (m_ServiceCallbackExecutor == null)
            m_ServiceCallbackExecutor = Executors.newSingleThreadExecutor();
        
        IntentFilter iFilter;

        iFilter = new IntentFilter(HealthBroadcastEvents.REGISTER_FOREGROUND_ACTIVITY_INTENT);
        iFilter.addAction(HealthBroadcastEvents.UNREGISTER_FOREGROUND_ACTIVITY_INTENT);

        m_ForegroundActivityBroadcastReceiver = new ForegroundActivityReceiver();

        try {
            getApplicationContext().registerReceiver(m_ForegroundActivityBroadcastReceiver, iFilter);
        } catch (Exception e) {
            Logger.str("Error in registering foreground activity broadcast receiver");
        }
        
        // Native code decides whether to ask the user for a battery-optimization exemption.
        if (HealthService.shouldIgnoreBatteryOptimization()) {
            ignoreBatteryOptimizations();
        }
    }
    
    /**
     *  Ignoring battery optimizations for Android 6+
     */
    private void ignoreBatteryOptimizations() {
        // The exemption request exists from API 23; FLAG_ACTIVITY_NEW_TASK is required because a
        // service has no task of its own to start an activity in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            Logger.str("begin battery optimization code (android 6+)");
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            if (pm != null) {
                String strPackageName = getPackageName();
                Logger.str("package name = " + (strPackageName != null ? strPackageName : "<null>"));

                if (strPackageName != null) {
                    Intent intent = new Intent();

                    // The user is prompted only when the package is not exempt yet, so a later
                    // service creation does not reopen the dialog.
                    if (pm.isIgnoringBatteryOptimizations(strPackageName)) {
                        Logger.str("already ignoring battery optimizations");
                    } else {
                        Logger.str("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + strPackageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
            Logger.str("end battery optimization code (android 6+)");
        }
    }

    /**
     * Native stop runs first, then the timer, receiver, foreground notice, sensors, executor and
     * wake lock are released; shutdownNow drops sensor records still waiting for native code.
     */
    public void onDestroy() {
        Logger.str("HealthService onDestroy");

        stopHealthService();

        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        // A tick the timer already queued on the main looper is dropped too.
        if (m_handler != null)
            m_handler.removeCallbacksAndMessages(null);

        try {
            getApplicationContext().unregisterReceiver(m_ForegroundActivityBroadcastReceiver);
        } catch (Exception e) {
            Logger.str("Error in unregistering foreground activity broadcast receiver");
        }
        
        stopForeground(true);
        
        UnregisterSensors();
        
        if (m_ServiceCallbackExecutor != null){
        	m_ServiceCallbackExecutor.shutdownNow();
        	m_ServiceCallbackExecutor = null;
        }
        
        // The wake lock exists only after the acceleration sensor was registered, and
        // UnregisterSensor may already have released it.
        if (m_wakeLock != null && m_wakeLock.isHeld())
        	m_wakeLock.release();
        
        // Clearing m_bRunning makes the watchdog thread leave its loop after its current sleep.
        m_bRunning = false;
        m_kioskTimer = null;
        super.onDestroy();
    }

    public void SetContext(Context context) {
        m_context = context;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.str("HealthService::onStartCommand()");

        // A null intent, as delivered when START_STICKY recreates the service, is handled like
        // ACTION_START.
        String action = intent == null ? null : intent.getAction();

        Logger.str("action = \"" + action + "\"");

        if (action == null || ACTION_START.equals(action)) {
            // Ticks are delivered on the main looper, so PeriodicTask and the native tick run on
            // the UI thread.
            if (m_handler == null)
                m_handler = new Handler(Looper.getMainLooper());

            restartTimer(TICK_INTERVAL_MILLIS_ACTIVE);

            // Check if the service shall run in foreground

            boolean bRunInForeground = false;

            try {
                // Reads a boolean meta-data flag from the manifest; if the application has no
                // meta-data bundle the null access throws and is caught, and the service stays in
                // the background.
                ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(
                        getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                bRunInForeground = ai.metaData.getBoolean("RunServiceInForeground", false);
            } catch (Exception e) {
                Logger.str("Failed to load metadata from manifest: " + e.getMessage());
            }
            if (bRunInForeground) {
                Logger.str("HealthService runs in foreground");
                // Counts as one foreground request, so each start with the flag set adds one that
                // only an unregister broadcast takes back.
                RegisterForegroundActivity(true);
            }
            
            startKioskWatchdog();

        } else if (ACTION_STOP.equals(action)) {
            // Stop cancels the timer and signals the watchdog to end, but the service, its sensors
            // and receiver stay alive.
            if (m_timer != null) {
                m_timer.cancel();
                m_timer = null;

            }
            m_bRunning = false;
            m_kioskTimer = null;
        } else if (ACTION_RESTART.equals(action)) {
            restartTimer(TICK_INTERVAL_MILLIS_ACTIVE);
            startKioskWatchdog();
        }

        return START_STICKY;
    }

    /**
     * Replaces any scheduled tick task with a new one at the given period and creates the timer on
     * first use; purge removes the cancelled task from the timer queue. The first tick fires one
     * full interval after scheduling, for example at 5000 ms and then every 5000 ms.
     */
    public void restartTimer(int nTickIntervalMillis) {
        if (m_timer == null) {
            m_timer = new Timer("HealthServiceTickTimer");
        }

        if (m_serviceTickTask != null) {
            m_serviceTickTask.cancel();
            m_serviceTickTask = null;
            m_timer.purge();
        }

        m_serviceTickTask = new TimerTask() {

            @Override
            public void run() {
                // Skips this firing while an earlier tick is pending or running: with a 5000 ms
                // period and a 7 s native tick, the firing at 10 s is dropped and the next post
                // happens at 15 s.
                if (!m_bBusy && m_handler != null && m_periodicTask != null) {
                    m_bBusy = true;
                    m_handler.post(m_periodicTask);
                }
            }
        };

        m_timer.schedule(m_serviceTickTask, nTickIntervalMillis, nTickIntervalMillis);
    }

    /**
     * Detaches the listener from every sensor at once; the wake lock is left as it is.
     */
    public void UnregisterSensors() {
        Logger.str("UnregisterSensors");
        if (m_SensorManager != null)
        	m_SensorManager.unregisterListener(m_SensorListener);
    }
    
    /**
     * Maps a sensor name to a hardware sensor and attaches the shared listener; other names are
     * only logged. The step counter uses UI rate with a 1000 µs maximum report latency, the API 19
     * overload the lint suppression covers. The acceleration path also takes a partial wake lock,
     * so the CPU keeps sampling while the screen is off.
     */
    @SuppressLint("NewApi")
    public void RegisterSensor(String strSensorName) {
    	Logger.str("RegisterSensor: " + strSensorName);
        if (m_SensorManager == null)
        	m_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (m_SensorListener == null)
        	m_SensorListener = new SensorListener();
        
        if (m_SensorManager != null) {
            if (strSensorName.equals("AndroidStepCounter")) {
            	Logger.str("really Register");

            	Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        		m_SensorManager.registerListener(m_SensorListener, sensor, SensorManager.SENSOR_DELAY_UI, 1000);
            } 
            else if (strSensorName.equals("AndroidAccelerometerStepCounter")) {
            	Logger.str("really Register");
            	
            	Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            	m_SensorManager.registerListener(m_SensorListener, sensor, ACCELEROMETER_DELAY);
            	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            	m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock");
            	m_wakeLock.acquire();
            }
            else {
            	Logger.str("unknown device");
            }
        }
    }
    
    /**
     * Detaches only the named sensor and leaves any other registration in place; the acceleration
     * case also releases the wake lock taken in RegisterSensor.
     */
    public void UnregisterSensor(String strSensorName) {
    	Logger.str("UnregisterSensor:" + strSensorName);
    	if (m_SensorManager == null)
        	m_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (m_SensorManager != null) {
        	if (strSensorName.equals("AndroidStepCounter")) {
        		Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        		m_SensorManager.unregisterListener(m_SensorListener, sensor);
        	}
        	if (strSensorName.equals("AndroidAccelerometerStepCounter"))	{
        		Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        		m_SensorManager.unregisterListener(m_SensorListener, sensor);
        		m_wakeLock.release();
        	}
        }
    }
	
    /**
     * Lets an in-process client that binds to the service reach this instance and call its public
     * methods.
     */
    public class LocalBinder extends Binder {
		HealthService getService() {
            return HealthService.this;
        }
    }
    
    final private IBinder mBinder = new LocalBinder();

    /**
     * Number of outstanding foreground requests; the notification is shown while it is above zero.
     */
    private int m_nForegroundRequests = 0;
    private ForegroundActivityReceiver m_ForegroundActivityBroadcastReceiver = null;
    private boolean m_bInForeground = false;
    
    /**
     * Turns register and unregister broadcasts into increments and decrements of the foreground
     * request count.
     */
    private class ForegroundActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(HealthBroadcastEvents.REGISTER_FOREGROUND_ACTIVITY_INTENT)) {
                Logger.str("HealthService::Receive REGISTER_FOREGROUND_ACTIVITY_INTENT");
                RegisterForegroundActivity(true);
            } else if (action.equals(HealthBroadcastEvents.UNREGISTER_FOREGROUND_ACTIVITY_INTENT)) {
                Logger.str("HealthService::Receive UNREGISTER_FOREGROUND_ACTIVITY_INTENT");
                RegisterForegroundActivity(false);
            }
        }

    }
    
    /**
     * Posts a notification with a fixed id that opens HealthActivity when tapped, and promotes the
     * service to foreground so the system is less likely to kill it.
     */
    private void MoveForeground() {
        Logger.str("HealthService::MoveForeground()");
        Intent intentOpenApp = new Intent(this, HealthActivity.class);
        intentOpenApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentOpenApp, 0);

        String appName = this.getResources().getString(R.string.app_name);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
                .setContentTitle(appName).setContentText("Click to open").setContentIntent(contentIntent);

        Notification notification = mBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
        m_bInForeground = true;

    }

    private void MoveBackground() {
        Logger.str("HealthService::MoveBackground()");
        stopForeground(true);
        m_bInForeground = false;
    }
    
    // 2 = started in foreground, 1 = started
    public int GetServiceState() {
        return m_bInForeground ? 2 : 1;
    }

    /**
     * Only the change from 0 to 1 moves the service to foreground and only the change from 1 to 0
     * moves it back; for example, two registers then one unregister leave the count at 1 and the
     * notification in place.
     */
    public void RegisterForegroundActivity(boolean bIncrease) {
        if (bIncrease) {
            m_nForegroundRequests++;
            if (m_nForegroundRequests == 1)
                MoveForeground();
        } else {
            m_nForegroundRequests--;
            if (m_nForegroundRequests == 0)
                MoveBackground();
        }

        Logger.str("HealthService::RegisterForegroundActivity:m_nForegroundRequests = " + m_nForegroundRequests);
    }
    
    /**
     * Runs on the sensor thread and keeps step-detection state between acceleration events;
     * maxVector holds x, y, z and the magnitude of the current reference peak.
     */
    class SensorListener implements SensorEventListener {
    	double [] maxVector = { 0.0, 0.0, 0.0, 0.0 };
        double scalar;
        double cos;
        int sequenceLength = 0;
        
        boolean m_bAccuracyChanged = false;
        
        /**
         * Packs a big-endian record of a 2-byte identifier char, a 4-byte value and an 8-byte
         * millisecond timestamp, 14 bytes in all, and hands it to native code on the single
         * executor thread so records arrive in event order.
         */
        private void send (final int data, final long time, final char identifier) {
        	m_ServiceCallbackExecutor.execute(new Runnable() {
        		public void run() {
        			int dataLength = 14;
        			ByteBuffer dataBuffer = ByteBuffer.allocate(dataLength);
        			dataBuffer.putChar(identifier).putInt(data).putLong(time);
        			HealthService.onSensorData(dataBuffer.array(), dataLength);
                }
            });
        }
        
        /**
         * Detects a step as a reversal of acceleration direction after a run of samples pointing
         * the same way as the strongest recent sample; samples with a magnitude of 3 or below
         * change nothing.
         */
        private boolean isStep (SensorEvent event) {
        	double [] curVector = new double[4];
        	boolean isStep = false;
        	
        	curVector[0] = event.values[0];
            curVector[1] = event.values[1];
            curVector[2] = event.values[2];
            curVector[3] = Math.sqrt(curVector[0] * curVector[0] + curVector[1] * curVector[1] + 
            								 curVector[2] * curVector[2]);
          
            if (curVector[3] > ACCURACY){
            	scalar = curVector[0] * maxVector[0] + curVector[1] * maxVector[1] + curVector[2] * maxVector[2];
                // Cosine of the angle between the sample and the peak; while maxVector is still
                // all zeros this is 0/0, which is NaN, so the first strong sample only becomes the
                // reference.
                cos = scalar / curVector[3] / maxVector[3];
                
                // Example: with peak (0,0,5), three samples of (0,0,4) each give cos 1 and raise
                // sequenceLength to 3; then (0,0,-4) gives cos -1 and, since 3 > 2, a step.
                if (Math.abs (cos) > MIN_COS) {
                    if (cos > 0) {
                    	sequenceLength++;
                    } else if (sequenceLength > MIN_SEQUENCE_LENGTH) {
                        isStep = true;
                    }
                }
                // A stronger sample becomes the new reference peak whatever its direction.
                if (curVector[3] - maxVector[3] > 0) {
                    maxVector = curVector;
                }
                // After a step the reversed sample becomes the reference and the run count
                // restarts from zero.
                if (isStep) {
                	maxVector = curVector;
                	sequenceLength = 0;
                }
            }
            return isStep;
        }

        /**
         * Acceleration events send a record of value 1 with identifier 'A' for each detected step;
         * step-counter events forward the sensor's cumulative count with identifier 'P'. Both
         * convert the nanosecond event timestamp to milliseconds.
         */
        public void onSensorChanged(SensorEvent event) {
        	switch(event.sensor.getType()){
        	case Sensor.TYPE_LINEAR_ACCELERATION: 
        		if (isStep(event)) {
        			Logger.str("Sensor = " + event.sensor + "; Step noticed!");
	           		send(1, event.timestamp / 1000000, 'A');
	        	}	
        		break;
        	case Sensor.TYPE_STEP_COUNTER: 
        		// While the flag is set, one step-counter event is dropped and the flag is
        		// cleared.
        		if (! m_bAccuracyChanged){
        			Logger.str ("Sensor = " + event.sensor + "; value = " + event.values[0] + "; timestamp = " + event.timestamp);
        			send ((int)event.values[0], event.timestamp / 1000000, 'P'); 
        		}         		
        		else
        			m_bAccuracyChanged = false;
        		break;
        	default:
        		Logger.str("Unknown sensor change");
        		break;
        	}
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        	Logger.str("SensorListener::onAccuracyChanged");
        }
    }

	private SensorListener m_SensorListener = null;
	
	/*
	 * 
	 * begin KIOSK_MODE Watchdog code
	 * 
	 */
	
    private Thread m_kioskTimer = null;
    private Context m_ctx = null;
    private boolean m_bRunning = false;

    /**
     * Starts at most one watchdog thread; further calls only set m_bRunning again. The thread
     * checks once per second and leaves its loop only when a sleep ends with m_bRunning false,
     * then clears its own reference.
     */
    private void startKioskWatchdog() {
        m_bRunning = true;
        m_ctx = this;
        if (m_kioskTimer == null) {
            m_kioskTimer = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {

                        handleKioskMode();
                        
                        try {
                            Thread.sleep(KIOSK_INTERVAL);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the sleep short; the loop still ends only
                            // through m_bRunning.
                            Logger.str("Kiosk Thread interrupted: 'HealthService'");
                        }
                        
                        if (!m_bRunning)
                            break;
                    }

                    m_kioskTimer = null;
                }
            }, "KioskWatchdogThread");
            m_kioskTimer.start();
        }

    }

    /**
     * Relaunches HealthActivity only while kiosk mode is active and the app's package is not in
     * front.
     */
    private void handleKioskMode() {
        if (HealthActivity.isKioskModeActive()){
            if (isInBackground())
                restoreApp();
        }
    }

    /**
     * The app counts as in the background when its package name is missing from the foreground
     * package list for the running API level.
     */
    private boolean isInBackground() {
        List<String> activePackages;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activePackages = getActivePackages();
            
        } else {
            activePackages = getActivePackagesCompat();
        }
        return !activePackages.contains(m_ctx.getApplicationContext().getPackageName());
    }

    @SuppressWarnings("deprecation")
    private List<String> getActivePackagesCompat() {
        ActivityManager am = (ActivityManager) m_ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Before Lollipop, the package of the top activity in the most recent task is taken as the
        // only active package.
        ComponentName componentName = am.getRunningTasks(1).get(0).topActivity;
        List<String> activePackages = new ArrayList<String>(1);
        activePackages.add(componentName.getPackageName());
        return activePackages;
    }

    /**
     * Collects the package names of every process with foreground importance; one process may hold
     * several packages.
     */
    private List<String> getActivePackages() {
        ActivityManager am = (ActivityManager) m_ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> activePackages = new ArrayList<String>();
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because m_ctx is the service, not an activity.
     */
    private void restoreApp() {
        Intent i = new Intent(m_ctx, HealthActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_ctx.startActivity(i);
    }

}
