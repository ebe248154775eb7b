/*
 * Serialises this app's requests to switch the Bluetooth adapter on or off, and broadcasts the
 * result as app-level intents. It also remembers the three most recent incoming port numbers in
 * default shared preferences. TurnBluetooth and RestartServer add operations to
 * BluetoothEventsQueue, which runs the head on a single worker thread and starts a timeout for it.
 * The head leaves the queue when BluetoothAdapterStateListener sees the adapter reach ON or OFF,
 * when the operation finds nothing to do, or when the timeout fires. init must run first, because
 * it sets m_context, creates the queue and registers the listener that the other methods rely on.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BtMan {

	// Incoming port properties
	final static int NO_PORT = -1;
	/**
	 * Preference keys for the remembered ports; channel 0 holds the newest.
	 */
	final static String PROP_BT_CHANNEL_0 = "BTChannel";
	final static String PROP_BT_CHANNEL_1 = "BTChannel_1";
	final static String PROP_BT_CHANNEL_2 = "BTChannel_2";
	private static Context m_context;
	
	/**
	 * Set in init from the adapter's state and updated after each outside transition;
	 * TurnBluetooth also sets it when another profile is connected. While it is true, a non-forced
	 * turn-off does nothing.
	 */
	private static volatile boolean m_bBluetoothUserEnabled = false;	// bt was enabled by user outside our app
	/**
	 * Filled and emptied only through registerBtActivity and unregisterBtActivity, which both skip
	 * null; isAnyActivity reports whether it is non-empty.
	 */
	private static volatile HashSet<Object> m_activities = new HashSet<Object>(); 
	public static volatile boolean m_bInBackground = false;
	private static BluetoothAdapterStateListener m_bluetoothAdapterStateListener = null;
	private static BluetoothEventsQueue m_BluetoothEventsQueue = null;
	
	// Incoming port numbers
	private static int port0 = NO_PORT;       
	private static int port1 = NO_PORT;       
	private static int port2 = NO_PORT;


	/**
	 * Needs m_context from init; a missing key reads as NO_PORT.
	 */
	private static void loadPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		port0 = prefs.getInt(PROP_BT_CHANNEL_0, NO_PORT);
		port1 = prefs.getInt(PROP_BT_CHANNEL_1, NO_PORT);
		port2 = prefs.getInt(PROP_BT_CHANNEL_2, NO_PORT);
	}


	/**
	 * commit writes all three ports synchronously on the calling thread.
	 */
	private static void savePrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROP_BT_CHANNEL_0, port0);
		editor.putInt(PROP_BT_CHANNEL_1, port1);
		editor.putInt(PROP_BT_CHANNEL_2, port2);
		editor.commit();
	}

	
	/**
	 * Returns a new array each call, newest port first.
	 */
	public static int[] getPorts() { 
		return new int[] { port0, port1, port2 };
	}

	/**
	 * Shifts the ports down and puts the new value first, then drops a repeated tail entry. For
	 * example, {5, 7, 9} with 7 becomes {7, 5, 7}, and the last 7 becomes NO_PORT, giving {7, 5,
	 * -1}. Pushing 3 instead gives {3, 5, 7}. A value equal to port0 changes and saves nothing.
	 */
	public static void pushPort(int value) {
		if (port0 != value) {
			Logger.str("BtMan.pushPort: new value: " + value);
			port2 = port1;
			port1 = port0;
			port0 = value;
			if (port2 == port1 || port2 == port0)
				port2 = NO_PORT;
			savePrefs();
		}
	}
	
	public static void registerBtActivity(Object obj) {
		if (obj !=null)
			m_activities.add(obj);
	}
	
	public static void unregisterBtActivity(Object obj) {
		if (obj !=null)
			m_activities.remove(obj);
	}
	public static void AttachHealthService(){
	}
	
	/**
	 * Base of the queued adapter operations. run raises the running flag under its lock before
	 * execute, and onOperationComplete lowers it and notifies waiters. Subclasses complete the
	 * operation themselves only when no adapter broadcast will follow.
	 */
	private static abstract class BluetoothOperation implements Runnable {
		public BluetoothOperation() { }
		
		@Override
		public void run() {
			synchronized (m_BluetoothEventsQueue.m_OperationIsRunningLock) {
				m_BluetoothEventsQueue.m_bOperationIsRunning = true;
			}
			execute();
		}
		
		protected abstract void execute();
		/**
		 * The listener asks the queue head for this value to decide whether an ON or OFF
		 * transition counts as the app's own.
		 */
		boolean IsOutsideChange() {
			return false;
		}
	};

	private static class BluetoothStartOperation extends BluetoothOperation {

		/**
		 * If the adapter is off, enable() starts an asynchronous switch, and the listener
		 * completes the operation on STATE_ON. If enable() returns false, the operation completes
		 * at once and an error is broadcast. With no adapter, nothing happens here and the
		 * protection timer completes the operation after the timeout.
		 */
		@Override
		protected void execute() {
			boolean bProcessed = false;
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				// enabling bluetooth process
				if (!btAdapter.isEnabled())
					bProcessed = btAdapter.enable();
				else {
					bProcessed = true;
					m_BluetoothEventsQueue.onOperationComplete();
					// In this case BluetoothAdapterStateListener won't receive any broadcast event, so we should be 
					// send broadcast event manually
					SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
				}
				
				if (!bProcessed) {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
				}
			}
		}

		@Override
		public String toString() {
			return "BluetoothStartOperation";
		}
	};
	
	private static class BluetoothStopOperation extends BluetoothOperation {

		@Override
		protected void execute() {
			// Mirrors the start operation: disable() leaves completion to the listener's
			// STATE_OFF, an adapter already off completes at once, and a refused disable reports
			// an error.
			boolean bProcessed = false;
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				if (btAdapter.isEnabled())
					bProcessed = btAdapter.disable();
				else {
					bProcessed = true;
					m_BluetoothEventsQueue.onOperationComplete();
					// In this case BluetoothAdapterStateListener won't receive any broadcast event, so we should be 
					// send broadcast event manually
					SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
				}
				
				if (!bProcessed) {
					m_BluetoothEventsQueue.onOperationComplete();
					SendEvent(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
				}
				
			}
		}
		@Override
		public String toString() {
			return "BluetoothStopOperation";
		}

	};

	/**
	 * Disables the adapter like its parent, but the resulting OFF transition is handled as an
	 * outside change. The listener then clears m_bBluetoothUserEnabled and calls
	 * OnOutsideBluetoothChange(false) instead of broadcasting the turn-off intent.
	 */
	private static class BluetoothOutsideStopOperation extends BluetoothStopOperation {
		@Override
		boolean IsOutsideChange() {
			return true;
		}

		@Override
		public String toString() {
			return "BluetoothOutsideStopOperation";
		}
	}
	
	/**
	 * The head of m_Queue is the operation in progress; it stays queued until onOperationComplete
	 * polls it. Only the add that finds the queue empty starts work, so one operation runs at a
	 * time.
	 */
	private static class BluetoothEventsQueue {

		/**
		 * Milliseconds the head may run before the timer completes it.
		 */
		private final static int OPERATION_TIMEOUT = 10000;
		
		private boolean m_bOperationIsRunning = false;
		private Timer m_protectionTimer = null;
		private TimerTask m_protectionTimerTask = null;
		
		private final Object m_protectionTimerTaskLock = new Object();
		private final Object m_OperationIsRunningLock = new Object();
		
		private Queue<BluetoothOperation> m_Queue = new LinkedList<BluetoothOperation>();
		private ExecutorService m_OperationsExecutor = Executors.newSingleThreadExecutor();
		
		public BluetoothEventsQueue() {
		}
		
		/**
		 * Once both fields are null, add and proceed log and ignore further calls.
		 */
		public synchronized void shutdownNow(){
			if (m_OperationsExecutor != null) {
				m_OperationsExecutor.shutdownNow();
				m_OperationsExecutor = null;
			}
			if (m_Queue != null) {
				m_Queue.clear();
				m_Queue = null;
			}
		}
		
		/**
		 * A null operation is ignored. A size of 1 after adding means nothing was running, so the
		 * new operation starts now.
		 */
		public synchronized void add(BluetoothOperation btOp){
			Logger.str("BluetoothEventsQueue::addBtOperation: " + btOp);
			if (m_Queue != null && m_OperationsExecutor != null) {
				if (btOp != null) {
					m_Queue.add(btOp);
					if (m_Queue.size() == 1)
						proceed();
				}
			}
			else{
				Logger.str("BluetoothEventsQueue::addBtOperation: add ignored due to queue shutdown");
			}
		}
		
		/**
		 * purge drops cancelled tasks from the timer's internal queue so they don't accumulate
		 * over many operations.
		 */
		private void cancelProtectionTimerTask(){
			synchronized (m_protectionTimerTaskLock) {
				if (m_protectionTimerTask != null){
					m_protectionTimerTask.cancel();
					m_protectionTimerTask = null;
					m_protectionTimer.purge();
				}
			}
		}
		
		/**
		 * Peeks rather than polls, so the listener and the timer can still see the head while it
		 * runs. The previous timeout is cancelled first, so only the current head's timeout is
		 * live. With an empty queue nothing is scheduled.
		 */
		private synchronized void proceed(){
			if (m_Queue != null && m_OperationsExecutor != null){
				BluetoothOperation btOp = m_Queue.peek();
				if (btOp != null) {
					Logger.str("BluetoothEventsQueue::proceed: submitting BtOperation: " + btOp);
					if (m_protectionTimer == null)
						m_protectionTimer = new Timer();
					cancelProtectionTimerTask();
					// Runs on the Timer thread once OPERATION_TIMEOUT (10000 ms) passes. It
					// reports a timeout and completes the head as if it had finished, so a stuck
					// enable or disable, or a null adapter, does not block later operations.
					// The queue's monitor is taken before the task lock, in the order proceed and
					// onOperationComplete take them. A task that the head's completion cancelled
					// meanwhile does nothing.
					m_protectionTimerTask = new TimerTask(){
						@Override
						public void run() {
							synchronized (BluetoothEventsQueue.this) {
								synchronized (m_protectionTimerTaskLock) {
									if (m_protectionTimerTask != this)
										return;
									m_protectionTimerTask = null;
									BtMan.SendEvent(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
									BtMan.m_BluetoothEventsQueue.onOperationComplete();
								}
							}
						}
					};
					// The timeout is scheduled before submission, so it covers the whole run,
					// including time spent waiting on the executor.
					m_protectionTimer.schedule(m_protectionTimerTask, OPERATION_TIMEOUT);
					m_OperationsExecutor.submit(btOp);
				}
			}
			else{
				Logger.str("BluetoothEventsQueue::proceed: ignore as queue is shutting down");
			}
		}
		
		/**
		 * Called from operation threads, the listener and the timer task. Being synchronized on
		 * the queue makes these calls serial, and the timer task re-enters the monitor it already
		 * holds. It clears the running flag, cancels the timeout, removes the head and starts the
		 * next operation.
		 */
		public synchronized void onOperationComplete(){
			synchronized (m_OperationIsRunningLock) {
				m_bOperationIsRunning = false;
				m_OperationIsRunningLock.notifyAll();
			}
			cancelProtectionTimerTask();
			if (m_Queue != null){
				// On an empty queue poll removes nothing and proceed then starts nothing, so extra
				// completions are harmless.
				m_Queue.poll();
				proceed();
			}
		}
		
		public synchronized boolean isEmpty(){
			return m_Queue.isEmpty();
		}
		
		public synchronized BluetoothOperation Peek(){
			return m_Queue.peek();
		}
	}
	
	/**
	 * Only transitions into ON or OFF from a different state count. For example, TURNING_ON to ON
	 * is handled, while OFF to TURNING_ON is ignored. A missing extra reads as STATE_OFF.
	 */
	private static class BluetoothAdapterStateListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
				Logger.str("BtMan::BluetoothAdapterStateListener received bluetoothAdapter state change: old state = " + previousState + 
						   "; new state = " + currentState);
				if ( (currentState == BluetoothAdapter.STATE_ON && previousState != BluetoothAdapter.STATE_ON) ||
					 (currentState == BluetoothAdapter.STATE_OFF && previousState != BluetoothAdapter.STATE_OFF) ){ 
					boolean bIsOutsideChange = false;
					if (m_BluetoothEventsQueue.Peek() != null) {
						Logger.str("Check mimic: IsOutsideCheck result = " + Boolean.toString(
								m_BluetoothEventsQueue.Peek().IsOutsideChange()));
						bIsOutsideChange = m_BluetoothEventsQueue.Peek().IsOutsideChange();
					}
					
					// If BluetoothEventsQueue isn't empty then we are change bluetooth state for ourselves
					if (!m_BluetoothEventsQueue.isEmpty() && !bIsOutsideChange) {
						Logger.str("Inside bluetooth change");
						if (currentState == BluetoothAdapter.STATE_ON) {
							SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
						}
						else if (currentState == BluetoothAdapter.STATE_OFF) {
							SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
						}
					}
					else { 
						// else someone change bluetooth state outside
						Logger.str("Outside bluetooth change");
						// After an outside transition the adapter's state is the user's: the flag
						// says whether it is now on by someone else's action.
						m_bBluetoothUserEnabled = (currentState == BluetoothAdapter.STATE_ON);
						OnOutsideBluetoothChange(currentState == BluetoothAdapter.STATE_ON);
					}
					Logger.str("BtMan::BluetoothAdapterStateListener::onOperationComplete()");
					// Runs for outside changes too, so a queued operation is completed by
					// whichever transition arrives first.
					m_BluetoothEventsQueue.onOperationComplete();
				}
			}
		}
	}
	
	/**
	 * Implemented in native code and called with the adapter's new on/off state after an outside
	 * transition.
	 */
	static native void OnOutsideBluetoothChange(boolean bEnabled);
	
	/**
	 * Records whether Bluetooth was already on, so later non-forced turn-offs leave a user-enabled
	 * adapter running.
	 */
	public static void init(Context context) {
		m_context = context;
		loadPrefs();
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		m_bBluetoothUserEnabled = btAdapter!=null && btAdapter.isEnabled();
		Logger.str("BtMan::init: BT was " + (m_bBluetoothUserEnabled?"enabled":"disabled"));
		
		// create BtPinRequestReceiver
		BtPinRequestReceiver.create(context);
		
		// create Bluetooth Events Queue
		m_BluetoothEventsQueue = new BluetoothEventsQueue();
		
		// create BluetoothAdapterStateListener and register it
		m_bluetoothAdapterStateListener = new BluetoothAdapterStateListener();
		context.registerReceiver(m_bluetoothAdapterStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public static boolean isAnyActivity() {
		return !m_activities.isEmpty();
	}
	
	public static void suspend() {
		suspend(true);
	}
	
	/**
	 * With bChangeAppState false, only the log entry is written.
	 */
	public static void suspend(boolean bChangeAppState) {
		Logger.str("BtMan::suspend: bChangeAppState = " + bChangeAppState);
		if (bChangeAppState)
			m_bInBackground = true;
	}
	
	public static void resume() {
		resume(true);
	}
	
	public static void resume(boolean bChangeAppState) {
		Logger.str("BtMan::resume: bChangeAppState = " + bChangeAppState);
		if (bChangeAppState)
			m_bInBackground = false;
	}
	
	/**
	 * The OFF transition from this stop reaches native code through OnOutsideBluetoothChange
	 * rather than as a turn-off broadcast.
	 */
	public static void RestartServer() {
		Logger.str("BtMan::RestartServer()");
		m_BluetoothEventsQueue.add(new BluetoothOutsideStopOperation());
	}
	
	/**
	 * Forcing bypasses both the user-enabled flag and the connected-profile check. The start is
	 * queued behind the stop, so it runs only after the stop completes.
	 */
	public static void ForceResetBluetooth(){
		Logger.str("BtMan::ForceResetBluetooth()");
		TurnBluetooth(false, true);
		TurnBluetooth(true, true);
	}
	
	/**
	 * Without force, the off step is skipped when the user had enabled Bluetooth, and the on step
	 * then just broadcasts if the adapter is on and nothing is queued.
	 */
	public static void ResetBluetooth() {
		Logger.str("BtMan::ResetBluetooth()");
		TurnBluetooth(false, false);
		TurnBluetooth(true, false);
	}
	/**
	 * Requires m_context from init.
	 */
	private static void SendEvent(String event){
		Intent bluetoothIntent = new Intent(event);
		m_context.sendBroadcast(bluetoothIntent);
	}
	public static void SendForegroundActivityEvent(boolean bRegister){
		Logger.str("BtMan::SendForegroundActivityEvent");
		if (bRegister)
			SendEvent(HealthBroadcastEvents.REGISTER_FOREGROUND_ACTIVITY_INTENT);
		else
			SendEvent(HealthBroadcastEvents.UNREGISTER_FOREGROUND_ACTIVITY_INTENT);
	}
	
	/**
	 * Maps the adapter state to 1 to 4 in off, turning-on, on, turning-off order; returns 0 when
	 * there is no adapter or the state is unknown.
	 */
	public static int GetBluetoothAdapterState(){
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null){
			switch (btAdapter.getState()){
				case BluetoothAdapter.STATE_OFF: return 1;
				case BluetoothAdapter.STATE_TURNING_ON: return 2;
				case BluetoothAdapter.STATE_ON: return 3;
				case BluetoothAdapter.STATE_TURNING_OFF: return 4;
				default:
					Logger.str("Unknown btAdapter state " + btAdapter.getState());
			}
		}
		return 0;
	}
	
	/**
	 * When the queue is non-empty, a request is queued even if the adapter is already in the
	 * wanted state, because an earlier operation may change it. Each operation checks the state
	 * again when it runs. With no adapter, nothing happens and nothing is broadcast.
	 */
	public static void TurnBluetooth (boolean bTurnOn, boolean bForce) {
		Logger.str("BtMan::ChangeBluetoothState: turn = " + Boolean.toString(bTurnOn) + ", force = " + Boolean.toString(bForce));
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (bTurnOn) {
				// already enabled, so just broadcast
				if (btAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty())
					SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
				else{
					Logger.str("enabling bluetooth");
					m_BluetoothEventsQueue.add(new BluetoothStartOperation());
				}
			}
			else {
				// Returns without any broadcast, so callers waiting for a turn-off intent receive
				// none.
				if (m_bBluetoothUserEnabled && !bForce){ 
					Logger.str("Turned on by user, return");
				}
				else if (!btAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty())
					SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
				else{
					Logger.str("disabling bluetooth");
					// An active profile connection turns a non-forced turn-off into marking
					// Bluetooth as user-enabled, which makes later non-forced turn-offs return
					// early.
					if (CheckExternalBluetoothUsage() && !bForce){
						Logger.str("Bluetooth activity registered, set m_bBluetoothUserEnabled to true");
						m_bBluetoothUserEnabled = true;
					}					
					else
						m_BluetoothEventsQueue.add(new BluetoothStopOperation());
				}
			}			
		}
	}

	/**
	 * Acts only on API 19 and later, and only on bonded devices. removeBond is invoked through
	 * reflection, and any reflective failure is logged and swallowed.
	 */
	public static void UnpairDevice(String strAddress) {
		Logger.str("BtMan::UnpairDevice(" + strAddress + ")");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter!=null)
			{
				Logger.str("Kitkat+, unpairing");
				BluetoothDevice device = btAdapter.getRemoteDevice(strAddress);
				if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
					try {
						Logger.str("Unpairing");
						Method m = device.getClass().getMethod("removeBond", (Class[]) null);
						m.invoke(device, (Object[]) null);
					} catch (Exception e) {
						Logger.str("BtMan::UnpairDevice: remove bond exception, address = " + strAddress + ": " + e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Connecting and disconnecting states also count as in use, because only STATE_DISCONNECTED is
	 * excluded. With no adapter the result is false.
	 */
	static boolean CheckExternalBluetoothUsage() {
		// Check connection to proxies and if we have at least one then return true, else return false 
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean bResult = false;
		if (btAdapter != null) {
			boolean bHealthConnected = btAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bHeadsetConnected = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bA2dpConnected = btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bGattConnected = btAdapter.getProfileConnectionState(BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED;
			boolean bGattServerConnected = btAdapter.getProfileConnectionState(BluetoothProfile.GATT_SERVER) != BluetoothProfile.STATE_DISCONNECTED;
			Logger.str("BtMan::CheckExternalBluetoothUsage() : Health = " + bHealthConnected + "; Headset = " + bHeadsetConnected 
					+ "; A2PD = " + bA2dpConnected + "; Gatt = " + bGattConnected + "; GattServer = " + bGattServerConnected);
			bResult = (bHealthConnected || bHeadsetConnected || bA2dpConnected || bGattConnected || bGattServerConnected);
		}
		return bResult;
	}
}
