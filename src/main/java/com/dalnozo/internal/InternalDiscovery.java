package com.dalnozo.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalnozo.logger.AsyncExecutorFactory;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reports built-in sensors to the native discovery object under fixed pseudo-addresses that
 * InternalTransport matches in connect and pair. A native pointer of 0 means no listener.
 */
public class InternalDiscovery {
    private Context mContext = null;
    // Handle to the m_async discovery timeout task.
    private ScheduledFuture m_DiscoveryTimeoutTaskFuture = null;
    // Mutex for access to the discovery timeout task handle.
    private final Object m_DiscoveryTimeoutTaskLock = new Object();
    // Native Discovery passed to native instance on callbacks.
    private long m_nNativeDiscovery = 0;

    public InternalDiscovery(Context context)
    {
        Logger.str("InternalDiscovery constructor");
        mContext = context;
    }

    public static InternalDiscovery create(Context context)
    {
        return new InternalDiscovery(context);
    }

    /**
     * Step counter is preferred, so at most one of step counter and accelerometer is reported,
     * while the camera is reported independently. Always returns true.
     */
    public boolean start(long nNativeDiscoveryPtr)
    {
        Logger.str("Internal discovery start");
        // Save the native listener object pointer.
        m_nNativeDiscovery = nNativeDiscoveryPtr;

        // Report Android Step Counter available if it exists
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER))
        {
            // MAC Address needs to be sent
            InternalDiscovery.onDeviceFound(m_nNativeDiscovery, "Internal Step Counter", "FF:FF:FF:FF:FF:FF", 0);
            Logger.str("Android step counter exists in system");
        }
        else if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
        {
            InternalDiscovery.onDeviceFound(m_nNativeDiscovery, "Internal Accelerometer", "FF:FF:FF:FF:FF:FE", 0);
            Logger.str("Android accelerometer exists in system");
        }
        // Report Pulse Camera available if it exists
        if(hasCameraWithFlash())
        {
            // MAC Address needs to be sent
            InternalDiscovery.onDeviceFound(m_nNativeDiscovery, "Internal Pulse Camera", "FF:FF:FF:FF:FF:FD", 0);
            Logger.str("Android pulse camera exists in system");
        }

        // Schedule the end of the discovery
        m_DiscoveryTimeoutTaskFuture = AsyncExecutorFactory.getScheduler().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the scheduler thread 1 ms later, so onDiscoveryFinished follows all
                // onDeviceFound calls made above.
                stop();
            }
        }, 1, TimeUnit.MILLISECONDS);

        return true;
    }

    /**
     * Safe to call twice: the lock keeps the timer task and another caller apart, and clearing the
     * pointer makes onDiscoveryFinished fire at most once per start.
     */
    public void stop()
    {
        synchronized (m_DiscoveryTimeoutTaskLock)
        {
            Logger.str("Internal discovery stop");

            if (m_DiscoveryTimeoutTaskFuture != null)
            {
                // false does not interrupt, so a stop running inside the task itself completes;
                // purge then drops the cancelled task from the scheduler queue.
                m_DiscoveryTimeoutTaskFuture.cancel(false);
                m_DiscoveryTimeoutTaskFuture = null;
                AsyncExecutorFactory.getScheduler().purge();
            }

            if (0 != m_nNativeDiscovery)
            {
                InternalDiscovery.onDiscoveryFinished(m_nNativeDiscovery);
                m_nNativeDiscovery = 0;
            }
        }
    }

    // True if the device has a camera with a flash
    private boolean hasCameraWithFlash()
    {
        // Requires both a camera and a flash, since the torch lights the finger for pulse
        // readings.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
            && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static native void onDeviceFound(long nNativeDiscoveryPtr, String strName, String strAddress, int nSignalStrength);

    public static native void onDiscoveryFinished(long nNativeDiscoveryPtr);
}
