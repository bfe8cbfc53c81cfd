/*
 * Hosts a WebView in a compound LinearLayout and wires it up once during construction. It adds a
 * LoadingPage on the surrounding RelativeLayout, a CustomWebClient that applies its web settings,
 * and a CustomChromeClient. The getters hand these same instances to callers, so any state set
 * through them is shared with the WebView.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltazo.reader.util.CustomChromeClient;
import com.veltazo.reader.util.CustomWebClient;
import com.pelretor.book.R;

public class VpContainerWeb extends LinearLayout {

	private Context mContext;
	private RelativeLayout webParent;
	LoadingPage page;
	String TAG = "SubscribeViewWeb";
	WebView web_content;
	CustomWebClient cusClient;
	CustomChromeClient cusChrome;

	public VpContainerWeb(Context context) {
		super(context);
		init(context);
	
	}

	public VpContainerWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		initView();
	}

	protected void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.act_find_book_view_web, this);
		web_content = (WebView) findViewById(R.id.wv_content_find_book_web);
		webParent = (RelativeLayout) findViewById(R.id.rl_find_book_web);
		page = new LoadingPage(mContext, webParent);
		cusClient = new CustomWebClient(mContext, web_content);
		// setWebSettings runs on the client built around web_content before that client is
		// registered as the WebView's client.
		cusClient.setWebSettings();
		web_content.setWebViewClient(cusClient);
		cusChrome = new CustomChromeClient();
		web_content.setWebChromeClient(cusChrome);
	}

	public WebView getWebView() {
		return web_content;
	}
	
	public LoadingPage getLoadingPage() {
		return page;
	}
	
	public CustomWebClient getWebClient(){
		return cusClient;
	}
	
	public CustomChromeClient getChromeClient(){
		return cusChrome;
	}

}
