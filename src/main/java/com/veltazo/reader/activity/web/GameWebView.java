/*
 * Shows an in-app web page listing games and turns its download links into background APK
 * downloads. onCreate finds the views, wires the listeners and configures the WebView, then loads
 * the list page. onResume hides the error layout and loads the same page again, so each return to
 * the screen starts at the list. The page host comes from a system property, with fixed addresses
 * as the fallback, and that same host choice sets the link prefix that CustomWebViewClient treats
 * as a download. A load error shows an error layout whose buttons either reload or open system
 * settings, and a progress callback hides the loading overlay once the page reaches 100.
 */
package com.veltazo.reader.activity.web;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActivityFrame;
import com.veltazo.reader.service.DownloadApkService;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.MyDialog;
import com.pelretor.book.R;

/**
 * 游戏中心webView类
 */
public class GameWebView extends ActivityFrame implements OnClickListener {

	// 游戏中心所在的 host:port，取自系统属性 reader.game；未设置时用下面给定的地址
	private static final String GAME_HOST = System.getProperty("reader.game");

	private View error_layout;// 加载失败布局
	private Button loading_error_reload;// 重新加载
	private Button loading_error_setting;// 网络设置
	private WebView game_webview;// 游戏中心
	private ImageView iv_back;// 返回
	/**
	 * Set to true only when a download link goes straight to the download service, and returned
	 * for that path; every non-download link resets it to false.
	 */
	private boolean isDownLoadUrl = false;
	/**
	 * Appended to the game_support text to name each download, then incremented, so the names end
	 * in 1, 2, 3 and so on; it starts again at 1 whenever a new activity instance is created.
	 */
	private int game_download_id = 1;// 下载名称序号
	/**
	 * Overlay created over the WebView in initView; the chrome client hides it when progress
	 * reaches 100.
	 */
	private LoadingPage loadingUpdate;


	/**
	 * initView must run first because initListener and initWebSetting use the views it finds;
	 * initData then loads the page once the settings and clients are in place.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_webview);
		initView();
		initListener();
		initWebSetting();
		initData();
	}

	/**
	 * On first launch this follows onCreate, so the page is requested again here; a visible error
	 * layout is hidden before that reload.
	 */
	protected void onResume() {
		super.onResume();
		if (error_layout.getVisibility() == View.VISIBLE) {
			error_layout.setVisibility(View.INVISIBLE);
		}
		initData();
	}
	
	/**
	 * 加载游戏中心
	 */
	private void initData(){
		game_webview.loadUrl(GAME_HOST == null ? "http://sportal.np.mobilem.360.cn/lite/list?from=easou&cate=2"
				: "http://" + GAME_HOST + "/lite/list?from=easou&cate=2");
	}

