/*
 * Stand-in for the ad SDK's banner (com.qq.e.ads.banner.BannerView); no ad service is reached. It
 * is an empty view: loadAD shows no ad and reports onNoAD on the main thread.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

	/** No ad is served by the stand-in. */
	public static final int NO_AD = 5004;

	private AbstractBannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	public void setRefresh(int seconds) {
	}

	public void setShowClose(boolean show) {
	}

	public void setADListener(AbstractBannerADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		final AbstractBannerADListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onNoAD(NO_AD);
			}
		});
	}
}
