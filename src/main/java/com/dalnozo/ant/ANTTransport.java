/*
 * Connects the app's native layer to one ANT+ heart-rate strap, weight scale or blood-pressure
 * monitor through the ANT+ plugin library. connect parses a "<number>:<type>" address and requests
 * plugin access. The matching access receiver keeps the returned handle and then takes one of two
 * paths. After pair() it reports only a pair result. Otherwise it reports a connection and
 * subscribes to events or starts downloads. Each later data callback packs its values into a
 * big-endian ByteBuffer that starts with a one-character tag, then passes it to native onRead
 * through the stored listener pointer; nothing is forwarded while that pointer is 0. A dead device
 * state, a blood-pressure search timeout or a rejected authentication runs OnDisconnected, which
 * releases every handle and notifies native code.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.BloodPressureMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.DeviceInfoMesgListener;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.UserProfileMesg;
import com.garmin.fit.UserProfileMesgListener;
import com.garmin.fit.WeightScaleMesg;
import com.garmin.fit.WeightScaleMesgListener;
import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

/**
 * Instances come only from create(). The public methods and every callback receiver below share
 * the listener pointer, the device type, the flags and the three handle fields.
 */
public class ANTTransport {

    /**
     * Opaque value that native code supplies and that is handed back unchanged as the first
     * argument of each native callback. While it is 0, every wrapper below only logs, so callbacks
     * that arrive before setListener are lost rather than queued.
     */
    long m_nListenerPtr = 0;

    /**
     * Each handle is assigned by the SUCCESS branch of its type's access receiver. ReleasePCC
     * releases it and sets it back to null, so null means no live plugin handle of that type.
     */
    AntPlusBloodPressurePcc bpPcc = null;
    AntPlusHeartRatePcc hrPcc = null;
    AntPlusWeightScalePcc wsPcc = null;

    /**
     * Set by connect from the address suffix. write() switches on it, so connect must have run
     * before any write.
     */
    ANTManager.DeviceType m_deviceType = null;

    /**
     * Passed to every requestAccess call, including the weight scale's retry after a search
     * timeout.
     */
    Context mContext = null;

    /**
     * The full address string, kept so disconnect can check whether the target is a blood-pressure
     * monitor.
     */
    String m_strTargetAddress = null;
    /**
     * Device number from the address, kept so the weight scale retry can request access again
     * without parsing the address a second time.
     */
    int m_nIntAddress = 0;

    /**
     * Last weight forwarded from the broadcast, used to suppress repeats; starts at 0 on each
     * subscription.
     */
    BigDecimal m_bdLastSuccessfulBroadcast = new BigDecimal(0);

    /**
     * Read by the SUCCESS branch of each access receiver to choose between reporting a pair result
     * and starting a normal session.
     */
    boolean m_bPairing = false;

    /** Set by disconnect, so a weight scale search that times out afterwards is not tried again. */
    boolean m_bDisconnected = false;

    /**
     * Private, so callers go through create and its availability check.
     */
    private ANTTransport(Context context) {
        mContext = context;
    }

    /**
     * Returns null when ANTManager reports ANT as unavailable, so every caller must check the
     * result before calling any other method on it.
     */
    static public ANTTransport create(Context context) {
        return ANTManager.isANTAvailable(context) ? new ANTTransport(context) : null;
    }

    /**
     * Stores the native pointer used by all forwarding wrappers. Passing 0 stops forwarding
     * without touching the plugin handles.
     */
    public void setListener(long nListenerPtr) {
        m_nListenerPtr = nListenerPtr;
    }

    public void pair(String strAddress) {
        Logger.str("ANTTransport::pair()");
        // Set before connect() so that a successful access is reported as a pair result and starts
        // no subscriptions or downloads. The access result clears it, and so does disconnect.
        m_bPairing = true;
        // The access result arrives later and asynchronously through the receiver for the parsed
        // device type, so pair itself reports nothing.
        connect(strAddress);
    }

    /**
     * Example: "1234:WEIGHT" sets m_deviceType to WEIGHT, stores 1234 in m_nIntAddress and
     * requests weight scale access. The type is parsed before the number, so a bad suffix throws
     * before the number is parsed. Clearing m_bDisconnected here re-enables the weight scale retry
     * loop for the new session. Each access request names its own access receiver and state
     * receiver, and those callbacks drive the rest of the session.
     */
    public void connect(String strAddress) {
        Logger.str("ANTTransport::connect()");
        m_strTargetAddress = strAddress;
        m_bDisconnected = false;
        m_deviceType = ExtractANTDeviceType(strAddress);
        int intAddress = ExtractIntegerAddress(strAddress);
        m_nIntAddress = intAddress;
        // Any device type without a case here is only logged. No access request is made, so no
        // access result, connection or disconnection callback follows.
        switch (m_deviceType) {
            case HRM:
                AntPlusHeartRatePcc.requestAccess(mContext, intAddress, 0, mHeartRatePluginAccessListener, mHeartRateDeviceStateChangeListener);
                break;
            case WEIGHT:
                AntPlusWeightScalePcc.requestAccess(mContext, intAddress, 0, mWeightScalesPluginAccessListener, mWeightScalesDeviceStateChangeListener);
                break;
            case BPM:
                AntPlusBloodPressurePcc.requestAccess(mContext, intAddress, 0, mBloodPressurePluginAccessListener, mBloodPressureDeviceStateChangeListener);
                break;
            default:
                Logger.str("ANT Transport default");
                break;
        }
    }

    // Address format: "<device number>:<device type>"
    int ExtractIntegerAddress(String strTargetAddress) {
        // indexOf returns -1 when there is no colon, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException. A non-numeric prefix makes parseInt throw
        // NumberFormatException. Only the text before the first colon is used, so "1234:HRM" gives
        // 1234.
        int delimiter = strTargetAddress.indexOf(':');
        return Integer.parseInt(strTargetAddress.substring(0, delimiter));
    }

    /**
     * Everything after the first colon must match an enum constant name exactly, including case,
     * or valueOf throws IllegalArgumentException. With no colon, delimiter + 1 is 0 and the whole
     * string is looked up.
     */
    ANTManager.DeviceType ExtractANTDeviceType(String strTargetAddress) {
        int delimiter = strTargetAddress.indexOf(':');
        Logger.str("device Type: " + strTargetAddress.substring(delimiter + 1));
        return ANTManager.DeviceType.valueOf(strTargetAddress.substring(delimiter + 1));
    }

    /**
     * The blood-pressure download monitor is cancelled only when its handle exists and the address
     * names BPM; the handle itself is released later by OnDisconnected. Both flags are set before
     * the disconnect path runs. A weight scale search timeout that arrives afterwards then stops
     * retrying, and a late access success is not reported as a pair. Native onDisconnected is
     * called even if no access ever succeeded.
     */
    public void disconnect() {
        if (bpPcc != null) {
            if (m_strTargetAddress.contains("BPM"))
                bpPcc.cancelDownloadMeasurementsMonitor();
        }
        m_bDisconnected = true;
        m_bPairing = false;
        OnDisconnected();
    }

    /**
     * Called only from the non-pairing SUCCESS branches, before any subscription or download
     * starts, so native code sees the connection before the first data packet.
     */
    private void OnConnected() {
        Logger.str("ANT OnConnected: listener = " + m_nListenerPtr);
        if (m_nListenerPtr != 0) {
            onConnected(m_nListenerPtr);
        }
    }

