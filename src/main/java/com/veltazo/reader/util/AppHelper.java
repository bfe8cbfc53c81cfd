/*
 * Reads this app's own package data, namely manifest metadata, version name and version code,
 * through a Context stored statically by setContext. Also checks the version of another installed
 * package. setContext must run before the version getters, which use the stored context without a
 * null check.
 */
package com.veltazo.reader.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppHelper {
	private static Context mContext;

	public static void setContext(Context ctt) {
		mContext = ctt;
	}


	public static String getChannelId() throws PackageManager.NameNotFoundException {
		return getAppMetadata("BaiduMobAd_CHANNEL");
	}

	/**
	 * Returns null when no context is set, the package name is null, the package lookup fails, or
	 * the key is absent from the application metadata.
	 */
	private static String getAppMetadata(String metaKey) {
		String result = null;
		if (mContext != null) {
			String pkName = mContext.getPackageName();
			if (pkName != null) {
				try {
					ApplicationInfo info = mContext.getPackageManager()
							.getApplicationInfo(pkName,
									PackageManager.GET_META_DATA);
					if (info != null) {
						result = info.metaData.getString(metaKey);
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return result;
	}

	public static String getVersonName() {
		// Kept when the package lookup throws NameNotFoundException.
		String versionName = "0.0.0";
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getVersionCode() {
		String versionCode = "";
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			// The int code becomes a decimal string by concatenation, e.g. 57 gives "57"; on
			// failure the empty string is returned.
			versionCode = pi.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	
	public static boolean isBaiduAppInstalled(Context context) {
		Boolean install = false;
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		String baiduPackageName = "com.baidu.appsearch";
		try {
			// A missing package throws NameNotFoundException, which is logged and leaves the
			// result false.
			info = manager.getPackageInfo(baiduPackageName, 0);
			if (info != null) {
				// Dots are stripped and the rest is read as one integer, so "6.0.2" becomes 602,
				// which passes the 531 threshold. Any other non-digit character makes
				// Integer.valueOf throw NumberFormatException, which is not caught here.
				String version = info.versionName.replaceAll("\\.", "");
				if (Integer.valueOf(version) >= 531) {
					install = true;
				} 
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return install;

	}
}
