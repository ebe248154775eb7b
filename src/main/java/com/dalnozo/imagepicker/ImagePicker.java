/*
 * Lets native code pick an image from the gallery, the camera or a web link, optionally crop it to
 * a requested size through the system crop intent, and report the result back through native
 * callbacks keyed by a listener pointer. All state lives in static fields, so init and setListener
 * must run before a pick, and the host activity must forward its results to onActivityResult. A
 * pick starts in getGalleryImage or getCameraImage, continues in the result handlers, may pass
 * through InvokeCrop and a second result, and ends in onFileName, onThumbnail or onError.
 */
package com.dalnozo.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.List;

public class ImagePicker {
	/**
	 * Request codes for startActivityForResult; processActivityResultOk dispatches on these same
	 * values to pick the next step.
	 */
	static final int RESULT_FROM_GALLERY = 5100;
	static final int RESULT_FROM_CAMERA = 5101;
	static final int RESULT_FROM_CROP = 5102;

	/**
	 * Passed to ActivityCompat.requestPermissions. If one of these codes comes back through
	 * onActivityResult, RESULT_OK re-runs the matching doGet method and RESULT_CANCELED reports
	 * PERMISSION_ERROR.
	 */
	public static final int REQUEST_STORAGE_PERMISSIONS_CAMERA = 5201;
	public static final int REQUEST_STORAGE_PERMISSIONS_GALLERY = 5202;

	static final String CROPPED_IMAGE_NAME = "CroppedAvatar.jpg";
	/**
	 * Shared by every method; while it is null, both public pick methods return false without
	 * doing anything.
	 */
	private static Activity m_activity = null;
	/**
	 * Passed as the first argument to every native callback; while it is 0, onActivityResult drops
	 * every result.
	 */
	private static long m_nListenerPtr = 0;
	/**
	 * Target size for both crop and thumbnail. Both must be nonzero to crop; if either is 0, the
	 * picked path is reported unchanged.
	 */
	private static int m_nImageWidth = 0;
	private static int m_nImageHeight = 0;
	/**
	 * Set by doGetCameraImage before the camera starts and read back when the camera result
	 * arrives, so only one camera pick can be in flight.
	 */
	private static Uri m_CameraImageUri = null;
	/**
	 * Last crop request, kept so CropAgain can repeat it without the caller passing anything.
	 */
	private static int m_nCropHeight = 0;
	private static int m_nCropWidth = 0;
	private static Uri m_CropUri = null;
	/**
	 * Starts at 2, so a cancelled crop reports CROP_ERROR until InvokeCrop has counted the
	 * handlers.
	 */
	private static int m_nNumberOfCropAgents = 2;

	/**
	 * Codes passed to onError; the value 0 is also sent, for generic failures such as a null
	 * result intent.
	 */
	static final int PICK_ERROR = 1;
	static final int CROP_ERROR = 2;
	static final int PERMISSION_ERROR = 3;


	static public void init(Activity activity){
		m_activity = activity;
	}

	static public void setListener(long nListenerPtr){
		m_nListenerPtr = nListenerPtr;
	}


	private static void setPictureProperties(int width, int height) {
		m_nImageHeight = height;
		m_nImageWidth = width;
	}

	/**
	 * Returns true only if the gallery was opened now. It returns false when there is no activity
	 * or when a permission request was issued first.
	 */
	static public boolean getGalleryImage(int width, int height) {
		boolean result = false;

		if (m_activity == null) {
			return result;
		}

		setPictureProperties(width, height);

		if (!hasExtStoragePermission()) {
			requestExtStoragePermission(REQUEST_STORAGE_PERMISSIONS_GALLERY);
		} else {
			doGetGalleryImage();
			result = true;
		}

		return result;
	}

	/**
	 * Checks the permission again because this is also reached from processActivityResultOk, after
	 * the permission request returns.
	 */
	private static void doGetGalleryImage(){
		if (m_activity == null || !hasExtStoragePermission()) {
			onError(m_nListenerPtr, PERMISSION_ERROR);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			m_activity.startActivityForResult(intent, RESULT_FROM_GALLERY);
		}
	}

	/**
	 * Unlike getGalleryImage, this returns true even when it only issued the permission request.
	 */
	static public boolean getCameraImage(int width, int height) {
		if (m_activity == null) {
			return false;
		}

		setPictureProperties(width, height);

		if (!hasExtStoragePermission()) {
			requestExtStoragePermission(REQUEST_STORAGE_PERMISSIONS_CAMERA);
		} else {
			doGetCameraImage();
		}

		return true;
	}

