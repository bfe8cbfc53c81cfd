/*
 * Shows a web page of recommended books in a RecommendWebView and turns the page's JavaScript
 * calls into native screens and local book-database changes. onCreate builds the page URL,
 * registers the JavaScript bridge, then starts loading. Loading callbacks switch the loading page
 * between its error and hidden states, and its reload action calls startLoading again. Page
 * scripts reach every handler through the single object registered under "J_search". The handlers
 * open search, cover or reading, catalog, ad or other web screens, or subscribe and unsubscribe a
 * book by gid, reporting back to the page with loadJs calls. The gen* helpers turn the page's
 * arguments into partial Book objects.
 */
package com.veltazo.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veltazo.reader.activity.web.ActFindBookDetailWeb;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.CustomWebClient;
import com.veltazo.reader.util.JSInterfaceHelper;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.RecommendWebView;
import com.pelretor.book.R;

public class ActGuessYourFavourite extends ActivityFrame {
	private RecommendWebView wv_content;
	private String URL_FAV;
	private BookDaoHelper mBookDaoHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guess_your_favourite);
		
		wv_content = (RecommendWebView) findViewById(R.id.wv_content);
		URL_FAV = DataUtil.genWebUrl(this, DataUtil.WEBVIEW_HOST + "/v12/guessList.m");
		mBookDaoHelper = BookDaoHelper.getInstance(this);

		// The bridge is registered before the first load starts, because a WebView only exposes
		// interfaces added before a page loads to that page.
		initJSHelper(wv_content);
		startLoading(wv_content, URL_FAV);
		
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Used both for the first load and by the loading page's reload action, so each load resets
	 * the client and re-sets the URL the same way.
	 */
	private void startLoading(RecommendWebView view, String url) {
		view.getCustomWebClient().doClear();
		view.setUrl(url);
		setWebViewCallback(view);
	}
	
	public void setWebViewCallback(final RecommendWebView recommendWebView) {
		recommendWebView.getCustomWebClient().setErrorAction(new CustomWebClient.onErrorCallback() {
			@Override
			public void onErrorReceived() {
				AppLog.d(TAG, "onErrorReceived");
				// Shows the loading page's error state, where its reload action (set below) lets
				// the user start the load again.
				recommendWebView.getLoadingPage().onErrorVisable();
			}
		});
		recommendWebView.getCustomWebClient().setFinishedAction(new CustomWebClient.onFinishedCallback() {
			@Override
			public void onLoadFinished() {
				AppLog.d(TAG, "onLoadFinished");
				recommendWebView.getLoadingPage().onSuccessGone();
			}
		});
		recommendWebView.getCustomWebClient().setStartedAction(new CustomWebClient.onStartedCallback() {
			@Override
			public void onLoadStarted(String url) {
				
			}
		});
		
		recommendWebView.getLoadingPage().setReloadAction(new LoadingPage.reloadCallback() {
			@Override
			public void doReload() {
				// Reload uses the view's current URL rather than URL_FAV, so it repeats whatever
				// URL was last set.
				startLoading(recommendWebView, recommendWebView.getUrl());	
			}
		});
	}
	
	public void initJSHelper(final RecommendWebView recommendWebView) {
		final WebView webView = recommendWebView.getWebview();
		final JSInterfaceHelper jsHelper = new JSInterfaceHelper(this, webView);
		jsHelper.setOnSearchClick(new JSInterfaceHelper.onSearchClick(){
			@Override
			public void doSearch(String categoryType, int searchType, String name) {
				AppLog.d(TAG, "doSearch type  " + searchType + "name " + name);
				// The localized page title is sent as the "page" extra, so the search screen can
				// tell that the search came from this page.
				String pageName = getResources().getString(R.string.guess_your_favourite);
				AppLog.d(TAG, "pageName " + pageName);
				try {
					Intent search=new Intent();
					search.setClass(ActGuessYourFavourite.this, ActSearchResult.class);
					search.putExtra("page", pageName);
					search.putExtra("categoryType", categoryType);
					search.putExtra("type", searchType);
					search.putExtra("word", name);
					search.putExtra("isWebSearch", true);
					startActivity(search);
					AppLog.i(TAG, "enterSearch success");
				} catch (Exception e) {
					AppLog.e(TAG, "Search failed");
					e.printStackTrace();
				}
			}
		});
		
		jsHelper.setOnEnterAppClick(new JSInterfaceHelper.onEnterAppClick(){

			@Override
			public void doEnterApp(String name) {
				try {
					final Intent search = new Intent();
					search.setClass(ActGuessYourFavourite.this, ActPersonNearby.class);
					startActivity(search);
				} catch (Exception e) {
					AppLog.e(TAG, "enterApp failed");
					e.printStackTrace();
				}
			}
		});
		
		jsHelper.setOnOpenAd(new JSInterfaceHelper.onOpenAd() {

			@Override
			public void doOpenAd(String url) {
				// Opens the URL with ACTION_VIEW in whichever app handles it; if none does, the
				// ActivityNotFoundException is only logged.
				AppLog.d(TAG, "doOpenAd url " + url);
				try {
					Intent i = new Intent();
					i.setAction("android.intent.action.VIEW"); 
					Uri content_url = Uri.parse(url); 
					i.setData(content_url); 
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					AppLog.e(TAG, "doOpenAd error " + e);
				}
			}
		});
		
		jsHelper.setOnAnotherWebClick(new JSInterfaceHelper.onAnotherWebClick(){
			
			public void doAnotherWeb(String url, String str) {
				try {
					Intent search = new Intent();
					search.setAction("com.easou.book.openwebview");
					// setClass makes the intent explicit, so ActFindBookDetailWeb is opened
					// whatever the action string is.
					search.setClass(ActGuessYourFavourite.this, ActFindBookDetailWeb.class);
					Bundle bundle = new Bundle();
					bundle.putString("web_url", url);
					bundle.putString("title_name", str);
					search.putExtras(bundle);
					startActivity(search);
					AppLog.i(TAG, "enterAnotherWeb success");
				} catch (Exception e) {
					AppLog.e(TAG, "enterAnotherWeb failed");
					e.printStackTrace();
				}
			}
		});
		
		jsHelper.setOnEnterCover(new JSInterfaceHelper.onEnterCover(){

			@Override
			public void doCover(int gid, int nid, int lastSort) {
				// If the database already holds this gid with a sequence other than -1, the stored
				// record is opened with all its saved fields. Otherwise a Book carrying only gid,
				// nid and last_sort is used.
				Book book = mBookDaoHelper.getBook(gid);
				Book b = genCoverBook(gid, nid, lastSort);
				if (book != null && book.sequence != -1) {
					BookHelper.goToCoverOrRead(ActGuessYourFavourite.this, book);
				} else {
					BookHelper.goToCoverOrRead(ActGuessYourFavourite.this, b);
				}
			}
		});
		
		jsHelper.setOnEnterRead(new JSInterfaceHelper.onEnterRead() {
			@Override
			public void doRead(int gid, int nid, int lastSort) {
				// Chooses the Book exactly as doCover does, so reading and cover requests from the
				// page end in the same call.
				Book book = mBookDaoHelper.getBook(gid);
				Book b = genCoverBook(gid, nid, lastSort);
				if (book != null && book.sequence != -1) {
					BookHelper.goToCoverOrRead(ActGuessYourFavourite.this, book);
				} else {
					BookHelper.goToCoverOrRead(ActGuessYourFavourite.this, b);
				}
			}
		});
		
		jsHelper.setOnEnterCategory(new JSInterfaceHelper.onEnterCategory() {
			@Override
			public void doCategory(int gid, int nid, String name,int lastSort) {
				try {
					Intent intent = new Intent(ActGuessYourFavourite.this, ActCatalogList96.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("cover", genCategoryBook(gid, nid, name, lastSort));
					// The catalog gets a sequence one below the page's lastSort, for example
					// lastSort 10 gives sequence 9. genCategoryBook stores lastSort itself as
					// chapter_count.
					bundle.putInt("sequence", lastSort -1);  
					bundle.putBoolean("is_last_chapter", false);
					bundle.putBoolean("fromCover", true);
					bundle.putInt("nid", nid);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					AppLog.e(TAG, "EnterCategory failed");
					e.printStackTrace();
				}
			}
		});
		
		jsHelper.setOnSubscribe(new JSInterfaceHelper.onSubscribe() {
			@Override
			public void doSubscribe(String name, String status, int gid,
					String category, String author, int chapterCount, int nid,
					String imgUrl, String lastChapterName, long lastTime) {
				// A book is inserted only when it is not already subscribed. The page gets
				// subscribeOk only after a successful insert, for example "subscribeOk(123);" for
				// gid 123, so duplicate or failed inserts send no callback.
				boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
				Book b = genSubscribeBook(name, status, gid, category, author, chapterCount, nid, imgUrl, lastChapterName, lastTime);
				if (!isBookSubed) {
					boolean succeed = mBookDaoHelper.insertBook(b);
					if (succeed) {
						jsHelper.loadJs("subscribeOk(" + gid + ");");
					}
				}
			}
		});
		
		jsHelper.setOnCancelSubscribe(new JSInterfaceHelper.onCancelSubscribe() {
			@Override
			public void doCancelSubscribe(int gid) {
				// The page is told cancelSubscribeOk(gid) right after deleteBook, without checking
				// the delete's result. A gid that is not subscribed is ignored with no callback.
				boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
				if (isBookSubed) {
					mBookDaoHelper.deleteBook(gid);
					jsHelper.loadJs("cancelSubscribeOk(" + gid + ");");
				}
			}
		});
		
		// Page scripts call every handler set above through this name.
		webView.addJavascriptInterface(jsHelper , "J_search");
	}
	
	/**
	 * Fills in only gid, nid and last_sort. This is the fallback when the book is not stored
	 * locally.
	 */
	public Book genCoverBook(int gid, int nid, int lastSort) {
		Book book = new Book();
		book.gid = gid;
		book.nid = nid;
		book.last_sort = lastSort;
		return book;
	}
	
	private Book genCategoryBook(int gid, int nid, String name, int lastSort) {
		Book book = new Book();
		book.gid = gid;
		book.name = name;
		book.chapter_count = lastSort;
		book.nid = nid;
		return book;
	}
	
	protected Book genSubscribeBook(String name, String status, int gid, String category, String author, int chapterCount, 
			int nid, String imgUrl, String lastChapterName, long lastTime) {
		Book book = new Book();
		// Only an exact match with this literal status text gives status 2; any other text gives
		// 1.
		if (status.equals("完本")) {
			book.status = 2;
		} else {
			book.status = 1;
		}
		book.author = author;
		book.gid = gid;
		book.nid = nid;
		book.name = name;
		book.category = category;
		book.chapter_count = chapterCount;
		book.last_chapter_name = lastChapterName;
		book.last_updatetime_native = lastTime;
		book.img_url = imgUrl;
		return book;
	}
	
	
}
