package com.veltazo.reader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web pages client: it sets the WebView up for the site's pages (JavaScript and page
 * storage on) and tells its screen when a page starts, fails or has loaded, so the screen can show
 * its loading page, error page or the content. A page that failed is not reported as loaded.
 */
public class CustomWebClient extends WebViewClient {

	public interface onStartedCallback {
		void onLoadStarted(String url);
	}

	public interface onErrorCallback {
		void onErrorReceived();
	}

	public interface onFinishedCallback {
		void onLoadFinished();
	}

	private final WebView mWebView;
	private onStartedCallback startedAction;
	private onErrorCallback errorAction;
	private onFinishedCallback finishedAction;
	private boolean isError;

	public CustomWebClient(Context context, WebView webView) {
		mWebView = webView;
	}

	public void setWebSettings() {
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/** Forgets an earlier failure before a new load. */
	public void doClear() {
		isError = false;
	}

	public void setStartedAction(onStartedCallback action) {
		startedAction = action;
	}

	public void setErrorAction(onErrorCallback action) {
		errorAction = action;
	}

	public void setFinishedAction(onFinishedCallback action) {
		finishedAction = action;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (startedAction != null) {
			startedAction.onLoadStarted(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		onError();
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Only a failure of the page itself counts; a missing image or script does not.
		if (request.isForMainFrame()) {
			onError();
		}
	}

	private void onError() {
		isError = true;
		if (errorAction != null) {
			errorAction.onErrorReceived();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!isError && finishedAction != null) {
			finishedAction.onLoadFinished();
		}
	}
}
