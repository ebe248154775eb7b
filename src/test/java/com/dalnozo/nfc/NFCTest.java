/*
 * Runs NFC discovery and the NFC transport against tags built in the test, delivered to the main
 * activity the way foreground dispatch would deliver them. Robolectric has no tag service, so each
 * tag's service is a dynamic proxy that answers every transceive with one fixed reply, or with a
 * failure. The setup turns on the NFC feature and builds the activity before any tag arrives. The
 * transport connects first and picks up the tag once it is discovered. Reads and disconnections
 * come from other threads, so the tests wait for them on the trace rule.
 */
package com.dalnozo.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;

import com.belsavex.ichoice.diary.Device;
import com.belsavex.ichoice.diary.HealthActivity;
import com.belsavex.ichoice.diary.HealthService;
import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class NFCTest {
    private static final byte[] ID = {0x01, 0x02, 0x03, 0x04};
    /**
     * The tag's four ID bytes in hex, padded with zeros to eight bytes, after the prefix.
     */
    private static final String ADDRESS = "NFC:0102030400000000";

    @Rule
    public NativeTrace trace = new NativeTrace();

    private Application app;
    private ActivityController<HealthActivity> activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Device.createService(HealthService.class);
        activity = Robolectric.buildActivity(HealthActivity.class).setup();
    }

    /**
     * An NfcA tag. Its tag service, which Robolectric has none of, answers each transceive with the
     * answer, or fails it when the answer is null.
     */
    private static Tag tag(final byte[] answer) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                        case "isPresent":
                            return true;
                        case "transceive":
                            return new TransceiveResult(answer != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, answer);
                        case "getMaxTransceiveLength":
                            return 253;
                        default:
                            // A proxy can't return null for a primitive return type, so int
                            // methods get 0, boolean methods get false and all others get null.
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        Bundle nfcA = new Bundle();
        // NfcA reads its sak and atqa from the extras bundle that matches its technology, 1 in the
        // list below.
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[2]);
        Tag tag = new Tag(ID, new int[] {1}, new Bundle[] {nfcA}, 0, 0, service);
        // Robolectric's tag technology shadow connects without telling the tag, as the service would.
        tag.setConnectedTechnology(1);
        return tag;
    }

    /** The tag as Android's foreground dispatch hands it to the main screen. */
    private void discovered(Tag tag) {
        // Idling the looper lets the activity handle the intent before the test continues.
        activity.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, ID));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A transport connected to the tag's address, once the tag has arrived. */
    private NFCTransport connected(byte[] answer) {
        NFCTransport transport = NFCTransport.create(app);
        transport.setListener(4);
        // The connect happens before the tag exists, so the transport has to take the tag up once
        // it is discovered.
        transport.connect(ADDRESS);
        discovered(tag(answer));
        return transport;
    }

    @Test
    public void discoveryReportsTagsSeenBeforeAndDuringItAndFinishesOnce() throws Exception {
        NFCDiscovery discovery = NFCDiscovery.create(app);
        // A tag seen before start is still reported, once, when start is called.
        discovered(tag(null));
        discovery.start(3);
        discovered(tag(null));
        assertEquals(1, trace.calls("NFCDiscovery.onDeviceFound(3, \"NFC\", \"" + ADDRESS + "\")").size());

        trace.await("NFCDiscovery.onDiscoveryFinished(3)", 1);
        discovery.stop();
        // Two reports in all: one at start and one during discovery.
        assertEquals(2, trace.calls("NFCDiscovery.onDeviceFound(3, \"NFC\", \"" + ADDRESS + "\")").size());
        assertEquals(1, trace.calls("NFCDiscovery.onDiscoveryFinished(3)").size());
    }

    @Test
    public void transportConnectsToTheTagWritesAndDisconnects() throws Exception {
        NFCTransport transport = connected(new byte[] {0x10, 0x20, 0x30});
        assertEquals("NFCTransport.onConnected(4)", trace.calls("NFCTransport.onConnected").get(0));

        transport.write(new byte[] {0x06, 0x00});
        // The reply bytes come back as the read, with their count, 3.
        assertEquals("NFCTransport.onRead(4, 102030, 3)", trace.await("NFCTransport.onRead", 1).get(0));

        transport.disconnect();
        // A write after disconnect produces no read.
        transport.write(new byte[] {0x06, 0x00});
        assertEquals("NFCTransport.onDisconnected(4)", trace.await("NFCTransport.onDisconnected", 1).get(0));
        // Gives any late read time to arrive before the count is checked.
        Thread.sleep(50);
        assertEquals(1, trace.calls("NFCTransport.onRead").size());
    }

    @Test
    public void failedTransceiveGivesTheErrorMarker() throws Exception {
        NFCTransport transport = connected(null);
        transport.write(new byte[] {0x06, 0x00});

        // A failed transceive is reported as a single zero byte, and the connection stays up.
        assertEquals("NFCTransport.onRead(4, 00, 1)", trace.await("NFCTransport.onRead", 1).get(0));
        assertTrue(trace.calls("NFCTransport.onDisconnected").isEmpty());
    }
}
