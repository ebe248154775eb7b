/*
 * Accepts incoming Bluetooth connections on a background thread and hands each one to BtServer. A
 * subclass supplies the server socket through initSocket, which init() calls. init() must run
 * before start(), because run() loops only while m_serverSocket is non-null and otherwise exits at
 * once. For each accepted socket, the channel port is pushed to BtMan, then the socket is offered
 * to BtServer.OnConnection and closed if refused. terminate(), which any thread may call, clears
 * the shared volatile socket field, closes the socket to unblock accept(), and reports to the
 * owner.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Field;

//
//  Acceptor
//

abstract class Acceptor extends Thread
{
    // Socket
	protected volatile BluetoothServerSocket m_serverSocket = null;
    // Owner
    private BtServer m_owner;

    /**
     * The owner is told through notifyTerminate each time terminate() runs, including when the
     * thread ends itself after an accept failure.
     */
    public Acceptor(BtServer owner)
    {
        super("AcceptorThread");

        // store owner
        m_owner = owner;

        Logger.str("Acceptor()");
    }

    // reads the channel port from the hidden fields of the server socket, -1 if unavailable
    int getPort()
    {
        int port = -1;
        try {
            if(m_serverSocket != null) {
                // Two reflective steps, first the wrapped socket object and then its port field; a
                // missing field, denied access or null socket at either step lands in the empty
                // catch and leaves -1.
                Field socketField = m_serverSocket.getClass().getDeclaredField("mSocket");
                socketField.setAccessible(true);
                Object socket = socketField.get(m_serverSocket);
                Field portField = socket.getClass().getDeclaredField("mPort");
                portField.setAccessible(true);
                port = portField.getInt(socket);
            }
        }
        catch (Exception e) {
        }

        return port;
    }

    public void init()
    {
        // With no adapter the field stays null, so a later run() logs once and returns without
        // accepting anything.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            m_serverSocket = initSocket(btAdapter);
            Logger.str("created server socket " + m_serverSocket);
        }
    }

    public void run()
    {
        Logger.str("AcceptThread.run on " + this.getName());

        // The loop has no other exit; it ends only once terminate() has cleared the field.
        while (m_serverSocket != null) {
            BluetoothSocket socket = null;
            try{
                Logger.str("before accept on " + this.getName());
                // Read once, because terminate() on another thread may clear the field after the
                // loop test.
                final BluetoothServerSocket serverSocket = m_serverSocket;
                if (serverSocket != null) {
                     socket = serverSocket.accept();
                }
                Logger.str("after accept on "+ this.getName());
            }
            catch (IOException e) {
                Logger.str("[E]AcceptThread.run(): exception on " + this.getName()+": "+e.getMessage());
                // These two messages end the acceptor, and so does any other failure while it was
                // not terminated (the adapter turned off): accepting again would only fail at once.
                // After terminate() the field is null and the loop ends.
                if ((m_serverSocket != null) ||
                    (e.getMessage().startsWith("[JSR82] accept: Connection is not created")) ||
                    (e.getMessage().contains("socket might closed"))){
                    BtServer.OnConnectionError();
                    terminate();
                }
            }

            if (socket == null) {
                Logger.str("[E]AcceptThread.run(): socket == null on " + this.getName());
                continue;
            }

            BluetoothDevice device = socket.getRemoteDevice();
            if (device != null) {
                Logger.str("got device: name = \"" + device.getName() + "\", address = " + device.getAddress());
            } else {
                Logger.str("[E]device is null");
            }

            // The port is read after accept and before the handoff; it is -1 if reflection fails
            // or terminate() has already cleared the socket field.
            BtMan.pushPort(getPort());

            // A null device or a false return from OnConnection means nobody took ownership, so
            // the socket is closed here; a true return leaves the socket with BtServer.
            if (device == null || !BtServer.OnConnection(socket, device.getName(), device.getAddress())) {
                try {
                    socket.close();
                }
                catch (Exception z) {
                    // ignore exceptions
                }
            }
        }

        Logger.str("[E]AcceptThread.run: exiting due to m_serverSocket == null on " + this.getName());
    }

    // terminate me
    public void terminate()
    {
        Logger.str("Acceptor.terminate() on " + this.getName());

        if (m_serverSocket != null) {
            // The field is cleared before closing so that when close() makes a blocked accept()
            // throw, run() finds the field null and its loop ends instead of retrying accept.
            final BluetoothServerSocket socket = m_serverSocket;
            m_serverSocket = null;
            try {
                socket.close();
            } catch (Exception z) {

            }
        }
        // Runs even when the socket was already cleared, so repeated calls notify the owner
        // repeatedly.
        m_owner.notifyTerminate(this);
    }

    // implemented by derived classes
    protected abstract BluetoothServerSocket initSocket(BluetoothAdapter adapter);
}
