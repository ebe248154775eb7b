package com.dalnozo.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;

import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.util.List;

/*
 Pulse camera class turns on the camera flash and computes the average value of the red colour
 in each preview frame, passing it to the listener.
 */
public class PulseCamera {
    private Camera camera = null;
    private Camera.Size previewSize = null;
    private CameraThread cameraThread = null;
    private Listener listener = null;
    private SurfaceTexture surfaceTexture = null;
    /**
     * Camera callbacks arrive on the thread that opened the camera, here CameraThread.
     */
    private Camera.PreviewCallback callback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // previewSize is set in initCamera before this callback is registered, and the frame
            // is decoded at that size. disconnect may clear both on another thread meanwhile.
            Camera.Size size = previewSize;
            Listener frameListener = listener;
            if (size == null || frameListener == null)
                return;
            Double redAverage = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(), size.width, size.height);
            frameListener.onNewData(redAverage);
        }
    };

    /**
     * Returns before the camera is open; success or failure arrives later through
     * onCameraInitialised on CameraThread.
     */
    public PulseCamera(Context context, Listener listener) {
        this.listener = listener;
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }
        synchronized (cameraThread) {
            cameraThread.openCamera(context);
        }
    }

    // Camera Preferences
    private boolean initCamera(Context context) {
        // Check whether the required camera permission has been granted
        if (hasCameraPermission(context)) {
            // This method only uses the first camera found, there is no support for multiple camera selection
            // Here 0 can identify the number of the camera

            // Throws when another app holds the camera or it cannot be opened.
            try {
                camera = Camera.open(0);
            } catch (RuntimeException e) {
                return false;
            }
            if (camera == null)
                return false;
            // Rotate the preview by 90 degrees
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            // Switch on the camera flash
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            // Choose the smallest preview size available
            Camera.Size size = getSmallestPreviewSize(params);
            //Force the preview to be of minimal size
            params.setPreviewSize(size.width, size.height);
            // Kept for the frame callback, which must decode with the size actually configured.
            previewSize = size;

            // Save the changed parameters
            camera.setParameters(params);

            // In order to preview an image from camera we need a surface (no surface = no preview).
            // We create a SurfaceTexture and set it as the camera's preview surface.
            // We don't put it in the android's surface hierachy so the user doesn't see it.
            surfaceTexture = new SurfaceTexture(10);
            // A preview needs a surface; an unattached SurfaceTexture gives one the user never
            // sees. On IOException the false result makes notifyCameraInit release the camera.
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.setPreviewCallback(callback);
            } catch (IOException e) {
                return false;
            }

            // Enable data callbacks
            camera.startPreview();
            return true;
        }

        return false;
    }

    // Get resolution of smallest preview frame
    private Camera.Size getSmallestPreviewSize(Camera.Parameters parameters) {
        // Search the list and pick the smallest size.

        Camera.Size size = null;
        // Compares pixel area only; on ties the first entry wins, and an empty list returns null.
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        for (Camera.Size itemSize : list) {
            if (size == null)
                size = itemSize;
            else {
                // Find size of new itemSize to determine whether it's the smallest
                int smallestArea = size.width * size.height;
                int itemArea = itemSize.width * itemSize.height;
                if (itemArea < smallestArea)
                    size = itemSize;
            }
        }
        return size;
    }

    // Check camera permission has been granted
    private boolean hasCameraPermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    // Notify camera initialisation, disconnect on failed initialisation
    private void notifyCameraInit(boolean initResult) {
        // A failed start releases the camera and ends the camera thread before the result is
        // reported; disconnect clears the listener, so it is kept here.
        Listener initListener = listener;
        if (!initResult)
            disconnect();

        initListener.onCameraInitialised(initResult);
    }


    /**
     * Removing the preview callback before release stops frames from arriving afterwards. quit
     * ends the looper once the current message finishes.
     */
    public void disconnect() {
        Logger.str("PulseCamera disconnect");
        if (camera != null) {
            Logger.str("PerformCameraStopping");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            callback = null;
            previewSize = null;
            camera = null;
            listener = null;
            surfaceTexture = null;
        }
        if (cameraThread != null && cameraThread.isAlive()) {
            Logger.str("KillingCameraThread");
            cameraThread.handler = null;
            cameraThread.quit();
            cameraThread.interrupt();
            cameraThread = null;
        }
    }

    /**
     * Both callbacks run on CameraThread.
     */
    interface Listener {
        void onCameraInitialised(boolean result);

        void onNewData(Double data);
    }

    // Separate thread for camera initialisation to avoid blocking the main thread
    private class CameraThread extends HandlerThread {
        Handler handler = null;

        public CameraThread() {
            super("CameraThread");
            // The thread must be started before getLooper, which waits until the looper exists.
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Camera.open runs inside the posted task, so this thread owns the camera and receives its
         * callbacks.
         */
        void openCamera(final Context context) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean res = initCamera(context);
                    notifyCameraInit(res);
                }
            });
        }
    }

}
