/*
 * Keeps one eagerly created ANTManager and answers whether ANT+ is usable by looking up two
 * packages. Its three package-private scan controller fields start null and are set and cleared by
 * other classes in this package, with no locking here.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

/**
 * The shared holder of the three scan controllers that ANTDiscovery opens and closes, and the check
 * whether ANT+ can be used on this device.
 */
public class ANTManager
{
    /**
     * The names are the address suffixes, e.g. "12345:HRM".
     */
    public enum DeviceType { HRM, WEIGHT, BPM }

    /**
     * The ordinals are the command bytes the native core sends to a weight scale.
     */
    public enum DeviceCommands {
        /**
         * Because the native core relies on the ordinals, inserting or reordering constants
         * changes the command bytes it sends.
         */
        WEIGHT_SCALE_REQUEST_BASIC_MEASUREMENT,
        WEIGHT_SCALE_REQUEST_ADVANCED_MEASUREMENT,
        WEIGHT_SCALE_REQUEST_HISTORY
    }

    private static final ANTManager instance = new ANTManager();

    AsyncScanController<AntPlusBloodPressurePcc> mBPScanController = null;
    AsyncScanController<AntPlusHeartRatePcc> mHRScanController = null;
    AsyncScanController<AntPlusWeightScalePcc> mWSScanController = null;

    public static ANTManager GetInstance()
    {
        return instance;
    }

    /**
     * ANT+ needs both the ANT Radio Service and the ANT+ Plugins Service installed.
     */
    public static boolean isANTAvailable(Context context)
    {
        // Both packages must be present; the && skips the second lookup when the first is missing.
        return isInstalled(context, "com.dsi.ant.service.socket") && isInstalled(context, "com.dsi.ant.plugins.antplus");
    }

    private static boolean isInstalled(Context context, String strPackage)
    {
        try
        {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(strPackage, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
