package com.veltazo.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * Base of every screen: a log tag named after the screen, toasts, the app's version name and
 * code, the phone number, and a check that an intent has an activity to go to.
 */
public class ActivityBase extends FragmentActivity {

	protected String TAG = getClass().getSimpleName();

	public void showToastShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToastShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public void showToastLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * The version name of this package, or "" when it cannot be read.
	 */
	public String getVersion() {
		PackageInfo info = getPackageInfo(this);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * The version code as text, the form the update check sends.
	 */
	public String getVersionCode() {
		return String.valueOf(getVersionCode(this));
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * The SIM's phone number, or "" when there is none or the permission is missing.
	 */
	public static String getPhoneNumber(Context context) {
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				number = tm.getLine1Number();
			}
		} catch (Exception e) {
			number = null;
		}
		return number == null ? "" : number;
	}

	/**
	 * Whether some activity answers the intent.
	 */
	public boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
