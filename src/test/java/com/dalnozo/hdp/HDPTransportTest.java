/*
 * Drives the HDP transport through one health-device session against a Robolectric shadow of
 * BluetoothHealth, which records each profile call as a string and keeps the registered callback.
 * The test stands in for the Bluetooth stack. It completes registration through that callback,
 * broadcasts the device's ACL connection, and opens a channel whose descriptor reads a temporary
 * file. It then checks the recorded calls in order, along with the transport's callbacks held by
 * the trace rule. The recorded list is static, so its indices count calls across the whole test,
 * including the second connect at the end.
 */
package com.dalnozo.hdp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HDPTransportTest.HealthProfile.class)
public class HDPTransportTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Stands in for the health profile proxy, gone from the framework since Android 10. */
    @Implements(BluetoothHealth.class)
    public static class HealthProfile {
        /**
         * Static, so every BluetoothHealth instance the transport gets writes to this one list; it
         * outlives the test and is cleared at its start.
         */
        static final List<String> calls = new ArrayList<String>();
        /**
         * The last callback passed to registration; the test calls it to deliver status and
         * channel events.
         */
        static BluetoothHealthCallback callback;

        @Implementation
        protected boolean registerSinkAppConfiguration(String name, int dataType, BluetoothHealthCallback appCallback) {
            calls.add("register " + dataType);
            callback = appCallback;
            return true;
        }

        @Implementation
        protected boolean unregisterAppConfiguration(BluetoothHealthAppConfiguration config) {
            calls.add("unregister");
            return true;
        }

        @Implementation
        protected boolean connectChannelToSource(BluetoothDevice device, BluetoothHealthAppConfiguration config) {
            calls.add("connect " + device.getAddress());
            return true;
        }

        @Implementation
        protected boolean disconnectChannel(BluetoothDevice device, BluetoothHealthAppConfiguration config, int channelId) {
            calls.add("disconnect " + channelId);
            return true;
        }
    }

    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void connectOpensTheChannelOnTheDevicesAclAndDisconnectClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        HealthProfile.calls.clear();
        // Makes a BluetoothHealth built by reflection the HEALTH proxy, so the transport's profile
        // calls land in HealthProfile.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEALTH, ReflectionHelpers.callConstructor(BluetoothHealth.class));

        HDPTransport transport = HDPTransport.create(app);
        transport.setListener(6);
        transport.connect(ADDRESS);
        // Registration is recorded only after queued main-looper work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("register 4103", HealthProfile.calls.get(0));

        BluetoothHealthAppConfiguration config = ReflectionHelpers.callConstructor(BluetoothHealthAppConfiguration.class);
        // Reports registration success; the ACL broadcast below leads to a channel connect only
        // after this.
        HealthProfile.callback.onHealthAppConfigurationStatusChange(config, BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connect " + ADDRESS, HealthProfile.calls.get(1));

        File data = File.createTempFile("channel", ".bin");
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(new byte[] {0x01, 0x02, 0x03});
        }
        HealthProfile.callback.onHealthChannelStateChange(config, device, BluetoothHealth.STATE_CHANNEL_DISCONNECTED,
                BluetoothHealth.STATE_CHANNEL_CONNECTED, ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY), 7);
        assertEquals("HDPTransport.onConnected(6)", trace.calls("HDPTransport.onConnected").get(0));
        // Reading runs off the test thread, so the test waits for the end-of-data log before
        // checking reads.
        trace.await("Logger.log(\"HDP End of data\")", 1);
        // The read hands over its whole 200-byte buffer (3 bytes read plus 197 left zero), and the
        // count 3 says how many are valid.
        assertEquals("HDPTransport.onRead(6, 010203" + "00".repeat(197) + ", 3)", trace.calls("HDPTransport.onRead").get(0));

        transport.disconnect();
        // Disconnect closes channel 7 before it unregisters, as calls 2 and 3.
        assertEquals("disconnect 7", HealthProfile.calls.get(2));
        assertEquals("unregister", HealthProfile.calls.get(3));
        assertEquals("HDPTransport.onDisconnected(6)", trace.calls("HDPTransport.onDisconnected").get(0));

        // A reconnect's ACL that comes before the new registration opens no channel.
        transport.connect(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("register 4103", HealthProfile.calls.get(4));
        // Five calls in all: the new registration at index 4 and no connect, because no success
        // status was reported for it.
        assertEquals(5, HealthProfile.calls.size());
    }
}
