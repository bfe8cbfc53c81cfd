/*
 * getAPNType asks ConnectivityManager for the active network on each call, and initAPNType stores
 * that result in NETWORK_TYPE, which keeps it until the next initAPNType call.
 */
package com.veltazo.reader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network type: -1 when offline, otherwise the ConnectivityManager type
 * (TYPE_MOBILE 0, TYPE_WIFI 1, ...).
 */
public class NetworkUtils {

	public static int NETWORK_TYPE = -1;

	public static int getAPNType(Context context) {
		// Stays -1 when there is no manager, no active network, an unconnected network, or a
		// logged exception.
		int type = -1;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				type = info.getType();
			}
		} catch (Exception e) {
			AppLog.e("NetworkUtils", "getAPNType: " + e);
		}
		return type;
	}

	public static void initAPNType(Context context) {
		NETWORK_TYPE = getAPNType(context);
	}
}