    /**
     * Handles are released before native code is notified. A second call therefore releases
     * nothing, because ReleasePCC has already nulled the fields, but native code is still notified
     * again. Callers are disconnect, DEAD device states, the blood-pressure search timeout and
     * rejected authentications.
     */
    private void OnDisconnected() {
        Logger.str("ANT OnDisconnected: listener = " + m_nListenerPtr);
        ReleasePCC();
        if (m_nListenerPtr != 0) {
            onDisconnected(m_nListenerPtr);
        }
    }

    /**
     * Only called with true in this class. A failed access result produces no pair report; only
     * the blood-pressure search timeout tells native code anything, and it does so through a
     * disconnect.
     */
    private void OnPairResult(boolean bSuccess) {
        Logger.str("ANT OnPairResult: listener = " + m_nListenerPtr + "; result = " + Boolean.toString(bSuccess));
        if (m_nListenerPtr != 0) {
            onPairResult(m_nListenerPtr, bSuccess);
        }
    }

    /**
     * This private instance method and the native static onRead share a name but differ in
     * parameters, so the call inside resolves to the native one. Every caller passes nSize equal
     * to the length of the array it built, and the hex log shows the whole packet.
     */
    private void onRead(byte[] data, int nSize) {
        Logger.str("OnRead: " + Logger.bytesToHex(data));
        if (m_nListenerPtr != 0) {
            onRead(m_nListenerPtr, data, nSize);
        }
    }

    /**
     * A null array is ignored silently. Only weight scales accept commands, and every other type
     * only logs an error.
     */
    public void write(byte[] data) {
        if (data != null) {
            switch (m_deviceType) {
                case WEIGHT:
                    MakeWeightAction(data);
                    break;
                default:
                    Logger.str("[E]ANTTransport::write() is not supported for device type " + m_deviceType);
                    break;
            }
        }
    }

    /**
     * Command packets carry the command code in data[1] as a DeviceCommands ordinal; data[0] is
     * not read. The three checks are separate ifs, but distinct ordinals mean a single byte
     * matches at most one of them. While wsPcc is null, meaning no session or a released one, the
     * command is only logged.
     */
    private void MakeWeightAction(byte[] data) {
        Logger.str("ANTTransport::MakeWeightAction()");
        if (wsPcc == null) {
            Logger.str("Pcc is null");
        }
        else {
            // Two bytes are the minimum needed to read the command byte.
            if (data.length < 2) {Logger.str("Too small package"); return;}
             if (data[1] == ANTManager.DeviceCommands.WEIGHT_SCALE_REQUEST_BASIC_MEASUREMENT.ordinal()) {
                 Logger.str("RequestBasicMeasurement");
                 wsPcc.requestBasicMeasurement(mWSBasicMeasurementFinishedReceiver);
             }

            if (data[1] == ANTManager.DeviceCommands.WEIGHT_SCALE_REQUEST_ADVANCED_MEASUREMENT.ordinal()) {
                Logger.str("RequestAdvancedMeasurement");
                // The advanced request reads indices 2 to 6: activity level, age, gender, height
                // and lifetime-athlete flag. That needs at least 7 bytes.
                if (data.length < 7) {Logger.str("Too short package"); return;}
                AntPlusWeightScalePcc.Gender userGender = AntPlusWeightScalePcc.Gender.UNASSIGNED;
                // Gender byte 0 means FEMALE and 1 means MALE; any other value leaves UNASSIGNED.
                if (data[4] == 0) userGender = AntPlusWeightScalePcc.Gender.FEMALE;
                else if (data[4] == 1) userGender = AntPlusWeightScalePcc.Gender.MALE;

                AntPlusWeightScalePcc.UserProfile userProfile = new AntPlusWeightScalePcc.UserProfile();
                // Activity level and age are taken as signed bytes, so they range from -128 to
                // 127.
                userProfile.activityLevel = data[2];
                userProfile.age = data[3];
                userProfile.gender = userGender;
                // Height is read as an unsigned byte. For example, a sent height of 180 arrives as
                // byte -76, and -76 + 256 gives 180 again.
                userProfile.height = (data[5] < 0 ? data[5] + 256 : data[5]);
                // Any nonzero byte counts as true.
                userProfile.lifetimeAthlete = (data[6] != 0);
                wsPcc.requestAdvancedMeasurement(mWSAdvancedMeasurementFinishedReceiver, userProfile);
            }
            if (data[1] == ANTManager.DeviceCommands.WEIGHT_SCALE_REQUEST_HISTORY.ordinal()) {
                Logger.str("RequestHistory");
                // Completion goes to mWSAllHistoryDownloadReceiver, each downloaded FIT file goes
                // to mWSFitFileDownloadReceiver and progress goes to mWSFsProgressUpdateReceiver.
                wsPcc.requestDownloadAllHistory(mWSAllHistoryDownloadReceiver, mWSFitFileDownloadReceiver, mWSFsProgressUpdateReceiver);
            }
        }
    }

    /**
     * Releases all three handle types, whatever the current device type. Each field is nulled so
     * that MakeWeightAction, disconnect and a repeated call see no live handle.
     */
    private void ReleasePCC() {
        Logger.str("ANTTransport::ReleasePCC()");
        if (bpPcc != null) { Logger.str("ANTTransport::ReleasePCC: release BP"); bpPcc.releaseAccess(); bpPcc = null; }
        if (hrPcc != null) { Logger.str("ANTTransport::ReleasePCC: release HR"); hrPcc.releaseAccess(); hrPcc = null; }
        if (wsPcc != null) { Logger.str("ANTTransport::ReleasePCC: release WS"); wsPcc.releaseAccess(); wsPcc = null; }
    }

