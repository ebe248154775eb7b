/*
 * Keeps one server object that listens for incoming Bluetooth RFCOMM connections and hands each
 * accepted socket to native code. create() builds the instance, which registers for BtMan's
 * broadcast events and asks BtMan to switch Bluetooth on. When the turn-on broadcast arrives,
 * initialize() runs on a single-thread executor and starts the named acceptor plus one port
 * acceptor per configured port. The server then registers itself for scan-mode changes so that the
 * cached discoverable flag is applied again. terminate() undoes all of this, and OnConnection
 * reports the peer to the error monitor before forwarding the socket to native
 * onIncomingConnection.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BtServer
	extends BroadcastReceiver
{
	/**
	 * Service record name given to the NamedAcceptor.
	 */
	private static final String NAME = "PWAccessP";

	/**
	 * Set only by create() and cleared by terminate(), so getInstance() returns null outside that
	 * span.
	 */
	private static BtServer instance = null;

	private NamedAcceptor namedAcceptor;
	/**
	 * Guarded by locking on the list object itself in initialize(), stop() and notifyTerminate().
	 */
	private ArrayList<Acceptor> portAcceptors = new ArrayList<Acceptor>();
	
	private final Context m_context;
	
	/**
	 * Holds the last value passed to doSetDiscoverable so that onReceive can apply it again.
	 */
	private boolean m_bDiscoverable = false;

	/**
	 * Ensures this object is registered for scan-mode changes at most once and is unregistered
	 * only if it was registered; Android throws IllegalArgumentException when unregistering an
	 * unknown receiver.
	 */
	private boolean m_bRegisteredAsReceiver = false;
	
	/**
	 * Runs initialize() off the broadcast thread, one task at a time.
	 */
	private ExecutorService m_BTExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Null once the receiver has unregistered itself after Bluetooth came on, or after stop()
	 * dropped it.
	 */
	private BtManBroadcastReceiver m_btManReceiver = null;
	
	private final int DISCOVERABLE_DURATION = 300;		// 5 minutes 
	
	private BtServerErrorMonitor m_errorMonitor = null;
	

	private class BtManBroadcastReceiver extends BroadcastReceiver
	{
		private BtServer m_btServer = null;

		BtManBroadcastReceiver(BtServer btServer)
		{
			m_btServer = btServer;
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if(action.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT))	// BT successfully turned on
			{
				Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive bluetooth started");

				// Socket setup in initialize() runs on the executor rather than on the thread that
				// delivers onReceive.
				m_BTExecutor.submit(new Runnable() 
				{	
					@Override
					public void run() 
					{
						Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive initialize server");

						initialize();
	
						if(m_context != null && !m_bRegisteredAsReceiver)
						{
							Logger.str("BtRCServer::register receiver");
							m_bRegisteredAsReceiver = true;

							m_context.registerReceiver(m_btServer, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));		
						}
					}
				});

				// One-shot: after the first turn-on the receiver removes itself, so later turn-on
				// broadcasts do not call initialize() again.
				context.unregisterReceiver(m_btManReceiver);
				m_btManReceiver = null;
			}
			else if(action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR))	// BT operation error
			{
				Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive bluetooth error");
				// On error or timeout the receiver stays registered and asks BtMan again, so it
				// keeps retrying until a turn-on broadcast arrives.
				BtMan.TurnBluetooth(true, false);
			}
			else if(action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT))	// BT timeout
			{
				Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive bluetooth timeout");
				BtMan.TurnBluetooth(true, false);
			}
		}
	}


	//Singleton behaviour
	private BtServer(Context context)
	{
		Logger.str("BtServer::BtServer()");

		m_context = context;

		m_btManReceiver = new BtManBroadcastReceiver(this);
		m_errorMonitor = new BtServerErrorMonitor(context);
	
		//register for BT
		if(m_context != null) 
		{
			Logger.str("BtServer:register BtMan receiver");

			IntentFilter filter = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
			filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
			filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
			filter.addAction(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
			// Registration comes before the TurnBluetooth request so that the resulting broadcast
			// cannot be missed.
			m_context.registerReceiver(m_btManReceiver, filter);

			BtMan.TurnBluetooth(true, false);
		}
	}
	
	/** Returns singleton class instance */
	public static BtServer getInstance() 
	{
		return instance;
	}


	public static void create(Context context)
	{
		Logger.str("BtServer.create");

		// Later calls are ignored, so the context from the first call is the one that stays in
		// use.
		if(instance == null)
		{
			instance = new BtServer(context);
			
			BtMan.registerBtActivity(instance);
		}
	}


	public static void terminate()
	{
		Logger.str("BtServer.terminate");

		// Order: detach from BtMan, stop acceptors and receivers, unregister the error monitor,
		// then shut down the executor.
		if(instance != null)
		{
			BtMan.unregisterBtActivity(instance);
			
			instance.stop();
			instance.m_errorMonitor.terminate();
			instance.m_BTExecutor.shutdown();
		}	

		instance = null;
	}
	
	
	public static void setDiscoverable(boolean bSet)
	{
		// Does nothing before create() or after terminate().
		if(instance != null) instance.doSetDiscoverable(bSet);		
	}
	
	
	// Makes BT discoverable for a predefined interval
	private void doSetDiscoverable(boolean bSet)
	{ 	
		// cache the value here
		m_bDiscoverable = bSet;
		
		// query BluetoothAdapter about the Bt scan state at the moment: 
		// if some reason we just happen to check it during some 300 second timeout - 
		// -then there is no need to call the ACTION_REQUEST_DISCOVERABLE again
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			
		// With no adapter, nothing is requested, but the flag is still cached.
		if (btAdapter != null) {
			Logger.str("BT scan mode is " + btAdapter.getScanMode() + ", setDiscoverable("+bSet + ")");
		
			// A request is made only when setting true and the adapter is not already
			// discoverable; passing false only caches the value.
			if(m_context != null
				&& bSet
				&& btAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
			{
				Logger.str("BT making discoverable");
			
				// Make device discoverable for 300 seconds
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
			
				// Required because the activity is started from a non-Activity context.
				discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
				m_context.getApplicationContext().startActivity(discoverableIntent);
			}
		}
	}


	private void stop() 
	{
		Logger.str("BtServer.stop");

		// Still registered when Bluetooth has not come on; it drops itself once it does.
		if (m_context != null && m_btManReceiver != null)
		{
			m_context.unregisterReceiver(m_btManReceiver);
			m_btManReceiver = null;
		}

		if (namedAcceptor != null) 
		{
			namedAcceptor.terminate();
			namedAcceptor = null;
		}

		synchronized (portAcceptors)
		{
			// The field gets a fresh empty list and the old entries are terminated one by one, so
			// a later initialize() starts from an empty list.
			ArrayList<Acceptor> oldAcceptors = portAcceptors;
			portAcceptors = new ArrayList<Acceptor>();

			for(Acceptor item : oldAcceptors)
			{
				item.terminate();
			}
			oldAcceptors.clear();
	
			// Unregisters the scan-mode receiver registered by the turn-on handler.
			if(m_context != null && m_bRegisteredAsReceiver)
			{
				Logger.str("BtServer:unregister receiver");

				m_bRegisteredAsReceiver = false;
				m_context.unregisterReceiver(this);
			}
		}
	}

	
	public void initialize() 
	{
		Logger.str("BtServer::initialize()");

		// An existing named acceptor is reused; a new one is initialised before it is started.
		if (namedAcceptor == null) 
		{
			namedAcceptor = new NamedAcceptor(this, NAME);
			namedAcceptor.init();
			namedAcceptor.start();
		}

		// Read so that a configured port equal to it is skipped. For example, named port 5 with
		// config [5, 7, NO_PORT] yields one PortAcceptor, on port 7.
		int namedPort = namedAcceptor.getPort();

		int[] configPorts = BtMan.getPorts();

		Logger.str(String.format("named port = %d, config ports = %s", namedPort, Arrays.toString(configPorts)));

		synchronized (portAcceptors) 
		{
			for(int configPort : configPorts) 
			{
				// A port listed twice gets two acceptors.
				if(configPort != BtMan.NO_PORT && configPort != namedPort) 
				{
					Acceptor acceptor = new PortAcceptor(this, configPort);
					acceptor.init();
					acceptor.start();

					portAcceptors.add(acceptor);
				}
			}		
		}
	}


	/**
	 * Removes the given acceptor from whichever slot holds it; an acceptor found in neither is
	 * ignored.
	 */
	synchronized void notifyTerminate(Acceptor acceptor) 
	{	
		Logger.str("BtServer::notifyTerminate()");
		
		//Acceptor can be in two lists: 
		//- named acceptor in a single field
		//- port acceptors in array list

		if (namedAcceptor == acceptor) 
		{
			namedAcceptor = null;
		}
	
		synchronized (portAcceptors) 
		{
			if (portAcceptors.contains(acceptor)) 
			{
				portAcceptors.remove(acceptor);
			}
		}
	}
	
	
	//Re-applies the cached discoverability when the scan mode changes
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The mode changes when the 300-second window ends, and doSetDiscoverable then requests
		// discoverability again if the cached flag is true.
		if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
		{
			setDiscoverable(m_bDiscoverable);
		}
	}

	
	public static void OnConnectionError()
	{
		Logger.str("BtServer::OnConnectionError()");

		// Static, so it forwards to native code even when no instance exists.
		onIncomingConnectionError();
	}


	public static boolean OnConnection(BluetoothSocket socket, String strName, String strAddress)
	{
		Logger.str("BtServer::OnConnection()");
		
		//forward the opened connection to the c++ counterpart
		if(instance != null && instance.m_errorMonitor != null)
		{
			instance.m_errorMonitor.OnIncomingConnection(strAddress);
		}

		// Returns the native result; it is called even when instance is null.
		return onIncomingConnection(socket, strName, strAddress);
	}
	
	
	static native void onIncomingConnectionError();
	
	
	static native boolean onIncomingConnection(BluetoothSocket socket, String strName, String strAddress);
}
