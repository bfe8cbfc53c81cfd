/*
 * Shows a set of web pages as swipeable tabs for finding books, and bridges each page's script
 * calls to native screens and to the local book store. onCreate reads optional extras, loads the
 * stored book list and fetches the tab list through a LoadingPage. The result comes back as a
 * DATA_OK message, which builds one VpContainerWeb per tab, gives it its own JSInterfaceHelper and
 * loads its URL. A search bar swaps the pager for a hint list whenever its field gains focus, and
 * the isSearch flag decides what the title buttons, the text watcher and back navigation do.
 */
package com.veltazo.reader.activity.web;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActCatalogList96;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.ActPersonNearby;
import com.veltazo.reader.activity.ActPersonNearbyBefore;
import com.veltazo.reader.activity.ActSearchResult;
import com.veltazo.reader.activity.ActivityFrame;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.CustomChromeClient;
import com.veltazo.reader.util.CustomWebClient;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.JSInterfaceHelper;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.SearchHelper;
import com.veltazo.reader.view.TabPageIndicator;
import com.veltazo.reader.view.VpContainerWeb;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ActFindBooksWeb extends ActivityFrame implements
		View.OnClickListener, View.OnFocusChangeListener, ViewPager.OnPageChangeListener {

	static String TAG = "ActFindBooksWeb";

	/**
	 * True while the search view is shown. showSearchView sets it and hideSearchView clears it. It
	 * chooses the title buttons' actions and whether typing refreshes the hint list.
	 */
	private boolean isSearch = false;
	/**
	 * Taken from the "from_bookrack" extra. When true, goBackAction only finishes. Otherwise it
	 * opens ActFragmentContent first.
	 */
	private boolean isbookranck = false;

	private Button btn_title_left;
	private Button btn_title_right;

	// search top bar
	private Button mClearButton;
	private EditText mSearchEditText;
	private SearchHelper mSearchHelper;
	private FrameLayout mSearchView;
	private RelativeLayout rl_search_find_book;

	// ContentView
	FrameLayout ff_content;
	RelativeLayout rl_content_layout;
	TabPageIndicator indicator;
	ViewPager viewPager;
	WebPagerAdapter adapter;

	/**
	 * Maps each tab index to a page number, which is set to 1 for every tab when the tabs are
	 * built.
	 */
	SparseIntArray currentPageArray;
	/**
	 * Tab index to prebuilt page container. setContentData fills it, and loadWeb, the adapter and
	 * onDestroy look pages up here by position.
	 */
	SparseArray<VpContainerWeb> subscribeViewArray;

	/**
	 * DATA_OK messages carry the fetched tab list in obj.
	 */
	protected final int DATA_ERROR = 10;
	protected final int DATA_OK = 11;
	final int LOAD_WEB_CALLBACK = 12;

	// perpareData
	ArrayList<WebTabs> contentTitles;
	/**
	 * Stays an empty list if no BookDaoHelper instance is returned. After each page finishes
	 * loading, this list is serialized into the page as userData.
	 */
	ArrayList<Book> booklist = new ArrayList<Book>();
	/**
	 * Reassigned for every tab in setContentData, so after that loop it holds the last tab's
	 * bridge, and onLoadFinished builds the JSON with it.
	 */
	JSInterfaceHelper helper;

	// book data for js
	BookDaoHelper mBookDaoHelper;

	/**
	 * A tab whose titleLable equals this becomes the initial page. If the extras lack the key,
	 * getString yields null and no label matches.
	 */
	String select_page_name = "";

	protected InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_book_web);
		// The layout must be set before views are looked up. initView must run before initData
		// because the loading page attaches to ff_content and the adapter must exist when tab data
		// arrives.
		initView();
		initData();
		initListener();
		EasouUtil.easouDataCount(this);
	}

	private void initView() {
		btn_title_left = (Button) findViewById(R.id.btn_left_find_book_web);
		btn_title_left.setBackgroundResource(R.drawable.btn_title_bar_go_back);
		btn_title_left.setVisibility(View.VISIBLE);
		btn_title_right = (Button) findViewById(R.id.btn_right_find_book_web);
		btn_title_right.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);

		// search view
		initSearchView();

		// content View
		ff_content = (FrameLayout) findViewById(R.id.ff_content);
		viewPager = (ViewPager) findViewById(R.id.esvp_content_find_book);
		rl_content_layout = (RelativeLayout) findViewById(R.id.rl_content_layout);
		indicator = (TabPageIndicator) findViewById(R.id.es_indicator);
		contentTitles = new ArrayList<WebTabs>();
		adapter = new WebPagerAdapter();
		// getCount reads contentTitles, which is the empty list just created, so the pager starts
		// with zero pages until DATA_OK arrives.
		viewPager.setAdapter(adapter);
		indicator.setViewPager(viewPager);
	}

	private void initData() {
		// Without extras, isbookranck stays false and select_page_name stays "".
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			isbookranck = getIntent().getExtras().getBoolean("from_bookrack");
			select_page_name = getIntent().getExtras().getString(
					"select_page_name");

			AppLog.d(TAG, "select_page_name " + select_page_name);
		}

		mBookDaoHelper = BookDaoHelper.getInstance(this);

		if (mBookDaoHelper != null) {
			booklist = mBookDaoHelper.getBooksList();
		}
		WebTitlesCallback();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_ERROR:
				break;
			case DATA_OK:
				// Replaces the initial empty list, then builds all pages and refreshes the pager.
				contentTitles = (ArrayList<WebTabs>) msg.obj;
				setContentView();
				break;
			}
			return true;
		}
	});

	/**
	 * Whatever thread LoadingPage runs the callable on, the tab list reaches the views only
	 * through a handler message.
	 */
	protected void WebTitlesCallback() {
		LoadingPage loading = new LoadingPage(this, ff_content);
		loading.loading(new Callable<Void>() {
			public Void call() throws Exception {
				ArrayList<WebTabs> contentTitles = DataService
						.getWebTabsData();
				handler.obtainMessage(DATA_OK, contentTitles).sendToTarget();
				return null;
			}
		});
	}

	/**
	 * -1 means no tab label matched select_page_name.
	 */
	int select_position = -1;

	protected void setContentView() {
		// Pages must be built before notifying the adapter, because instantiateItem only returns
		// containers already stored in subscribeViewArray.
		setContentData();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			indicator.notifyDataSetChanged();
		}

		// Bounds check against the tab count. For example, with 5 tabs, index 4 is selected and
		// index 5 is ignored.
		if (select_position != -1 && select_position <= (contentTitles.size()-1)) {
			viewPager.setCurrentItem(select_position);
			AppLog.d(TAG, "setContentView select_position " + select_position);
			AppLog.d(TAG, "select_view" + subscribeViewArray.get(select_position));
		}

	}

	protected void setContentData() {
		// A null or empty list builds nothing and leaves any earlier arrays as they were.
		if (contentTitles != null && contentTitles.size() > 0) {
			currentPageArray = new SparseIntArray(contentTitles.size());
			subscribeViewArray = new SparseArray<VpContainerWeb>(
					contentTitles.size());

			// 保存每个页面的View, 每打开一个页面都设置默认页数为1
			final int len = contentTitles.size();
			for (int i = 0; i < len; i++) {
				// i is always below len, so the modulo returns i. With duplicate labels the last
				// match wins: labels A, B, A with name A give 2.
				if (contentTitles.get(i % contentTitles.size()).titleLable
						.equals(select_page_name)) {
					select_position = i;
					
					AppLog.d(TAG, "select_position " + select_position);
				}

				final VpContainerWeb subcribeview = new VpContainerWeb(this);
				subscribeViewArray.put(i, subcribeview);
				currentPageArray.put(i, 1);

				// Every container gets its own bridge under the script name J_search.
				// activityCallBack then binds that bridge's handlers to this tab index.
				helper = new JSInterfaceHelper(this, subcribeview.getWebView());
				subcribeview.getWebView().addJavascriptInterface(helper,
						"J_search");

				activityCallBack(helper, i);

				// Must follow the put above, since loadWeb reads the container back from
				// subscribeViewArray.
				loadWeb(i);

			}
		}

	}

	/**
	 * Also used by the reload action, so each call registers the tab's callbacks again.
	 */
	protected void loadWeb(int position) {
		final VpContainerWeb subcribeview = subscribeViewArray.get(position);

		final String webUrl = contentTitles.get(position).web_url;
		startLoadingAction(subcribeview, webUrl);

		webViewCallback(position);
	}

	protected void startLoadingAction(final VpContainerWeb subcribeview,
			final String webUrl) {

		// The nested post defers loadUrl by two passes through the handler's queue, so it runs
		// after the current call chain, including the adapter and indicator refresh, has returned.
		handler.post(new Runnable() {

			@Override
			public void run() {

				AppLog.d(TAG, "startLoadingAction" + webUrl);

				handler.post(new Runnable() {

					@Override
					public void run() {
						AppLog.d(TAG, "subcribeview " + subcribeview);

						// Resets the web client before loading. DataUtil.genWebUrl turns the tab's
						// web_url into the address actually loaded.
						subcribeview.getWebClient().doClear();
						String url = DataUtil.genWebUrl(ActFindBooksWeb.this,
								webUrl);
						AppLog.d(TAG, "webUrl " + webUrl);

						subcribeview.getWebView().loadUrl(url);
					}
				});
			}
		});
	}

	// webView加载处理回调，各种情况需要在这里处理
	protected void webViewCallback(int position) {
		// The tab index is captured so each callback logs and reloads its own tab.
		final int pos = position;
		final VpContainerWeb subcribeview = subscribeViewArray.get(pos);

		AppLog.d(TAG, "subcribeview " + subcribeview);
		subcribeview.getWebClient().setStartedAction(
				new CustomWebClient.onStartedCallback() {

					@Override
					public void onLoadStarted(String url) {
						AppLog.d(TAG, "onLoadAction " + pos);

					}
				});

		subcribeview.getWebClient().setErrorAction(
				new CustomWebClient.onErrorCallback() {

					@Override
					public void onErrorReceived() {
						AppLog.d(TAG, "onErrorAction " + pos);

						// Shows the loading page's error state. Its reload action below runs
						// loadWeb again for this tab.
						subcribeview.getLoadingPage().onErrorVisable();
					}
				});
		subcribeview.getLoadingPage().setReloadAction(
				new LoadingPage.reloadCallback() {

					@Override
					public void doReload() {
						AppLog.d(TAG, "doReload " + pos);
						loadWeb(pos);
					}
				});

		subcribeview.getWebClient().setFinishedAction(
				new CustomWebClient.onFinishedCallback() {

					@Override
					public void onLoadFinished() {
						AppLog.d(TAG, "onLoadSuccess " + pos);

						// Once a page finishes, the stored book list is injected as a global
						// script variable userData, and then the loading page is hidden.
						String json = helper.getJsonData(booklist);
						subcribeview.getWebView().loadUrl(
								"javascript:var userData=" + json + ";");
						subcribeview.getLoadingPage().onSuccessGone();

					}
				});

		subcribeview.getChromeClient().setLoadSuccess(
				new CustomChromeClient.onLoadSuccess() {

					@Override
					public void onSuccessAction() {

					}
				});
	}

	public void activityCallBack(final JSInterfaceHelper helper, final int position) {
		AppLog.d(TAG, "activityCallBack " + position);

		// Here helper is the parameter, which shadows the field, so replies such as loadJs go back
		// to this tab's own page.
		helper.setOnEnterAppClick(new JSInterfaceHelper.onEnterAppClick() {

			@Override
			public void doEnterApp(String name) {
				try {
					Intent app = new Intent();
					String cpuType = DeviceHelper.getCpuInfo();

					Class<?> clzz = null;

					// The target depends on the CPU info text: one containing "ARMv7" opens
					// ActPersonNearby, while "x86" opens ActPersonNearbyBefore. Any exception,
					// including from getCpuInfo, is only logged.
					if ((cpuType.contains("ARM") || cpuType.contains("arm"))) {
						clzz = ActPersonNearby.class;
					} else {
						clzz = ActPersonNearbyBefore.class;
					}
					app.setClass(ActFindBooksWeb.this, clzz);
					ActFindBooksWeb.this.startActivity(app);
				} catch (Exception e) {
					AppLog.e(TAG, "enterApp failed");
					e.printStackTrace();
				}
			}
		});

		helper.setOnSearchClick(new JSInterfaceHelper.onSearchClick() {

			@Override
			public void doSearch(String categoryType, int searchType, String name) {

				AppLog.d(TAG, "doSearch type  " + searchType + "name " + name);

				String pageName = "";
				// The modulo keeps the index in range. pageName stays "" while no tabs are loaded.
				if (contentTitles != null && contentTitles.size()>0) {
					pageName = contentTitles
							.get(position % contentTitles.size()).titleLable;
				}
				AppLog.d(TAG, "pageName " + pageName);
				try {
					Intent search = new Intent();
					search.setClass(ActFindBooksWeb.this, ActSearchResult.class);
					search.putExtra("page", pageName);
					search.putExtra("categoryType", categoryType);
					search.putExtra("type", searchType);

					search.putExtra("word", name);
					search.putExtra("isWebSearch", true);
					ActFindBooksWeb.this.startActivity(search);
					AppLog.i(TAG, "enterSearch success");
				} catch (Exception e) {
					AppLog.e(TAG, "Search failed");
					e.printStackTrace();
				}
			}
		});

		helper.setOnAnotherWebClick(new JSInterfaceHelper.onAnotherWebClick() {

			@Override
			public void doAnotherWeb(String url, String name) {
				try {
					Intent web = new Intent();
					// The explicit class set next decides the target, and the action string simply
					// travels with the intent.
					web.setAction("com.easou.book.openwebview");

					web.setClass(ActFindBooksWeb.this, ActFindBookDetailWeb.class);

					Bundle bundle = new Bundle();
					bundle.putString("web_url", url);
					bundle.putString("title_name", name);

					web.putExtras(bundle);
					ActFindBooksWeb.this.startActivity(web);
					AppLog.i(TAG, "enterAnotherWeb success");
				} catch (Exception e) {
					AppLog.e(TAG, "enterAnotherWeb failed");
					e.printStackTrace();
				}
			}
		});

		helper.setOnOpenAd(new JSInterfaceHelper.onOpenAd() {

			@Override
			public void doOpenAd(String url) {
				AppLog.d(TAG, "doOpenAd url " + url);

				try {
					// Opens the URL in whatever activity handles ACTION_VIEW. If none exists, the
					// error is logged and the statistics event below is still sent.
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					i.setData(content_url);
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					AppLog.e(TAG, "doOpenAd error " + e);
				}

				StatService.onEvent(ActFindBooksWeb.this,
						"id_webview1_ad",
						"webview\u7cbe\u9009\u9875\u9762\u5e7f\u544a\u70b9\u51fb");
			}
		});

		helper.setOnEnterCover(new JSInterfaceHelper.onEnterCover() {

			@Override
			public void doCover(int gid, int nid, int lastSort) {

				// A stored book wins when it exists and its sequence is not -1. A stored book with
				// sequence 3 is opened as is, while one with sequence -1, or no stored book, falls
				// back to a book built from the three ids.
				Book book = mBookDaoHelper.getBook(gid);
				Book b = genCoverBook(gid, nid, lastSort);

				if (book != null && book.sequence != -1) {
					BookHelper.goToCoverOrRead(ActFindBooksWeb.this, book);
				} else {
					BookHelper.goToCoverOrRead(ActFindBooksWeb.this, b);
				}

			}
		});

		helper.setOnEnterRead(new JSInterfaceHelper.onEnterRead() {

			@Override
			public void doRead(int gid, int nid, int lastSort) {

				// Same choice as doCover: prefer the stored book unless it is missing or its
				// sequence is -1.
				Book book = mBookDaoHelper.getBook(gid);
				Book b = genCoverBook(gid, nid, lastSort);

				if (book != null && book.sequence != -1) {
					BookHelper.goToCoverOrRead(ActFindBooksWeb.this, book);
				} else {
					BookHelper.goToCoverOrRead(ActFindBooksWeb.this, b);
				}
			}
		});

		helper.setOnEnterCategory(new JSInterfaceHelper.onEnterCategory() {

			@Override
			public void doCategory(int gid, int nid, String name, int lastSort) {

				try {
					Intent intent = new Intent(ActFindBooksWeb.this,
							ActCatalogList96.class);

					Bundle bundle = new Bundle();

					// The catalog screen gets a minimal book, with lastSort stored as
					// chapter_count, and opens from sequence 0.
					Book book = genCategoryBook(gid, nid, name, lastSort);
					bundle.putSerializable("cover", book);
					bundle.putInt("sequence", 0);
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

		helper.setOnSubscribe(new JSInterfaceHelper.onSubscribe() {

			@Override
			public void doSubscribe(String name, String status, int gid,
					String category, String author, int chapterCount, int nid,
					String imgUrl, String lastChapterName, long lastTime) {

				// Inserts only books not yet subscribed. The page is told subscribeOk(gid) only
				// when the insert succeeds, so a duplicate request gets no reply.
				boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
				Book b = genSubscribeBook(name, status, gid, category, author,
						chapterCount, nid, imgUrl, lastChapterName, lastTime);
				if (!isBookSubed) {
					boolean succeed = mBookDaoHelper.insertBook(b);

					if (succeed) {
						helper.loadJs("subscribeOk(\'" + gid + "\')");
					}
				}
			}
		});

		helper.setOnCancelSubscribe(new JSInterfaceHelper.onCancelSubscribe() {

			@Override
			public void doCancelSubscribe(int gid) {
				// Deletes only subscribed books. cancelSubscribeOk is sent without checking the
				// delete's outcome.
				boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
				if (isBookSubed) {
					mBookDaoHelper.deleteBook(gid);

					helper.loadJs("cancelSubscribeOk(\'" + gid + "\')");
				}
			}
		});

	}

	/**
	 * Puts lastSort into chapter_count, unlike genCoverBook.
	 */
	private Book genCategoryBook(int gid, int nid, String name, int lastSort) {
		Book book = new Book();

		book.gid = gid;
		book.name = name;
		book.chapter_count = lastSort;
		book.nid = nid;
		return book;
	}

	/**
	 * Carries only the ids and last_sort. BookHelper.goToCoverOrRead decides from this what to
	 * open.
	 */
	protected Book genCoverBook(int gid, int nid, int lastSort) {
		Book book = new Book();

		book.gid = gid;
		book.nid = nid;
		book.last_sort = lastSort;
		return book;
	}

	protected Book genSubscribeBook(String name, String status, int gid,
			String category, String author, int chapterCount, int nid,
			String imgUrl, String lastChapterName, long lastTime) {
		Book book = new Book();

		// status must be non-null, since equals is called on it. The fixed literal maps to 2 and
		// any other text maps to 1.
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

	private void initSearchView() {
		mClearButton = (Button) findViewById(R.id.btn_search_clear_find_book_web);
		// The clear button starts hidden and only appears once the field holds text.
		mClearButton.setVisibility(View.GONE);

		rl_search_find_book = (RelativeLayout) findViewById(R.id.rl_search_find_book_web);
		mSearchEditText = (EditText) findViewById(R.id.et_center_find_book_web);
		mSearchEditText.clearFocus();
		mSearchView = (FrameLayout) findViewById(R.id.fl_search_list_find_book_web);

		mSearchHelper = new SearchHelper(ActFindBooksWeb.this, mSearchView,
				mSearchEditText);
	}

	private void initListener() {
		btn_title_right.setOnClickListener(this);
		btn_title_left.setOnClickListener(this);

		initSearchListener();
	}

	private void initSearchListener() {
		rl_search_find_book.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		mSearchEditText.setOnFocusChangeListener(this);
		mSearchEditText.setOnClickListener(this);
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// The clear button is visible exactly when the field is non-empty. Hints refresh
				// only while in search mode.
				if (!text.equals("")) {
					mClearButton.setVisibility(View.VISIBLE);
				} else {
					mClearButton.setVisibility(View.GONE);
				}

				if (isSearch) {
					mSearchHelper.showHintList(text);
				}
			}
		});
	}

	// 控件点击
	public void onClick(View view) {
		int id = view.getId();

		handleSearchClick(id);
	}

	/**
	 * Outside search mode, both title buttons run goBackAction. In search mode, left leaves search
	 * and right searches.
	 */
	protected void handleSearchClick(int id) {
		switch (id) {
		case R.id.btn_left_find_book_web:
			if (isSearch) {
				mSearchEditText.clearFocus();
				hideSearchView();
			} else {
				goBackAction();
			}
			break;
		case R.id.btn_right_find_book_web:
			if (isSearch) {
				String word = mSearchEditText.getText().toString().trim();
				// Text made only of spaces counts as empty, so the field is refocused and a toast
				// is shown.
				if (word.equals("")) {
					mSearchEditText.requestFocus();
					showToastLong("请看看输入文字是否有误");
				} else {
					startSearch();
				}
			} else {
				goBackAction();
			}
			break;
		case R.id.rl_search_find_book_web:
		case R.id.et_center_find_book_web:
			// Requesting focus triggers onFocusChange, which opens the search view.
			mSearchEditText.requestFocus();
			break;
		case R.id.btn_search_clear_find_book_web:
			if (isSearch) {
				mSearchEditText.setText("");
				mClearButton.setVisibility(View.GONE);
			}
			break;

		}
	}

	/**
	 * Sends the untrimmed text, so "  abc " is passed with its spaces. The caller already rejected
	 * text that is blank after trimming.
	 */
	private void startSearch() {
		String keyword = mSearchEditText.getText().toString();
		if (keyword != null && !keyword.equals("")) {
			Intent intent = new Intent(this, ActSearchResult.class);
			intent.putExtra("word", keyword);
			startActivity(intent);
		}
	}

	private void hideSearchView() {
		if (isSearch) {
			// isSearch must be false before the setText below, so the text watcher hides the clear
			// button without refreshing hints.
			isSearch = false;
		}

		btn_title_right.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);

		// 搜索view
		mSearchView.setVisibility(View.GONE);
		rl_content_layout.setVisibility(View.VISIBLE);
		mSearchEditText.setText("");
	}

	private void showSearchView() {
		if (!isSearch) {
			isSearch = true;
		}

		// The hint list opens for the text already in the field, trimmed.
		String word = mSearchEditText.getText().toString().trim();
		btn_title_right.setBackgroundResource(R.drawable.btn_title_bar_search);

		// 搜索view
		rl_content_layout.setVisibility(View.GONE);
		mSearchView.setVisibility(View.VISIBLE);

		mSearchHelper.showHintList(word);
	}

	// 搜索框的获取焦点或者失去焦点时触发
	public void onFocusChange(View view, boolean hasFocus) {
		// Gaining focus shows the search view and raises the keyboard after a delay. Losing focus
		// only hides the keyboard and leaves the search view open.
		if (hasFocus) {
			showSearchView();

			dealSoftKeyboard(mSearchEditText);

			mSearchHelper.setShowHintEnabled();
		} else {
			hideInputMethod(mSearchEditText);
		}
	}

	// 隐藏软键盘
	public void hideInputMethod(View paramView) {
		if (paramView != null) {
			((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(paramView.getWindowToken(), 0);
		}
		// Also switches the window's soft input mode to always hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	// 延迟弹出软键盘
	public void dealSoftKeyboard(final View view) {
		// Runs 500 ms later on the handler's thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) ActFindBooksWeb.this
						.getSystemService("input_method");
				if (view != null) {
					imm.showSoftInput(view, 0);
				}
				if ((view != null)) {
					imm.isActive();
				}
			}
		}, 500L);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When the window regains focus during a search, the field is focused again.
		if (hasFocus && isSearch) {
			mSearchEditText.requestFocus();
		}
	}

	public void onBackPressed() {
		// Decides by the search view's visibility rather than by isSearch.
		if (mSearchView.getVisibility() == View.VISIBLE) {
			mSearchEditText.clearFocus();
			hideSearchView();
		} else {
			goBackAction();
		}
	}

	private void goBackAction() {
			
			// From the bookrack the activity simply closes. Otherwise the main content screen is
			// started before this one finishes.
			if(isbookranck)
				finish();
			else
			{
			   
			    Intent main =new Intent();
			    main.setClass(ActFindBooksWeb.this, ActFragmentContent.class);
			    this.startActivity(main);
			    
				finish();
			}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads search history on every resume, and clears stale text unless a search is in
		// progress.
		mSearchHelper.updateHistoryList();
		if (!isSearch) {
			mSearchEditText.setText("");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// hideSearchView always sets isSearch to false, so the clearFocus below always runs.
		hideSearchView();
		if (!isSearch) {
			mSearchEditText.clearFocus();
		}
	}

	@Override
	protected void onDestroy() {
		// Only the currently shown tab's web view is told to stop loading.
		if (viewPager != null) {

			int position = viewPager.getCurrentItem();

			if (subscribeViewArray != null) {
				VpContainerWeb subcribeview = subscribeViewArray.get(position);

				if (subcribeview != null) {
					subcribeview.getWebView().stopLoading();
				}
			}

		}

		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	private class WebPagerAdapter extends PagerAdapter {

		@Override
		public CharSequence getPageTitle(int position) {

			String title = "";
			if (contentTitles != null && contentTitles.size() > 0) {
				// The modulo keeps the index in range. The title is "" while no tabs are loaded.
				title = contentTitles.get(position % contentTitles.size()).titleLable;
			}

			AppLog.d(TAG, "PageTitle " + title);
			return title;
		}

		@Override
		public int getCount() {

			// contentTitles must be non-null here. It starts as an empty list and is replaced by
			// the fetched tabs.
			return contentTitles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Returns null when no container exists for the position. Otherwise the prebuilt
			// container is both the view added and the key, which is why isViewFromObject compares
			// identity.
			VpContainerWeb view = null;

			if (subscribeViewArray != null) {
				if (subscribeViewArray.get(position) != null) {
					view = subscribeViewArray.get(position);
					((ViewPager) container).addView(view);
				}
			}

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The view is only detached and stays in subscribeViewArray, so later re-adding it
			// keeps its loaded page.
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}

	}
}
