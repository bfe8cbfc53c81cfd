/*
 * Stand-in for the ad SDK's splash ad (com.qq.e.ads.splash.SplashAD); no ad service is reached.
 * Constructing it shows no ad and reports onNoAD on the main thread, so the app goes on.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {

	/** No ad is served by the stand-in. */
	public static final int NO_AD = 5004;

	public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
			final SplashADListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(NO_AD);
			}
		});
	}
}
