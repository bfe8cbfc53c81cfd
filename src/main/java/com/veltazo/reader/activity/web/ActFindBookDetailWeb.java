/*
 * Shows a web page in a WebView under a title bar that can switch into a search mode, and connects
 * calls from the page's script to native screens and to the bookshelf database. Creation reads the
 * shelf, exposes a JavaScript bridge, takes the URL and title from the launching intent and posts
 * the load. When a load finishes, the shelf is passed to the page as JSON. Subscribe and cancel
 * calls from the page write to the database and call back into the page. A single isSearch flag
 * decides how the right button, the back button, text changes and the lifecycle hooks behave.
 */
package com.veltazo.reader.activity.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.reader.activity.ActCatalogList96;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.ActPersonNearby;
import com.veltazo.reader.activity.ActSearchResult;
import com.veltazo.reader.activity.ActivityFrame;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.CustomChromeClient;
import com.veltazo.reader.util.CustomWebClient;
import com.veltazo.reader.util.JSInterfaceHelper;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.SearchHelper;
import com.pelretor.book.R;

import java.util.ArrayList;

/**
 * Web detail screen; several instances can be stacked, because the page's own link callback starts
 * this same class again with a new URL and title.
 */
public class ActFindBookDetailWeb extends ActivityFrame implements View.OnClickListener, View.OnFocusChangeListener{

	private Button btn_left_title,btn_right_title;
	private RelativeLayout center_title,search_title,rl_web_content;
	private TextView tv_center_left_title,tv_center_right_title;
	private EditText mSearchEditText;
	WebView wv_new_content_web;
	FrameLayout ff_content_detail;
	
	String TAG = "ActFindBookDetailWeb";
	boolean isSearch = false;
	private Button mClearButton;
	private FrameLayout mSearchView;
	private SearchHelper mSearchHelper;
	protected final int DATAERROR = 10;
	protected final int DATAOK=11;
	
	LoadingPage page ;
	
	JSInterfaceHelper helper;
	
	String title_name = "";
	String web_url = "";
	BookDaoHelper mBookDaoHelper;
	ArrayList<Book> booklist = new ArrayList<Book>();

	CustomWebClient cusClient;
	CustomChromeClient cusChrome;