    //Plugin and listener events
    //BP
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBloodPressurePcc> mBloodPressurePluginAccessListener =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBloodPressurePcc>()
            {
                // Runs once for each blood-pressure access request. Only SUCCESS stores a handle;
                // every failure leaves bpPcc unchanged and tells native code nothing, except a
                // search timeout.
                @Override
                public void onResultReceived(AntPlusBloodPressurePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
                {
                    Logger.str("mBloodPressurePluginAccessListener::onResultReceived");
                    // A failed attempt ends a pairing too, so a later connect is not taken for one.
                    if (resultCode != RequestAccessResult.SUCCESS) m_bPairing = false;
                    switch(resultCode)
                    {
                        case SUCCESS:
                            // On a pairing success the handle stays stored but no download starts.
                            // It is released by the next disconnect path.
                            bpPcc = result;
                            Logger.str(result.getDeviceName() + ": " + initialDeviceState);

                            if (m_bPairing) {
                                Logger.str("BP pairing success");
                                OnPairResult(true);
                                m_bPairing = false;
                                break;
                            }

                            if (bpPcc != null) {
                                // Native code hears about the connection first. Then the
                                // measurement download starts: each record arrives at
                                // mBPMeasurementDownloadedReceiver, status changes arrive at
                                // mBPDownloadMeasurementsStatusReceiver and transfer progress goes
                                // to mBPFsProgressUpdateReceiver. The boolean return is only
                                // logged, so a refused request leaves a connected session that
                                // produces no data.
                                OnConnected();
                                // The manufacturer ID is read for the log only.
                                int mfcId = bpPcc.getAntFsManufacturerID();
                                Logger.str("BP Manufacturer Id = " + mfcId);

                                boolean attempt = bpPcc.requestDownloadMeasurements(true,
                                        true,
                                        mBPDownloadMeasurementsStatusReceiver,
                                        mBPMeasurementDownloadedReceiver,
                                        mBPFsProgressUpdateReceiver);
                                Logger.str("setting time attempt success:" + attempt);
                            }
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Logger.str("CHANNEL_NOT_AVAILABLE");
                            break;
                        case OTHER_FAILURE:
                            Logger.str("OTHER_FAILURE");
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            Logger.str("DEPENDENCY_NOT_INSTALLED");
                            break;
                        case USER_CANCELLED:
                            Logger.str("USER_CANCELLED.");
                            break;
                        case UNRECOGNIZED:
                            Logger.str("UNRECOGNIZED");
                            break;
                        case ALREADY_SUBSCRIBED:
                            Logger.str("ALREADY_SUBSCRIBED");
                            break;
                        case DEVICE_ALREADY_IN_USE:
                            Logger.str("DEVICE_ALREADY_IN_USE");
                            break;
                        case SEARCH_TIMEOUT:
                            Logger.str("SEARCH_TIMEOUT");
                            // A blood-pressure search timeout ends the session through the full
                            // disconnect path. A heart-rate timeout is only logged, and a weight
                            // scale timeout retries.
                            OnDisconnected();
                            break;
                        default:
                            Logger.str("default");
                            break;
                    }
                }
            };

    /**
     * Only DEAD acts; every other state is logged and ignored.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mBloodPressureDeviceStateChangeListener = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            Logger.str("mBloodPressureDeviceStateChangeListener::onDeviceStateChange::" + newDeviceState.toString());
            if (newDeviceState == DeviceState.DEAD)
            {
                // As for heart rate, the full disconnect path releases the handle and notifies
                // native code.
                OnDisconnected();
            }
        }
    };

    //HR
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mHeartRatePluginAccessListener =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
            {
                // Runs once for each heart-rate access request. ALREADY_SUBSCRIBED,
                // DEVICE_ALREADY_IN_USE and SEARCH_TIMEOUT have no case here, so they reach
                // default and are only logged, with native code not told.
                @Override
                public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
                {
                    Logger.str("mHeartRatePluginAccessListener::onResultReceived");
                    if (resultCode != RequestAccessResult.SUCCESS) m_bPairing = false;
                    switch(resultCode)
                    {
                        case SUCCESS:
                            hrPcc = result;
                            Logger.str(result.getDeviceName() + ": " + initialDeviceState);

                            // On a pairing success the handle is kept and no events are
                            // subscribed.
                            if (m_bPairing) {
                                Logger.str("Heart rate pairing success");
                                m_bPairing = false;
                                OnPairResult(true);
                                break;
                            }

                            if (hrPcc != null) {
                                // Six event streams are subscribed. Heart rate, R-R interval,
                                // manufacturer and version events become native packets; page-4
                                // data and cumulative operating time are only logged.
                                OnConnected();
                                hrPcc.subscribeHeartRateDataEvent(mHRDataReceiver);
                                hrPcc.subscribeCalculatedRrIntervalEvent(mRRDataReceiver);
                                hrPcc.subscribePage4AddtDataEvent(mHRAdditionalPageReceiver);
                                hrPcc.subscribeManufacturerAndSerialEvent(mHRManufacturerReceiver);
                                hrPcc.subscribeVersionAndModelEvent(mHRVersionModelReceiver);
                                hrPcc.subscribeCumulativeOperatingTimeEvent(mHRCumulativeTimeReceiver);
                                Logger.str("HR data subscribed");
                            }
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Logger.str("CHANNEL_NOT_AVAILABLE");
                            break;
                        case OTHER_FAILURE:
                            Logger.str("OTHER_FAILURE");
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            Logger.str("DEPENDENCY_NOT_INSTALLED");
                            break;
                        case USER_CANCELLED:
                            Logger.str("USER_CANCELLED.");
                            break;
                        case UNRECOGNIZED:
                            Logger.str("UNRECOGNIZED");
                            break;
                        default:
                            Logger.str("default");
                            break;
                    }
                }
            };

    /**
     * Only DEAD acts; it runs the full disconnect path.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mHeartRateDeviceStateChangeListener = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            Logger.str("mHeartRateDeviceStateChangeListener::onDeviceStateChange::" + newDeviceState.toString());
            if (newDeviceState == DeviceState.DEAD)
            {
                OnDisconnected();
            }
        }
    };

    //WS
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc> mWeightScalesPluginAccessListener =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc>()
            {
                // Runs once for each weight scale access request, including each request repeated
                // after a search timeout.
                @Override
                public void onResultReceived(AntPlusWeightScalePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
                {
                    Logger.str("mWeightScalesPluginAccessListener::onResultReceived, result = " + resultCode);
                    if (resultCode != RequestAccessResult.SUCCESS && resultCode != RequestAccessResult.SEARCH_TIMEOUT) m_bPairing = false;
                    switch(resultCode)
                    {
                        case SUCCESS:
                            wsPcc = result;
                            Logger.str(result.getDeviceName() + ": " + initialDeviceState);

                            // On a pairing success, including one reached after timeout retries,
                            // the handle is kept and nothing is subscribed or requested.
                            if (m_bPairing) {
                                OnPairResult(true);
                                m_bPairing = false;
                                break;
                            }

                            if (wsPcc != null) {
                                // Body weight broadcasts are subscribed before capabilities are
                                // requested, which also resets the repeat filter for the new
                                // session. The capabilities result reaches native code as a 'C'
                                // packet.
                                OnConnected();
                                subscribeToWeightScaleEvents(wsPcc);
                                boolean attempt = wsPcc.requestCapabilities(mWSCapabilitiesReceiver);
                                Logger.str("request capabilities result = " + attempt);
                            }
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Logger.str("CHANNEL_NOT_AVAILABLE");
                            break;
                        case OTHER_FAILURE:
                            Logger.str("OTHER_FAILURE");
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            Logger.str("DEPENDENCY_NOT_INSTALLED");
                            break;
                        case USER_CANCELLED:
                            Logger.str("USER_CANCELLED.");
                            break;
                        case UNRECOGNIZED:
                            Logger.str("UNRECOGNIZED");
                            break;
                        // A search timeout requests access again with the stored device number,
                        // until the scale is found or disconnect is called. m_bPairing keeps its
                        // value across the retry.
                        case SEARCH_TIMEOUT:
                            if (m_bDisconnected) break;
                            Logger.str("SEARCH_TIMEOUT, try again");
                            // The same access and state receivers are passed again, so the next
                            // result comes back into this method.
                            AntPlusWeightScalePcc.requestAccess(mContext, m_nIntAddress, 0, mWeightScalesPluginAccessListener, mWeightScalesDeviceStateChangeListener);
                            break;
                        default:
                            Logger.str("default");
                            break;
                    }
                }
            };

    /**
     * Only DEAD acts; other states are logged.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mWeightScalesDeviceStateChangeListener = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            Logger.str("mWeightScalesDeviceStateChangeListener::onDeviceStateChange::" + newDeviceState.toString());
            if (newDeviceState == DeviceState.DEAD)
            {
                // As for heart rate and blood pressure.
                OnDisconnected();
            }
        }
    };

    //BP callback receivers
    AntPlusBloodPressurePcc.IResetDataAndSetTimeFinishedReceiver mBPResetDataAndSetTimeReceiver = new AntPlusBloodPressurePcc.IResetDataAndSetTimeFinishedReceiver() {
        // Completion receiver for requestResetDataAndSetTime, which mBPAllHistoryDownloadReceiver
        // issues after a successful history download. Status values without a case fall through
        // the switch silently.
        @Override
        public void onNewResetDataAndSetTimeFinished(AntFsRequestStatus statusCode) {
            switch (statusCode) {
                case SUCCESS:
                    Logger.str("SetDataAndTime operation finished successfully.");

                    break;
                case FAIL_ALREADY_BUSY_EXTERNAL:
                    Logger.str("SetDataAndTime operation failed, device busy.");
                    break;
                case FAIL_AUTHENTICATION_REJECTED:
                    Logger.str("SetDataAndTime operation failed, authentication rejected.");
                    // A rejected authentication ends the session and notifies native code.
                    OnDisconnected();
                    break;
                case FAIL_DEVICE_COMMUNICATION_FAILURE:
                    Logger.str("SetDataAndTime operation failed, communication error.");
                    // After a communication failure the measurement download is requested again,
                    // with the same receivers used on access success.
                    bpPcc.requestDownloadMeasurements(true, true, mBPDownloadMeasurementsStatusReceiver, mBPMeasurementDownloadedReceiver, mBPFsProgressUpdateReceiver);
                    break;
                case FAIL_DEVICE_TRANSMISSION_LOST:
                    Logger.str("SetDataAndTime operation failed, transmission lost.");
                    break;
                case UNRECOGNIZED:
                    Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
                    break;
            }
        }
    };

    /**
     * On success it asks the monitor to reset its data and set its time, and that result arrives
     * at mBPResetDataAndSetTimeReceiver. Busy, communication and transmission failures are only
     * logged.
     */
    AntPlusBloodPressurePcc.IDownloadAllHistoryFinishedReceiver mBPAllHistoryDownloadReceiver = new AntPlusBloodPressurePcc.IDownloadAllHistoryFinishedReceiver() {
        @Override
        public void onDownloadAllHistoryFinished(AntFsRequestStatus statusCode) {
            switch (statusCode) {
                case SUCCESS:
                    Logger.str("DownloadAllHistory finished successfully.");
                    bpPcc.requestResetDataAndSetTime(true, mBPResetDataAndSetTimeReceiver, mBPFsProgressUpdateReceiver);
                    break;
                case FAIL_ALREADY_BUSY_EXTERNAL:
                    Logger.str("DownloadAllHistory failed, device busy.");
                    break;
                case FAIL_AUTHENTICATION_REJECTED:
                    Logger.str("DownloadAllHistory failed, authentication rejected.");
                    OnDisconnected();
                    break;
                case FAIL_DEVICE_COMMUNICATION_FAILURE:
                    Logger.str("DownloadAllHistory failed, communication error.");
                    break;
                case FAIL_DEVICE_TRANSMISSION_LOST:
                    Logger.str("DownloadAllHistory failed, transmission lost.");
                    break;
                case UNRECOGNIZED:
                    Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
                    break;
            }
        }
    };

    /**
     * Logs the download phase only. The AntFsRequestStatus argument is not read, so a failed
     * status is not reported to native code.
     */
    AntPlusBloodPressurePcc.IDownloadMeasurementsStatusReceiver mBPDownloadMeasurementsStatusReceiver = new AntPlusBloodPressurePcc.IDownloadMeasurementsStatusReceiver() {
        @Override
        public void onDownloadMeasurementsStatus(AntPlusBloodPressurePcc.DownloadMeasurementsStatusCode code, AntFsRequestStatus status) {
            switch (code) {
                case PROGRESS_MONITORING:
                    Logger.str("mBPDownloadMeasurementsStatusReceiver::PROGRESS_MONITORING");
                    break;
                case PROGRESS_SYNCING_WITH_DEVICE:
                    Logger.str("mBPDownloadMeasurementsStatusReceiver::PROGRESS_SYNCING_WITH_DEVICE");
                    break;
                case FINISHED:
                    Logger.str("mBPDownloadMeasurementsStatusReceiver::FINISHED");
                    break;
                case UNRECOGNIZED:
                    Logger.str("mBPDownloadMeasurementsStatusReceiver::ATTENTION: Ant lib should be upgraded, unrecognized value");
                    break;
            }
        }
    };

    /**
     * Builds a 32-byte 'M' packet from each downloaded measurement. Example: systolic 120 goes
     * into bytes 2-5 as 00 00 00 78, and a reading taken at 21:05:09 writes hour 21, minute 5 and
     * second 9 into the last three shorts. The calendar uses the device's default time zone.
     */
    AntPlusBloodPressurePcc.IMeasurementDownloadedReceiver mBPMeasurementDownloadedReceiver = new AntPlusBloodPressurePcc.IMeasurementDownloadedReceiver() {
        @Override
        public void onMeasurementDownloaded(AntPlusBloodPressurePcc.BloodPressureMeasurement dlBpMeas) {
            Logger.str("mBPMeasurementDownloadedReceiver::onMeasurementDownloaded");
            // Converting to the FIT message gives the same getters as the FIT file listener below,
            // so both paths build the same packet.
            BloodPressureMesg bpMesg = dlBpMeas.asBloodPressureFitMesg();
            int sys = bpMesg.getSystolicPressure();
            int dia = bpMesg.getDiastolicPressure();
            // An absent pulse or mean pressure is sent as 0, as absent device info fields are.
            int pulse = (bpMesg.getHeartRate() != null) ? bpMesg.getHeartRate() : 0;
            int mean = (bpMesg.getMeanArterialPressure() != null) ? bpMesg.getMeanArterialPressure() : 0;
            DateTime stamp = bpMesg.getTimestamp();
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(stamp.getDate());
            Logger.str("Sys = " + sys + " ; Dia = " + dia + " ; Pulse =" + pulse);
            Logger.str("Timestamp = " + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.MONTH) + " " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + " " + cal.get(Calendar.MINUTE));
            final int nBloodPressureDataLen = 32;
            ByteBuffer bpBuff = ByteBuffer.allocate(nBloodPressureDataLen); //char + int * 5 + short * 5 + pad
            // Big-endian, the ByteBuffer default. Bytes 0-1 hold the 'M' tag. Bytes 2-21 hold
            // systolic, diastolic, pulse, mean and year as ints. Bytes 22-31 hold month, day,
            // hour, minute and second as shorts. Month is Calendar's zero-based value (March is
            // 2), and hour is the 24-hour field 0-23.
            bpBuff.putChar('M')
                    .putInt(sys)
                    .putInt(dia)
                    .putInt(pulse)
                    .putInt(mean)
                    .putInt(cal.get(Calendar.YEAR))
                    .putShort((short)cal.get(Calendar.MONTH))
                    .putShort((short)cal.get(Calendar.DAY_OF_MONTH))
                    .putShort((short)cal.get(Calendar.HOUR_OF_DAY))
                    .putShort((short)cal.get(Calendar.MINUTE))
                    .putShort((short)cal.get(Calendar.SECOND));
            // The same tag and length are shared by the FIT file path, so native code receives one
            // format for both sources.
            onRead(bpBuff.array(), nBloodPressureDataLen);
        }
    };

