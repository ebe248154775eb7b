/*
 * Routes native connect, pair and disconnect requests to Android-side sensors by fixed address
 * strings, and reports each outcome through static native callbacks keyed by the stored listener
 * pointer. setListener must supply a nonzero pointer before connect, or connect does nothing; pair
 * only skips its callback when the pointer is zero. For the pulse camera address, connect builds a
 * PulseCamera, whose init result becomes onConnected or onDisconnected and whose red averages are
 * forwarded as four-byte reads. disconnect relies on a prior connect, because it reads the stored
 * address.
 */
package com.dalnozo.internal;

import android.content.Context;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bridge between the native device manager connect method
 * and the internal sensor classes which package data accordingly.
 */
public class InternalTransport
{
    /**
     * Native listener handle; zero means no listener, and each native callback passes it back
     * unchanged.
     */
    long m_nListenerPtr = 0;
    Context mContext = null;
    private String inputAddress = null;

    private InternalTransport(Context context)
    {
        mContext = context;
    }

    public static InternalTransport create(Context context)
    {
        return new InternalTransport(context);
    }

    public void setListener(long nListenerPtr)
    {
        m_nListenerPtr = nListenerPtr;
    }

    private static native void onConnected(long nListenerPtr);

    private static native void onDisconnected(long nListenerPtr);

    private static native void onRead(long nListenerPtr, byte[] data, int length);

    private static native void onPairResult(long nListenerPtr, boolean result);

    private PulseCamera pulseCamera = null;

    public void connect(final String strAddress)
    {
        Logger.str("Internal connect");
        // Kept so that disconnect can tell whether a pulse camera must be torn down.
        inputAddress = strAddress;
        // MAC address will need to be sent
        if (m_nListenerPtr != 0)
        {
            //Set Step counter
            if (strAddress.equals("FF:FF:FF:FF:FF:FF") || strAddress.equals("FF:FF:FF:FF:FF:FE"))
            {

                // The step counter and accelerometer addresses need no setup, so they are reported
                // connected at once.
                onConnected(m_nListenerPtr);

            //Set Pulse camera
            }
            else if (strAddress.equals("FF:FF:FF:FF:FF:FD"))
            {
                Logger.str("Connecting Internal Pulse Camera");
                // On a failed init, PulseCamera releases the camera and stops its thread before
                // this listener reports onDisconnected.
                pulseCamera = new PulseCamera(mContext, new PulseCamera.Listener()
                {
                    @Override
                    public void onCameraInitialised(boolean result)
                    {
                        Logger.str("InternalTransport::OnCameraInitialised");
                        if (result)
                            onConnected(m_nListenerPtr);
                        else
                            onDisconnected(m_nListenerPtr);
                    }

                    @Override
                    public void onNewData(Double newData)
                    {
                        Logger.str("InternalTransport::OnNewData");
                        byte[] buf = new byte[4]; // An int is 4 bytes long.
                        // cast the red average value to an int following conversion
                        // the conversion multiplies the raw data value by 10^5.
                        int intToByte = (int) (newData * Math.pow(10,5));
                        // ByteBuffer writes big-endian, so an average of 123.45678 becomes
                        // 12345678, sent as the bytes 0x00 0xBC 0x61 0x4E; the int cast drops any
                        // digits past the fifth decimal.
                        ByteBuffer.wrap(buf).putInt(intToByte);
                        // Pass the encoded value to the native device manager
                        onRead(m_nListenerPtr, buf, buf.length);
                    }

                });
            }
        }
    }

    public void disconnect()
    {
        Logger.str("Internal transport disconnect");
        if(inputAddress.equals("FF:FF:FF:FF:FF:FD") && pulseCamera != null)
        {
            pulseCamera.disconnect();
            pulseCamera = null;
        }
        // A new Timer thread delivers onDisconnected about 10 ms later, so the callback never runs
        // on the caller's thread.
        final Timer disconnectionTimer = new Timer();
        disconnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Disconnected; the one task done, the timer's thread ends.
                onDisconnected(m_nListenerPtr);
                disconnectionTimer.cancel();
            }
        }, 10);

    }


    public void pair(final String strAddress)
    {
        Logger.str("Internal pair");
        // Complete callback from discovery.
        if (strAddress.equals("FF:FF:FF:FF:FF:FF") || strAddress.equals("FF:FF:FF:FF:FF:FE") || strAddress.equals("FF:FF:FF:FF:FF:FD"))
        {
            if (strAddress.equals("FF:FF:FF:FF:FF:FF"))
                Logger.str("AndroidStepCounter");
            else if (strAddress.equals("FF:FF:FF:FF:FF:FD"))
                Logger.str("AndroidPulseCamera");
            else
                Logger.str("AndroidAccelerometerStepCounter");

            // Only the three internal addresses are acknowledged; any other address gets no pair
            // result at all.
            if (m_nListenerPtr != 0) onPairResult(m_nListenerPtr, true);
        }
    }
}
