package com.veltazo.reader.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app facts sent with feedback, login and push registration. Each getter returns null
 * (or "") when the fact is unknown or the permission is missing. setContext must run first
 * (ProApplication does it).
 */
public class DeviceHelper {

	private static final String TAG = "DeviceHelper";

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * The CPU's instruction set (for example "armeabi-v7a" or "x86_64").
	 */
	public static String getCpuInfo() {
		return Build.CPU_ABI == null ? "" : Build.CPU_ABI;
	}

	public static String getImei() {
		try {
			return telephony().getDeviceId();
		} catch (Exception e) {
			AppLog.d(TAG, "getImei: " + e);
			return null;
		}
	}

	public static String getImsi() {
		try {
			return telephony().getSubscriberId();
		} catch (Exception e) {
			AppLog.d(TAG, "getImsi: " + e);
			return null;
		}
	}

	public static String getPhoneNumber() {
		try {
			return telephony().getLine1Number();
		} catch (Exception e) {
			AppLog.d(TAG, "getPhoneNumber: " + e);
			return null;
		}
	}

	/**
	 * The carrier's name.
	 */
	public static String getProviderName() {
		try {
			return telephony().getNetworkOperatorName();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			AppLog.d(TAG, "getMacAddress: " + e);
			return null;
		}
	}

	public static String getBluetoothAddress() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter == null ? null : adapter.getAddress();
		} catch (Exception e) {
			AppLog.d(TAG, "getBluetoothAddress: " + e);
			return null;
		}
	}

	/**
	 * Screen size as "widthxheight" in pixels.
	 */
	public static String getResolution() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * "wifi" on Wi-Fi, "mobile" on any other connection, or the literal "none" when offline.
	 */
	public static String getNetworkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
			}
		} catch (Exception e) {
			AppLog.d(TAG, "getNetworkType: " + e);
		}
		return "none";
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
