package com.veltazo.reader.util;

import android.util.Log;

import com.veltazo.reader.constants.Constants;

/**
 * Logging wrapper. Debug and info lines are written only in developer mode; errors always.
 */
public class AppLog {

	public static void d(String tag, String msg) {
		if (Constants.DEVELOPER_MODE) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (Constants.DEVELOPER_MODE) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
