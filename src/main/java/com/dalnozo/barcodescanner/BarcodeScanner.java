/*
 * Launches an external barcode scanner through the ZXing SCAN intent action and passes the outcome
 * to a native listener given by pointer. The host must call init with an activity and setListener,
 * then startScan. It must also forward its own onActivityResult here, where the request code picks
 * out this scan's result. All state is static, so one activity and one listener serve the whole
 * process.
 */
package com.dalnozo.barcodescanner;

import android.app.Activity;
import android.content.Intent;

import com.dalnozo.logger.Logger;

public class BarcodeScanner
{
    /**
     * Barcode kinds accepted by startScan; any other value sends the intent with no SCAN_MODE
     * extra.
     */
    static final int BCK_BAR = 0;
    static final int BCK_QR = 1;
    /**
     * Error codes passed to the native onError.
     */
    static final int BCSERR_CANCEL = 1;
    static final int BCSERR_NO_APP = 2;
    static final int BCSERR_ERROR = 3;
    /**
     * Request code tagging the scan activity, so onActivityResult ignores results for other
     * requests.
     */
    static final int N_BCS_REQUEST = 5000;
    static private String SCANNER_ACTION = "com.google.zxing.client.android.SCAN";

    private static Activity m_activity = null;
    private static long m_nListenerPtr = 0;

    /// Set an activity to use
    public static void init(Activity activity)
    {
        m_activity = activity;
    }

    /// Set new listener
    public static void setListener(long nListenerPtr) 
    {
        m_nListenerPtr = nListenerPtr;
    }
    
    /// Start scanning
    public static boolean startScan(int nBarcodeKind)
    {
        boolean bResult = false;
        // Without init this returns false and reports nothing to the listener.
        if (m_activity != null)
        {
            Intent intent = new Intent(SCANNER_ACTION);

            if (nBarcodeKind == BCK_BAR)
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            else if (nBarcodeKind == BCK_QR)   
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

            try 
            {
                // Throws ActivityNotFoundException when no installed app handles the action; this
                // is caught below and reported as BCSERR_NO_APP.
                m_activity.startActivityForResult(intent, N_BCS_REQUEST);

                bResult = true;
            }
            catch (Exception e) 
            {
                if (m_nListenerPtr != 0) // if there is a listener
                { 
                    onError(m_nListenerPtr, BCSERR_NO_APP);
                }
                Logger.str(e.toString());
            }
        }

        return bResult;
    }

    /// Must be called from the activity's onActivityResult
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        Logger.str("BarcodeScanner.onActivityResult");
        if (requestCode == N_BCS_REQUEST)
        {
            // With no listener set, the result is dropped.
            if (m_nListenerPtr != 0) // if there is a listener
            {
                if (resultCode == Activity.RESULT_CANCELED) // if canceled
                {
                    onError(m_nListenerPtr, BCSERR_CANCEL);
                } 
                else if (resultCode == Activity.RESULT_OK) // if ok
                {
                    // An OK result counts as an error unless the returned intent carries the same
                    // SCAN action.
                    if ((intent == null) || (intent.getAction() == null) || (!intent.getAction().equals(SCANNER_ACTION)))
                    {
                        // if error
                        onError(m_nListenerPtr, BCSERR_ERROR);
                    }
                    else
                    {                       
                        // if succeeded
                        String strValue = intent.getStringExtra("SCAN_RESULT");
                        // getStringExtra returns null when an extra is absent, so native code may
                        // receive null value or format.
                        String strFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
               
                        onResult(m_nListenerPtr, strValue, strFormat);
                    }
                }
            }
        }
    }
    
    // To native
    private static native void onResult (long nListenerPtr, String strValue, String strFormat);
    /**
     * Native callbacks that take the pointer given to setListener.
     */
    private static native void onError (long nListenerPtr, int nErrorCode);
}
