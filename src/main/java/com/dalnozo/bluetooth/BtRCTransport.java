/*
 * Manages one RFCOMM link to a remote device and reports pairing, connection, received data and
 * disconnection to a native listener identified by a pointer. pair, connect and attach each
 * register with BtMan and lead to a ConnectorThread. A pair-only thread bonds and reports the
 * result. connect first waits for BtManBroadcastReceiver to see Bluetooth turned on, then its
 * thread bonds, opens a socket and reads. attach reuses an existing socket and goes straight to
 * reading. Socket and streams are volatile fields shared by caller threads and the reader thread;
 * disconnect closes the socket, clears them through cleanup and notifies. stopPairing sets a flag
 * that the bond and connect steps poll.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtRCTransport {

	/**
	 * One-shot receiver registered by connect. On turn-on it starts a connecting thread for
	 * m_strTargetAddress; on error or timeout it reports disconnection. After any of these it
	 * unregisters itself and clears the field, so the next connect builds a fresh one.
	 */
	private class BtManBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
			String action = p_intent.getAction();
			boolean bRightEvent = false;
			if (action.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT)) {
				Logger.str("BtRCTransport::BtManBroadcastReceiver::OnReceive bluetooth started");
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				bRightEvent = true;
				if(adapter != null){
					// With no default adapter no thread starts, yet bRightEvent still makes the
					// receiver unregister below.
					new ConnectorThread(m_strTargetAddress, false).start();
				}
			}else if(action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR)) {
				Logger.str("BtRCTransport::BtManBroadcastReceiver::OnReceive bluetooth error");
				bRightEvent = true;
				// true so the native listener hears that the Bluetooth operation failed.
				onDisconnected(true);
			}else if(action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT)) {
				Logger.str("BtRCTransport::BtManBroadcastReceiver::OnReceive bluetooth timeout");
				bRightEvent = true;
				onDisconnected(true);
			}
			// Unrelated actions leave the receiver registered.
			if(bRightEvent){
				p_context.unregisterReceiver(m_btManReceiver);
				m_btManReceiver = null;
			}
		}
	}

	static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final UUID MFI_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");
	/**
	 * Milliseconds unPair waits for BOND_NONE after removeBond.
	 */
	static final int N_UNPAIR_TIMEOUT = 15000;
    /**
     * Milliseconds doPair waits for BOND_BONDED after createBond.
     */
    static final int N_BOND_TIMEOUT = 20000;
	private volatile BluetoothSocket m_socket = null;
	private volatile InputStream m_inStream = null;
	private volatile OutputStream m_outStream = null;
	/**
	 * Blocks re-entry into disconnect, and tells the read loop that a failed read came from a
	 * deliberate close.
	 */
	private volatile boolean m_bDisconnecting = false;
	/**
	 * Native listener pointer; 0 means no listener, and every on* wrapper then skips the native
	 * call.
	 */
	private volatile long m_nListenerPtr = 0;
	/**
	 * Polled by unPair, doPair and doConnect. Cleared by pair, connect and attach, and again by
	 * run after its pairing attempt.
	 */
	private volatile boolean m_bStopPairing = false;
	private BtManBroadcastReceiver m_btManReceiver = null;
	private volatile Context m_context = null;
	private volatile String m_strTargetAddress = null;
	
	private BtRCTransport(Context p_context){
		m_context = p_context;
	}
	
	public static BtRCTransport create(Context p_context) {
		return new BtRCTransport(p_context);
	}

	public void setListener(long p_nListenerPtr) {
		m_nListenerPtr = p_nListenerPtr;
	}

	/**
	 * Pair only: the thread removes any existing bond, bonds again and reports through
	 * onPairResult without opening a socket.
	 */
	public void pair(String p_strAddress) {
		Logger.str("BT pair, address = " + p_strAddress);
		m_bStopPairing = false;
		BtMan.registerBtActivity(this);
		new ConnectorThread(p_strAddress, true).start();
	}

	public void unregister(String p_strAddress) {
		Logger.str("BtRCtransport::unregister()");
		BtMan.UnpairDevice(p_strAddress);
	}
	
	public void stopPairing() {
		Logger.str("BT stop pairing");
		m_bStopPairing = true;		
	}

	/**
	 * Connecting is deferred: the address is stored, the receiver registered and Bluetooth
	 * switched on, and the thread starts only when the turn-on broadcast arrives. A receiver still
	 * pending from an earlier connect is reused and registered again.
	 */
	public void connect(String p_strAddress) {
		Logger.str("BT connect, address = " + p_strAddress);
		m_bStopPairing = false;
		m_strTargetAddress = p_strAddress;
		BtMan.registerBtActivity(this);
		if(m_btManReceiver == null){
			m_btManReceiver = new BtManBroadcastReceiver();
		}
		
		IntentFilter filter = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
		filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
		filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
		m_context.registerReceiver (m_btManReceiver, filter);
		BtMan.TurnBluetooth(true, false);
	}

	/**
	 * A null socket or failed stream lookup leaves the streams unset. The thread then calls
	 * onConnected, skips the read loop at once and ends in disconnect(false).
	 */
	public void attach(BluetoothSocket p_socket) {
		BluetoothDevice device = (p_socket != null) ? p_socket.getRemoteDevice() : null ;
		String deviceAddress = (device != null) ? device.getAddress() : "NULL" ;
		
		Logger.str("BT attach, address = " + deviceAddress);
		m_socket = p_socket;
		m_bStopPairing = false;
		if (m_socket != null)
			try {
				m_inStream = m_socket.getInputStream();
				m_outStream = m_socket.getOutputStream();
			} catch (Exception vEx) {
				Logger.str("[E]BT no streams");
			}

		BtMan.registerBtActivity(this);
		new ConnectorThread(null, false).start();
	}

	/**
	 * Closing the socket makes the reader's blocked read throw; while the flag is still set, the
	 * reader only calls cleanup instead of disconnecting again.
	 */
	public void disconnect(boolean p_bNotifyNative) {
		if (m_bDisconnecting)
			return;

		m_bDisconnecting = true;
		Logger.str("BT disconnect begin");
		try {
			if (m_socket != null) {
				Logger.str("BT before closing socket");
				m_socket.close();
				Logger.str("BT after closing socket");
			}
		} catch (Exception vEx) {
			Logger.str("BT cleanup socket exception: " + vEx.toString());
		}
		cleanup();

		Logger.str("BT disconnect end");
		// Even with p_bNotifyNative false, this still unregisters the transport from BtMan.
		onDisconnected(p_bNotifyNative);
		m_bDisconnecting = false;
	}

	/**
	 * Null data or a missing stream is ignored silently. The 100 ms sleep spaces back-to-back
	 * writes at least that far apart. Write failures are logged and swallowed.
	 */
	public void write(byte[] p_vData) {
        try {
        	if(p_vData != null && m_outStream != null) {
	        	m_outStream.write(p_vData);
	        	SystemClock.sleep(100);
        	}    
        } catch (Exception vEx) { 
        	Logger.str("[E]BT write exception: " + vEx.toString());
        }
	}
	
	/**
	 * A null address marks the attach path: pairing and connecting are skipped and the thread
	 * reads from the socket already set.
	 */
	class ConnectorThread extends Thread {
		private final String m_strAddress;
		private final boolean m_bPairOnly;

		public ConnectorThread(String p_strAddress, boolean p_bPairOnly) {
			super("ConnectorThread_"
					+ ((p_strAddress != null) ? p_strAddress : "Incoming"));
			m_strAddress = p_strAddress;
			m_bPairOnly = p_bPairOnly;
		}

		/**
		 * Calls removeBond through reflection, then polls every 50 ms until BOND_NONE. Returns
		 * false on cancellation or after N_UNPAIR_TIMEOUT. A reflection failure is only logged, so
		 * the loop still waits and times out if the state never changes.
		 */
		private boolean unPair(BluetoothDevice device) {
			if ((device == null) || m_bStopPairing)
				return false;
			
			Logger.str("BTRCTransport::unPair: invoking removeBond, address = " + device.getAddress());
			long nStartTime = System.currentTimeMillis();
			try {
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
			} catch (Exception vEx) {
				Logger.str("BTRCTransport::unPair: remove bond exception, address = " + device.getAddress() + ": " + vEx.toString());
			}
			
			while(device.getBondState() != BluetoothDevice.BOND_NONE) {			
				if (m_bStopPairing) {
					Logger.str("BTRCTransport::unPair: pairing cancelled, stop waiting for unPair");
					return false;
				}
				
				if (System.currentTimeMillis() > nStartTime + N_UNPAIR_TIMEOUT) {
					Logger.str("BTRCTransport::unPair: timeout");
					return false;
				}
				
				SystemClock.sleep(50);
			}
			
			Logger.str("BTRCTransport::unPair: ok");
			return true;
		}
		
		/**
		 * run passes m_bPairOnly as bUnpairFirst, so only an explicit pair removes an existing
		 * bond. For an already bonded device on connect, createBond is still invoked, but the loop
		 * condition is false at once and true is returned.
		 */
		private boolean doPair(BluetoothDevice device, boolean bUnpairFirst) {
			if ((device == null) || m_bStopPairing)
				return false;
			
			if (bUnpairFirst && (device.getBondState() != BluetoothDevice.BOND_NONE)) {
				Logger.str("BTRCTransport::doPair: going to unpair device, address = " + device.getAddress());
				if (!unPair(device)) {
					Logger.str("[E]BTRCTransport::doPair: unpair failed, exiting, address = " + device.getAddress());
					return false;
				}
			}
			Logger.str("BT before bond loop, address = " + device.getAddress());
			long nStartTime = System.currentTimeMillis();
			try {
				Method m = device.getClass().getMethod("createBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
			} catch (Exception vEx) {
				Logger.str("[E]BT create bond exception, address = " + device.getAddress() + ": " + vEx.toString());
			}			
			while(device.getBondState() != BluetoothDevice.BOND_BONDED) {
				if (m_bStopPairing) {					
					try {
						// Cancellation aborts the bond in progress before returning false.
						Method m = device.getClass().getMethod("cancelBondProcess", (Class[]) null);
						m.invoke(device, (Object[]) null);
					} catch (Exception vEx) {
						Logger.str("BT cancel bond exception: " + vEx.toString());
					}
					Logger.str("BT bond cancelled");
					return false;
				}
				
				if (System.currentTimeMillis() > nStartTime + N_BOND_TIMEOUT) {
					Logger.str("BT bond timeout");
					return false;
				}
				
				SystemClock.sleep(50);
			}
			
			Logger.str("BT bond ok");
			return true;
		}
		
		/**
		 * Uses the device's known service UUIDs; a null array or null entries count as no match.
		 */
		private boolean hasGuid(BluetoothDevice device, UUID uuid) {			
			ParcelUuid[] uuids = device.getUuids();
			
			if (uuids == null)
				return false;
			
			for (int i = 0; i < uuids.length; i++) {
				if (uuids[i] != null && uuid.equals(uuids[i].getUuid()))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Tries in order: insecure then secure on RFCOMM_UUID, then, only if the device lists
		 * MFI_UUID, insecure then secure on it. Short-circuiting stops at the first success, whose
		 * socket and streams stay in the shared fields.
		 */
		private boolean tryConnect(BluetoothDevice device) {
			return (doConnect(device, false, RFCOMM_UUID)
				||	doConnect(device, true, RFCOMM_UUID)
				||	(hasGuid(device, MFI_UUID) && (doConnect(device, false, MFI_UUID) || doConnect(device, true, MFI_UUID))));
		}
		
		/**
		 * Writes the shared m_socket directly, so a successful return leaves the caller's
		 * connection ready in m_socket, m_inStream and m_outStream.
		 */
		private boolean doConnect(BluetoothDevice device, boolean bSecure, UUID guid) {
			Logger.str("doConnect, secure: " + bSecure + ", uuid: " + guid + ", address = " + ((device != null) ? device.getAddress() : "NULL"));
			if ((device == null) || m_bStopPairing)
				return false;	

			try {
				if (bSecure)
					m_socket = device.createRfcommSocketToServiceRecord(guid);
				else
					m_socket = device.createInsecureRfcommSocketToServiceRecord(guid);
			} catch (Exception vEx) {
				Logger.str("BT create socket exception (secure = " + bSecure + ", address = " + device.getAddress() + "): " + vEx.toString());
			}
			
			if (m_socket == null)
				return false;
			
			try {
				m_socket.connect();
			} catch (Exception vEx) {
				Logger.str("BT connect exception, address = " + device.getAddress() + ": " + vEx.toString());
				try {
					if (m_socket != null) {
						m_socket.close();
						// Clearing the socket after a failed connect lets the next attempt in
						// tryConnect start from null.
						m_socket = null;
					}
				} catch (IOException vEx1) {
					Logger.str("BT connect secondary exception on close attempt: " + vEx1.toString());
				}
				return false;
			}
			
		    if (m_socket == null)
		        return false;
			
			try {
				m_inStream = m_socket.getInputStream();
				m_outStream = m_socket.getOutputStream();
			} catch (Exception vEx) {
				Logger.str("BT no streams: " + vEx.toString());
				try {
					m_socket.close();
				} catch (IOException vEx1) {
					Logger.str("BT no streams secondary exception on close attempt: " + vEx1.toString());
				}
				return false;
			}
			
			return true;
		}

		public void run() {
			 BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			 if(ba == null){
				 Logger.str("[E]BT no adapter");
				 disconnect(true);
				 return;
			 }
				 
			// An empty address is treated like null and falls through to the read loop.
			if (m_strAddress != null && !m_strAddress.equals("")) {
				BluetoothDevice device = ba.getRemoteDevice(m_strAddress);
				boolean bResult = false;
				
				if (!m_bStopPairing) {
					// Pair only gives doPair(device, true) && true, so tryConnect is skipped;
					// connect gives doPair(device, false) && tryConnect(device).
					bResult = (doPair(device, m_bPairOnly) && (m_bPairOnly || tryConnect(device)));
					
					Logger.str("Connection attempt result, address = " + m_strAddress + ": " + bResult);
					if (!bResult) {
						// attempt cooldown period
						SystemClock.sleep(500);
					}
				}
				
				// Reset here so a stopPairing issued during this attempt does not block the next
				// one.
				m_bStopPairing = false;
				
				// Pair-only threads never reach onConnected, and they unregister from BtMan
				// themselves because disconnect is not called.
				if (m_bPairOnly) {
					BtMan.unregisterBtActivity(BtRCTransport.this);
					onPairResult(bResult);
					return;
				}
				
				if (!bResult) {
					disconnect(true);
					return;
				}		
			}
			
			onConnected();
			// The 128-byte buffer is reused on every read; only the first nCount bytes passed to
			// onRead are valid, and the next read overwrites them.
			byte[] vBuf = new byte[128];
			
			while (m_socket != null && m_inStream != null) {
				try {
					int nCount = m_inStream.read(vBuf);
					// The remote end closed the stream: handled as a failed read.
					if (nCount < 0)
						throw new IOException("end of stream");

					if (nCount > 0)
						onRead(vBuf, nCount);
				} catch (Exception vEx) { // normal in case of disconnection
					if (!m_bDisconnecting) {
						Logger.str("BT read exception, address = " + m_strAddress + ": " + vEx.toString());
						disconnect(true);
					} else
						cleanup();
					return;
				}
			}

			// Reached when another thread cleared the socket or streams; disconnect(false) then
			// tidies up without a native disconnect notice.
			if (!m_bDisconnecting) {
				Logger.str("ConnectorThread ended, cleaning up");
				disconnect(false);
			}
		}
	}

	private void onPairResult(boolean p_bSucceeded) {
		if (m_nListenerPtr != 0)
			onPairResult(m_nListenerPtr, p_bSucceeded);
	}

	private void onConnected() {
		if (m_nListenerPtr != 0)
			onConnected(m_nListenerPtr);
	}

	/**
	 * Always unregisters from BtMan, whether or not the native listener is told.
	 */
	private void onDisconnected(boolean p_bNotifyNative) {
		if (m_nListenerPtr != 0 && p_bNotifyNative)
			onDisconnected(m_nListenerPtr);
		BtMan.unregisterBtActivity(this);
	}

	private void onRead(byte[] p_vData, int p_nSize) {
		if (m_nListenerPtr != 0)
			onRead(m_nListenerPtr, p_vData, p_nSize);
	}

	/**
	 * Only drops references; closing the socket is left to disconnect and doConnect.
	 */
	private void cleanup() {
		m_socket = null;
		m_inStream = null;
		m_outStream = null;
	}

	/**
	 * Native callbacks; each receives the listener pointer that the wrappers above check for 0.
	 */
	private native static void onConnected(long p_nListenerPtr);
	private native static void onDisconnected(long p_nListenerPtr);
	private native static void onRead(long p_nListenerPtr, byte[] p_vData,
			int p_nSize);
	private native static void onPairResult(long p_nListenerPtr,
			boolean p_bSucceeded);
}
