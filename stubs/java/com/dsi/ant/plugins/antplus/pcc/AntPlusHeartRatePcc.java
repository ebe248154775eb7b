/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    public enum DataState {
        UNRECOGNIZED
    }

    public enum RrFlag {
        UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
                                BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedRrInterval, RrFlag rrFlag);
    }

    public interface IPage4AddtDataReceiver {
        void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerSpecificByte,
                                BigDecimal timestampOfPreviousToLastHeartBeatEvent);
    }

    private AntPlusHeartRatePcc(int nDeviceNumber) {
        super("Heart Rate", nDeviceNumber);
    }

    public static void requestAccess(Context context, int nDeviceNumber, int nSearchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        // Grants any device number; the real plugin searches first and can fail.
        grantAccess(new AntPlusHeartRatePcc(nDeviceNumber), resultReceiver);
    }

    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(
            Context context, int nSearchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        return new AsyncScanController<AntPlusHeartRatePcc>(receiver);
    }

    public boolean subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        // These receivers are never called here; the real plugin calls them as data pages arrive.
        return accepts();
    }

    public boolean subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) {
        return accepts();
    }

    public boolean subscribePage4AddtDataEvent(IPage4AddtDataReceiver receiver) {
        return accepts();
    }
}
