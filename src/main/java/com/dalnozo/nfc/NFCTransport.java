/*
 * Drives a single NFC tag as a connection for native code, which receives onConnected, onRead and
 * onDisconnected through the listener pointer. connect only records the target address and marks
 * the transport active; the connection is reported when the receiver sees a tag whose address
 * matches. write sends the command synchronously through the tag's NfcF or NfcA technology and
 * delivers the answer 10 ms later on the scheduler. disconnect clears the flag and reports
 * onDisconnected after the same delay.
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

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NFCTransport
{	
	public static final  int SMALL_WAITING_TIME = 10; // msec
	
	public class NFCEventReceiver extends BroadcastReceiver
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.str("TransportBroadcast: " + intent.getAction());
			if(NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction()))
			{
				// The tag is kept from every broadcast, whether or not the transport is active, so
				// a later write uses the most recently seen tag.
				m_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
											
			    String[] techs = m_tag.getTechList();			   
			    for ( String tech : techs )
			    {
			    	Logger.str("Tech found: " + tech);
			    }
			    			    
				m_IDm = NFCManager.FormTagID(m_tag); 				
				String deviceAddress = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);
				
				Logger.str("m_bTransportActive = " + m_bTransportActive);
				if(m_bTransportActive)
				{
					// The address is built in the same "NFC:"-plus-hex form as in NFCDiscovery, so
					// a target must match an address that discovery reports.
					if(deviceAddress.compareTo(m_strTargetAddress) == 0)
					{
						onConnected();
					}
				}							
			}
		}		
	}
		
	private Context m_Context = null;
	private long m_nListenerPtr = 0;
	
	private NFCEventReceiver m_nfcReceiver = null;
	
	private boolean m_bTransportActive = false;
	private Tag m_tag = null;
	private String m_strTargetAddress = null;
	private byte[] m_IDm;
	
	private ScheduledFuture m_notifyDataTimerTaskFuture = null;
	private ScheduledFuture m_disconnectTimeoutTaskFuture = null;
		
	
	public static NFCTransport create(Context context)
	{		
		return NFCManager.isNFCAvailable(context)? new NFCTransport(context): null;
	}	
	
	private NFCTransport(Context context)
	{
		m_Context = context;
		
		m_nfcReceiver = new NFCEventReceiver();

		// HealthActivity re-broadcasts every tag under this action, as for NFCDiscovery.
		IntentFilter filter = new IntentFilter(NFCManager.INTENT_TAG_DISCOVERED);
		m_Context.registerReceiver(m_nfcReceiver, filter);
	}
	
	public void setListener(long nListenerPtr)
	{
		m_nListenerPtr = nListenerPtr;
	}

	public void connect(String inputAddress)
	{
		Logger.str("NFC connect");
		
		m_bTransportActive = true;
		m_strTargetAddress = inputAddress;
	}

	public void disconnect()
	{
		m_bTransportActive = false;
		
		cancelTimerTask(m_disconnectTimeoutTaskFuture);
		// onDisconnected runs 10 ms later on the scheduler; it cancels any pending read
		// notification and clears the tag and target.
		m_disconnectTimeoutTaskFuture =  AsyncExecutorFactory.getScheduler().schedule(new Runnable() {

			@Override
			public void run() {
				onDisconnected();				
			}
		}, SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);		
	}
	
	public void write(byte[] data)
	{
		if(m_bTransportActive && m_tag != null)
		{
			SendCmd(data);
		}
	}	

	public void SendCmd(byte[] cmd)
	{
	    String[] techs = m_tag.getTechList();

	    byte[] answer = new byte[]{0};
	    // A tag that lists both technologies gets the command twice, and the NfcA answer, checked
	    // second, is kept; with neither, the answer stays {0}.
	    for(String tech : techs)
	    {
	    	if(tech.contains("NfcF"))
	    	{
	    		NfcFTag nfc = new NfcFTag(m_tag);
	    		answer = nfc.Transceive(cmd);
	    	}
	    	
	    	if(tech.contains("NfcA"))
	    	{
	    		NfcATag nfc = new NfcATag(m_tag);	    		
	    		answer = nfc.Transceive(cmd);
	    	}
	    }
	    	    
	    Logger.str("NFC answer = " + Logger.bytesToHex(answer));
	    	    				    		    	
       	// Cancelling the pending notification means that when two commands are sent within 10 ms,
       	// only the second answer reaches native code.
       	cancelTimerTask(m_notifyDataTimerTaskFuture);
       	
        m_notifyDataTimerTaskFuture = AsyncExecutorFactory.getScheduler().schedule(new NotifyDataTimerTask(answer), SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
	}
	
	public class NotifyDataTimerTask implements Runnable
	{
		public byte data[];
		
		protected NotifyDataTimerTask(byte[] _data)
		{
			data = _data;
		}
		
		@Override
		public void run()
		{
			onRead(data);
		}
	}
	
	private void onConnected()
	{
		Logger.str("NFC onConnected: listener = " + m_nListenerPtr);
		if(m_nListenerPtr != 0)
		{
			if(m_bTransportActive)
				onConnected(m_nListenerPtr);
		}
	}

	private void onDisconnected()
	{
		Logger.str("NFC onDisconnected: listener = " + m_nListenerPtr);
		
		cancelTimerTask(m_notifyDataTimerTaskFuture);
		cancelTimerTask(m_disconnectTimeoutTaskFuture);

		m_tag = null;
		m_strTargetAddress = null;
		m_IDm = null;

		
		if(m_nListenerPtr != 0)
		{			
			onDisconnected(m_nListenerPtr);			
		}
	}	
	
	/**
	 * Comparing identity with the two fields lets the matching field be reset to null, so a later
	 * call does not cancel a stale future.
	 */
	private synchronized void cancelTimerTask(ScheduledFuture future)
	{
		if(future != null)
		{
			future.cancel(false);
			if(future == m_disconnectTimeoutTaskFuture)
				m_disconnectTimeoutTaskFuture = null;
			else if(future == m_notifyDataTimerTaskFuture)
				m_notifyDataTimerTaskFuture = null;
			AsyncExecutorFactory.getScheduler().purge();
		}		
	}

	private void onRead(byte[] data)
	{
		ByteBuffer output;
		// Both transceive classes return {0} on failure, so any one-byte answer is delivered as a
		// single zero byte; longer answers are copied whole.
		if(data.length == 1)
		{
			Logger.str("error package");
			output = ByteBuffer.allocate(1);
			output.put((byte) 0);
		}
		else
		{
			output = ByteBuffer.allocate(data.length);				
			System.arraycopy(data, 0, output.array(), 0, data.length);
		}
		
		Logger.str( "NFCTransport::OnRead() size = " + output.array().length + ", bytes = " + Logger.bytesToHex(output.array()));
		
		// Answers that arrive after disconnect has cleared m_bTransportActive are dropped here.
		if(m_nListenerPtr != 0)
		{
			if(m_bTransportActive)
				onRead(m_nListenerPtr, output.array(), output.array().length);
		}
	}
	
	public static native void onConnected(long nListenerPtr);
	public static native void onDisconnected(long nListenerPtr);
	public static native void onRead(long nListenerPtr, byte[] bytes, int numBytes);
}