	private static void doGetCameraImage(){
		if (m_activity == null || !hasExtStoragePermission()) {
			onError(m_nListenerPtr, PERMISSION_ERROR);
		} else {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "New Picture");
			values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

			ContentResolver resolver = m_activity.getContentResolver();

			// The image row is inserted before capture so the camera writes to this URI, and the
			// camera result reads it back from m_CameraImageUri. If the insert fails, the listener
			// gets PICK_ERROR.
			try {
				m_CameraImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Exception e) {
				Logger.str("[E]Exception: " + e.getLocalizedMessage());
				onError(m_nListenerPtr, PICK_ERROR);
				return;
			}

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, m_CameraImageUri);
			m_activity.startActivityForResult(i, RESULT_FROM_CAMERA);
		}
	}


	/**
	 * The host activity must forward its results here. Result codes other than OK and CANCELED are
	 * ignored.
	 */
	static public void onActivityResult(int requestCode, int resultCode, Intent intent){
		Logger.str("ImagePicker.onActivityResult()");

		if (m_nListenerPtr == 0) {
			return;
		}

		if (resultCode == Activity.RESULT_CANCELED) {
			processActivityResultCancelled(requestCode);
		} else if (resultCode == Activity.RESULT_OK) {
			processActivityResultOk(requestCode, intent);
		}

	}


	/**
	 * A cancelled crop gives CROP_ERROR only while more than one crop agent was found; with 0 or 1
	 * agent it falls through to the generic error 0.
	 */
	private static void processActivityResultCancelled(int requestCode) {
		if (requestCode == RESULT_FROM_CROP && m_nNumberOfCropAgents > 1) {
			Logger.str("Crop fail");

			onError(m_nListenerPtr, CROP_ERROR);
		} else if (requestCode == REQUEST_STORAGE_PERMISSIONS_CAMERA ||
				requestCode == REQUEST_STORAGE_PERMISSIONS_GALLERY) {
			Logger.str("Grant permissions failed");
			onError(m_nListenerPtr, PERMISSION_ERROR);
		} else {
			Logger.str("Generic fail");
			onError(m_nListenerPtr, 0);
		}
	}


	private static void processActivityResultOk(int requestCode, Intent intent) {

		switch (requestCode) {

			case RESULT_FROM_CAMERA:
				processActivityResultFromCamera();
				break;

			case RESULT_FROM_GALLERY:
				processActivityResultFromGallery(intent);
				break;

			case RESULT_FROM_CROP:
				processActivityResultFromCrop(intent);
				break;

			case REQUEST_STORAGE_PERMISSIONS_CAMERA:
				doGetCameraImage();
				break;

			case REQUEST_STORAGE_PERMISSIONS_GALLERY:
				doGetGalleryImage();
				break;

			default:
				Logger.str("[E]ImagePicker::processActivityResultOk() for unknown operation");
				break;
		}

	}


	/**
	 * With a null intent the listener gets error 0. The path branch sends a web link to the
	 * downloader, a local file with a set size to the cropper, and any other file straight to
	 * onFileName without a thumbnail.
	 */
	private static void processActivityResultFromGallery(Intent intent) {
		Logger.str("ImagePicker::processActivityResultFromGallery()");

		if (intent == null){
			onError(m_nListenerPtr, 0);
			return;
		}

		Uri selectedImageUri = intent.getData();
		String strPicturePath =  uriToFilePath(selectedImageUri);

		Logger.str("File chosen: "+strPicturePath);

		if (strPicturePath == null) {
			onError(m_nListenerPtr, PICK_ERROR);
		} else if (strPicturePath.startsWith("https://") || strPicturePath.startsWith("http://")) {
			//download image from internet
			DownloadImageFromURL(strPicturePath);
		} else if (m_nImageHeight != 0 && m_nImageWidth != 0) {
			CropPicture(selectedImageUri, m_nImageWidth, m_nImageHeight);
		} else onFileName(m_nListenerPtr, strPicturePath);
		//else Picture is fine as it is

	}


	/**
	 * Both the bitmap decode and the path lookup use m_CameraImageUri; if either fails, the
	 * listener gets PICK_ERROR.
	 */
	private static void processActivityResultFromCamera() {
		Logger.str("ImagePicker:: processActivityResultFromCamera()");

		Bitmap bmp = extractBitmapFromCamera(m_CameraImageUri);
		if (bmp == null) {
			Logger.str("Pick error: bmp == null");
			onError(m_nListenerPtr, PICK_ERROR);
			return;
		}

		Logger.str("Bitmap size = " + bmp.getWidth() + "x" + bmp.getHeight());
		Logger.str("Width desired:"+m_nImageWidth+ " ; Height desired: "+m_nImageHeight);

		String strPicPath =  uriToFilePath(m_CameraImageUri);
		if (strPicPath == null) {
			onError(m_nListenerPtr, PICK_ERROR);
			return;
		}

		// If the photo is at least the target size, the target is used as is. Otherwise the crop
		// keeps the target aspect ratio inside the photo. For example, with a 400x300 target and a
		// 1000x200 photo, the ratio is 1.333 and 200*1.333=266 is at most 1000, so the crop is
		// 266x200. With a 200x400 photo, 533 exceeds 200, so the crop is 200x150.
		if (m_nImageHeight != 0 && m_nImageWidth != 0) {
			if (bmp.getHeight() >= m_nImageHeight && bmp.getWidth() >= m_nImageWidth) {
				CropPicture(Uri.fromFile(new File(strPicPath)), m_nImageWidth, m_nImageHeight);
			} else {
				double aspectRatio = (double) m_nImageWidth / m_nImageHeight;
				if (bmp.getHeight() * aspectRatio <= bmp.getWidth()) {
					CropPicture(Uri.fromFile(new File(strPicPath)), (int) (bmp.getHeight() * aspectRatio), bmp.getHeight());
				} else {
					CropPicture(Uri.fromFile(new File(strPicPath)), bmp.getWidth(), (int) (bmp.getWidth() / aspectRatio));
				}
			}
		} else {
			onFileName(m_nListenerPtr, strPicPath);
			NotifyScaledBitmap(bmp);
		}
	}


	/**
	 * Any exception is printed and yields null, which the caller turns into PICK_ERROR.
	 */
	private static Bitmap extractBitmapFromCamera(Uri cameraUri) {
		Bitmap bmp = null;
		try {
			bmp = MediaStore.Images.Media.getBitmap(m_activity.getContentResolver(), cameraUri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}


	/**
	 * The settings are saved before the crop is started, so CropAgain can repeat a crop even when
	 * this attempt fails.
	 */
	private static void CropPicture(Uri pictureUri, int width, int height) {
		SaveCropSettings(pictureUri, width, height);

		// Without a crop app no result comes back, so the pick ends here.
		if (!InvokeCrop(new File(GetTempCroppedImageFilePath()), pictureUri, width, height))
			onError(m_nListenerPtr, CROP_ERROR);
	}


	/**
	 * Creates the directory if needed, but returns the file path even when mkdirs fails.
	 */
	private static String GetTempCroppedImageFilePath() {
		File outputFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/medmTemp/");

		if ( ! outputFile.exists()) {
			outputFile.mkdirs();
		}

		return outputFile.getAbsolutePath() + "/" + CROPPED_IMAGE_NAME;
	}


	/**
	 * The file is deleted first so that the now-empty directory can be deleted as well.
	 */
	private static void DeleteTempCroppedImageFilePath() {
		File target = new File(GetTempCroppedImageFilePath());

		target.delete();
		target.getParentFile().delete();
	}


	/**
	 * Copies the bytes through FileChannel.transferTo and leaves src in place;
	 * processActivityResultFromCrop deletes the source afterwards.
	 */
	private static void MoveFile(File src, File dest) throws IOException {
		if (!dest.exists()) {
			dest.getParentFile().mkdirs();
			dest.createNewFile();
		}

		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dest);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();
	}


	/**
	 * Final location for the crop, separate from the temp path the crop app writes to. Every pick
	 * reuses the same file name, so each crop overwrites the last.
	 */
	private static String GetCroppedImageFilePath() {
		File outputFile = new File(Utils.getExternalStorageDir(m_activity));

		return outputFile.getAbsolutePath() + "/temp/" + CROPPED_IMAGE_NAME;
	}


	/**
	 * Writes the bitmap as a JPEG, so that a path handed to the crop app or the listener names a
	 * file that exists.
	 */
	private static boolean SaveBitmap(Bitmap bmp, String strPath) {
		File dest = new File(strPath);
		dest.getParentFile().mkdirs();
		try {
			FileOutputStream outStream = new FileOutputStream(dest);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Handles both output styles of crop apps: a bitmap in the "data" extra, or a file written to
	 * EXTRA_OUTPUT. InvokeCrop asks for return-data false, so the file branch moves the temp
	 * output to the final path.
	 */
	private static void processActivityResultFromCrop(Intent intent) {
		Logger.str("ImagePicker::processActivityResultFromCrop()");

		if (intent == null){
			onError(m_nListenerPtr, 0);
			return;
		}

		Bundle extras = intent.getExtras();
		Bitmap bmp = null;
		if (extras != null) {
			bmp = extras.getParcelable("data");
		}

		if (bmp != null) {
			if (!SaveBitmap(bmp, GetCroppedImageFilePath())) {
				onError(m_nListenerPtr, 0);
				return;
			}
			onFileName(m_nListenerPtr, GetCroppedImageFilePath());
			NotifyScaledBitmap(bmp);
		} else {
			try {
				MoveFile(new File(GetTempCroppedImageFilePath()), new File(GetCroppedImageFilePath()));
				DeleteTempCroppedImageFilePath();
			} catch (IOException e) {
				e.printStackTrace();
				onError(m_nListenerPtr, 0);
				return;
			}

			String tempFilePath = GetCroppedImageFilePath();

			onFileName(m_nListenerPtr, tempFilePath);
			bmp = BitmapFactory.decodeFile(tempFilePath);
			// An empty or unreadable crop decodes to null and gives no thumbnail.
			if (bmp != null)
				NotifyScaledBitmap(bmp);
			else
				onError(m_nListenerPtr, CROP_ERROR);
		}
	}


	/**
	 * Only runs when both sizes and the listener are set. The bitmap is copied to ARGB_8888, by
	 * hand on API 15 and lower and with copy() otherwise, then stretched to exactly the target
	 * size without filtering, so the aspect ratio is not kept.
	 */
	private static void NotifyScaledBitmap(Bitmap image) {
		Logger.str("ImagePicker::NotifyScaledBitmap()");

		if (m_nImageWidth != 0 && m_nImageHeight != 0 && m_nListenerPtr != 0L) {

			Bitmap scaledImage;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				int nWidth = image.getWidth();
				int nHeight = image.getHeight();

				scaledImage = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
				int[] imagePixels = new int[nWidth * nHeight];
				image.getPixels(imagePixels, 0, nWidth, 0, 0, nWidth, nHeight);
				scaledImage.setPixels(imagePixels, 0, nWidth, 0, 0, nWidth, nHeight);
			} else {

				scaledImage = image.copy(Bitmap.Config.ARGB_8888, true);
			}
			Logger.str("scaledImage config = " + image.getConfig());

			scaledImage = Bitmap.createScaledBitmap(scaledImage, m_nImageWidth,
					m_nImageHeight, false);

			onThumbnail(m_nListenerPtr, scaledImage);

		} else {
			Logger.str("Params error");
		}

	}

	/**
	 * The download runs on an AsyncTask, and the pick continues in onPostExecute.
	 */
	private static void DownloadImageFromURL(String strPicturePath) {
		try {
			URL imgUrl = new URL(strPicturePath);
			DownloadBitmapTask imgDownload = new DownloadBitmapTask();
			imgDownload.execute(imgUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * doInBackground returns null on any failure. onPostExecute then reports PICK_ERROR.
	 */
	private static class DownloadBitmapTask extends AsyncTask<URL, Void, Bitmap> {
		/**
		 * Recorded only so onPostExecute can log that the download failed.
		 */
		private Exception exception;
		/**
		 * Only the first URL is used. A null connection or stream, or an exception, leaves the
		 * result null.
		 */
		protected Bitmap doInBackground(URL... urls) {
			Bitmap bmpImage = null;

			URL imageUrl = urls[0];
			try
			{
				URLConnection connection=imageUrl.openConnection();
				if(connection==null)
					return null;
				InputStream onlineStream=connection.getInputStream();
				if(onlineStream==null)
					return null;
				bmpImage = BitmapFactory.decodeStream(onlineStream);
				onlineStream.close();
			}
			catch(MalformedURLException e) {
				e.printStackTrace();
				exception = e;
			}
			catch(IOException e) {
				e.printStackTrace();
				exception = e;
			}

			return bmpImage;
		}

		/**
		 * Runs on the UI thread. The download is saved to the temp crop path and cropped from
		 * there, so the crop reads and writes the same file. Without a target size, the saved path
		 * is reported with no thumbnail.
		 */
		protected void onPostExecute(Bitmap bmpLogo) {
			if (exception != null) {
				Logger.str("[E] Bitmap Download AsyncTask error");
			}

			if (bmpLogo != null) {
				String tempPicPath = GetTempCroppedImageFilePath();
				if (!SaveBitmap(bmpLogo, tempPicPath)) {
					onError(m_nListenerPtr, 0);
					return;
				}

				if (m_nImageHeight != 0 && m_nImageWidth != 0) {
					CropPicture(Uri.fromFile(new File(tempPicPath)), m_nImageWidth, m_nImageHeight);
				} else {
					onFileName(m_nListenerPtr, tempPicPath);
				}
			} else {
				onError(m_nListenerPtr, PICK_ERROR);
			}
		}

	}


	/**
	 * The target size is used both as the aspect ratio and as the output pixel size. The method
	 * returns true only when a crop activity was actually started.
	 */
	private static boolean InvokeCrop(File outputFile, Uri picUri, int widthDesired, int heightDesired) {
		boolean started = false;
		Logger.str("InvokeCrop::"+ widthDesired + "x" + heightDesired);

		//call the standard crop action intent (the user device may not support it)
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");

			cropIntent.setDataAndType(picUri, "image/*");

			// m_nNumberOfCropAgents ends as 0 when nothing handles the intent, 1 for a default
			// handler or a single match, and 2 otherwise. The cancel handler and CropAgain both
			// read it.
			if (CheckDefaultActivityPresenceForIntent(m_activity, cropIntent)) {
				Logger.str("Default activity for cropping found!");
				m_nNumberOfCropAgents = 1;
			} else {
				m_nNumberOfCropAgents = 2;
			}

			// The number of matching activities overrides the default-handler result: 0 matches
			// sets 0 and skips the start, and exactly 1 match sets 1.
			List<ResolveInfo> list = m_activity.getPackageManager().queryIntentActivities(cropIntent, 0);

			int size = list.size();

			if (size == 0) {
				m_nNumberOfCropAgents = 0;
			} else {

				if (size == 1) {
					m_nNumberOfCropAgents = 1;
				}

				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", widthDesired);
				cropIntent.putExtra("aspectY", heightDesired);
				cropIntent.putExtra("outputX", widthDesired);
				cropIntent.putExtra("outputY", heightDesired);
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
				cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				cropIntent.putExtra("return-data", false);
				m_activity.startActivityForResult(cropIntent, RESULT_FROM_CROP);

				started = true;
			}
		} catch(ActivityNotFoundException anfe) {
			Logger.str("[E]No crop activity here");
		}

		return started;
	}


	/**
	 * Returns true only when resolveActivity finds a handler outside the "android" package.
	 */
	private static boolean CheckDefaultActivityPresenceForIntent(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		ResolveInfo info = pm.resolveActivity(intent, 0);

		// "android" is the system chooser, i.e. no single default handler
		return info != null && !info.activityInfo.packageName.equals("android");
	}


	private static void SaveCropSettings(Uri fileUri, int width, int height) {
		m_nCropHeight = height;
		m_nCropWidth = width;
		m_CropUri = fileUri;
	}

	/**
	 * Repeats the last saved crop only when the agent count is 0 or 2, that is, when there was no
	 * crop app or a chooser was shown.
	 */
	static public void CropAgain() {
		if (m_nNumberOfCropAgents != 1) {
			CropPicture(m_CropUri, m_nCropWidth, m_nCropHeight);
		}
	}


	/**
	 * Needs m_activity to be set. Both the gallery and the camera paths rely on this to get a file
	 * path from a content URI.
	 */
	private static String uriToFilePath(Uri source){
		// Reads the MediaStore DATA column of the first row, which holds the file path. Without a
		// cursor, a row or the column there is no path, and null is returned.
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = m_activity.getContentResolver().query(source, filePathColumn, null, null, null);
		if (cursor == null)
			return null;
		String strPicturePath = null;
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (columnIndex >= 0)
				strPicturePath = cursor.getString(columnIndex);
		}
		cursor.close();

		return strPicturePath;
	}


	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked; the camera path uses the same permission.
	 */
	private static boolean hasExtStoragePermission(){
		int permissionCheck = ActivityCompat.checkSelfPermission(m_activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true when the request was issued; the grant or denial arrives later, keyed by
	 * nRequestCode. Both callers ignore the return value.
	 */
	private static boolean requestExtStoragePermission(int nRequestCode){
		boolean result = false;

		Logger.str("requestExtStoragePermission");

		int permissionCheck = ActivityCompat.checkSelfPermission(m_activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(m_activity, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, nRequestCode);

			result = true;
		}

		return result;
	}



	// Native functions
	static native private void onBitmap(long nPtr, Bitmap bmpPicture);
	/**
	 * Each callback receives the listener pointer first, so native code can route the result to
	 * the right listener object.
	 */
	static native private void onError(long nPtr, int nErrorCode);
	static native private void onThumbnail(long nPtr, Bitmap bmpPicture);
	static native private void onFileName(long nPtr, String strFileName);

}
