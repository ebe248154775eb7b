/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum AntFsRequestStatus {
    SUCCESS, FAIL_ALREADY_BUSY_EXTERNAL, FAIL_AUTHENTICATION_REJECTED, FAIL_DEVICE_COMMUNICATION_FAILURE,
    FAIL_DEVICE_TRANSMISSION_LOST, UNRECOGNIZED
}
