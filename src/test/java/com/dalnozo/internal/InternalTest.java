/*
 * Covers the internal sensors in both discovery and transport: a step counter, an accelerometer
 * and the camera used as a pulse sensor, each under a fixed address. The features helper sets
 * which sensors the package manager claims, and each test grants the camera permission it needs
 * through the shadow application. A Camera shadow that fails on open or on preview stands in for
 * an unusable camera. Some listener callbacks arrive from other threads, so the tests wait on the
 * trace rule for them. The last test reaches the transport's open camera through reflection and
 * feeds it one preview frame.
 */
package com.dalnozo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InternalTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The single camera flag also sets the flash feature, so here the camera and the flash are
     * always present or absent together.
     */
    private void features(boolean bStepCounter, boolean bAccelerometer, boolean bCamera) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, bStepCounter);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, bAccelerometer);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, bCamera);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, bCamera);
    }

    @Test
    public void discoveryReportsTheBuiltInSensorsThenFinishesOnce() throws Exception {
        // With all three features on, discovery yields the step counter and the pulse camera but
        // no accelerometer, as the expected list below shows.
        features(true, true, true);
        InternalDiscovery.create(app).start(2);
        trace.await("InternalDiscovery.onDiscoveryFinished(2)", 1);
        // With no step counter the accelerometer is reported instead, and with no camera feature
        // there is no pulse camera.
        features(false, true, false);
        InternalDiscovery discovery = InternalDiscovery.create(app);
        discovery.start(3);
        trace.await("InternalDiscovery.onDiscoveryFinished(3)", 1);
        discovery.stop();

        assertEquals("[InternalDiscovery.onDeviceFound(2, \"Internal Step Counter\", \"FF:FF:FF:FF:FF:FF\", 0), "
                + "InternalDiscovery.onDeviceFound(2, \"Internal Pulse Camera\", \"FF:FF:FF:FF:FF:FD\", 0), "
                + "InternalDiscovery.onDeviceFound(3, \"Internal Accelerometer\", \"FF:FF:FF:FF:FF:FE\", 0)]",
                trace.calls("InternalDiscovery.onDeviceFound").toString());
        // Each start finishes exactly once, even though the first discovery is never stopped.
        assertEquals(2, trace.calls("InternalDiscovery.onDiscoveryFinished").size());
    }

    @Test
    public void stepCounterConnectsAndPairsAndUnknownAddressesGetNoAnswer() throws Exception {
        InternalTransport transport = InternalTransport.create(app);
        transport.setListener(4);
        transport.connect("FF:FF:FF:FF:FF:FF");
        // Pairing with the accelerometer's address answers true; the unknown address below gets no
        // pair result at all, hence a single entry.
        transport.pair("FF:FF:FF:FF:FF:FE");
        transport.pair("00:11:22:33:44:55");
        transport.disconnect();

        assertEquals("[InternalTransport.onConnected(4)]", trace.calls("InternalTransport.onConnected").toString());
        assertEquals("[InternalTransport.onPairResult(4, true)]", trace.calls("InternalTransport.onPairResult").toString());
        // The disconnection may be reported later, so the test waits for it.
        assertEquals(1, trace.await("InternalTransport.onDisconnected(4)", 1).size());
    }

    @Test
    public void pulseCameraWithoutThePermissionFailsToConnect() throws Exception {
        // A camera exists, so the missing permission is the only thing that can stop the connect.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        InternalTransport transport = InternalTransport.create(app);
        transport.setListener(6);
        transport.connect("FF:FF:FF:FF:FF:FD");
        assertEquals(1, trace.await("InternalTransport.onDisconnected(6)", 1).size());
        assertTrue(trace.calls("InternalTransport.onConnected").isEmpty());
    }

    /** A camera that another app holds, or whose preview gets no surface. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        /**
         * Read on every open and set on each loop pass below.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            // When not busy, the base shadow opens the camera, so the failure moves to
            // setPreviewTexture.
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            throw new IOException("no surface");
        }
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void pulseCameraThatCannotOpenOrPreviewFailsToConnect() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Listener 7 fails at open and listener 8 at the preview; each gets exactly one
        // disconnection and neither connects.
        for (int nListener : new int[] {7, 8}) {
            FailingCamera.busy = (nListener == 7);
            InternalTransport transport = InternalTransport.create(app);
            transport.setListener(nListener);
            transport.connect("FF:FF:FF:FF:FF:FD");
            assertEquals(1, trace.await("InternalTransport.onDisconnected(" + nListener + ")", 1).size());
        }
        assertTrue(trace.calls("InternalTransport.onConnected").isEmpty());
    }

    @Test
    public void pulseCameraTurnsEachFrameIntoTheRedAverage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        InternalTransport transport = InternalTransport.create(app);
        transport.setListener(5);
        transport.connect("FF:FF:FF:FF:FF:FD");
        assertEquals("InternalTransport.onConnected(5)", trace.await("InternalTransport.onConnected", 1).get(0));

        // The open camera is read from the transport's pulseCamera field, then from that object's
        // camera field.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(transport, "pulseCamera"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The flash is in torch mode while connected.
        assertTrue(camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH));
        // Luma 128 with neutral chroma decodes to red 130 in every pixel: 130 x 10^5 = 0x00C65D40.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The frame is sized for NV21, a full luma plane plus half as many bytes of interleaved
        // chroma, and holds one value throughout.
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        // The average is sent as 4 bytes, shown here as 8 hex digits.
        assertEquals("InternalTransport.onRead(5, 00C65D40, 4)", trace.calls("InternalTransport.onRead").get(0));

        transport.disconnect();
        assertEquals(1, trace.await("InternalTransport.onDisconnected(5)", 1).size());
        // Disconnecting also releases the camera.
        assertTrue(shadowOf(camera).isReleased());
    }
}