	// 仅用于投递 Runnable，不处理任何消息
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_book_detail_web);
		// initView must run first: initData writes to the title views and the WebView that it
		// finds, and initListener attaches to them.
		initView();
		initData();
		initListener();
	}
	
	private void initView(){
        btn_left_title = (Button)findViewById(R.id.btn_left_book_detail_web);
        btn_right_title = (Button)findViewById(R.id.btn_right_book_detail_web);
        btn_right_title.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);
		center_title = (RelativeLayout)findViewById(R.id.rl_center_title_book_detail_web);
		tv_center_left_title = (TextView)findViewById(R.id.et_center_left_book_detail_web);
		tv_center_right_title = (TextView)findViewById(R.id.et_center_right_book_detail_web);
		center_title.setVisibility(View.VISIBLE);
		
		// Must run before LoadingPage is built below, because rl_web_content, which the page is
		// built on, is only assigned inside initSearch.
		initSearch();
		
		ff_content_detail = (FrameLayout)findViewById(R.id.ff_content_detail);
		wv_new_content_web = (WebView) findViewById(R.id.wv_new_content_web);
		cusClient = new CustomWebClient(this, wv_new_content_web);
		cusClient.setWebSettings();
		wv_new_content_web.setWebViewClient(cusClient);

		cusChrome= new CustomChromeClient();
		wv_new_content_web.setWebChromeClient(cusChrome);
		
        // The loading page shows an error state on load failure and hides on success; its reload
        // action calls loadWebUrl again.
        page = new LoadingPage(this, rl_web_content);

	}
	
	private void initSearch() {
        search_title = (RelativeLayout)findViewById(R.id.rl_search_title_book_detail_web);
		search_title.setVisibility(View.GONE);
		mClearButton = (Button)findViewById(R.id.btn_search_clear_find_book_detail_web);
		mClearButton.setVisibility(View.GONE);
		rl_web_content = (RelativeLayout)findViewById(R.id.rl_web_content);
		mSearchEditText = (EditText)findViewById(R.id.et_center_find_book_detail_web);
		mSearchEditText.clearFocus();
		mSearchView = (FrameLayout)findViewById(R.id.fl_search_list_web);
		mSearchView.setVisibility(View.GONE);
	
		// The search helper owns the hint and history list inside mSearchView and reads its
		// keywords from mSearchEditText.
		mSearchHelper = new SearchHelper(ActFindBookDetailWeb.this, mSearchView, mSearchEditText);
	}
	
	private void initData(){
		//数据库获取书架所有数据
		mBookDaoHelper = BookDaoHelper.getInstance(this);
		if(mBookDaoHelper != null){
			// booklist is read only here, so the JSON given to the page shows the shelf as it was
			// when the screen was created. If the DAO is null, it stays an empty list.
			booklist = mBookDaoHelper.getBooksList();
		}
		
		helper = new JSInterfaceHelper(this, wv_new_content_web);
		// Page script reaches every handler registered in activityCallBack through the object
		// named "J_search".
		wv_new_content_web.addJavascriptInterface(helper, "J_search");

		activityCallBack(ActFindBookDetailWeb.this, helper);
		
		if(getIntent() != null && getIntent().getExtras() != null){
			Bundle bundle = getIntent().getExtras();
			// A missing extra keeps the empty-string default, so an intent with no web_url only
			// logs an error and loads nothing.
			if(bundle.getString("title_name") != null){
				title_name = bundle.getString("title_name");
			}
			if(bundle.getString("web_url") != null){
				web_url = bundle.getString("web_url");
			}
		}
		
		
		tv_center_left_title.setText(title_name);
		tv_center_right_title.setText("");
		
		loadWebUrl();

	}

	protected void loadWebUrl()
	{
		// TextUtils.isEmpty already covers null, so loading needs a URL of at least one character.
		if(web_url != null && !TextUtils.isEmpty(web_url)){
			startLoadingAction(wv_new_content_web, web_url);
			// The load is only posted, so this runs first and every client callback is in place
			// before loadUrl starts on the next loop pass.
			webViewCallback();
		}else{
			AppLog.e(TAG,"web url is null");
		}
		
	}
	
	protected void startLoadingAction(final WebView web,final String webUrl ) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				AppLog.d(TAG, "startLoadingAction"+webUrl );
				// The custom client's state is cleared before each load, including reloads from
				// the error page.
				cusClient.doClear();
				web.loadUrl(webUrl);
				
			}
		});
	}
	protected void webViewCallback() {
		cusClient.setStartedAction(new CustomWebClient.onStartedCallback() {
			
			@Override
			public void onLoadStarted(String url) {
				AppLog.d(TAG, "onLoadAction");
			}
		});

		cusClient.setErrorAction(new CustomWebClient.onErrorCallback() {
			
			@Override
			public void onErrorReceived() {
				AppLog.d(TAG, "onErrorAction");
				page.onErrorVisable();
			}
		});
		page.setReloadAction( new LoadingPage.reloadCallback() {

			@Override
			public void doReload() {
				AppLog.d(TAG, "doReload");
				loadWebUrl();
			}
		});
		cusClient.setFinishedAction(new CustomWebClient.onFinishedCallback() {
			
			@Override
			public void onLoadFinished() {
				AppLog.d(TAG, "onLoadSuccess");
				// On each finished load, the shelf list is serialised and run as script that
				// defines a global userData variable in the page. Only then is the loading page
				// hidden.
				String json =helper.getJsonData(booklist);
				wv_new_content_web.loadUrl("javascript:var userData=" + json + ";");
				page.onSuccessGone();
			}
		});
		
		cusChrome.setLoadSuccess(new CustomChromeClient.onLoadSuccess() {
			
			@Override
			public void onSuccessAction() {
			}
		});
	}

	/**
	 * Registers one native handler for each kind of page request. context is this activity, and
	 * the handlers start activities, change the shelf database or call back into the page's
	 * script.
	 */
	public void activityCallBack(final Context context, JSInterfaceHelper helper){
		
		helper.setOnEnterAppClick( new JSInterfaceHelper.onEnterAppClick() {
			@Override
			public void doEnterApp(String s) {
				try {
					Intent app = new Intent(); 
					app.setClass(context, ActPersonNearby.class);
					startActivity(app);
				} catch (Exception e) {
					AppLog.e(TAG, "enterApp failed");
					e.printStackTrace();
				}
			}
		});
		helper.setOnSearchClick( new JSInterfaceHelper.onSearchClick() {
			
			@Override
			public void doSearch(String categoryType, int searchType, String name) {
				AppLog.d(TAG, "doSearch type  "+searchType+ "name " + name);
				// pageName stays empty, so ActSearchResult always gets an empty "page" extra from
				// web searches.
				String pageName = "";
				AppLog.d(TAG, "pageName " + pageName);
				try {
	        		Intent search = new Intent();
	        		search.setClass(context, ActSearchResult.class);
	        		search.putExtra("page", pageName);
	        		search.putExtra("categoryType", categoryType);
	        		search.putExtra("type",searchType);
	        		search.putExtra("word",name);
	        		search.putExtra("isWebSearch", true);
	        		startActivity(search);
	        		AppLog.i(TAG, "enterSearch success");
				} catch (Exception e) {
					AppLog.e(TAG, "Search failed");
					e.printStackTrace();
				}
				
			}
		});
		helper.setOnAnotherWebClick( new JSInterfaceHelper.onAnotherWebClick() {
			
			@Override
			public void doAnotherWeb(String url, String title_name) {
				try {
					Intent web  = new Intent();
					// The extras use the same keys that initData reads, so the new instance loads
					// url under title_name.
					web.setAction("com.easou.book.openwebview");
					web.setClass(context, ActFindBookDetailWeb.class);
					Bundle bundle = new Bundle();
					bundle.putString("web_url", url);
					bundle.putString("title_name", title_name);
					web.putExtras(bundle);
					startActivity(web);
					AppLog.i(TAG, "enterAnotherWeb success");
				} catch (Exception e) {
					AppLog.e(TAG, "enterAnotherWeb failed");
					e.printStackTrace();
				}
			}
		});
		helper.setOnOpenAd( new JSInterfaceHelper.onOpenAd() {
			
			@Override
			public void doOpenAd(String url) {
				AppLog.d(TAG, "doOpenAd url " + url);
				try {
					Intent i = new Intent();
					// Any URL is handed to the system as an ACTION_VIEW intent. Only
					// ActivityNotFoundException is caught; other failures from parsing or starting
					// are not.
					i.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					i.setData(content_url);
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					AppLog.e(TAG, "doOpenAd error " + e);
				}				
			}
		});
	
		helper.setOnEnterCover( new JSInterfaceHelper.onEnterCover() {
			
			@Override
			public void doCover(int gid, int nid, int lastSort) {
				Book book = mBookDaoHelper.getBook(gid);
				Book b = genCoverBook(gid,nid,lastSort);
				// A shelf copy wins only when it exists and its sequence is not -1. Example: gid
				// 42 stored with sequence 3 opens the stored book; if stored with -1 or not
				// stored, a bare book holding only gid, nid and last_sort is used.
				if(book !=null && book.sequence != -1){
					BookHelper.goToCoverOrRead(context, book);
				}else{
					BookHelper.goToCoverOrRead(context, b);
				}
				
			}
		});
		
		helper.setOnEnterRead( new JSInterfaceHelper.onEnterRead() {
			
			@Override
			public void doRead(int gid, int nid, int lastSort) {
				Book book = mBookDaoHelper.getBook(gid);
				Book b = genCoverBook(gid,nid,lastSort);
				if(book !=null && book.sequence != -1){
					BookHelper.goToCoverOrRead(context, book);
				}else{
					BookHelper.goToCoverOrRead(context, b);
				}
			}
		});
				
		helper.setOnEnterCategory( new JSInterfaceHelper.onEnterCategory() {
			
			@Override
			public void doCategory(int gid, int nid, String name, int lastSort) {
				try {
					Intent intent = new Intent(context, ActCatalogList96.class);
					Bundle bundle = new Bundle();
					// The generated book carries lastSort as its chapter_count. Reading position 0
					// and the fromCover flag go to the catalog screen next to the book.
					bundle.putSerializable("cover", genCategoryBook(gid, nid, name, lastSort));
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
				boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
				Book b = genSubscribeBook(name,status,gid,category,author,chapterCount,nid,imgUrl,lastChapterName,lastTime);
				// A book already on the shelf is skipped, and the page gets no callback.
				// subscribeOk is called with the gid as a quoted string only after a successful
				// insert.
				if(!isBookSubed){	
					boolean succeed = mBookDaoHelper.insertBook(b);
					if (succeed) {
						wv_new_content_web.loadUrl("javascript:subscribeOk('"
								+gid+"')");
					}
				}
			}
		});
		
		
		helper.setOnCancelSubscribe(new JSInterfaceHelper.onCancelSubscribe() {
			
			@Override
			public void doCancelSubscribe(int gid) {
				boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
				if(isBookSubed){
					// The page is told cancelSubscribeOk whenever the book was subscribed;
					// deleteBook's outcome is not checked.
					mBookDaoHelper.deleteBook(gid);
					wv_new_content_web.loadUrl("javascript:cancelSubscribeOk('"
							+gid+"')");
				}
			}
		});
	}
	
	/**
	 * Unlike genCoverBook, this sets name and stores lastSort in chapter_count rather than
	 * last_sort.
	 */
	private Book genCategoryBook(int gid,int nid,String name,int lastSort){
		Book book = new Book();
		book.gid = gid;
		book.name = name;
		book.chapter_count = lastSort;
		book.nid = nid;
		return book;
	}
	
	protected Book genCoverBook(int gid,int nid,int lastSort){
		Book book = new Book();
		book.gid = gid;
		book.nid = nid;
		book.last_sort = lastSort;
		return book;
		
	}
	
	protected Book genSubscribeBook(String name, String status, int gid,
			String category, String author, int chapterCount, int nid,
			String imgUrl, String lastChapterName, long lastTime){
		Book book = new Book();
		// Status 2 is used only when the text exactly equals this label; any other text gives 1.
		if(status.equals("完本")){
			book.status = 2;
		}else{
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
	
	private void initListener() {
		btn_left_title.setOnClickListener(this);
		btn_right_title.setOnClickListener(this);
		initSearchListener();
		
	}
	
    private void initSearchListener() {
    	center_title.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		mSearchEditText.setOnFocusChangeListener(this);
		search_title.setOnClickListener(this);
		mSearchEditText.setOnClickListener(this);
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// The clear button is visible exactly while the field holds text. Hints refresh on
				// typing only in search mode.
				if(!text.equals("")){
					mClearButton.setVisibility(View.VISIBLE);
				}else{
					mClearButton.setVisibility(View.GONE);
				}
				if(isSearch){
					mSearchHelper.showHintList(text);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_left_book_detail_web:
			//返回键
			goBackAction();
			break;
		case R.id.btn_right_book_detail_web:
			//搜索键 / 书架键
			if (isSearch) {
				showSearchTitle();
				if (mSearchEditText.getText().toString().trim().equals("")) {
					mSearchEditText.requestFocus();
					showToastLong("请看看输入文字是否有误");
				}else {
					startSearch();
				}
			}else {
				// Outside search mode the same button opens the main fragment screen and closes
				// this one.
				Intent main = new Intent();
				main.setClass(ActFindBookDetailWeb.this,
						ActFragmentContent.class);
				startActivity(main);
				finish();
			}
			break;

		case R.id.rl_center_title_book_detail_web://点击标题进入搜索
			mSearchEditText.requestFocus();
			// Focus is requested before showSearchView sets isSearch.
			showSearchView();
			break;
		case R.id.btn_search_clear_find_book_detail_web://编辑框中的清除键
			// Clearing only works in search mode; emptying the text also hides the button through
			// the text watcher.
			if (isSearch) {
				mSearchEditText.setText("");
				mClearButton.setVisibility(View.GONE);
			}
			break;
		case R.id.rl_search_title_book_detail_web://点击搜索条
		case R.id.et_center_find_book_detail_web://编辑框
			mSearchEditText.requestFocus();
			showSearchList();
			break;
		default:
			break;
		}
	}
	
    private void startSearch() {
		String keyword = mSearchEditText.getText().toString();
		if (keyword != null && !keyword.equals("")) {
			Intent intent = new Intent(this, ActSearchResult.class);
			intent.putExtra("word", keyword);
			startActivity(intent);
		}
	}
    
    public void showSearchView() {
		// The flag is set first so that the text watcher, the right button and back handling all
		// switch to search behaviour.
		isSearch = true;
		showSearchTitle();
		showSearchList();
	}
    public void showSearchTitle() {
		center_title.setVisibility(View.GONE);
		search_title.setVisibility(View.VISIBLE);
		// The right button's icon changes to search; hideSearchView changes it back to the shelf
		// icon.
		btn_right_title.setBackgroundResource(R.drawable.btn_title_bar_search);
	}
	public void showSearchList() {
		String keyword = mSearchEditText.getText().toString();
		rl_web_content.setVisibility(View.GONE);
		mSearchView.setVisibility(View.VISIBLE);
		mSearchHelper.showHintList(keyword);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		mSearchHelper.updateHistoryList();
		if (!isSearch) {
			// When the screen comes back outside search mode, leftover text is dropped after the
			// history list is refreshed.
			mSearchEditText.setText("");
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Gaining focus hides the web page and shows hints; losing focus only hides the
			// keyboard.
			wv_new_content_web.setVisibility(View.GONE);
			mSearchHelper.setShowHintEnabled();
			mSearchHelper.showHintList();
			dealSoftKeyboard(mSearchEditText);
		}else {
			hideInputMethod(mSearchEditText);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		hideSearchView();
		// hideSearchView has just cleared isSearch, so this check always passes and the field
		// always loses focus on stop.
		if(!isSearch){
			mSearchEditText.clearFocus();
		}
	}

	public void hideInputMethod(View view) {
		if (view!=null) {
			InputMethodManager method = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			method.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Besides closing the keyboard for this view, the window is also set to keep the soft
		// input hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	public void dealSoftKeyboard(final View view) {
    	// Posted so the keyboard is toggled after the focus change in progress has finished;
    	// nothing happens unless the input manager reports itself active.
    	handler.post(new Runnable() {
    		@Override
    		public void run() {
    			InputMethodManager imm = (InputMethodManager) getSystemService(
    					Context.INPUT_METHOD_SERVICE);
    			if (view!=null&&imm.isActive()) {
        			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    			}
    		}
    	});
	}
	 @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
	        // When the window regains focus in search mode, the search field takes focus back.
	        if (isSearch) {
				mSearchEditText.requestFocus();
			}
        }
    }
    
    @Override
    public void onBackPressed() {
    	goBackAction();
    }
    
    private void goBackAction() {
    	// In search mode, back only leaves search; a second back then finishes the activity.
    	if (isSearch) {
    		mSearchEditText.clearFocus();
    		hideSearchView();
		}else {
			finish();
		}
    }
    public void hideSearchView(){
    	if (isSearch) {//如果是搜索状态，退出搜索
			// The flag is cleared before setText(""), so the text watcher that this triggers hides
			// the clear button without showing hints again.
			isSearch = false;
		}
		mSearchView.setVisibility(View.GONE);
		search_title.setVisibility(View.GONE);
		mSearchEditText.setText("");
		btn_right_title.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);
		rl_web_content.setVisibility(View.VISIBLE);
		// Both the content container and the WebView are shown again, because the focus handler
		// hides the WebView on its own.
		wv_new_content_web.setVisibility(View.VISIBLE);
		center_title.setVisibility(View.VISIBLE);
		mSearchHelper.hideHintList();
    }
}
