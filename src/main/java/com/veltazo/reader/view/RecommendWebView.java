/*
 * Hosts a WebView inflated from a layout, with JavaScript on, custom web and chrome clients, a JS
 * interface helper and a LoadingPage attached to the layout's container. Setting a URL stores it
 * and loads it at once. The getters give callers access to each of these parts, and goBack wraps
 * the WebView history.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.CustomChromeClient;
import com.veltazo.reader.util.CustomWebClient;
import com.veltazo.reader.util.JSInterfaceHelper;
import com.pelretor.book.R;

public class RecommendWebView extends LinearLayout {

	private String url;
	private WebView mWebView;
	private CustomWebClient mWebViewClient;
	private CustomChromeClient chromClient;
	private JSInterfaceHelper helper;
	private Context mContext;
	private LoadingPage loadingPage;
	private RelativeLayout rl_recommend_webview;

	public RecommendWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RecommendWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RecommendWebView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Every constructor funnels here, so the context is stored before the views are built.
	 */
	private void init(Context context){
		mContext = context;
		initView();
	}
	
	/**
	 * Inflation must come first because every findViewById below reads the inflated children; the
	 * helper is created last, after both clients are attached.
	 */
	protected void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.recommend_web_view, this);
		rl_recommend_webview = (RelativeLayout) findViewById(R.id.rl_recommend_webview);
		loadingPage = new LoadingPage(mContext, rl_recommend_webview);
		mWebView = (WebView) findViewById(R.id.wv_recommend);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebViewClient = new CustomWebClient(mContext, mWebView);
		mWebViewClient.setWebSettings();
		mWebView.setWebViewClient(mWebViewClient);
		
		chromClient = new CustomChromeClient();
		mWebView.setWebChromeClient(chromClient);
		
		helper = new JSInterfaceHelper(mContext, mWebView);
	}
	
	public JSInterfaceHelper getHelper(){
		return helper;
	}
	
	public LoadingPage getLoadingPage(){
		return loadingPage;
	}
	
	/**
	 * Loads right away, so the URL takes effect on the call.
	 */
	public void setUrl(String url) {
		this.url = url;
		loadUrl();
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Reloads whatever URL is stored and logs it.
	 */
	public void loadUrl() {
		mWebView.loadUrl(url);
		AppLog.e("url", url);
	}

	public CustomWebClient getCustomWebClient() {
		return mWebViewClient;
	}

	/**
	 * Returns true only when the WebView had history to go back to; on false the caller can do its
	 * own back handling.
	 */
	public boolean goBack() {
		boolean goback = false;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			goback = true;
		}
		return goback;
	}
	
	public WebView getWebview(){
		return mWebView;
	}
	
	public CustomChromeClient getChromeClient(){
		return chromClient;
	}

}
