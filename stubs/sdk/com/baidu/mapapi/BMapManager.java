/*
 * Stand-in for the Baidu map SDK's engine (com.baidu.mapapi.BMapManager). No map service is reached,
 * so no key is checked: init starts and reports on the main thread that the key was not accepted
 * (the app only logs it); the map stand-in works without it.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {

	/** The key was not checked and is not accepted. */
	public static final int PERMISSION_NOT_CHECKED = -1;

	public BMapManager(Context context) {
	}

	public boolean init(String key, final MKGeneralListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onGetPermissionState(PERMISSION_NOT_CHECKED);
				}
			});
		}
		return true;
	}
}
