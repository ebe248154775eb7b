/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** The battery status codes of a FIT device info record. */
public enum BatteryStatus {
    NEW(1), GOOD(2), OK(3), LOW(4), CRITICAL(5), UNRECOGNIZED(-1);

    private final int m_nValue;

    BatteryStatus(int nValue) {
        m_nValue = nValue;
    }

    public static BatteryStatus getValueFromInt(int nValue) {
        for (BatteryStatus status : values()) {
            if (status.m_nValue == nValue)
                return status;
        }
        return UNRECOGNIZED;
    }
}