	/**
	 * WebView设置
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebSetting() {
		game_webview.requestFocusFromTouch();
		WebSettings settings = game_webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true); // 设置允许访问文件数据
		settings.supportZoom();
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Web databases go to the app's private "database" directory, which getDir creates if it
		// is absent.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(dir);
		settings.setUseWideViewPort(true);
		// Wide viewport plus overview mode lays the page out at its declared width and opens it
		// zoomed out to fit the screen.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		game_webview.setWebViewClient(new CustomWebViewClient());
		game_webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Only a finished load (100) hides the overlay, and it is hidden only while it is
				// actually shown.
				if (newProgress >= 100) {
					if (loadingUpdate != null && loadingUpdate.isShown()) {
						loadingUpdate.onSuccessGone();  
					}
				}
			}
		});
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {
		loading_error_setting.setOnClickListener(this);
		loading_error_reload.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		//监听下载
		game_webview.setDownloadListener(new DownloadListener() {
			
		       // Downloads that the WebView starts on its own are not fetched in-app: the URL goes
		       // to whatever app handles ACTION_VIEW, and if that fails the exception is only
		       // logged.
		       public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
		    	   try {
		    		   Uri uri = Uri.parse(url);
		               Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		               startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
		       }
		});
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		
		// Both error buttons are looked up inside error_layout, so that layout must contain them.
		error_layout = (View) findViewById(R.id.error_layout);
		loading_error_reload = (Button) error_layout.findViewById(R.id.loading_error_reload);
		loading_error_setting = (Button) error_layout.findViewById(R.id.loading_error_setting);
		game_webview = (WebView) findViewById(R.id.game_webview);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		
		loadingUpdate =new LoadingPage(this, game_webview);
		loadingUpdate.setLoadText(getResources().getString(R.string.game_loading));
	}

	/**
	 * Reload hides the error layout and requests the list page again; the back icon closes the
	 * screen at once and skips the WebView history that the back key walks.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_error_setting:// 网络设置
			startNetSetting();
			break;
		case R.id.loading_error_reload:// 重新加载
			error_layout.setVisibility(View.GONE);
			initData();
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	public void startNetSetting() {
		String systemSettings = android.provider.Settings.ACTION_SETTINGS;
		String wifiSettings = android.provider.Settings.ACTION_WIRELESS_SETTINGS;

		// Above API 10 the general settings screen opens; on older versions the wireless settings
		// screen opens instead.
		if (Build.VERSION.SDK_INT > 10) {
			startOnly(systemSettings);
		} else {
			startOnly(wifiSettings);
		}
	}

	/**
	 * 启动跳转
	 * 
	 * @param action
	 */
	public void startOnly(String action) {
		// If no activity handles the action, the exception is logged and nothing opens.
		try {
			Intent intent = new Intent();
			intent.setAction(action);
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The back key first steps back through the pages the WebView has visited and closes the
		// screen only when there is no earlier page.
		if (game_webview.canGoBack()) {
			game_webview.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * 自定义webviewclient
	 */
	private class CustomWebViewClient extends WebViewClient {
		/**
		 * Prefix that marks a download link. It uses the same host choice as initData, so when the
		 * property is set, both the list and the downloads point at that host.
		 */
		String downLoadUrl = GAME_HOST == null ? "http://api.np.mobilem.360.cn/redirect/down/"
				: "http://" + GAME_HOST + "/redirect/down/";

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		public void onPageFinished(WebView view, String url) {
		}

		public void doUpdateVisitedHistory(WebView view, String url,boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		//断网进入页面时
		public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
			// Any load error, for example opening the page with no network, shows the error
			// layout; it stays until reload or onResume hides it.
			error_layout.setVisibility(View.VISIBLE);
		}

		//下载url拦截
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Copied into a final local so the dialog's click listener can use it.
			final String url_download = url;
			// Non-download links return false so the WebView loads them itself; every download
			// link returns true, which keeps the WebView on the current page.
			if (url.startsWith(downLoadUrl)) {
				// initAPNType refreshes the shared NETWORK_TYPE before it is read. A value of -1
				// only shows a toast, 1 starts the download at once, and any other value asks
				// first.
				NetworkUtils.initAPNType(GameWebView.this);
				if (NetworkUtils.NETWORK_TYPE == -1) {
					Toast.makeText(GameWebView.this,getString(R.string.game_network_none), Toast.LENGTH_SHORT).show();
					return true;
				} else if (NetworkUtils.NETWORK_TYPE != 1) {
					// Reuses the update-check dialog layout: its content text is replaced with the
					// download hint and its version line is hidden.
					final MyDialog dialog = new MyDialog(GameWebView.this,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,R.layout.check_update, R.style.update_dialog);
					((TextView) dialog.findViewById(R.id.update_content_tv)).setText(R.string.game_download_hint);
					dialog.findViewById(R.id.update_version_tv).setVisibility(View.GONE);
					Button updateNowBTN = (Button) dialog.findViewById(R.id.update_now_bt);
					Button updateLaterBTN = (Button) dialog.findViewById(R.id.update_later_bt);
					updateNowBTN.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A statistics event is recorded only on this confirm path, not on the
							// direct download path.
							StatService.onEvent(GameWebView.this, "id_360gamapp_download",getString(R.string.and_dot_game_download));
							startDownloadService(url_download);
							dialog.dismiss();
						}
					});
					updateLaterBTN.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					// Returns true at once, whether or not the user later confirms in the dialog.
					return true;
				} else {
					isDownLoadUrl = true;
					startDownloadService(url_download);
				}
			} else {
				isDownLoadUrl = false;
			}
			return isDownLoadUrl;
		}
		
		//启动下载服务
		private void startDownloadService(String url_download) {
			// Each call sends DownloadApkService a new start intent that carries the URL and a
			// display name.
			Intent service = new Intent(GameWebView.this, DownloadApkService.class);
			service.putExtra("DOWNLOAD_URL", url_download);
			StringBuilder downloadName = new StringBuilder(String
					.valueOf(getString(R.string.game_support)));
			downloadName.append(game_download_id++);
			service.putExtra("DOWNLOAD_NAME", downloadName.toString());
			// The action includes the URL's hashCode, so intents for different URLs get different
			// actions, while the same URL always gives the same action.
			service.setAction("ACTION_START_DOWNLOAD" + url_download.hashCode());
			GameWebView.this.startService(service);
		}
	}
	
}
