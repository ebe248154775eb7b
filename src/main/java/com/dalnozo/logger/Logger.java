/*
 * Forwards diagnostic text to a native log sink, gated by a lazily resolved enabled flag and a
 * minimum priority. The first call to str or LogMemoryUsage asks the native side whether logging
 * is on and caches the answer; str then writes a device model line once. The hex helpers render
 * byte arrays for log messages.
 */
package com.dalnozo.logger;

import android.os.Build;
import android.os.Debug;

public class Logger {

    /**
     * Tri-state cache: 0 means not yet asked, 1 means logging is enabled, and -1 means it is
     * disabled.
     */
    private static int m_nLogging = 0;
    private static int m_nLogPriority = STLogPriority.SLP_VERBOSE.ordinal();
    public enum STLogPriority {SLP_VERBOSE, SLP_INFO, SLP_WARNING, SLP_ERROR, SLP_CRITICAL};

    /**
     * Takes an STLogPriority ordinal; for example, SLP_WARNING.ordinal(), which is 2, suppresses
     * VERBOSE and INFO messages.
     */
    public static void setLogPriority(int nPriority){
        m_nLogPriority = nPriority;
    }

    public static void str (String message, STLogPriority priority){
        if (m_nLogging == 0)
        {
            try
            {
                // If isLogging throws here, the flag stays 0 and the check is retried on the next
                // call.
                m_nLogging = isLogging() ? 1 : -1;
            }
            catch (Exception ignored)
            {
            }

            if (m_nLogging > 0)
            {
                log("Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", "+
                        Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            }
        }
        // Null or empty messages are dropped even when logging is enabled.
        if (m_nLogging > 0 && priority.ordinal() >= m_nLogPriority && message != null && !message.equals("")) log(message);
    }

    public static void str (String message){
        str(message, STLogPriority.SLP_VERBOSE);
    }


    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits and a space per byte, so {0x0A, 0xFF} gives "0A FF " with a
     * trailing space; a null array gives an empty string and a log line.
     */
    public static String bytesToHex(byte[] bytes) {
        String sRes;

        if(bytes == null)
        {
            Logger.str("[E]Logger::bytesToHex:: invalid byte array");
            sRes = "";
        }
        else
        {
            char[] hexChars = new char[bytes.length*3];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j*3] = hexArray[v >>> 4];
                hexChars[j*3 + 1] = hexArray[v & 0x0F];
                hexChars[j*3 + 2] = ' ';
            }
            sRes = new String(hexChars);
        }

        return sRes;
    }

    /**
     * Same encoding without separators, so {0x0A, 0xFF} gives 0AFF; the array must not be null.
     */
    public static String bytesToHexNoSpaces(byte[] bytes) {
        char[] hexChars = new char[bytes.length*2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static native void log(String message);
    private static native boolean isLogging();

    public static void LogMemoryUsage()
    {
        if (m_nLogging == 0)
            m_nLogging = isLogging() ? 1 : -1;

        if (m_nLogging > 0) {
            final Runtime rt = Runtime.getRuntime();
            log("MedM Memory: total " + rt.totalMemory() +
                    " free " + rt.freeMemory() +
                    " max " + rt.maxMemory() +
                    " native " + Debug.getNativeHeapSize() +
                    "("+Debug.getNativeHeapAllocatedSize() +
                    "/" + Debug.getNativeHeapFreeSize() +
                    ")");
        }
    }
}
