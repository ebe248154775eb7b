/*
 * Checks the gallery flow of ImagePicker inside the app's main activity. The flow asks for storage
 * permission, starts the pick, and turns the picked content URI into a file path, a cropped
 * thumbnail or an error code on listener 9. A small ContentProvider registered under the media
 * authority answers the path lookup from one static field, which tests change and restore in
 * finally blocks. Activity results are fed in by hand, using the request codes Robolectric
 * recorded for each started activity. Listener calls are compared as whole lists from the trace
 * rule, and the third test serves an image over local HTTP to cover a path that must be
 * downloaded.
 */
package com.dalnozo.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.belsavex.ichoice.diary.Device;
import com.belsavex.ichoice.diary.HealthActivity;
import com.belsavex.ichoice.diary.HealthService;
import com.belsavex.ichoice.diary.NativeTrace;
import com.dalnozo.logger.Utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");

    /** Stands in for the media store, which knows each picture's file; a null path gives no row. */
    public static class Media extends ContentProvider {
        /**
         * Shared by every provider instance and every test; a null path makes the query return a
         * cursor with no rows.
         */
        static String path = "/sdcard/DCIM/7.jpg";
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Only the DATA column is offered, whatever columns the caller asks for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null)
                cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Rule
    public NativeTrace trace = new NativeTrace();

    @Test
    public void galleryPickAsksForStorageThenGivesTheFileOrTheCroppedThumbnail() {
        // Registers Media under the authority of PICTURE, so the picker's query of that URI
        // reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        Device.createService(HealthService.class);
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ImagePicker.setListener(9);

        // Without storage permission the call returns false and only requests the permission under
        // the gallery request code.
        assertFalse(ImagePicker.getGalleryImage(0, 0));
        assertEquals(ImagePicker.REQUEST_STORAGE_PERMISSIONS_GALLERY, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant is what makes the picker go on and start the pick intent.
        activity.onRequestPermissionsResult(ImagePicker.REQUEST_STORAGE_PERMISSIONS_GALLERY,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(PICTURE));
        // A cancelled result with no data gives error code 0, while the OK result before it
        // reports the provider's path.
        activity.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[ImagePicker.onFileName(9, \"/sdcard/DCIM/7.jpg\")]", trace.calls("ImagePicker.onFileName").toString());
        assertEquals("[ImagePicker.onError(9, 0)]", trace.calls("ImagePicker.onError").toString());

        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new android.content.pm.ActivityInfo();
        cropper.activityInfo.packageName = "com.example.crop";
        cropper.activityInfo.name = "Crop";
        // A crop activity that resolves for the picked image, so a request with a size can go
        // through cropping.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setDataAndType(PICTURE, "image/*"), cropper);
        // Clears the first pick's calls, so the lists below hold only this pick's calls.
        trace.clear();
        // Permission is already granted, so the call returns true straight away.
        assertTrue(ImagePicker.getGalleryImage(64, 48));
        // Because a size was requested, the pick result starts the crop instead of reporting a
        // file; the single file name below comes from the crop.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().setData(PICTURE));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop is asked for the requested width, 64.
        assertEquals("com.android.camera.action.CROP 64", crop.intent.getAction() + " " + crop.intent.getIntExtra("outputX", 0));
        // The crop returns a 200x150 bitmap, which the picker saves and reports as a 64x48
        // thumbnail, the size passed to getGalleryImage.
        activity.onActivityResult(crop.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));

        assertEquals("[ImagePicker.onFileName(9, \"" + Utils.getExternalStorageDir(activity) + "/temp/CroppedAvatar.jpg\")]",
                trace.calls("ImagePicker.onFileName").toString());
        assertEquals("[ImagePicker.onThumbnail(9, 64x48)]", trace.calls("ImagePicker.onThumbnail").toString());
        assertTrue(new File(Utils.getExternalStorageDir(activity) + "/temp/CroppedAvatar.jpg").exists());
    }

    @Test
    public void aPickWithoutAFileOrACropAppEndsInAnError() {
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.createService(HealthService.class);
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ImagePicker.setListener(9);
        ImagePicker.getGalleryImage(64, 48);
        // No crop activity is registered in this test.
        int gallery = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // A file was found and a size was requested, but nothing can crop it, which gives error 2.
        activity.onActivityResult(gallery, Activity.RESULT_OK, new Intent().setData(PICTURE));
        Media.path = null;
        try {
            // A query with no rows gives error 1, recorded after the error 2 above.
            activity.onActivityResult(gallery, Activity.RESULT_OK, new Intent().setData(PICTURE));
        } finally {
            // Restored in finally so that a failure here can't leave later tests without a file.
            Media.path = "/sdcard/DCIM/7.jpg";
        }
        assertEquals("[ImagePicker.onError(9, 2), ImagePicker.onError(9, 1)]", trace.calls("ImagePicker.onError").toString());
    }

    @Test
    public void aPictureFromTheWebIsSavedBeforeItsFileIsReported() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A valid 20x10 PNG, so the downloaded bytes can be decoded.
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // A remote path takes the place of the media store's file, so the picker has to fetch it.
        Media.path = "http://localhost:" + server.getAddress().getPort() + "/7.png";
        try {
            Robolectric.setupContentProvider(Media.class, "media");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Device.createService(HealthService.class);
            HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
            ImagePicker.setListener(9);
            assertTrue(ImagePicker.getGalleryImage(0, 0));
            activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                    new Intent().setData(PICTURE));
            // The download finishes off the test thread; the loop polls up to 500 times every 10
            // ms and idles the main looper each time so a posted result can be delivered.
            for (int i = 0; i < 500 && trace.calls("ImagePicker.onFileName").isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
            Media.path = "/sdcard/DCIM/7.jpg";
        }
        // The download is saved under the external storage root, not under
        // Utils.getExternalStorageDir like the cropped file.
        String saved = Environment.getExternalStorageDirectory() + "/medmTemp/CroppedAvatar.jpg";
        assertEquals("[ImagePicker.onFileName(9, \"" + saved + "\")]", trace.calls("ImagePicker.onFileName").toString());
        // The saved file is already non-empty once its name has been reported.
        assertTrue(new File(saved).length() > 0);
    }
}
