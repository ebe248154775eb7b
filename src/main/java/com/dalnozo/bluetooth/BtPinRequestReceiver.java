/*
 * Listens for system Bluetooth broadcasts, logs link and bond events, and, when enabled, answers
 * pairing requests without user input. create registers one shared receiver on the application
 * context. ChangeState sets the shared flag that onReceive checks before it acts on a pairing
 * request. For a PIN request, the PIN comes from the native onPinRequest and is applied through
 * reflected setPin. Every request that gets this far is then confirmed through reflected
 * setPairingConfirmation: at once, or after a scheduled delay for consent pairing. create must run
 * before ChangeState, because ChangeState writes through the static instance.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.dalnozo.logger.AsyncExecutorFactory;
import com.dalnozo.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class BtPinRequestReceiver extends BroadcastReceiver {
	/**
	 * Pairing variant value compared with the request extra; only this variant takes the delayed
	 * confirmation path.
	 */
	final static int PAIRING_VARIANT_CONSENT = 3;
	
	//bluetooth broadcast actions
	private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	//bluetooth broadcast extras
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT"; //Integer
	public static final String EXTRA_PAIRING_KEY = "android.bluetooth.device.extra.PAIRING_KEY";		//Integer
	public static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON"; 					//Integer
	
	/**
	 * Milliseconds, passed with TimeUnit.MILLISECONDS to the scheduler, so consent confirmation
	 * runs one second after the request arrives.
	 */
	static final int DELAY_FOR_CONSENT_CONFIRMATION = 1000;
	
	/**
	 * Single shared receiver; it stays null until create runs, and ChangeState and registration
	 * both depend on it.
	 */
	private static BtPinRequestReceiver instance = null;
	
	public static void create(Context p_context){
		Logger.str("BtPinRequestReceiver::create");
		IntentFilter filter;
		filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		
        // Registration happens only on the first call, so repeated calls never register twice and
        // the filter built above is simply discarded; the application context keeps the receiver
        // alive beyond the caller's context.
        if(instance == null){
        	instance = new BtPinRequestReceiver();
        	p_context.getApplicationContext().registerReceiver(instance, filter);
        }
	}
	
	/**
	 * Starts false, so pairing requests are only logged until ChangeState(true); the other actions
	 * are logged whatever the flag holds.
	 */
	private boolean m_bIsEnabled = false;
	public static void ChangeState(boolean p_bEnable){
		Logger.str("BtPinRequestReceiver::" + (p_bEnable ? "Enable()":"Disable()"));
		instance.m_bIsEnabled = p_bEnable;
	}
	
	@Override
	public void onReceive(Context p_context, Intent p_intent) {
		String intentAction = p_intent.getAction();
		// A null action returns early, before any of the equals comparisons below.
		if(intentAction == null){
			Logger.str("BtPinRequestReceiver::onReceive(), action = NULL");
			return;
		}else{
			Logger.str("BtPinRequestReceiver::onReceive(), action = " + intentAction);
		}
		
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
			// These four branches only log; device name and bond state are read straight from the
			// EXTRA_DEVICE extra.
			BluetoothDevice d = p_intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			ParcelUuid[] uuids = d.getUuids();
			Logger.str("ACTION_ACL_CONNECTED " + d.getName() + ", state: " + d.getBondState());
			if(uuids != null){
				for(ParcelUuid parcelUuid : uuids){
					Logger.str("UUID found: " + parcelUuid.toString());
				}
			}else{
				Logger.str("UUIDs are null");
			}
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
			BluetoothDevice d = p_intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);    
			Logger.str("ACTION_ACL_DISCONNECTED " + d.getName() + ", state: " + d.getBondState());
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intentAction)) {
			BluetoothDevice d = p_intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);    
			Logger.str("ACTION_ACL_DISCONNECT_REQUESTED " + d.getName() + ", state: " + d.getBondState());
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intentAction)) {
			BluetoothDevice d = p_intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);   
			Logger.str("ACTION_BOND_STATE_CHANGED " + d.getName() + ", state: " + d.getBondState());
		} else if (ACTION_PAIRING_REQUEST.equals(intentAction)) {
			BluetoothDevice device = p_intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Defaults to -1 when the extra is absent, which matches none of the variants below
			// and is logged as unknown.
			int nPairingVariant = p_intent.getIntExtra(EXTRA_PAIRING_VARIANT, -1);		
			
			String strPairingType;
			if(nPairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN){
				strPairingType = "PAIRING_VARIANT_PIN";
			}else if(nPairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION){
				strPairingType = "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
			}else if(nPairingVariant == PAIRING_VARIANT_CONSENT){
				strPairingType = "PAIRING_VARIANT_CONSENT";
			}else{
				strPairingType = "Unknown pairing variant";
			}
			
			Logger.str("BtPinRequestReceiver::pairing request: " + strPairingType);
			
			// The name and address are logged before the enable check, so disabled requests still
			// leave a trace.
			if ( device != null ) {
				Logger.str("name = \"" + device.getName() + "\" address = \"" + device.getAddress() + "\"");
				
				if(!m_bIsEnabled){
					Logger.str("BtPinRequestReceiver::Not enabled");
					return;
				}
				
				try {
					// A null PIN from native returns without confirming; otherwise the PIN is
					// encoded as UTF-8 and passed to setPin. The PIN variant is not consent, so it
					// then falls through to the immediate setPairingConfirmation(true) below.
					if(nPairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
						String strPin = this.onPinRequest(device.getName(), device.getAddress());
						if(strPin == null) return;
						
						Logger.str("pin = \"****\"");
						
						Method m = device.getClass().getMethod("setPin",byte[].class);
						Logger.str("BtPinRequestReceiver: after setPin getMethod");
						
						m.invoke(device, new Object[] { strPin.getBytes("UTF-8") });
						Logger.str("BtPinRequestReceiver: after setPin invoke");
					}
					
					// consent pairing is confirmed with a delay
					if(nPairingVariant == PAIRING_VARIANT_CONSENT)
					{
						// The runnable runs on the scheduler thread after the delay, when the
						// outer try has already ended, so it catches its own reflection failures;
						// its final log line prints even when confirmation failed.
						AsyncExecutorFactory.getScheduler().schedule(new Runnable() {
							
							@Override
							public void run() {
								try {
									Method mSetPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
									mSetPairingConfirmation.invoke(device, true);
								}catch(NoSuchMethodException e){
									Logger.str("[E]BtPinRequestReceiver: NoSuchMethodException");
									e.printStackTrace();
								}catch(InvocationTargetException e){
									Logger.str("[E]BtPinRequestReceiver: InvocationTargetException");
									e.printStackTrace();
								}catch(IllegalAccessException e){
									Logger.str("[E]BtPinRequestReceiver: IllegalAccessException");
									e.printStackTrace();
								}
								
								Logger.str("BtPinRequestReceiver: after setPairingConfirmation getMethod");
								
							}
						}, DELAY_FOR_CONSENT_CONFIRMATION, TimeUnit.MILLISECONDS);
					}else{
						// Every variant other than consent, including PIN and unknown ones, is
						// confirmed here right away.
						Method m = device.getClass().getMethod("setPairingConfirmation", boolean.class);
						m.invoke(device, true);
						Logger.str("BtPinRequestReceiver: after setPairingConfirmation getMethod");
					}
					
				} catch (UnsupportedEncodingException e) {
					// Any encoding or reflection failure is logged and the pairing request is left
					// unanswered.
					Logger.str("[E]BtPinRequestReceiver: UnsupportedEncodingException");
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Logger.str("[E]BtPinRequestReceiver: InvocationTargetException");
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					Logger.str("[E]BtPinRequestReceiver: NoSuchMethodException");
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Logger.str("[E]BtPinRequestReceiver: IllegalAccessException");
					e.printStackTrace();
				}
				
			}
		}else{
			Logger.str(intentAction);
		}
	}

	/**
	 * Supplies the PIN for the named device; a null result makes onReceive skip the request.
	 */
	static native String onPinRequest(String p_deviceName, String p_deviceAddress);
}
