/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.common;

import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;

public class AntFsCommon {
    public interface IAntFsProgressUpdateReceiver {
        void onNewAntFsProgressUpdate(AntFsState stateCode, long bytesProcessed, long bytesTotal);
    }
}
