/*
 * Runs an ANT+ device search for blood pressure monitors, heart rate monitors and weight scales at
 * once, and reports each device found to a native discovery object given by pointer. start() opens
 * three plugin scan controllers and stores them on the ANTManager singleton. It also schedules a
 * timeout that ends the search. Each scan's stop callback, or the timeout, calls
 * onDiscoveryFinished, which tells native code and zeroes the pointer, so later callbacks reach
 * native code no more. stop() closes whichever controllers remain.
 */
package com.dalnozo.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dalnozo.logger.AsyncExecutorFactory;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery
{
    /**
     * Search length in seconds used when start() is given 0 milliseconds.
     */
    private static int SECONDS_TO_SEARCH = 5;
    
    private Context mContext = null;
    /**
     * Address of the native discovery object; 0 means no native listener, so found devices are
     * only logged.
     */
    private long m_nNativeDiscoveryPtr = 0;

    private AntPlusHeartRatePcc hrPcc = null;
    private AntPlusBloodPressurePcc bpPcc = null;
    private AntPlusWeightScalePcc wsPcc = null;

    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;

    public ANTDiscovery(Context context)
    {
        mContext = context;
        ReleasePCC();
    }

    public static ANTDiscovery create(Context context)
    {
        // Returns null when ANT is unavailable, so callers must check the result before use.
        if (ANTManager.isANTAvailable(context)) {
            return new ANTDiscovery(context);
        }
        return null;
    }

    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver =
            new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult result)
        {
            Logger.str("mBPScanResultReceiver::onSearchStopped, result = "+result);
            onDiscoveryFinished();
            // Clearing the manager's reference stops a later stop() from closing a controller
            // whose search has already ended.
            ANTManager.GetInstance().mBPScanController = null;
        }

        @Override
        public void onSearchResult(
                AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            // The ANT device number serves as the device's address in the identifier sent to
            // native code.
            onDeviceFound(deviceFound, deviceFound.getAntDeviceNumber(), ANTManager.DeviceType.BPM);
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver =
            new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult result)
        {
            Logger.str("mHRScanResultReceiver::onSearchStopped, result = "+result);
            onDiscoveryFinished();
            ANTManager.GetInstance().mHRScanController = null;
        }

        @Override
        public void onSearchResult(
                AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            onDeviceFound(deviceFound, deviceFound.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver =
            new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult result)
        {
            Logger.str("mWSScanResultReceiver::onSearchStopped, result = "+result);
            onDiscoveryFinished();
            ANTManager.GetInstance().mWSScanController = null;
        }

        @Override
        public void onSearchResult(
                AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            onDeviceFound(deviceFound, deviceFound.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
        }
    };

    public boolean start(long nNativeDiscoveryPtr,int nLengthMillisecs)
    {
        Logger.str("ANT discovery start");
        m_nNativeDiscoveryPtr = nNativeDiscoveryPtr;

        Logger.str("Missing Dependency:" + AntPlusHeartRatePcc.getMissingDependencyName());


        // The controllers live on the shared ANTManager singleton, not on this object, so stop()
        // and the stop callbacks act on the same references.
        ANTManager.GetInstance().mBPScanController =
                AntPlusBloodPressurePcc.requestAsyncScanController(mContext,
                        0, mBPScanResultReceiver);

        ANTManager.GetInstance().mHRScanController =
                AntPlusHeartRatePcc.requestAsyncScanController(mContext,0,mHRScanResultReceiver);

        ANTManager.GetInstance().mWSScanController =
                AntPlusWeightScalePcc.requestAsyncScanController(mContext,0,mWSScanResultReceiver);

        // A length of 0 gives 5 * 1000 = 5000 ms; a length of 3000 is used as given.
        int nTimeoutMillisecs = ((nLengthMillisecs == 0) ? (SECONDS_TO_SEARCH * 1000) : nLengthMillisecs);

        // Cancels any timer left from an earlier start so it cannot end this new search early.
        cancelTimeoutTask();
        m_discoveryTimeoutTaskFuture = AsyncExecutorFactory.getScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                // Reported before stop(), which zeroes the native pointer.
                onDiscoveryFinished();
                stop();
            }
        }, nTimeoutMillisecs, TimeUnit.MILLISECONDS);

        // Returns true only if all three controllers were obtained; on false, the timeout stays
        // scheduled and any controllers obtained keep scanning.
        return (ANTManager.GetInstance().mBPScanController != null) &&
                (ANTManager.GetInstance().mHRScanController != null) &&
                (ANTManager.GetInstance().mWSScanController != null);
    }

    public void stop()
    {
        Logger.str("ANT discovery stop");

        // Zeroed first, so devices reported while the controllers close are dropped and no finish
        // is sent to native code.
        m_nNativeDiscoveryPtr = 0;

        if (ANTManager.GetInstance().mBPScanController != null)
        {
            ANTManager.GetInstance().mBPScanController.closeScanController();
            ANTManager.GetInstance().mBPScanController = null;
        }

        if (ANTManager.GetInstance().mHRScanController != null)
        {
            ANTManager.GetInstance().mHRScanController.closeScanController();
            ANTManager.GetInstance().mHRScanController = null;
        }

        if (ANTManager.GetInstance().mWSScanController != null)
        {
            ANTManager.GetInstance().mWSScanController.closeScanController();
            ANTManager.GetInstance().mWSScanController = null;
        }
    }

    /**
     * Builds the name as display name plus type name and the id as number, colon and type; device
     * 12345 of type HRM gives the id "12345:HRM".
     */
    private void onDeviceFound(AsyncScanController.AsyncScanResultDeviceInfo device,
                               int nAntAddress, ANTManager.DeviceType type)
    {
        Logger.str("ANT device found: " + device.getDeviceDisplayName() + "(" + device.getAntDeviceNumber() + ")");
        if (m_nNativeDiscoveryPtr != 0)
        {
            onDeviceFound(m_nNativeDiscoveryPtr,
            		      device.getDeviceDisplayName() + type.name(),
            		      Integer.toString(nAntAddress) + ":" + type.name());
        }
    }

    /**
     * Reports the end to native code only while the pointer is set, then zeroes it, so the first
     * of the stop callbacks or the timeout reaches native code and later ones only log.
     */
    private void onDiscoveryFinished()
    {
        Logger.str("ANT discovery finished");

        cancelTimeoutTask();

        if (m_nNativeDiscoveryPtr != 0)
        {
            onDiscoveryFinished(m_nNativeDiscoveryPtr);            
        }

        m_nNativeDiscoveryPtr = 0;
    }

    /**
     * Synchronized because scan callbacks and the scheduler thread can both reach it;
     * cancel(false) does not interrupt the timeout task when it runs from inside that task, and
     * purge drops cancelled tasks from the scheduler's queue.
     */
    private synchronized void cancelTimeoutTask() {
        if (m_discoveryTimeoutTaskFuture != null) {
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            AsyncExecutorFactory.getScheduler().purge();
        }
    }

    private void ReleasePCC(){
        if (bpPcc != null){
            bpPcc.releaseAccess();
            bpPcc = null;
        }
        if (hrPcc != null){
            hrPcc.releaseAccess();
            hrPcc = null;
        }
        if (wsPcc != null){
            wsPcc.releaseAccess();
            wsPcc = null;
        }
    }

    /**
     * Native callbacks that take the discovery pointer captured in start().
     */
    public static native void onDeviceFound(long nNativeDiscoveryPtr,String strName,String strId);
    public static native void onDiscoveryFinished(long nNativeDiscoveryPtr);
}
