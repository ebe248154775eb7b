package com.dalnozo.network;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnozo.logger.Logger;

public class Network
{

	static boolean OpenURL(Context context, String strURL, boolean bUseBrowser)
	{
		if (bUseBrowser)
			return OpenURLBrowser(context, strURL);
		else
			return OpenURLWebView(context, strURL);
	}

	static boolean OpenURLBrowser(Context context, String strURL)
	{
		boolean bSuccess = false;
		if(strURL != null && !strURL.equals(""))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
			// NEW_TASK lets the intent start from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				bSuccess = true;
			} catch (Exception e) {
				Logger.str("Network: something wrong with URL");
				e.printStackTrace();
			}
		}
		// Returns false for a null or empty URL, or when no activity could be started.
		return bSuccess;
	}


	/**
	Method for grabbing the MAC address of Android device

	@param context
	@return String with Android MAC address OR empty string when device MAC address cannot be retrieved
	**/
	static String getMAC(Context context)
	{
		// From API 23 the address comes from Wi-Fi connection info. Older versions use the
		// Bluetooth adapter address. The result is "" when neither service is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			WifiManager wifiMan = null;
			WifiInfo wifiInfo = null;

			if(context != null)
			{
				wifiMan= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}

			if(wifiMan != null)
			{
				wifiInfo = wifiMan.getConnectionInfo();
			}

			return (wifiInfo != null) ? wifiInfo.getMacAddress() : "";
		}

		// return current bluetooth address
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter != null)
		{
			return btAdapter.getAddress();
		}

		return "";
	}

	static boolean OpenURLWebView( Context context, String strUrl)
	{
		// context must be able to host a Dialog, such as an Activity.
		final Dialog dialog = new Dialog(context);
		final WebView webView = getWebView(context);
		final Point sizePoint = getScreenSize(context);
		// Layout params are built before show so the dialog opens already sized to the full
		// screen.
		final WindowManager.LayoutParams layoutParams = createLayoutParams(sizePoint, dialog);

		dialog.getWindow().setAttributes(layoutParams);
		dialog.addContentView(webView, layoutParams);
		dialog.show();

		webView.loadUrl(strUrl);

		return true;
	}


	private static WebView getWebView(Context context)
	{
		WebView webView = new WebView(context);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());

		final WebSettings webSettings = webView.getSettings();
		configureWebView(webSettings);

		//Allow webView to catch click from keyboards
		webView.requestFocus(View.FOCUS_DOWN);

		//Force webView to take click from user
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}
				// Returning false leaves the event to the WebView's own handling. The listener
				// only makes sure focus is taken.
				return false;
			}
		});

		// A WebChromeClient is needed for JavaScript dialogs and other page UI to show.
		webView.setWebChromeClient(new WebChromeClient());

		return webView;
	}


	/**
	 * Create a layout object for displaying web content
	 * Method sets width/height of {@param sizePoint} while remaining parameters are copies from {@param dialog}
	 *
	 * @param sizePoint Dimensions of screen in pixels
	 * @param dialog dialog object for displaying web content
	 * @return cloned object of dialog layout parameters with width/height from {@param sizePoint}
	 */
	private static WindowManager.LayoutParams createLayoutParams(Point sizePoint, Dialog dialog) {
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// The dialog's attributes are copied so only width and height change.
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = sizePoint.x;
		layoutParams.height = sizePoint.y;
		return layoutParams;
	}

	private static Point getScreenSize(Context context)
	{
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		final Point sizePoint = new Point();
		wm.getDefaultDisplay().getSize(sizePoint);
		return sizePoint;
	}

	private static void configureWebView(WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
	}
}
