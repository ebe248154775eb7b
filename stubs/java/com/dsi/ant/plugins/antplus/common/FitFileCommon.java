/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FitFileCommon {
    public interface IFitFileDownloadedReceiver {
        void onNewFitFileDownloaded(FitFile fitFile);
    }

    /** A downloaded .FIT file; its stream can be reset to the file's start. */
    public static class FitFile {
        private final byte[] m_data;

        public FitFile(byte[] data) {
            m_data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(m_data);
        }
    }
}
