/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Only used as EnumSet<EventFlag>; the stand-in reports no flags. */
public enum EventFlag {
}
