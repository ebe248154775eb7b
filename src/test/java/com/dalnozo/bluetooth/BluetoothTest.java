/*
 * Robolectric tests for the Bluetooth discovery, the BtRCTransport, BtServer and the PIN request
 * receiver. They run against the shadow adapter, device and sockets, and send the system
 * broadcasts these classes listen for. The transport and server work on their own threads, so the
 * tests poll with BtManTest.await or trace.await rather than only idling the main looper.
 * acceptBond plays the remote device's side of bonding.
 */
package com.dalnozo.bluetooth;

import static com.dalnozo.bluetooth.BtManTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public NativeTrace trace = new NativeTrace();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // Every test starts with the adapter on and one named remote device, which the broadcasts
        // and sockets below use.
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Scale");
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the ACTION_FOUND broadcast as Android sends it, with the RSSI extra put as a short.
     */
    private Intent found(BluetoothDevice found, short rssi) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
    }

    @Test
    public void discoveryNeedsLocationThenReportsClassicDevicesAndFinishesOnce() throws Exception {
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // Without location permission, start fails and registers no receiver, which the unchanged
        // receiver count proves.
        assertFalse(BtDiscovery.create(app).start(3));
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BtDiscovery discovery = BtDiscovery.create(app);
        assertTrue(discovery.start(3));
        shadowOf(Looper.getMainLooper()).idle();
        await(adapter::isDiscovering, 2000);

        // The dual-mode device is reported with its RSSI and the LE-only one is dropped, while two
        // finish broadcasts still produce one onDiscoveryFinished.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        BluetoothDevice le = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        broadcast(found(device, (short) -60));
        broadcast(found(le, (short) -50));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("[BtDiscovery.onDeviceFound(3, \"Scale\", \"" + ADDRESS + "\", -60)]", trace.calls("BtDiscovery.onDeviceFound").toString());
        assertEquals(1, trace.calls("BtDiscovery.onDiscoveryFinished(3)").size());

        BtDiscovery stopped = BtDiscovery.create(app);
        stopped.start(4);
        // Once stopped, the discovery ignores later found and finished broadcasts; the open prefix
        // catches any device report for listener 4.
        stopped.stop();
        broadcast(found(device, (short) -60));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(trace.calls("BtDiscovery.onDeviceFound(4").isEmpty());
        assertTrue(trace.calls("BtDiscovery.onDiscoveryFinished(4)").isEmpty());
    }

    /** Stands in for the remote device, which accepts the bond the transport asks for. */
    private void acceptBond() throws Exception {
        // The device is marked BONDED only after the transport logs that it is entering its bond
        // loop, so the change lands while the transport is waiting for it.
        await(() -> !trace.calls("Logger.log(\"BT before bond loop").isEmpty(), 2000);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** A transport that bonded and connected, reporting to the listener. */
    private BtRCTransport connectedTransport(long nListener) throws Exception {
        BtRCTransport transport = BtRCTransport.create(app);
        transport.setListener(nListener);
        transport.connect(ADDRESS);
        // Runs the work that connect posted to the main looper before the bonding starts.
        shadowOf(Looper.getMainLooper()).idle();
        acceptBond();
        assertEquals("BtRCTransport.onConnected(" + nListener + ")", trace.await("BtRCTransport.onConnected", 1).get(0));
        return transport;
    }

    @Test
    public void transportBondsConnectsReadsWritesAndDisconnects() throws Exception {
        BtRCTransport transport = connectedTransport(5);

        // The private socket is reached by reflection only to get at its shadow streams.
        BluetoothSocket socket = ReflectionHelpers.getField(transport, "m_socket");
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x0A, 0x0B});
        // the transport hands on its whole 128-byte read buffer and the count read
        assertEquals("BtRCTransport.onRead(5, 0A0B" + "00".repeat(126) + ", 2)", trace.await("BtRCTransport.onRead", 1).get(0));
        transport.write(new byte[] {0x01, 0x02});
        byte[] written = new byte[2];
        // The device's side receives exactly the two bytes written, in order.
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(written));
        assertArrayEquals(new byte[] {0x01, 0x02}, written);

        transport.disconnect(true);
        // The listener gets exactly one onDisconnected after the disconnect.
        assertEquals("[BtRCTransport.onDisconnected(5)]", trace.await("BtRCTransport.onDisconnected", 1).toString());
    }

    @Test
    public void transportReportsADisconnectWhenTheDeviceClosesTheStream() throws Exception {
        BtRCTransport transport = connectedTransport(8);
        BluetoothSocket socket = ReflectionHelpers.getField(transport, "m_socket");
        // Closing the feeder ends the input stream, as when the device drops the link, and the
        // read thread reports onDisconnected for listener 8.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals("[BtRCTransport.onDisconnected(8)]", trace.await("BtRCTransport.onDisconnected", 1).toString());
    }

    @Test
    public void pairingReportsItsResultAndAConnectionThatCannotBeMadeDisconnects() throws Exception {
        BtRCTransport pairing = BtRCTransport.create(app);
        pairing.setListener(6);
        pairing.pair(ADDRESS);
        acceptBond();
        assertEquals("BtRCTransport.onPairResult(6, true)", trace.await("BtRCTransport.onPairResult", 1).get(0));

        trace.clear();
        // With the bond state reset to NONE, the device never bonds; stopPairing ends the wait,
        // and the transport reports onDisconnected without ever sending onConnected.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        BtRCTransport failing = BtRCTransport.create(app);
        failing.setListener(7);
        failing.connect(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !trace.calls("Logger.log(\"BT before bond loop").isEmpty(), 2000);
        failing.stopPairing();
        assertEquals("BtRCTransport.onDisconnected(7)", trace.await("BtRCTransport.onDisconnected", 1).get(0));
        assertTrue(trace.calls("BtRCTransport.onConnected").isEmpty());
    }

    /** Creates the server and waits until its named acceptor listens. */
    private Acceptor listeningAcceptor() throws Exception {
        BtServer.create(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The server starts its acceptor on another thread; waiting for its run log makes sure the
        // server socket exists before it is read.
        await(() -> !trace.calls("Logger.log(\"AcceptThread.run").isEmpty(), 2000);
        return ReflectionHelpers.getField(BtServer.getInstance(), "namedAcceptor");
    }

    @Test
    public void serverListensHandsOnIncomingConnectionsAndRestartsAfterFiveDroppedAttempts() throws Exception {
        BluetoothServerSocket server = ReflectionHelpers.getField(listeningAcceptor(), "m_serverSocket");

        // The accepted socket goes to the core together with the device name and address, and the
        // test then waits until that socket is no longer connected.
        BluetoothSocket incoming = shadowOf(server).deviceConnected(device);
        assertEquals("BtServer.onIncomingConnection(BluetoothSocket, \"Scale\", \"" + ADDRESS + "\")",
                trace.await("BtServer.onIncomingConnection", 1).get(0));
        await(() -> !incoming.isConnected(), 2000);

        // Asking to be discoverable starts the system's discoverable request activity.
        BtServer.setDiscoverable(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());

        // IsKnownIncoming answers true, so each link that opens and closes again without a socket
        // counts as a dropped attempt; after five of them the adapter is turned off.
        trace.answer("IsKnownIncoming", true);
        for (int i = 0; i < 5; i++) {
            broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        await(() -> !adapter.isEnabled(), 2000);
        // The off broadcast then reaches the core as an outside change.
        BtManTest.stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertEquals("[BtMan.OnOutsideBluetoothChange(false)]", trace.calls("BtMan.OnOutsideBluetoothChange").toString());
        // Ends the server so that its acceptor threads do not run on into later tests.
        BtServer.terminate();
    }

    @Test
    public void serverWhoseSocketFailsReportsTheErrorAndEndsItsAcceptor() throws Exception {
        Acceptor acceptor = listeningAcceptor();
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptor, "m_serverSocket");

        // The adapter turns off under the acceptor, which one last connection wakes.
        server.close();
        shadowOf(server).deviceConnected(device);
        // The failure is reported once, and the acceptor thread then ends instead of waiting for
        // connections again.
        assertEquals(1, trace.await("BtServer.onIncomingConnectionError", 1).size());
        acceptor.join(2000);
        assertFalse(acceptor.isAlive());
        BtServer.terminate();
    }

    @Test
    public void serverTerminatedBeforeBluetoothComesOnStartsNoAcceptors() throws Exception {
        // The adapter is off when the server is created, and terminate comes before it turns on;
        // after the on broadcast, no initialize is logged.
        shadowOf(adapter).setEnabled(false);
        BtServer.create(app);
        BtServer.terminate();
        await(adapter::isEnabled, 2000);
        BtManTest.stateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        Thread.sleep(200);
        assertTrue(trace.calls("Logger.log(\"BtServer::initialize()").isEmpty());
    }

    @Test
    public void pinRequestIsAnsweredOnlyOnceEnabled() throws Exception {
        // The receiver is a process-wide singleton; Robolectric gives each test a new application.
        ReflectionHelpers.setStaticField(BtPinRequestReceiver.class, "instance", null);
        // The receiver starts out disabled, so the first request gets no callback.
        BtPinRequestReceiver.create(app);
        // The native callback will answer with this PIN once the receiver is enabled.
        trace.answer("onPinRequest", "1234");
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);

        broadcast(request);
        assertTrue(trace.calls("BtPinRequestReceiver.onPinRequest").isEmpty());

        BtPinRequestReceiver.ChangeState(true);
        broadcast(request);
        assertEquals("BtPinRequestReceiver.onPinRequest(\"Scale\", \"" + ADDRESS + "\")", trace.calls("BtPinRequestReceiver.onPinRequest").get(0));
        // The PIN the core answered is set on the device as its UTF-8 bytes.
        assertArrayEquals("1234".getBytes("UTF-8"), shadowOf(device).getPin());
    }
}
