/*
 * Hands out one shared page view per mode, cached in static fields. SLIDE_MODE and any unknown
 * mode give a ReadView, and CURL_MODE gives a CurlView. The context is used only when an instance
 * is first created. clear() releases both views, so the next getPage call builds new ones.
 */
package com.veltazo.reader.view;

import android.content.Context;

public abstract class PageViewFactor {
	public final static int SLIDE_MODE = 1;
	public final static int CURL_MODE = 2;

	private static ReadView readView;
	private static CurlView curlView;

	public static PageViewInterface getPage(Context context, int mode) {
		PageViewInterface pvi;
		switch (mode) {
		case SLIDE_MODE:
			if (readView == null) {
				readView = new ReadView(context);
			}
			pvi = readView;
			break;
		case CURL_MODE:
			if (curlView == null) {
				curlView = new CurlView(context);
			}
			pvi = curlView;
			break;
		default:
			if (readView == null) {
				readView = new ReadView(context);
			}
			pvi = readView;
			break;
		}
		return pvi;
	}

	public static void clear() {
		if (readView != null) {
			readView.clear();
			readView = null;
		}
		if (curlView != null) {
			curlView.clear();
			curlView = null;
		}

	}

}
