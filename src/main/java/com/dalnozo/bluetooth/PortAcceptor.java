/*
 * Supplies the Acceptor base with an insecure RFCOMM server socket on the fixed channel number
 * passed to the constructor. BtServer creates one of these for each configured port from BtMan.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.dalnozo.logger.Logger;

import java.lang.reflect.Method;

class PortAcceptor
	extends Acceptor
{
	private final int m_nPort;

	
	PortAcceptor(BtServer owner, int port)
	{
		super(owner);

		m_nPort = port;
		setName("PortAcceptorThread_" + Integer.toString(port));
	}


	// Listens on a fixed RFCOMM channel through the hidden adapter method
	@Override
	protected BluetoothServerSocket initSocket(BluetoothAdapter btAdapter)
	{
		BluetoothServerSocket socket = null;

		try 
		{
			Logger.str("PortAcceptor::initSocket(): calling listenUsingInsecureRfcommOn via reflection");

			// The method is looked up by name on the runtime adapter class, and any exception from
			// lookup or invocation is caught and logged, leaving socket null.
			Method m = btAdapter.getClass().
				getDeclaredMethod("listenUsingInsecureRfcommOn", new Class[] { int.class} );

			// The int port is autoboxed to Integer for invoke.
			socket = (BluetoothServerSocket)m.invoke(btAdapter, m_nPort);
		} 
		catch (Exception e) 
		{
			Logger.str("[E]Failed to create socket at port " + Integer.toString(m_nPort) + ", exception: " + e.getMessage());
		}

		return socket;
	}
}
