/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** A scan for one device type. Without a radio it finds nothing; closing it stops the search. */
public class AsyncScanController<T extends AntPluginPcc> {
    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult result);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    public static class AsyncScanResultDeviceInfo {
        private final int m_nDeviceNumber;
        private final String m_strDisplayName;

        public AsyncScanResultDeviceInfo(int nDeviceNumber, String strDisplayName) {
            m_nDeviceNumber = nDeviceNumber;
            m_strDisplayName = strDisplayName;
        }

        public int getAntDeviceNumber() {
            return m_nDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return m_strDisplayName;
        }
    }

    private IAsyncScanResultReceiver m_receiver;

    public AsyncScanController(IAsyncScanResultReceiver receiver) {
        m_receiver = receiver;
    }

    public void closeScanController() {
        IAsyncScanResultReceiver receiver = m_receiver;
        m_receiver = null;
        if (receiver != null)
            receiver.onSearchStopped(RequestAccessResult.USER_CANCELLED);
    }
}
