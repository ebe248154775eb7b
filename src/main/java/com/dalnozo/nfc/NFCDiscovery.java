/*
 * Collects NFC tags broadcast inside the app and reports them to native code as discovered
 * devices. The constructor registers an inner receiver for the tag action, and start records the
 * native handle, marks discovery active and schedules a task 250 ms later. While discovery is
 * active, each tag is reported at once through onDeviceFound. Tags that arrive while it is
 * inactive are saved and flushed by that task, which then calls stop so native code gets
 * onDiscoveryFinished.
 */
package com.dalnozo.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.dalnozo.logger.AsyncExecutorFactory;
import com.dalnozo.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NFCDiscovery
{	
	/**
	 * Runs when a broadcast arrives: it turns the tag ID into an address, then reports or saves it
	 * depending on m_bDiscoveryActive at that moment.
	 */
	public class NFCEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.str("Discovery broadcast: " + intent.getAction());	
			if(NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction()))
			{
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);		

				if(tag == null)
				{
					Logger.str("ERROR = null tag");
					return;
				}
			
				byte[] IDm = NFCManager.FormTagID(tag); 
				tag.getTechList();
							
				String deviceName = "NFC";
				// A tag with ID 01 02 03 04 gives the 8-byte array 01 02 03 04 00 00 00 00, so the
				// address is "NFC:" followed by the hex form of all eight bytes.
				String deviceAddress = "NFC:" + Logger.bytesToHexNoSpaces(IDm);
			
				Logger.str("NFC Device found: name = " + deviceName + "; Address = "+ deviceAddress);
				if(m_bDiscoveryActive)
				{
					Logger.str("Notify device");
					NFCDiscovery.onDeviceFound(m_nNativeDiscovery, deviceName, deviceAddress);
				}
				else
				{
					Logger.str("Save device");
					// The key is always "NFC", so the map holds at most one entry, and a later tag
					// replaces an earlier saved address.
					m_FoundDeviceMap.put(deviceName, deviceAddress);									
				}
			}
		}		
	}
	
	Context mContext = null;
		
	private long m_nNativeDiscovery = 0;
	boolean m_bDiscoveryActive = false;
	
	private NFCEventReceiver nfcReceiver = null;
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	
	HashMap <String, String> m_FoundDeviceMap = null;
	
	public static final int MILLISECONDS_TO_SEARCH = 250;
	
	public static NFCDiscovery create(Context context)
	{
		boolean bNFCAvailable = NFCManager.isNFCAvailable(context);
		
		Logger.str("NFCDiscovery::create: NFC available? " + (bNFCAvailable? "YES": "NO"));		
				
		return bNFCAvailable? new NFCDiscovery(context): null;
	}
	
	public NFCDiscovery(Context context)
	{
		Logger.str("NFCDiscovery");
		
		mContext = context;
		
		nfcReceiver = new NFCEventReceiver();
		
		IntentFilter filter = new IntentFilter(NFCManager.INTENT_TAG_DISCOVERED);									
		mContext.registerReceiver(nfcReceiver, filter);
				
		m_FoundDeviceMap = new HashMap <String, String>();
		m_FoundDeviceMap.clear();
	}
		
	public boolean start(long nNativeDiscoveryPtr)
	{
		Logger.str("NFC discovery start");
		m_nNativeDiscovery = nNativeDiscoveryPtr;
				
		m_bDiscoveryActive = true;
		// Cancelling first makes a repeated start restart the 250 ms window rather than queue a
		// second flush task.
		cancelTimeoutTask();		
		m_discoveryTimeoutTaskFuture = AsyncExecutorFactory.getScheduler().schedule(new Runnable()
		{	
			@Override
			public void run() {
				//Send found device to native
				Iterator<Map.Entry<String, String>> iterator = m_FoundDeviceMap.entrySet().iterator();
				while(iterator.hasNext())
				{
					Map.Entry<String, String> entry = iterator.next();
					Logger.str("Device found: " + entry.getKey());
					NFCDiscovery.onDeviceFound(m_nNativeDiscovery, entry.getKey(), entry.getValue());									
				}
				// Clearing after the flush keeps a saved tag from being reported again on the next
				// start.
				m_FoundDeviceMap.clear();
				
				// stop cancels this task's own future with cancel(false), which does not interrupt
				// the run already in progress.
				stop();				
			}
		}, MILLISECONDS_TO_SEARCH, TimeUnit.MILLISECONDS);
		return true;
	}
	
	public synchronized void stop()
	{
		Logger.str("NFC discovery finish");
		// The flag makes onDiscoveryFinished fire once per start, even when both the flush task
		// and the owner call stop.
		if(m_bDiscoveryActive)
		{
			m_bDiscoveryActive = false;
			cancelTimeoutTask();
			onDiscoveryFinished(m_nNativeDiscovery);
		}
	}
	
	private synchronized void cancelTimeoutTask()
	{
		if(m_discoveryTimeoutTaskFuture != null)
		{
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			AsyncExecutorFactory.getScheduler().purge();		
		}
	}
	
	public static native void onDeviceFound(long nNativeDiscovery, String deviceName, String deviceAddress);
	public static native void onDiscoveryFinished(long nNativeDiscovery);	
}
