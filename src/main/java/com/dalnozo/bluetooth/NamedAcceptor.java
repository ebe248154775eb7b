/*
 * Supplies the Acceptor base with an insecure RFCOMM server socket that is published under the
 * service name given at construction and BtRCTransport.RFCOMM_UUID. The Bluetooth stack picks the
 * channel. BtServer reads that channel through getPort() and skips it among the configured ports.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.dalnozo.logger.Logger;

import java.io.IOException;

class NamedAcceptor
	extends Acceptor
{
	private final String m_serviceName;
	

	NamedAcceptor(BtServer owner, String serviceName)
	{
		super(owner);

		m_serviceName = serviceName;
		setName("NamedAcceptorThread_" + serviceName);
	}
	

	@Override
	protected BluetoothServerSocket initSocket(BluetoothAdapter btAdapter) 
	{
		Logger.str("NamedAcceptor::initSocket()");

		BluetoothServerSocket socket = null;
		
		try 
		{
			Logger.str("NamedAcceptor::initSocket(): trying to create server socket " + m_serviceName);
			// The insecure variant accepts connections without requiring authenticated pairing.
			socket = btAdapter.listenUsingInsecureRfcommWithServiceRecord(m_serviceName, BtRCTransport.RFCOMM_UUID);

			if(socket != null) {
				Logger.str("NamedAcceptor::initSocket(): server socket create succeeded: " + socket);
			} else {
				Logger.str("[E]NamedAcceptor::initSocket(): server socket create failed (returned null)");
			}
		} 
		catch (IOException e) 
		{
			Logger.str("[E]NamedAcceptor::initSocket() failed, exception " + e.getMessage());
		}

		// Null when creation threw or returned null; both cases are logged.
		return socket;
	}
}