    /**
     * Decodes a downloaded blood-pressure FIT file and forwards measurement and device info
     * records as packets while the file is parsed. A file that fails the integrity check is logged
     * and nothing from it is forwarded.
     */
    FitFileCommon.IFitFileDownloadedReceiver mBPFitFileDownloadReceiver = new FitFileCommon.IFitFileDownloadedReceiver() {
        @Override
        public void onNewFitFileDownloaded(FitFileCommon.FitFile fitFile) {
            /**
             * The ant_fs module only provides the raw .FIT file as an InputStream.  We should
             * follow the .FIT protocol in order to correctly decode the file, and place the
             * data we receive in an appropriate structure.
             */
            InputStream fitFileInputStream = fitFile.getInputStream();

            /**
             * The FIT File SDK provides a quicker/easier way to check integrity of the file.
             */
            if(!new Decode().checkFileIntegrity(fitFileInputStream)) {
                Logger.str("FIT file integrity check failed.");
            } else {
                try {
                    // The integrity check reads through the stream, so it is rewound before the
                    // broadcaster decodes it from the start.
                    fitFileInputStream.reset();
                } catch (IOException e) {
                    // ignored, decoding is attempted anyway
                }

                // Builds the same 32-byte 'M' layout as the live measurement receiver. Here every
                // field is required, though: a null heart rate or mean pressure throws while
                // unboxing, the catch skips the whole record and nothing is sent, unlike the live
                // path, which sends 0.
                BloodPressureMesgListener bpListener = new BloodPressureMesgListener() {
                    @Override
                    public void onMesg(BloodPressureMesg message) {
                        Logger.str("BloodPressureMesgListener::New Message");
                        if (message == null) {
                            Logger.str("Empty message!");
                        }
                        else {
                            try {
                                int sys = message.getSystolicPressure();
                                int dia = message.getDiastolicPressure();
                                int pulse = message.getHeartRate().shortValue();
                                int mean = message.getMeanArterialPressure();
                                DateTime stamp = message.getTimestamp();
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.setTime(stamp.getDate());
                                Logger.str("Sys = " + sys + " ; Dia = " + dia + " ; Pulse =" + pulse);
                                final int nBloodPressureDataLen = 32;
                                ByteBuffer bpBuff = ByteBuffer.allocate(nBloodPressureDataLen); //char + int * 5 + short * 5 + pad
                                bpBuff.putChar('M')
                                        .putInt(sys)
                                        .putInt(dia)
                                        .putInt(pulse)
                                        .putInt(mean)
                                        .putInt(cal.get(Calendar.YEAR))
                                        .putShort((short)cal.get(Calendar.MONTH))
                                        .putShort((short)cal.get(Calendar.DAY_OF_MONTH))
                                        .putShort((short)cal.get(Calendar.HOUR_OF_DAY))
                                        .putShort((short)cal.get(Calendar.MINUTE))
                                        .putShort((short)cal.get(Calendar.SECOND));
                                onRead(bpBuff.array(), nBloodPressureDataLen);
                            }
                            catch (Exception e) {
                                Logger.str("Not full message, skip");
                            }
                        }
                    }
                };

                // Builds a 24-byte 'I' packet. Bytes 0-1 hold the tag, 2-3 battery status, 4-5
                // device type, 6-7 hardware version, 8-11 manufacturer, 12-15 software version and
                // 16-23 serial number. Any absent field is written as 0, so the offsets never
                // shift.
                DeviceInfoMesgListener devlistener =  new DeviceInfoMesgListener() {
                    @Override
                    public void onMesg(DeviceInfoMesg message) {
                        Logger.str("DeviceInfoMesgListener::New Message");
                        Short batStatus = message.getBatteryStatus();
                        Long serialNumber = message.getSerialNumber();
                        Integer manufacturer = message.getManufacturer();
                        Short deviceType = message.getDeviceType();
                        Short hardwareVersion = message.getHardwareVersion();
                        Float softwareVersion = message.getSoftwareVersion();

                        // BatteryStatus is used only to name the battery value in the log; the
                        // packet carries the raw number.
                        Logger.str("---Device Info Message---\nBatteryStatus:"
                                + (batStatus != null ? BatteryStatus.getValueFromInt(batStatus.shortValue()) : null) + "\nBattery:" + batStatus + "\nSerial:" + serialNumber + "\nManufacturer:" + manufacturer + "\nDevice type:" + deviceType + "\nHardware:" + hardwareVersion + "\nSoftware:" + softwareVersion);
                        final int nDeviceMesgLen = 24;
                        ByteBuffer devBuff = ByteBuffer.allocate(nDeviceMesgLen);
                        devBuff.putChar('I'); //device info identifier
                        if (batStatus != null)
                            devBuff.putShort(batStatus.shortValue());
                        else
                            devBuff.putShort((short)0);

                        if (deviceType != null)
                            devBuff.putShort(deviceType.shortValue());
                        else
                            devBuff.putShort((short)0);

                        if (hardwareVersion != null)
                            devBuff.putShort(hardwareVersion.shortValue());
                        else
                            devBuff.putShort((short)0);

                        if (manufacturer != null)
                            devBuff.putInt(manufacturer.intValue());
                        else
                            devBuff.putInt(0);

                        // The float software version is truncated toward zero, so 3.7 is sent as
                        // 3.
                        if (softwareVersion != null)
                            devBuff.putInt(softwareVersion.intValue());
                        else
                            devBuff.putInt(0);

                        if (serialNumber != null)
                            devBuff.putLong(serialNumber.longValue());
                        else
                            devBuff.putLong(0);
                        onRead(devBuff.array(), nDeviceMesgLen);
                    }
                };

                /**
                 * MesgBroadcaster is the preferred way of decoding the FIT file.  It allows
                 * the registering and notification of multiple listeners during the parsing of the file.
                 */
                MesgBroadcaster broadcaster = new MesgBroadcaster();
                // Only these two listeners are registered, so only blood-pressure and device info
                // records produce packets; all other message types in the file are decoded and
                // dropped.
                broadcaster.addListener(bpListener);
                broadcaster.addListener(devlistener);

                try {
                    // A malformed file stops decoding with FitRuntimeException, which goes to the
                    // Android log instead of Logger. Packets already sent for earlier records stay
                    // sent.
                    broadcaster.run(fitFileInputStream);
                } catch (FitRuntimeException e) {
                    Log.e("BloodPressureSampler", "Error decoding FIT file: " + e.toString());
                }
            }
        }
    };

