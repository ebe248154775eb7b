/*
 * Bridges a Bluetooth Health Device Profile sink to native code identified by a listener pointer.
 * connect requests the health profile proxy. When the proxy arrives, the sink configuration is
 * registered and an ACL broadcast receiver is installed. Once the target device's ACL link comes
 * up and registration has succeeded, a channel to the source is opened. A connected channel starts
 * a read thread that forwards each read to native onRead, and write sends bytes through the same
 * descriptor. onDisconnected tears down the channel, the registration and the receiver, then
 * notifies native code; it is reached from disconnect, from loss of the proxy and from failed
 * setup.
 */
package com.dalnozo.hdp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HDPTransport extends BroadcastReceiver {
	private Context mContext = null;
	private BluetoothAdapter m_bluetoothAdapter = null;
	/**
	 * Opaque native handle passed back in every native callback; while it is zero, each callback
	 * is skipped.
	 */
	private long m_nListenerPtr = 0;
	private BluetoothDevice m_device = null;
	/**
	 * Set only while disconnect runs, so a second call made during teardown returns at once.
	 */
	private volatile boolean m_bDisconnecting = false;
	BluetoothHealth BtHealth = null;
	BluetoothHealthAppConfiguration mHealthAppConfig = null;
	/**
	 * Data type used for every sink registration, including the retry after a failed one.
	 */
	private static final int HEALTH_PROFILE_SOURCE_DATA_TYPE = 4103;
	/**
	 * Zero means no open channel; onDisconnected calls disconnectChannel only when it is non-zero.
	 */
	private int m_nChannelID = 0;
	/**
	 * True from connectChannelToSource until either the device's ACL-connected broadcast or a
	 * connecting-to-disconnected channel change clears it; it blocks duplicate channel requests.
	 */
	private boolean isConnecting = false;
	/**
	 * Set when a channel connects; write depends on a channel having connected first.
	 */
	private ParcelFileDescriptor m_fileDescriptor = null;

	private HDPTransport(Context context) {
		mContext = context;
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_bluetoothAdapter == null) {
			Logger.str("No BluetoothAdapter");
		}
	}

	public static boolean isHDPAvailable() {
		// Health profile support is gated on API level 19 (KITKAT) or later; below that, create
		// returns null.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static HDPTransport create(Context context) {
		return isHDPAvailable() ? new HDPTransport(context) : null;
	}

	public void setListener(long nListenerPtr) {
		m_nListenerPtr = nListenerPtr;
	}

	public void connect(String strAddress) {
		Logger.str("HDP connect to device:" + strAddress);

		// Register this class (HDPTransport) as BluetoothReceiver
		BtMan.registerBtActivity(this);

		// Each failure path calls onDisconnected so native code learns of it. Success only means
		// the proxy request was accepted; the rest continues in profileListener.
		if (m_bluetoothAdapter == null) {
			onDisconnected();
		} else {
			m_device = m_bluetoothAdapter.getRemoteDevice(strAddress);
			if (m_device == null) {
				onDisconnected();
			} else {
				try {
					if (m_bluetoothAdapter != null) {
						if (!m_bluetoothAdapter.getProfileProxy(mContext,
								profileListener, BluetoothProfile.HEALTH)) {
							onDisconnected();
						} else {
							Logger.str("HDP GetProxyCallback registered");
						}
					}
				} catch (NullPointerException e) {
					Logger.str(e.getMessage());
				}
			}
		}
	}

	public void disconnect() {
		// Does nothing unless a device is set; m_device is cleared afterwards, so a repeated call
		// is a no-op.
		if (!m_bDisconnecting && m_device != null) {
			m_bDisconnecting = true;
			Logger.str("HDP disconnect begin");
			onDisconnected();
			Logger.str("HDP disconnect end");
			m_device = null;
			m_bDisconnecting = false;
		}
	}

	public void write(byte[] data) {
		try {
			// Writes through the channel descriptor, then blocks the caller for 100 ms after each
			// write; I/O errors are only logged.
			FileOutputStream fos = new FileOutputStream(
					m_fileDescriptor.getFileDescriptor());
			fos.write(data);
			SystemClock.sleep(100);
		} catch (IOException e) {
			Logger.str("I/O Error");
		}
	}

	private void onConnected() {
		Logger.str("HDP onConnected: listener = " + m_nListenerPtr);
		if (m_nListenerPtr != 0) {
			onConnected(m_nListenerPtr);
		}
	}

	private void onDisconnected() {
		Logger.str("HDP onDisconnected: listener = " + m_nListenerPtr);
		// Order matters: the channel is disconnected while mHealthAppConfig is still set, because
		// unregisterApp clears it. The receiver is unregistered only when BtHealth was set,
		// matching its registration in onServiceConnected.
		if (BtHealth != null) {
			if (m_nChannelID != 0) {
				BtHealth.disconnectChannel(m_device, mHealthAppConfig, m_nChannelID);
				m_nChannelID = 0;
			}
			unregisterApp();
			BtHealth = null;
			mContext.unregisterReceiver(this);
		}
		if (m_nListenerPtr != 0) {
			onDisconnected(m_nListenerPtr);
		}
		// Runs on every path, including failures in connect before any proxy existed.
		BtMan.unregisterBtActivity(this);
	}

	private void onRead(byte[] data, int nSize) {
		// All 200 bytes of the buffer are logged as hex, not just nSize; native code receives the
		// count to know how many bytes are valid.
		Logger.str("HDP onRead: data = " + bytesToHex(data));
		if (m_nListenerPtr != 0) {
			onRead(m_nListenerPtr, data, nSize);
		}
	}

	// checks if right device has connected
	public void onReceive(final Context context, final Intent intent) {
		final String strAction = intent.getAction(); // may be null

		Logger.str("BroadcastReceiver::onReceive : " + strAction);
		if (strAction != null) {
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(strAction)) {
				Logger.str("ACL_CONNECTED");
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A channel is opened only if the broadcast is for the target device and sink
				// registration has already succeeded; an ACL link that comes up before
				// registration completes is ignored.
				if (device != null && m_device != null && mHealthAppConfig != null
						&& device.getAddress().equals(m_device.getAddress())) {
					Logger.str("Right device");
					// Clears any pending flag so that each new ACL connection of the right device
					// may request a channel.
					isConnecting = false;
					connectChannel();
				} else {
					Logger.str("Wrong device or too fast connection");
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
					.equals(strAction)) {
				Logger.str("ACL_DISCONNECTED");
			}
		}
	}

	// register application, encapsulates registerSinkAppConfiguration() method
	private void registerApp(int dataType) {
		BtHealth.registerSinkAppConfiguration("Example Health", dataType,
				mHealthCallback);
	}

	// unregister application
	private void unregisterApp() {

		BtHealth.unregisterAppConfiguration(mHealthAppConfig);
		// A reconnect waits for the new registration before it opens a channel.
		mHealthAppConfig = null;

	}

	// connect the channel to the current device unless a connection is already pending
	private void connectChannel() {
		Logger.str("connectChannel()");
		if(m_device != null && BtHealth != null && !isConnecting){
			Logger.str("device:" + m_device.getName());
			BtHealth.connectChannelToSource(m_device, mHealthAppConfig);
			isConnecting = true;
		}
	}

	// disconnect from connected channel
	private void disconnectChannel(final BluetoothDevice device, final int channelId) {
		Logger.str("disconnectChannel()");
		BtHealth.disconnectChannel(device, mHealthAppConfig, channelId);
	}

	// overriding method to get notifed about connected device
	BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceConnected(int profile,
				BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEALTH) {
				// The proxy is kept in BtHealth, which onDisconnected uses to tell whether
				// teardown is needed.
				BtHealth = (BluetoothHealth) proxy;
				registerApp(HEALTH_PROFILE_SOURCE_DATA_TYPE);
				// onReceive opens the channel when the device's ACL connects. Unregistered with
				// the proxy in onDisconnected.
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
				filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				mContext.registerReceiver(HDPTransport.this, filter);
			}
			Logger.str("onServiceConnected to profile: " + profile);
		}

		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEALTH) {
				// Losing the proxy is treated like a disconnect, so native code is notified.
				onDisconnected();
			}
		}
	};

	// thread for read operations
	private class ReadThread extends Thread {
		private ParcelFileDescriptor mFd;

		public ReadThread(ParcelFileDescriptor fd) {
			super("HDPReadThread");
			mFd = fd;
		}

		public void run() {
			// The 200-byte buffer is zeroed after each delivery, so bytes from an earlier, longer
			// read are not carried into the next one. Each delivery counts the bytes read.
			byte[] data = new byte[200];
			FileInputStream fis;
			try {
				fis = new FileInputStream(mFd.getFileDescriptor());
				int nCount;
				// read returns -1 at end of stream, which ends the loop; an IOException also ends
				// it, and in both cases the descriptor is then closed.
				while ((nCount = fis.read(data)) > -1) {
					onRead(data, nCount);
					for (int i = 0; i < data.length; ++i)
						data[i] = 0;
				}
			} catch (IOException e) {
			}
			if (mFd != null) {
				try {
					mFd.close();
				} catch (IOException e) {
				}
			}
			Logger.str("HDP End of data");
		}
	}

	// overriding such method is needed,
	// BluetoothHealthCallback is the only way how to get the data
	BluetoothHealthCallback mHealthCallback = new BluetoothHealthCallback() {
		// called on registration and unregistration
		public void onHealthAppConfigurationStatusChange(
				final BluetoothHealthAppConfiguration config, final int status) {
			Logger.str("BluetoothHealthCallback::onHealthAppConfigurationStatusChange");
			// A failed registration is retried at once with the same data type; nothing limits the
			// number of retries.
			if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE) {
				Logger.str("Fail");
				mHealthAppConfig = null;
				registerApp(HEALTH_PROFILE_SOURCE_DATA_TYPE);
			} else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS) {				
				Logger.str("Success");
				// Storing config satisfies the check in onReceive and supplies the configuration
				// for connectChannel.
				mHealthAppConfig = config;
			} else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS ||
				status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE) {
				Logger.str("BluetoothHealthCallback::unregistration");
			}
		}

		// called on connection to the device -> channel is established then
		// the onHealthChannelStateChange is also called on wrong device
		public void onHealthChannelStateChange(
				final BluetoothHealthAppConfiguration config,
				final BluetoothDevice device, final int prevState,
				final int newState, final ParcelFileDescriptor fd,
				final int channelId) {
			
			Logger.str("BluetoothHealthCallback::onHealthChannelStateChange");
			Logger.str(String.format("prevState\t%d ----------> newState\t%d", prevState, newState));
			if (prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED
					&& newState == BluetoothHealth.STATE_CHANNEL_CONNECTED) {
				// connected
				if (config.equals(mHealthAppConfig)) {
					m_fileDescriptor = fd;
					ReadThread thread = new ReadThread(fd);
					thread.start();
					m_nChannelID = channelId;
					onConnected();
				}
				else {
					Logger.str("Wrong config");
				}
			} else if(prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING && newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED){
				// disconnect in connecting process
				Logger.str("disconnect in connecting");
				// A channel attempt that failed before connecting clears the pending flag, so the
				// next ACL-connected broadcast can retry.
				isConnecting = false;
			}
			else if (newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
				
				// Any other drop to disconnected for this registration clears the channel id, so
				// onDisconnected does not disconnect that channel again.
				if (config.equals(mHealthAppConfig)) {
					Logger.str("channel destroyed");
					m_nChannelID = 0;
				} else {
					Logger.str("Channel not destroyed");
				}
			}
		}

	};

	public static String bytesToHex(byte[] bytes) {
		// Each byte becomes two uppercase hex digits, high nibble first: 0x3C gives v=60, 60>>>4=3
		// gives '3' and 60&0x0F=12 gives 'C', so "3C". A negative byte such as -1 is masked to 255
		// and gives "FF".
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Implemented in native code; each receives the pointer stored by setListener and is called
	 * only when it is non-zero.
	 */
	private static native void onConnected(long nListenerPtr);

	private static native void onDisconnected(long nListenerPtr);

	private static native void onRead(long nListenerPtr, byte[] data, int size);
}
