/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum AntFsState {
    AUTHENTICATION, AUTHENTICATION_REQUESTING_PAIRING, LINK_REQUESTING_LINK, TRANSPORT_IDLE, TRANSPORT_DOWNLOADING,
    UNRECOGNIZED
}
