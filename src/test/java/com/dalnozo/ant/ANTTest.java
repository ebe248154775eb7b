/*
 * Robolectric tests for the ANT+ discovery and transport classes. Each test calls the classes'
 * plugin receivers and listeners directly, then checks what they report through the NativeTrace
 * rule, as call strings with each packet shown in hex followed by its length. Both factories need
 * the two ANT service packages to be installed first. After a connect or pair, the main looper is
 * drained so that queued plugin work runs before the assertions. The default time zone is forced
 * to UTC around every test, so the date fields built from STAMP are the same on any machine.
 */
package com.dalnozo.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belsavex.ichoice.diary.NativeTrace;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.BufferEncoder;
import com.garmin.fit.DateTime;
import com.garmin.fit.File;
import com.garmin.fit.FileIdMesg;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumSet;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ANTTest {
    // 2024-03-05 14:07:09 UTC, after noon: year 2024, month 2, day 5, hour 14, minute 7, second 9
    private static final long STAMP = 1709647629000L;
    /**
     * STAMP's fields as they appear inside the expected weight and blood pressure packets; this
     * holds only while setUp keeps the default zone at UTC.
     */
    private static final String STAMP_HEX = "000007E800020005000E00070009";
    /**
     * Every simulated plugin callback gets this empty flag set, and no shown code changes it.
     */
    private static final EnumSet<EventFlag> NO_FLAGS = EnumSet.noneOf(EventFlag.class);

    /**
     * Records the calls the classes under test make toward the native side, so a test can assert
     * them as strings matched by their leading text.
     */
    @Rule
    public NativeTrace trace = new NativeTrace();

    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Keeps the machine's zone so tearDown can put it back; otherwise UTC would leak into
        // later tests run in the same JVM.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The create factories look for these two package names, so installing empty PackageInfo
     * entries under them is enough to let them succeed.
     */
    private void installAntServices() {
        for (String name : new String[] {"com.dsi.ant.service.socket", "com.dsi.ant.plugins.antplus"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * The order matters: services must exist before create, the listener must be set before
     * connect so onConnected reaches listener 5, and idle runs the work that connect posted to the
     * main looper.
     */
    private ANTTransport connect(String address) {
        installAntServices();
        ANTTransport transport = ANTTransport.create(app);
        transport.setListener(5);
        transport.connect(address);
        shadowOf(Looper.getMainLooper()).idle();
        return transport;
    }

    @Test
    public void withoutTheAntServicesNothingIsCreated() {
        // With no ANT packages installed, both factories return null instead of an object.
        assertNull(ANTDiscovery.create(app));
        assertNull(ANTTransport.create(app));
    }

    @Test
    public void discoveryReportsScanResultsAndFinishesOnceOnTheFirstStop() throws Exception {
        installAntServices();
        ANTDiscovery discovery = ANTDiscovery.create(app);
        // Gives listener 7 and a limit of 200; the sleep of 300 below outlasts that limit, so the
        // timeout path also gets its chance to fire.
        assertTrue(discovery.start(7, 200));

        // The name arrives with a trailing space, and the reported name gets "HRM" appended to it;
        // the id becomes "12345:HRM", the device number plus the type suffix that connect later
        // takes as its address.
        discovery.mHRScanResultReceiver.onSearchResult(new AsyncScanController.AsyncScanResultDeviceInfo(12345, "Chest strap "));
        discovery.mBPScanResultReceiver.onSearchStopped(RequestAccessResult.SEARCH_TIMEOUT);
        discovery.mWSScanResultReceiver.onSearchStopped(RequestAccessResult.SEARCH_TIMEOUT);
        Thread.sleep(300);
        discovery.stop();

        assertEquals("ANTDiscovery.onDeviceFound(7, \"Chest strap HRM\", \"12345:HRM\")", trace.calls("ANTDiscovery.onDeviceFound").get(0));
        // Two scanners stop, the limit passes and stop() is called, yet exactly one finish is
        // reported for listener 7.
        assertEquals(1, trace.calls("ANTDiscovery.onDiscoveryFinished(7)").size());
    }

    @Test
    public void discoveryThatTimesOutTellsTheCoreItFinished() throws Exception {
        installAntServices();
        ANTDiscovery.create(app).start(8, 50);

        // Waits for the timeout's finish report; the sleep after it gives a second report time to
        // show up, and the count of 1 proves that none does.
        assertEquals(1, trace.await("ANTDiscovery.onDiscoveryFinished(8)", 1).size());
        Thread.sleep(100);
        assertEquals(1, trace.calls("ANTDiscovery.onDiscoveryFinished").size());
    }

    @Test
    public void heartRateMonitorConnectsAndSendsItsData() {
        ANTTransport transport = connect("12345:HRM");
        assertEquals("ANTTransport.onConnected(5)", trace.calls("ANTTransport.onConnected").get(0));

        // A heart rate of 72 and a beat count of 100 with an empty flag set arrive as one 18-byte
        // packet.
        transport.mHRDataReceiver.onNewHeartRateData(0, NO_FLAGS, 72, 100, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.UNRECOGNIZED);
        assertEquals("ANTTransport.onRead(5, 004400000048000000000000006400000000, 18)", trace.calls("ANTTransport.onRead").get(0));
    }

    @Test
    public void pairingReportsTheResultAndSubscribesNothing() {
        installAntServices();
        ANTTransport transport = ANTTransport.create(app);
        transport.setListener(5);
        // pair rather than connect: the result is reported as true, no onConnected is sent and no
        // heart rate subscription is logged.
        transport.pair("12345:HRM");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ANTTransport.onPairResult(5, true)", trace.calls("ANTTransport.onPairResult").get(0));
        assertTrue(trace.calls("ANTTransport.onConnected").isEmpty());
        assertTrue(trace.calls("Logger.log(\"HR data subscribed\")").isEmpty());
    }

    @Test
    public void aFailedPairingLeavesTheNextConnectAConnect() {
        installAntServices();
        ANTTransport transport = ANTTransport.create(app);
        transport.setListener(5);
        transport.pair("12345:HRM");
        // The plugin answering USER_CANCELLED drops the pending pair, so the connect that follows
        // reports onConnected and no pair result at all.
        transport.mHeartRatePluginAccessListener.onResultReceived(null, RequestAccessResult.USER_CANCELLED, null);
        transport.connect("12345:HRM");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(trace.calls("ANTTransport.onPairResult").isEmpty());
        assertEquals("ANTTransport.onConnected(5)", trace.calls("ANTTransport.onConnected").get(0));
    }

    @Test
    public void aDeadScaleIsReportedAndADisconnectedOneIsNotSearchedAgain() {
        ANTTransport transport = connect("777:WEIGHT");
        // A DEAD device state counts as one onDisconnected for the listener.
        transport.mWeightScalesDeviceStateChangeListener.onDeviceStateChange(DeviceState.DEAD);
        assertEquals(1, trace.calls("ANTTransport.onDisconnected(5)").size());

        transport.disconnect();
        // A late SEARCH_TIMEOUT after disconnect() must not start a new search; the onConnected
        // count stays at the one from the first connect.
        transport.mWeightScalesPluginAccessListener.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, trace.calls("ANTTransport.onConnected").size());
    }

    @Test
    public void aReconnectedScaleForwardsTheSameWeightAgain() {
        ANTTransport transport = connect("777:WEIGHT");
        for (int i = 0; i < 2; i++) {
            // Read again on each pass because the reconnect at the end of the loop may replace
            // wsPcc and, with it, the private receiver.
            AntPlusWeightScalePcc.IBodyWeightBroadcastReceiver receiver = ReflectionHelpers.getField(transport.wsPcc, "m_bodyWeightReceiver");
            receiver.onNewBodyWeightBroadcast(0, NO_FLAGS, AntPlusWeightScalePcc.BodyWeightStatus.VALID, new BigDecimal("72.4"));
            transport.disconnect();
            transport.connect("777:WEIGHT");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two identical packets show that the last forwarded weight does not suppress the same
        // reading after a reconnect.
        assertEquals(2, trace.calls("ANTTransport.onRead(5, 004500000000000002D4, 10)").size());
    }

    @Test
    public void weightScaleMeasurementsBecomePackets() {
        ANTTransport transport = connect("777:WEIGHT");
        // Two zero bytes written to the scale transport make it request a basic measurement, which
        // the log line confirms.
        transport.write(new byte[] {0, 0});
        assertEquals(1, trace.calls("Logger.log(\"RequestBasicMeasurement\")").size());

        transport.mWSBasicMeasurementFinishedReceiver.onBasicMeasurementFinished(STAMP, NO_FLAGS,
                AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS, new BigDecimal("72.36"));
        AntPlusWeightScalePcc.AdvancedMeasurement advanced = new AntPlusWeightScalePcc.AdvancedMeasurement();
        advanced.bodyWeight = new BigDecimal("72.36");
        // A negative rate is included to see how the packet treats a value the scale did not
        // measure.
        advanced.activeMetabolicRate = new BigDecimal("-1");
        advanced.muscleMass = new BigDecimal("30.5");
        advanced.basalMetabolicRate = new BigDecimal("1600");
        advanced.bodyFatPercentage = new BigDecimal("23.45");
        advanced.boneMass = new BigDecimal("3.1");
        advanced.hydrationPercentage = new BigDecimal("55");
        transport.mWSAdvancedMeasurementFinishedReceiver.onAdvancedMeasurementFinished(STAMP, NO_FLAGS,
                AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS, advanced);
        // A failed advanced request with no measurement still yields a short 4-byte packet, the
        // third read, instead of nothing.
        transport.mWSAdvancedMeasurementFinishedReceiver.onAdvancedMeasurementFinished(STAMP, NO_FLAGS,
                AntPlusWeightScalePcc.WeightScaleRequestStatus.FAIL_NOT_SUPPORTED, null);

        assertEquals("ANTTransport.onRead(5, 004D000002D3" + STAMP_HEX + ", 20)", trace.calls("ANTTransport.onRead").get(0));
        assertEquals("ANTTransport.onRead(5, 0041000002D3" + STAMP_HEX
                + "00000000" + "00000131" + "00003E80" + "000000EA" + "0000001F" + "00000226, 44)", trace.calls("ANTTransport.onRead").get(1));
        assertEquals("ANTTransport.onRead(5, 00460001, 4)", trace.calls("ANTTransport.onRead").get(2));
    }

    @Test
    public void bloodPressureMeasurementWithoutPulseAndMeanSendsZeros() {
        ANTTransport transport = connect("4242:BPM");
        // Pulse and mean pressure are left unset, and they show up as the two zero fields between
        // the pressures and the time.
        AntPlusBloodPressurePcc.BloodPressureMeasurement reading = new AntPlusBloodPressurePcc.BloodPressureMeasurement();
        reading.systolicPressure = 120;
        reading.diastolicPressure = 80;
        reading.timestamp = new Date(STAMP);
        transport.mBPMeasurementDownloadedReceiver.onMeasurementDownloaded(reading);

        assertEquals("ANTTransport.onRead(5, 004D" + "00000078" + "00000050" + "00000000" + "00000000" + STAMP_HEX + ", 32)",
                trace.calls("ANTTransport.onRead").get(0));
    }

    @Test
    public void bloodPressureFitFileBecomesAPacketAndACorruptOneNothing() {
        ANTTransport transport = connect("4242:BPM");
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(File.BLOOD_PRESSURE);
        BloodPressureMesg reading = new BloodPressureMesg();
        reading.setTimestamp(new DateTime(new Date(STAMP)));
        reading.setSystolicPressure(120);
        reading.setDiastolicPressure(80);
        reading.setMeanArterialPressure(93);
        reading.setHeartRate((short) 64);
        BufferEncoder encoder = new BufferEncoder();
        encoder.write(fileId);
        encoder.write(reading);
        // close returns the complete encoded file: a file id message that marks it as blood
        // pressure, followed by one reading.
        byte[] file = encoder.close();

        transport.mBPFitFileDownloadReceiver.onNewFitFileDownloaded(new FitFileCommon.FitFile(file));
        // Flipping bits in the middle byte corrupts the same buffer, so the second download is
        // dropped and only one onRead results.
        file[file.length / 2] ^= 0x55;
        transport.mBPFitFileDownloadReceiver.onNewFitFileDownloaded(new FitFileCommon.FitFile(file));

        assertEquals(1, trace.calls("ANTTransport.onRead").size());
        // Same layout as the live measurement packet, but with the file's heart rate 64 and mean
        // 93 where the zeros were.
        assertEquals("ANTTransport.onRead(5, 004D" + "00000078" + "00000050" + "00000040" + "0000005D" + STAMP_HEX + ", 32)",
                trace.calls("ANTTransport.onRead").get(0));
    }
}
