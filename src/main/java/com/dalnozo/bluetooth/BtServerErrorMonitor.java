/*
 * Counts failed inbound attempts from peers that native code recognises, and after five such
 * failures asks BtMan to restart the server. An ACL-connected broadcast marks the device address
 * as pending when IsKnownIncoming returns true. BtServer.OnConnection clears the pending mark
 * through OnIncomingConnection once a socket has been accepted. An ACL disconnect that arrives
 * while the address is still pending counts as one failure. terminate() must be called to
 * unregister from the application context.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnozo.logger.Logger;

import java.util.HashMap;

public class BtServerErrorMonitor
	extends BroadcastReceiver
{
	private static final int FAIL_ATTEMPTS_MAX_NUMBER = 5;
	
	private Context m_context = null;

	/**
	 * Counts across all devices and drops back only in ResetMonitor.
	 */
	private int m_nFails = 0;
	/**
	 * Only key presence matters; the Boolean value is never read.
	 */
	private HashMap<String, Boolean> m_incomingConnectionAttempts =
		new HashMap<String, Boolean>();

	
	BtServerErrorMonitor(Context context) 
	{
		Logger.str("BtServerErrorMonitor::BtServerErrorMonitor()");

		m_context = context;

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.getApplicationContext().registerReceiver(this, filter);
	}
	

	public void terminate()
	{
		if(m_context != null)
		{
			m_context.getApplicationContext().unregisterReceiver(this);
		}
		// Because the context is cleared, a second call does nothing.
		m_context = null;
	}
	
	
	void OnIncomingConnection(String strAddress)
	{
		Logger.str("BtServerErrorMonitor::OnIncomingConnection");
		
		// An accepted connection removes the address, so its later disconnect is not counted.
		m_incomingConnectionAttempts.remove(strAddress);
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
		{
			Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_CONNECTED");
			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			boolean bIncoming = IsKnownIncoming(device.getAddress());
			Logger.str("Device is known incoming ? " + bIncoming);
			
			if(bIncoming)
			{
				// A repeated connect from the same address only overwrites the entry.
				m_incomingConnectionAttempts.put(device.getAddress(), true);
			}
		}
		else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
		{
			Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_DISCONNECTED");

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Disconnects from addresses that are not pending, or that were already accepted, are
			// ignored.
			if(m_incomingConnectionAttempts.containsKey(device.getAddress()))
			{
				IncreaseAndCheckFailsNumber();
				m_incomingConnectionAttempts.remove(device.getAddress());
			}
		}
	}


	private void IncreaseAndCheckFailsNumber()
	{
		m_nFails +=1;

		Logger.str("BtServerErrorMonitor::IncreaseAndCheckFailsNumber(" + m_nFails + ")");

		// For example, the fifth pending disconnect brings m_nFails to 5 and triggers a reset.
		if(m_nFails >= FAIL_ATTEMPTS_MAX_NUMBER)
		{
			ResetMonitor();
		}
	}


	private void ResetMonitor()
	{
		Logger.str("BtServerErrorMonitor::resetMonitor()");

		// Pending entries are cleared before the restart so they cannot count against the new
		// server.
		m_incomingConnectionAttempts.clear();
		m_nFails = 0;
		
		//restart the server
		BtMan.RestartServer();
	}


	private native boolean IsKnownIncoming(String address);
}
