/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusWeightScalePcc extends AntPluginPcc {
    public enum Gender {
        FEMALE, MALE, UNASSIGNED
    }

    public enum BodyWeightStatus {
        VALID
    }

    public enum WeightScaleRequestStatus {
        SUCCESS(0), FAIL_NOT_SUPPORTED(1);

        private final int m_nValue;

        WeightScaleRequestStatus(int nValue) {
            m_nValue = nValue;
        }

        public int getIntValue() {
            return m_nValue;
        }
    }

    public static class UserProfile {
        public int activityLevel;
        public int age;
        public Gender gender;
        public int height;
        public boolean lifetimeAthlete;
    }

    /** Each value is in the scale's units; -1 where the scale does not measure it. */
    public static class AdvancedMeasurement {
        public BigDecimal bodyWeight;
        public BigDecimal activeMetabolicRate;
        public BigDecimal muscleMass;
        public BigDecimal basalMetabolicRate;
        public BigDecimal bodyFatPercentage;
        public BigDecimal boneMass;
        public BigDecimal hydrationPercentage;
    }

    public interface ICapabilitiesRequestFinishedReceiver {
        void onCapabilitiesRequestFinished(long estTimestamp, EnumSet<EventFlag> eventFlags, WeightScaleRequestStatus status,
                                           int userProfileID, boolean historySupport, boolean userProfileExchangeSupport,
                                           boolean userProfileSelected);
    }

    public interface IBodyWeightBroadcastReceiver {
        void onNewBodyWeightBroadcast(long estTimestamp, EnumSet<EventFlag> eventFlags, BodyWeightStatus bodyWeightStatus,
                                      BigDecimal bodyWeight);
    }

    public interface IBasicMeasurementFinishedReceiver {
        void onBasicMeasurementFinished(long estTimestamp, EnumSet<EventFlag> eventFlags, WeightScaleRequestStatus status,
                                        BigDecimal bodyWeight);
    }

    public interface IAdvancedMeasurementFinishedReceiver {
        void onAdvancedMeasurementFinished(long estTimestamp, EnumSet<EventFlag> eventFlags, WeightScaleRequestStatus status,
                                           AdvancedMeasurement measurement);
    }

    public interface IDownloadAllHistoryFinishedReceiver {
        void onDownloadAllHistoryFinished(AntFsRequestStatus status);
    }

    private AntPlusWeightScalePcc(int nDeviceNumber) {
        super("Weight Scale", nDeviceNumber);
    }

    public static void requestAccess(Context context, int nDeviceNumber, int nSearchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusWeightScalePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        // Grants any device number; the real plugin searches first and can fail.
        grantAccess(new AntPlusWeightScalePcc(nDeviceNumber), resultReceiver);
    }

    public static AsyncScanController<AntPlusWeightScalePcc> requestAsyncScanController(
            Context context, int nSearchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        return new AsyncScanController<AntPlusWeightScalePcc>(receiver);
    }

    /** Where the scale's weight broadcasts go. */
    private IBodyWeightBroadcastReceiver m_bodyWeightReceiver = null;

    public boolean subscribeBodyWeightBroadcastEvent(IBodyWeightBroadcastReceiver receiver) {
        // The receiver is kept, but nothing here calls it; the real plugin passes each weight
        // broadcast to it.
        m_bodyWeightReceiver = receiver;
        return accepts();
    }

    public boolean requestCapabilities(ICapabilitiesRequestFinishedReceiver receiver) {
        // No finished receiver ever fires here; the real plugin answers each request once the
        // scale replies.
        return accepts();
    }

    public boolean requestBasicMeasurement(IBasicMeasurementFinishedReceiver receiver) {
        return accepts();
    }

    public boolean requestAdvancedMeasurement(IAdvancedMeasurementFinishedReceiver receiver, UserProfile userProfile) {
        return accepts();
    }

    public boolean requestDownloadAllHistory(IDownloadAllHistoryFinishedReceiver finishedReceiver,
                                             FitFileCommon.IFitFileDownloadedReceiver fitFileReceiver,
                                             AntFsCommon.IAntFsProgressUpdateReceiver progressReceiver) {
        return accepts();
    }
}
