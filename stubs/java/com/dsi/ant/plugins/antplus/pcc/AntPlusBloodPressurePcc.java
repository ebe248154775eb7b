/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.DateTime;

import java.util.Date;

public class AntPlusBloodPressurePcc extends AntPluginPcc {
    public enum DownloadMeasurementsStatusCode {
        PROGRESS_MONITORING, PROGRESS_SYNCING_WITH_DEVICE, FINISHED, UNRECOGNIZED
    }

    /** One measurement as the monitor stores it; a monitor may leave out mean pressure and pulse. */
    public static class BloodPressureMeasurement {
        public int systolicPressure;
        public int diastolicPressure;
        public Integer meanArterialPressure;
        public Integer heartRate;
        public Date timestamp;

        public BloodPressureMesg asBloodPressureFitMesg() {
            BloodPressureMesg mesg = new BloodPressureMesg();
            mesg.setSystolicPressure(systolicPressure);
            mesg.setDiastolicPressure(diastolicPressure);
            if (meanArterialPressure != null)
                mesg.setMeanArterialPressure(meanArterialPressure);
            if (heartRate != null)
                mesg.setHeartRate(heartRate.shortValue());
            mesg.setTimestamp(new DateTime(timestamp));
            return mesg;
        }
    }

    public interface IResetDataAndSetTimeFinishedReceiver {
        void onNewResetDataAndSetTimeFinished(AntFsRequestStatus status);
    }

    public interface IDownloadAllHistoryFinishedReceiver {
        void onDownloadAllHistoryFinished(AntFsRequestStatus status);
    }

    public interface IDownloadMeasurementsStatusReceiver {
        void onDownloadMeasurementsStatus(DownloadMeasurementsStatusCode statusCode, AntFsRequestStatus finishedCode);
    }

    public interface IMeasurementDownloadedReceiver {
        void onMeasurementDownloaded(BloodPressureMeasurement measurement);
    }

    private AntPlusBloodPressurePcc(int nDeviceNumber) {
        super("Blood Pressure", nDeviceNumber);
    }

    public static void requestAccess(Context context, int nDeviceNumber, int nSearchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        // Always grants SUCCESS and TRACKING, ignoring context, threshold and state receiver; the
        // real plugin searches for the device and can fail.
        grantAccess(new AntPlusBloodPressurePcc(nDeviceNumber), resultReceiver);
    }

    public static AsyncScanController<AntPlusBloodPressurePcc> requestAsyncScanController(
            Context context, int nSearchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        return new AsyncScanController<AntPlusBloodPressurePcc>(receiver);
    }

    /** The ANT-FS manufacturer id; the stand-in's monitor has none. */
    public int getAntFsManufacturerID() {
        return 0;
    }

    public boolean requestDownloadMeasurements(boolean bDownloadNewOnly, boolean bMonitorForNewMeasurements,
                                               IDownloadMeasurementsStatusReceiver statusReceiver,
                                               IMeasurementDownloadedReceiver measurementReceiver,
                                               AntFsCommon.IAntFsProgressUpdateReceiver progressReceiver) {
        // Only reports whether access is held. No status, measurement or progress receiver is ever
        // called here, while the real plugin delivers stored measurements through them.
        return accepts();
    }

    /** The monitor delivers nothing without a device, so there is nothing left running to end. */
    public void cancelDownloadMeasurementsMonitor() {
    }

    public boolean requestResetDataAndSetTime(boolean bDoSetTime, IResetDataAndSetTimeFinishedReceiver receiver,
                                              AntFsCommon.IAntFsProgressUpdateReceiver progressReceiver) {
        // The finished receiver never fires here; the real plugin reports when the monitor's data
        // has been reset.
        return accepts();
    }
}
