/*
 * Checks the logger's native calls, the storage-directory helpers and the uncaught-exception
 * handler. Logging state lives in a static field, so the first test resets it through reflection,
 * and the trace rule records each native call.
 */
package com.dalnozo.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void loggingStartsWithTheDeviceLineAndDropsEmptyMessages() {
        // the first message of the process asks the core whether to log
        ReflectionHelpers.setStaticField(Logger.class, "m_nLogging", 0);
        // The device line is sent before the first message, and the core is asked only once
        // whether to log.
        Logger.str("first");
        // An empty message is dropped without a native call.
        Logger.str("");
        Logger.str("second");

        assertEquals("[Logger.log(\"Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\"), Logger.log(\"first\"), Logger.log(\"second\")]", trace.calls("Logger.log").toString());
        assertEquals(1, trace.calls("Logger.isLogging").size());
        // Each byte becomes two upper-case hex digits followed by a space, including a trailing
        // one.
        assertEquals("0A FF ", Logger.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("0AFF", Logger.bytesToHexNoSpaces(new byte[] {0x0A, (byte) 0xFF}));
    }

    @Test
    public void storageDirectoryAndItsFreeSpace() {
        Application app = RuntimeEnvironment.getApplication();
        // While storage is mounted, the app's own external files directory is used; once it is
        // removed, the external storage root is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = Utils.getExternalStorageDir(app);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), dir);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Utils.getExternalStorageDir(app));

        // Registers 100 total, 20 free and 10 available blocks; the reported free space uses the
        // available count, 10 times the block size.
        ShadowStatFs.registerStats(dir, 100, 20, 10);
        assertEquals(ShadowStatFs.BLOCK_SIZE * 10L, Utils.getDirFreeSpace(dir));
        // An empty path yields 0.
        assertEquals(0L, Utils.getDirFreeSpace(""));
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndPassedOn() {
        Throwable[] passed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is set first, so the installed handler has a previous handler to
        // pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed[0] = e);
        try {
            SpbExceptionHandler.installHandler();
            RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, passed[0]);
            // The exception's line and the cause marker are each logged exactly once.
            assertEquals(1, trace.calls("Logger.log(\"java.lang.RuntimeException: boom\")").size());
            assertEquals(1, trace.calls("Logger.log(\"Caused by: \")").size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
