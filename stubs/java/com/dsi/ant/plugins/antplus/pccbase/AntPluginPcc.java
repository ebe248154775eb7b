/*
 * Stand-in for the ANT+ plugin library and, behind it, the ANT radio and the ANT+ Plugins Service
 * (a device and a host program, not rebuilt): only what ANTDiscovery and ANTTransport name.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** Access to one ANT+ device, found by its device number. */
public abstract class AntPluginPcc {
    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final String m_strDeviceName;
    protected boolean m_bReleased = false;

    protected AntPluginPcc(String strKind, int nDeviceNumber) {
        m_strDeviceName = strKind + " " + nDeviceNumber;
    }

    /** Answers the receiver once, on the main looper, as the plugin service does. */
    protected static <T extends AntPluginPcc> void grantAccess(final T pcc, final IPluginAccessResultReceiver<T> receiver) {
        // The state receiver given to requestAccess is never called, unlike the real plugin's.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
            }
        });
    }

    /** The plugin service reports no missing dependency here. */
    public static String getMissingDependencyName() {
        return null;
    }

    public String getDeviceName() {
        return m_strDeviceName;
    }

    public void releaseAccess() {
        // Only sets a flag; the real call also closes the device's channel.
        m_bReleased = true;
    }

    /** A request or subscription is taken while access is held; the device sends what it measures. */
    protected boolean accepts() {
        return !m_bReleased;
    }
}
