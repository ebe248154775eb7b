/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    protected AntPlusLegacyCommonPcc(String strKind, int nDeviceNumber) {
        super(strKind, nDeviceNumber);
    }

    /**
     * Only reports whether access is held; the real plugin calls these receivers as common pages
     * arrive.
     */
    public boolean subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver) {
        return accepts();
    }

    public boolean subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        return accepts();
    }

    public boolean subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        return accepts();
    }
}
