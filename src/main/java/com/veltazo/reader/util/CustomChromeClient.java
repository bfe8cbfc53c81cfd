/*
 * WebChromeClient that reports a page as loaded once progress reaches 80 and doubles each
 * requested application-cache quota.
 */
package com.veltazo.reader.util;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class CustomChromeClient extends WebChromeClient {
	String TAG = "CustomChromeClient";
	onLoadSuccess success;

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Fires on every event at 80 or above, so progress of 80, 90 and 100 calls onSuccessAction
		// three times.
		if (newProgress >= 80) {
			AppLog.d(TAG, "onProgressChanged " + newProgress);
			if (success != null) {
				success.onSuccessAction();
			}
		}
	}

	public void setLoadSuccess(onLoadSuccess success) {
		this.success = success;
	}

	public interface onLoadSuccess {
		public void onSuccessAction();
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// E.g. 1 MB needed gives a 2 MB quota.
		quotaUpdater.updateQuota(spaceNeeded * 2);
	}
}