    /**
     * Logs ANT-FS state for blood-pressure transfers only; nothing is forwarded to native code.
     */
    AntFsCommon.IAntFsProgressUpdateReceiver mBPFsProgressUpdateReceiver = new AntFsCommon.IAntFsProgressUpdateReceiver() {
        @Override
        public void onNewAntFsProgressUpdate(AntFsState stateCode, long bytesProcessed, long bytesTotal) {
            /**
             * In the case of downloading .FIT files, we get updates during this callback on the
             * Link, Authentication and downloading states.
             */
            switch (stateCode) {
                case AUTHENTICATION:
                    Logger.str("In Authentication State.");
                    break;
                case AUTHENTICATION_REQUESTING_PAIRING:
                    Logger.str("In Authentication State: User Pairing Requested.");
                    break;
                case LINK_REQUESTING_LINK:
                    Logger.str("In Link State: Requesting Link.");
                    break;
                case TRANSPORT_IDLE:
                    Logger.str("Requesting download (In Transport State: Idle)...");
                    break;
                case TRANSPORT_DOWNLOADING:
                    Logger.str("In Transport State: Downloading.");
                    if(bytesProcessed >= 0 && bytesTotal > 0) {
                        // Multiplying by 100 as a long before dividing keeps the integer result
                        // exact, and the bytesTotal > 0 guard rules out division by zero. Example:
                        // 300 of 1200 bytes gives 25.
                        int percentComplete = (int)(100L * bytesProcessed / bytesTotal);
                        Logger.str("Download progress:" + percentComplete);
                    }
                    break;
                case UNRECOGNIZED:
                    Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
                    break;
                default:
                    Logger.str("Unknown ANT-FS State Code Received: " + stateCode);
                    break;
            }
        }
    };

