/*
 * Runs a classic Bluetooth device scan for native code and reports each found device and the end
 * of the scan through native callbacks. start() checks the location permission and registers this
 * receiver for found, started and finished broadcasts. It also registers a second receiver for
 * BtMan's turn-on, error and timeout broadcasts, then asks BtMan to turn Bluetooth on. The turn-on
 * broadcast starts discovery on a single-thread executor and arms a 60-second timeout that resets
 * Bluetooth if discovery never reports starting. The native pointer is shared by all paths: native
 * callbacks are made only while it is non-zero, and stop() or a finished scan sets it back to
 * zero.
 */
package com.dalnozo.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.dalnozo.logger.AsyncExecutorFactory;
import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BtDiscovery extends BroadcastReceiver {
	// pointer to native callback object
    private long m_nNativeDiscoveryPtr = 0;
    // disco-thread executor used to for non-blocking turning on of
    // bluetooth with the help of btman
    private ExecutorService m_BtDiscoveryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Listens for BtMan's answer to the turn-on request; it is set back to null whenever it is
     * unregistered, so null means not registered.
     */
    private BtManBroadcastReceiver m_btManReceiver = null;
    /**
     * Pending discovery timeout; the timeout task and cancelTimeout() read and clear it under
     * m_discoveryTimeoutTaskLock so they agree on whether it may still fire.
     */
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    private final Object m_discoveryTimeoutTaskLock = new Object();
    /**
     * Counted from a successful startDiscovery(); ACTION_DISCOVERY_STARTED or the first
     * ACTION_FOUND cancels it.
     */
    private final long DISCOVERY_TIMEOUT_TIME_SEC = 60;
    
    private Context m_context;
    
    public BtDiscovery(Context context)
    {
        m_context = context;
    }
    
    public static BtDiscovery create(Context context)
    {
        return new BtDiscovery(context);
   	}
	
    public void registerListener()
    {
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
    	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED );
    	m_context.registerReceiver(this, filter);
    }
    
    public boolean start(long nNativeDiscoveryPtr)
    {
        //TODO: improve error handling
        Logger.str("BtDiscovery start");
        // Checked before anything is registered, so a missing permission returns false with no
        // receivers or BtMan registration to undo.
        final int permEnabled = ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permEnabled != PackageManager.PERMISSION_GRANTED) {
            Logger.str("BtDiscovery error: ACCESS_COARSE_LOCATION not granted");
            return false;
        }

    	BtMan.registerBtActivity(this);
        registerListener();

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean operationScheduled = false;

        if (btAdapter != null)
        {
        	m_nNativeDiscoveryPtr = nNativeDiscoveryPtr;

            // Reused if still set from an earlier start(), otherwise created fresh.
            if (m_btManReceiver == null) {
                m_btManReceiver = new BtManBroadcastReceiver();
            }

            IntentFilter filter = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
            filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
            filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
            m_context.registerReceiver(m_btManReceiver, filter);

        	// The request is asynchronous: true here means only that it was made, and the outcome
        	// arrives as one of the three broadcasts registered just above.
        	BtMan.TurnBluetooth(true, false);
        	operationScheduled = true;
        }
        else
        {
            // As without the permission, a false return leaves nothing registered.
            PerformStop();
        }
        return operationScheduled;
		
    }

    private void cancelTimeout()
    {
        synchronized (m_discoveryTimeoutTaskLock) {
            if (m_discoveryTimeoutTaskFuture != null) {
                // cancel(false) does not interrupt a timeout task already running; a task waiting
                // on this lock then finds the field null and does nothing.
                boolean bCanceled = m_discoveryTimeoutTaskFuture.cancel(false);
                Logger.str("BtDiscovery: canceling timeout task, result = " + bCanceled);
                m_discoveryTimeoutTaskFuture = null;
                // Purges the shared scheduler so the cancelled task does not linger in its queue.
                AsyncExecutorFactory.getScheduler().purge();
            }
        }
    }
    
    public void stop() 
    {
        Logger.str("BtDiscovery stop");

        cancelTimeout();

        // it is guaranteed that native may not be called later
        m_nNativeDiscoveryPtr = 0;

        PerformStop();
    }
    // this method is called directly here or at first time event comes from broadcast
    private void PerformStop()
    {
        Logger.str("BtDiscovery PerformStop()");

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only an active scan is cancelled.
        if (btAdapter != null && btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        
        try{
        	if (m_context != null)
        		m_context.unregisterReceiver(this);
        } catch(IllegalArgumentException e)
        {
        	// receiver was not registered... just skip...
        } catch (Exception e) {
            // just ignore all other exceptions
            Logger.str("BT unregistering receiver exception: " + e.toString());
        }
        BtMan.unregisterBtActivity(this);
        // stop listening for BtMan broadcasts
        if (m_btManReceiver != null) {
            // Clearing the field afterwards lets the inner receiver see that it has already been
            // unregistered here.
            m_context.unregisterReceiver(m_btManReceiver);
            m_btManReceiver = null;
        }
    }

    private void onDeviceFound(BluetoothDevice device, int rssi) {
        if (device == null) {
            Logger.str("BtDiscovery: BT device found: null (ERROR)");
        } else {
            boolean isClassicOrBoth = true;
            String strBtType = "DEVICE_TYPE_CLASSIC";
            // Before API 18 the device type cannot be read, so every device counts as classic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                int nBtType = device.getType();
                if (nBtType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    strBtType = "DEVICE_TYPE_CLASSIC";
                } else if (nBtType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    strBtType = "DEVICE_TYPE_DUAL";
                } else if (nBtType == BluetoothDevice.DEVICE_TYPE_LE) {
                    strBtType = "DEVICE_TYPE_LE";
                } else {
                    strBtType = "DEVICE_TYPE_UNKNOWN";
                }
                // Dual-mode devices are reported to native; LE-only and unknown types are only
                // logged.
                isClassicOrBoth =
                        nBtType == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                                nBtType == BluetoothDevice.DEVICE_TYPE_DUAL;
            }

            BluetoothClass btClass = device.getBluetoothClass();

            Logger.str("BtDiscovery: BT device found: " + device.getName() + "(" + device.getAddress() +
                    "), CoD: " + (btClass != null ? btClass.toString() : "null") +
                    "; rssi = " + rssi + "; type = " + strBtType);
            // A zero pointer means stop() or a finished scan already ended this session, so a late
            // device is only logged.
            if (m_nNativeDiscoveryPtr != 0) {
                if (isClassicOrBoth) {
                    onDeviceFound(m_nNativeDiscoveryPtr, device.getName(), device.getAddress(), rssi);
                } else {
                    Logger.str("BtDiscovery: BLE device found in Classic scan, ignoring");
                }
            }
        }
    }

    private void onDiscoveryFinished() {
        Logger.str("BtDiscovery finished");

        cancelTimeout();

        try{
            // The catch also covers a second call, such as the error and timeout paths that run
            // PerformStop first, when this receiver is no longer registered.
            if (m_context != null)
                m_context.unregisterReceiver(this);
        } catch (Exception e) {
            // just ignore all exceptions
            Logger.str("BtDiscovery unregistering receiver exception: " + e.toString());
        }

        // Zeroing right after the callback means that if two paths both finish the scan, for
        // example the timeout and the finished broadcast, native hears about it only once.
        if (m_nNativeDiscoveryPtr != 0) {
            onDiscoveryFinished(m_nNativeDiscoveryPtr);
        }
        m_nNativeDiscoveryPtr = 0;

        BtMan.unregisterBtActivity(this);
    }
    
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.str("BtDiscovery::onReceive action = \"" + action + "\"");
        if(BluetoothDevice.ACTION_FOUND.equals(action)){
            // at first device is discovered that means that discovery really started and we
            // can go to "wait for discovery" phase
            cancelTimeout();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing RSSI extra reads as 0.
            final int rssi = intent.getShortExtra(
                    BluetoothDevice.EXTRA_RSSI, (short) 0);
        	onDeviceFound(device, rssi);
        }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        	onDiscoveryFinished();
        } else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Logger.str("BtDiscovery: actually started");
            // Discovery really began, so the 60-second guard is no longer needed.
            cancelTimeout();
        }
    }

    public static native void onDeviceFound(long nativePtr, String deviceName, String deviceAddr, int rssi);
    public static native void onDiscoveryFinished(long nativePtr);

    private class BtManBroadcastReceiver extends BroadcastReceiver
    {
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		// Set for each of the three actions this receiver listens for, so it is unregistered
    		// after the first BtMan result of any kind.
    		boolean gotFromBroadcast = false;
			if(action.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT))
			{
                Logger.str("BtDiscovery::BtManBroadcastReceiver::OnReceive: bluetooth started");
				// bluetooth is on
                gotFromBroadcast = true;
                // try to start discovery
                m_BtDiscoveryExecutor.submit(new Runnable() {
                    public void run() {
                        Logger.str("BtDiscovery: attempting to start discovery");
                        boolean bStarted = false;
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Discovery starts only while a native session is open; after stop() the
                        // pointer is zero and control falls into the failure branch.
                        if (btAdapter != null && m_nNativeDiscoveryPtr != 0) {
                            // A scan already running is cancelled first so that this one starts
                            // fresh.
                            if (btAdapter.isDiscovering()) {
                                btAdapter.cancelDiscovery();
                            }
                            bStarted = btAdapter.startDiscovery();
                        }

                        if (!bStarted) {
                            Logger.str("[E]BtDiscovery: failed to start discovery, btAdapter=" + btAdapter+
                                    ", m_nNativeDiscoveryPtr="+m_nNativeDiscoveryPtr);
                            // With a zero pointer this only unregisters; with a live pointer
                            // native is told the scan finished without any devices.
                            onDiscoveryFinished();
                        }
                        else {
                            // For example, if startDiscovery() returns true but neither
                            // ACTION_DISCOVERY_STARTED nor any ACTION_FOUND arrives within 60
                            // seconds, the task below resets Bluetooth and finishes the session.
                            Logger.str("BtDiscovery: started");
                            // Drops any earlier timeout before arming a new one.
                            cancelTimeout();

                            // abort discovery if it does not finish in time

                            m_discoveryTimeoutTaskFuture =
                                    AsyncExecutorFactory.getScheduler().schedule(new Runnable() {
                                        public void run() {
                                            synchronized (m_discoveryTimeoutTaskLock) {
                                                // A null future means cancelTimeout() already ran,
                                                // so the task does nothing.
                                                if (m_discoveryTimeoutTaskFuture != null) {
                                                    m_discoveryTimeoutTaskFuture = null;
                                                    Logger.str("[E]BtDiscovery: discovery timed out, aborting");
                                                    Logger.str("[E]BtDiscovery: if you see this error frequently reset bluetooth");
                                                    BtMan.ResetBluetooth();
                                                    onDiscoveryFinished();
                                                }
                                            }
                                        }
                                    },
                                    DISCOVERY_TIMEOUT_TIME_SEC,
                                    TimeUnit.SECONDS);
                        }
                    }
                });
			}
			else if(action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR))
			{
                Logger.str("BtDiscovery::BtManBroadcastReceiver::OnReceive: bluetooth error");
				// some error.. .no discovery
                gotFromBroadcast = true;
                // PerformStop cancels any scan and unregisters both receivers; onDiscoveryFinished
                // then reports the end to native if the pointer is still set.
                PerformStop();
                onDiscoveryFinished();
			}
			else if(action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT))
			{
                Logger.str("BtDiscovery::BtManBroadcastReceiver::OnReceive: bluetooth timeout");
				// btman had timed out. Most probably discovery was also timed out...
                gotFromBroadcast = true;
                // Handled the same way as an error: the scan ends without devices.
                PerformStop();
                onDiscoveryFinished();
			}

            // PerformStop may already have unregistered the receiver
            if (gotFromBroadcast && m_btManReceiver != null) {
                // we received broadcast and should unregister from it
                context.unregisterReceiver(m_btManReceiver);
                m_btManReceiver = null;
            }
    	}
    }
}