    //HR listeners
    AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver mHRCumulativeTimeReceiver = new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
        // Logs the operating time only; no packet is sent.
        @Override
        public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long timeSeconds) {
            Logger.str("Working time is " + timeSeconds);
        }
    };

    AntPlusLegacyCommonPcc.IVersionAndModelReceiver mHRVersionModelReceiver = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
        // Builds a 14-byte 'V' packet: tag in bytes 0-1, then hardware version, software version
        // and model number as big-endian ints.
        @Override
        public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {
            Logger.str("Hardware:" + hardwareVersion + "; Software:" + softwareVersion + "; Model:" + modelNumber);
            final int nVersionLen = 14; // Version + 3 * Integers = 1 * 2 + 4 * 3
            ByteBuffer bb = ByteBuffer.allocate(nVersionLen);
            bb.putChar('V');
            bb.putInt(hardwareVersion);
            bb.putInt(softwareVersion);
            bb.putInt(modelNumber);
            onRead(bb.array(), nVersionLen);
        }
    };

    AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver mHRManufacturerReceiver = new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
        // Builds a 10-byte 'M' packet. The same tag is used by the 20-byte weight and 32-byte
        // blood-pressure packets, so the three differ only in length. Example: manufacturer 1 and
        // serial 12345 give 00 4D 00 00 00 01 00 00 30 39.
        @Override
        public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serial) {
            Logger.str("ManufacturerID:" + manufacturerID + "; serial:" + serial);
            final int nSerialLen = 10; // Char('M') + int (manufacturer id) + int (serial)
            ByteBuffer bb = ByteBuffer.allocate(nSerialLen);
            bb.putChar('M');
            bb.putInt(manufacturerID);
            bb.putInt(serial);
            onRead(bb.array(), nSerialLen);
        }
    };

    AntPlusHeartRatePcc.IHeartRateDataReceiver mHRDataReceiver = new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
        // Builds an 18-byte 'D' packet: tag, computed heart rate as an int, beat count as a long
        // in bytes 6-13, and the DataState ordinal in bytes 14-17. An ordinal follows the enum's
        // declaration order in the library. An UNRECOGNIZED state is still sent after the warning
        // is logged.
        @Override
        public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
            Logger.str("HR Data: " + computedHeartRate + "; counter:" + heartBeatCount);
            final int nHeartRateLen = 18; // char + int + long + int = 2 + 4 + 8 + 4
            ByteBuffer bb = ByteBuffer.allocate(nHeartRateLen);
            bb.putChar('D');
            bb.putInt(computedHeartRate);
            bb.putLong(heartBeatCount);
            bb.putInt(dataState.ordinal());
            if (dataState == AntPlusHeartRatePcc.DataState.UNRECOGNIZED) {
                Logger.str("ATTENTION: You should update the PCC or ant lib!");
            }
            onRead(bb.array(), nHeartRateLen);
        }
    };

    AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver mRRDataReceiver = new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
        // Builds a 14-byte 'R' packet: tag, the interval as a long in bytes 2-9 and the flag
        // ordinal in bytes 10-13. longValue drops the fraction, so 812.7 is sent as 812.
        @Override
        public void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal rrInterval, AntPlusHeartRatePcc.RrFlag rrFlag) {
            Logger.str("R-R data: " + rrInterval + "; flag:" + rrFlag);
            final int  nRRIntervalLen = 14; // Char (rr) + long r interval + int flag = 2 + 8 + 4
            ByteBuffer bb = ByteBuffer.allocate(nRRIntervalLen);
            bb.putChar('R');
            bb.putLong(rrInterval.longValue());
            bb.putInt(rrFlag.ordinal());
            if (rrFlag == AntPlusHeartRatePcc.RrFlag.UNRECOGNIZED) {
                Logger.str("ATTENTION: You should update the PCC or ant lib!");
            }
            onRead(bb.array(), nRRIntervalLen);
        }
    };

    AntPlusHeartRatePcc.IPage4AddtDataReceiver mHRAdditionalPageReceiver = new AntPlusHeartRatePcc.IPage4AddtDataReceiver() {
        // Logs only; no packet is sent.
        @Override
        public void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, BigDecimal timestampOfPreviousToLastHeartBeatEvent) {
            Logger.str("TimestampOfPreviousToLastHeartBeatEvent:" + timestampOfPreviousToLastHeartBeatEvent);
        }
    };

    //WS listeners
    AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver mWSCapabilitiesReceiver = new AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver() {
        // Builds a 6-byte 'C' packet with two short flags, history support and then profile
        // exchange support. The status code, profile count and profile selection are not sent. The
        // packet goes out even when the status is a failure, so both flags may then be false.
        @Override
        public void onCapabilitiesRequestFinished(long estTimeStamp,
                                                  EnumSet<EventFlag> eventFlags,
                                                  AntPlusWeightScalePcc.WeightScaleRequestStatus statusCode,
                                                  int numberOfProfiles,
                                                  boolean bHistorySupport,
                                                  boolean bUserProfileExchangeSupport,
                                                  boolean bUserProfileSelected) {
            Logger.str("AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver::onCapabilitiesRequestFinished()");
            Logger.str("bHistorySupport = " + bHistorySupport + "; bUserProfileExchangeSupport = " + bUserProfileExchangeSupport);
            final int nCapabilitiesLen = 6; // char + 2*short(int)
            ByteBuffer bb = ByteBuffer.allocate(nCapabilitiesLen);
            bb.putChar('C');
            putBool(bb, bHistorySupport); // bool encoded as short
            putBool(bb, bUserProfileExchangeSupport);
            onRead(bb.array(), nCapabilitiesLen);
        }
    };

    /**
     * Registers an anonymous broadcast receiver on the given handle. Each valid reading that
     * passes the repeat filter becomes a 10-byte 'E' packet; invalid statuses are only logged.
     */
    void subscribeToWeightScaleEvents(AntPlusWeightScalePcc scale)
    {
        m_bdLastSuccessfulBroadcast = new BigDecimal(0);
        scale.subscribeBodyWeightBroadcastEvent(new AntPlusWeightScalePcc.IBodyWeightBroadcastReceiver() {
            @Override
            public void onNewBodyWeightBroadcast(long estTimestamp,
                                                 EnumSet<EventFlag> eventFlags,
                                                 AntPlusWeightScalePcc.BodyWeightStatus bodyWeightStatus,
                                                 BigDecimal bodyWeight) {
                Logger.str("bodyWeightStatus = " + bodyWeightStatus);
                if (bodyWeightStatus == AntPlusWeightScalePcc.BodyWeightStatus.VALID) {
                    // Only the integer parts are compared, so 72.3 followed by 72.8 sends nothing.
                    // The field starts at 0 for each connection, so its first valid reading whose
                    // integer part is not 0 is forwarded.
                    if (m_bdLastSuccessfulBroadcast.longValue() != bodyWeight.longValue()) {
                        m_bdLastSuccessfulBroadcast = bodyWeight;
                        final int nWeightLen = 10; //Char + long = 2 + 8
                        ByteBuffer bb = ByteBuffer.allocate(nWeightLen);
                        bb.putChar('E');
                        // The weight is sent in tenths, truncated toward zero. For example, 72.36
                        // becomes 723.6 and then 723.
                        bb.putLong(bodyWeight.multiply(new BigDecimal(10)).longValue());
                        onRead(bb.array(), nWeightLen);
                    }
                } else {
                    Logger.str("Invalid body weight event");
                    Logger.str("Status = " + bodyWeightStatus);
                }
            }
        });
    }

    /**
     * Only SUCCESS sends anything. It sends a 20-byte 'M' packet: tag, weight in tenths, year,
     * then month, day, hour, minute and second as shorts. FAIL_NOT_SUPPORTED and every other
     * failure are only logged, unlike the advanced request, which reports failures.
     */
    AntPlusWeightScalePcc.IBasicMeasurementFinishedReceiver mWSBasicMeasurementFinishedReceiver = new AntPlusWeightScalePcc.IBasicMeasurementFinishedReceiver() {
        @Override
        public void onBasicMeasurementFinished(long estTimestamp,
                                               EnumSet<EventFlag> eventFlags,
                                               AntPlusWeightScalePcc.WeightScaleRequestStatus resultCode,
                                               BigDecimal bodyWeight) {
            Logger.str("onBasicMeasurementFinished: timestamp = " + estTimestamp + "; weight = " + bodyWeight);

            if (resultCode == AntPlusWeightScalePcc.WeightScaleRequestStatus.FAIL_NOT_SUPPORTED)
            {
                Logger.str("Basic measurement is not supported by this device");
            }
            else if (resultCode != AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS)
            {
                Logger.str("FAIL: " + resultCode);
            }
            else {
                Float w = bodyWeight.floatValue() * 10; // in hecto-grams
                GregorianCalendar cal = new GregorianCalendar();
                // estTimestamp is taken as epoch milliseconds and split in the default time zone.
                // Month is zero-based and hour runs 0-23.
                cal.setTimeInMillis(estTimestamp);

                final int nMeasurementLen = 20; // char + int * 2 + short * 5 = 2 + 8 + 10
                ByteBuffer bb = ByteBuffer.allocate(nMeasurementLen);
                bb.putChar('M');
                // intValue truncates, so a weight of 72.35 gives 723.
                bb.putInt(w.intValue());
                bb.putInt(cal.get(Calendar.YEAR));
                bb.putShort((short)cal.get(Calendar.MONTH)).putShort((short)cal.get(Calendar.DAY_OF_MONTH));
                bb.putShort((short)cal.get(Calendar.HOUR_OF_DAY)).putShort((short)cal.get(Calendar.MINUTE));
                bb.putShort((short)cal.get(Calendar.SECOND));
                onRead(bb.array(), nMeasurementLen);
            }
        }
    };

    /**
     * FAIL_NOT_SUPPORTED is logged, and because it is not SUCCESS it also takes the failure branch
     * below, so it is reported as an 'F' packet.
     */
    AntPlusWeightScalePcc.IAdvancedMeasurementFinishedReceiver mWSAdvancedMeasurementFinishedReceiver = new AntPlusWeightScalePcc.IAdvancedMeasurementFinishedReceiver() {
        @Override
        public void onAdvancedMeasurementFinished(long estTimeStamp,
                                                  EnumSet<EventFlag> eventFlags,
                                                  AntPlusWeightScalePcc.WeightScaleRequestStatus statusCode,
                                                  AntPlusWeightScalePcc.AdvancedMeasurement measurement) {
            Logger.str("onAdvancedMeasurementFinished: timestamp = " + estTimeStamp + "; measurement = " + measurement);

            if (statusCode == AntPlusWeightScalePcc.WeightScaleRequestStatus.FAIL_NOT_SUPPORTED)
            {
                Logger.str("Advanced measurement is not supported by this device");
            }
            if (statusCode == AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS) {

                Float w = measurement.bodyWeight.floatValue() * 10; // in hecto-grams
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(estTimeStamp);

                // The first 20 bytes match the basic 'M' layout. Bytes 20-43 then hold six ints,
                // each value times ten and truncated: active metabolic rate, muscle mass, basal
                // metabolic rate, body fat percentage, bone mass and hydration percentage. For
                // example, body fat 21.45 is sent as 214.
                final int nMeasurementLen = 44; // char + int * 2 + short * 5 + int * 6 = 2 + 8 + 10 + 24
                ByteBuffer bb = ByteBuffer.allocate(nMeasurementLen);
                bb.putChar('A');
                bb.putInt(w.intValue());
                bb.putInt(cal.get(Calendar.YEAR));
                bb.putShort((short)cal.get(Calendar.MONTH)).putShort((short)cal.get(Calendar.DAY_OF_MONTH));
                bb.putShort((short)cal.get(Calendar.HOUR_OF_DAY)).putShort((short)cal.get(Calendar.MINUTE));
                bb.putShort((short)cal.get(Calendar.SECOND));
                // -1 (unknown) scaled by 10 is sent as 0
                putIntOrZero(bb, (int)(measurement.activeMetabolicRate.floatValue() * 10), -10);
                putIntOrZero(bb, (int)(measurement.muscleMass.floatValue() * 10), -10);
                putIntOrZero(bb, (int)(measurement.basalMetabolicRate.floatValue() * 10), -10);
                putIntOrZero(bb, (int)(measurement.bodyFatPercentage.floatValue() * 10), -10);
                putIntOrZero(bb, (int)(measurement.boneMass.floatValue() * 10), -10);
                putIntOrZero(bb, (int)(measurement.hydrationPercentage.floatValue() * 10), -10);

                Logger.str("Advanced measurement details: " + w + "; " + measurement.activeMetabolicRate + "; " + measurement.muscleMass + "; " + measurement.basalMetabolicRate + "; " + measurement.bodyFatPercentage + "; " + measurement.boneMass + "; " + measurement.hydrationPercentage);
                onRead(bb.array(), nMeasurementLen);
            }
            else {
                Logger.str("FAIL: " + statusCode);
                 // The failure packet holds the 'F' tag plus the library's integer status value as
                 // a short.
                 ByteBuffer bb = ByteBuffer.allocate(4);
                bb.putChar('F');
                bb.putShort((short)statusCode.getIntValue());
                onRead(bb.array(), 4);
            }
        }
    };

    /**
     * Only a rejected authentication ends the session; every other result, success included, is
     * only logged.
     */
    AntPlusWeightScalePcc.IDownloadAllHistoryFinishedReceiver mWSAllHistoryDownloadReceiver = new AntPlusWeightScalePcc.IDownloadAllHistoryFinishedReceiver() {
        @Override
        public void onDownloadAllHistoryFinished(AntFsRequestStatus statusCode) {
            switch (statusCode) {
                case SUCCESS:
                    Logger.str("DownloadAllHistory finished successfully.");
                    break;
                case FAIL_ALREADY_BUSY_EXTERNAL:
                    Logger.str("DownloadAllHistory failed, device busy.");
                    break;
                case FAIL_AUTHENTICATION_REJECTED:
                    Logger.str("DownloadAllHistory failed, authentication rejected.");
                    OnDisconnected();
                    break;
                case FAIL_DEVICE_COMMUNICATION_FAILURE:
                    Logger.str("DownloadAllHistory failed, communication error.");
                    break;
                case FAIL_DEVICE_TRANSMISSION_LOST:
                    Logger.str("DownloadAllHistory failed, transmission lost.");
                    break;
                case UNRECOGNIZED:
                    Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
                    break;
            }
        }
    };

    /**
     * Decodes a downloaded weight scale FIT file and forwards weight and device info records while
     * the file is parsed. A file that fails the integrity check is logged and nothing from it is
     * forwarded.
     */
    FitFileCommon.IFitFileDownloadedReceiver mWSFitFileDownloadReceiver = new FitFileCommon.IFitFileDownloadedReceiver() {
        @Override
        public void onNewFitFileDownloaded(FitFileCommon.FitFile fitFile) {
            /**
             * The ant_fs module only provides the raw .FIT file as an InputStream.  We should
             * follow the .FIT protocol in order to correctly decode the file, and place the
             * data we receive in an appropriate structure.
             */
            InputStream fitFileInputStream = fitFile.getInputStream();

            /**
             * The FIT File SDK provides a quicker/easier way to check integrity of the file.
             */
            if(!new Decode().checkFileIntegrity(fitFileInputStream)) {
                Logger.str("FIT file integrity check failed.");
            } else {
                try {
                    // Rewinds the stream after the integrity check has read through it, so
                    // decoding starts at the first byte.
                    fitFileInputStream.reset();
                } catch (IOException e) {
                    // ignored, decoding is attempted anyway
                }

                FileIdMesgListener fileListener = new FileIdMesgListener() {
                    @Override
                    public void onMesg(FileIdMesg m) {
                        Logger.str("FileIdMesgListener::onMessage");
                    }
                };

                UserProfileMesgListener userListener =  new UserProfileMesgListener() {
                    @Override
                    public void onMesg(UserProfileMesg message) {
                        Logger.str("UserProfileMesg::onMessage");
                    }
                };

                // Builds the same 20-byte 'M' layout as a basic measurement, using the record's
                // own timestamp. A record without a weight or timestamp throws while unboxing or
                // dereferencing, and the catch skips it without sending anything. Example: weight
                // 70.4 is sent as 704.
                WeightScaleMesgListener wgtListener =  new WeightScaleMesgListener() {
                    @Override
                    public void onMesg(WeightScaleMesg message) {
                        Logger.str("WeightScaleMesgListener::onMessage");
                        if (message == null) {
                            Logger.str("Empty message!");
                        }
                        else {
                            try {
                                Float w = message.getWeight();
                                DateTime stamp = message.getTimestamp();
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.setTime(stamp.getDate());
                                Logger.str("weight = " + w );

                                final int nMeasurementLen = 20; // char + int * 2 + short * 5 = 2 + 8 + 10
                                ByteBuffer bb = ByteBuffer.allocate(nMeasurementLen);
                                bb.putChar('M');
                                bb.putInt((int) (w * 10));
                                bb.putInt(cal.get(Calendar.YEAR));
                                bb.putShort((short)cal.get(Calendar.MONTH)).putShort((short)cal.get(Calendar.DAY_OF_MONTH));
                                bb.putShort((short)cal.get(Calendar.HOUR_OF_DAY)).putShort((short)cal.get(Calendar.MINUTE));
                                bb.putShort((short)cal.get(Calendar.SECOND));
                                onRead(bb.array(), nMeasurementLen);
                            }
                            catch (Exception e) {
                                Logger.str("Not full message, skip");
                            }
                        }
                    }
                };

                // Same 24-byte 'I' layout as the blood-pressure file's device info: absent fields
                // become 0, and the software version is truncated to an int.
                DeviceInfoMesgListener devlistener =  new DeviceInfoMesgListener() {
                    @Override
                    public void onMesg(DeviceInfoMesg message) {
                        Logger.str("DeviceInfoMesgListener::New Message");
                        Short batStatus = message.getBatteryStatus();
                        Long serialNumber = message.getSerialNumber();
                        Integer manufacturer = message.getManufacturer();
                        Short deviceType = message.getDeviceType();
                        Short hardwareVersion = message.getHardwareVersion();
                        Float softwareVersion = message.getSoftwareVersion();

                        Logger.str("---Device Info Message---\nBatteryStatus:"
                                + (batStatus != null ? BatteryStatus.getValueFromInt(batStatus.shortValue()) : null) + "\nBattery:" + batStatus + "\nSerial:" + serialNumber + "\nManufacturer:" + manufacturer + "\nDevice type:" + deviceType + "\nHardware:" + hardwareVersion + "\nSoftware:" + softwareVersion);
                        final int nDeviceMesgLen = 24;
                        ByteBuffer devBuff = ByteBuffer.allocate(nDeviceMesgLen);
                        devBuff.putChar('I'); //device info identifier
                        if (batStatus != null)
                            devBuff.putShort(batStatus.shortValue());
                        else
                            devBuff.putShort((short)0);

                        if (deviceType != null)
                            devBuff.putShort(deviceType.shortValue());
                        else
                            devBuff.putShort((short)0);

                        if (hardwareVersion != null)
                            devBuff.putShort(hardwareVersion.shortValue());
                        else
                            devBuff.putShort((short)0);

                        if (manufacturer != null)
                            devBuff.putInt(manufacturer.intValue());
                        else
                            devBuff.putInt(0);

                        if (softwareVersion != null)
                            devBuff.putInt(softwareVersion.intValue());
                        else
                            devBuff.putInt(0);

                        if (serialNumber != null)
                            devBuff.putLong(serialNumber.longValue());
                        else
                            devBuff.putLong(0);
                        onRead(devBuff.array(), nDeviceMesgLen);
                    }
                };

                /**
                 * MesgBroadcaster is the preferred way of decoding the FIT file.  It allows
                 * the registering and notification of multiple listeners during the parsing of the file.
                 */
                MesgBroadcaster broadcaster = new MesgBroadcaster();
                // Weight scale and device info records are the only types forwarded from this
                // file.
                broadcaster.addListener(wgtListener);
                broadcaster.addListener(devlistener);

                try {
                    // Errors are logged under the same Android log tag as the blood-pressure file
                    // decoder, so both decoders' failures appear together in the log.
                    broadcaster.run(fitFileInputStream);
                } catch (FitRuntimeException e) {
                    Log.e("BloodPressureSampler", "Error decoding FIT file: " + e.toString());
                }
            }
        }
    };

    /**
     * Logs ANT-FS state for weight scale transfers only; nothing is forwarded to native code.
     */
    AntFsCommon.IAntFsProgressUpdateReceiver mWSFsProgressUpdateReceiver = new AntFsCommon.IAntFsProgressUpdateReceiver() {
        @Override
        public void onNewAntFsProgressUpdate(AntFsState stateCode, long bytesProcessed, long bytesTotal) {
            /**
             * In the case of downloading .FIT files, we get updates during this callback on the
             * Link, Authentication and downloading states.
             */
            switch (stateCode) {
                case AUTHENTICATION:
                    Logger.str("In Authentication State.");
                    break;
                case AUTHENTICATION_REQUESTING_PAIRING:
                    Logger.str("In Authentication State: User Pairing Requested.");
                    break;
                case LINK_REQUESTING_LINK:
                    Logger.str("In Link State: Requesting Link.");
                    break;
                case TRANSPORT_IDLE:
                    Logger.str("Requesting download (In Transport State: Idle)...");
                    break;
                case TRANSPORT_DOWNLOADING:
                    Logger.str("In Transport State: Downloading.");
                    if(bytesProcessed >= 0 && bytesTotal > 0) {
                        // Same integer percentage as the blood-pressure receiver: 600 of 2400
                        // bytes gives 25, and a zero total skips the calculation.
                        int percentComplete = (int)(100L * bytesProcessed / bytesTotal);
                        Logger.str("Download progress:" + percentComplete);
                    }
                    break;
                case UNRECOGNIZED:
                    Logger.str("Failed: UNRECOGNIZED. Upgrade Required?");
                    break;
                default:
                    Logger.str("Unknown ANT-FS State Code Received: " + stateCode);
                    break;
            }
        }
    };

    /**
     * Booleans are written as a 2-byte short, 1 for true and 0 for false.
     */
    private void putBool(ByteBuffer target, boolean boolVal) {
        if (boolVal) target.putShort((short)1);
        else target.putShort((short)0);
    }

    /**
     * Writes 0 when the value equals the given sentinel, and the value itself otherwise. For
     * example, (-10, -10) writes 0 and (155, -10) writes 155. Four bytes are written in either
     * case, so the later field offsets stay fixed.
     */
    private void putIntOrZero(ByteBuffer target, int value, int zero) {
        if (value != zero) target.putInt(value);
        else target.putInt(0);
    }

    //native callbacks implementation
    public native static void onConnected(long ptr);
    /**
     * These static native entry points receive the listener pointer as their first argument. This
     * class calls them only when that pointer is nonzero, and onRead always receives a size equal
     * to its array's length.
     */
    public native static void onRead(long ptr, byte[] data, int nSize);
    public native static void onDisconnected(long ptr);
    public native static void onPairResult(long ptr, boolean bSuccess);
}
