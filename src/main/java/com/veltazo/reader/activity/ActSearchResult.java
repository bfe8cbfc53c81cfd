/*
 * Shows paged book search results for a keyword taken from the launching Intent, and lets the user
 * search again, switch sort tabs, follow a suggested correction and add or remove books from the
 * shelf. Every new search goes through loadSearch, which resets the list and paging state, moves
 * mSearchId on and calls downLoadResultData. The fetch runs off the main thread and posts to
 * handler, which drops replies from older searches and passes the rest to onSearchResult.
 * Scrolling to the bottom asks for the next page the same way. showSearchViews and hideSearchView
 * swap the title bar and the search bar, and isSearch records which one is showing, which decides
 * what the right button does.
 */
package com.veltazo.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.adapter.AdapterBase;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.SearchResultItem;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.SearchHelper;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Acts as its own click, scroll, focus and history-pick listener, so all of those events arrive in
 * the methods below and are told apart by view id or by the view passed in.
 */
public class ActSearchResult extends ActivityFrame implements
		View.OnClickListener, AbsListView.OnScrollListener,
		View.OnFocusChangeListener, SearchHelper.OnHistoryClickListener {

	private boolean flag;

	/**
	 * Sort tab sent with each request and compared with the sort type echoed back in each result;
	 * the three tab buttons set it to 0, 1 or 5, and it starts at 0.
	 */
	private int mSortType;

	private RelativeLayout rl_title_layout; // 标题层
	private TextView mTitleTextView; // 标题
	private TextView mCountTextView; // 书籍数量
	private Button mBackButton; // 返回按钮
	private Button mRightButton; // 搜索按钮
	private Button mClearButton; // 清除按钮

	private Button mHotButton; // 最热
	private Button mUpdateButton; // 最新
	private Button mFinishButton; // 完结

	private RelativeLayout rl_search_layout; // 搜索层
	private EditText mSearchEditText; // 搜索输入框

	private LinearLayout mSearchResultLayout; // 搜索结果层
	private ListView mResultListView; // 搜索结果列表
	private FrameLayout rl_refreshList;



	/**
	 * 1-based number of the last page requested: loadSearch resets it to 1, the scroll listener
	 * raises it before a next-page fetch, and the error paths lower it again when that fetch
	 * fails.
	 */
	private int mPageIndex = 1;

	private int mPageSize = 20;

	/**
	 * Set when a next-page fetch starts and cleared by both the error path and the result path, so
	 * the scroll listener asks for at most one page at a time.
	 */
	private boolean mIsLoading; // 是否正在加载

	/**
	 * Computed from the total in each result; once it is true, scrolling no longer fetches.
	 */
	private boolean mIsLastPage; // 是否是最后一页

	/**
	 * Set by loadSearch so that only the first page of a search updates the count text and scrolls
	 * to the top.
	 */
	private boolean mIsNewSearch; // 是否是新搜索

	/**
	 * Incremented by every loadSearch; each fetch keeps the value it started with, so pages from
	 * an older search are dropped in handler.
	 */
	private int mSearchId; // 当前搜索编号

	/**
	 * The adapter shares this same list object, so it is cleared and filled in place rather than
	 * replaced.
	 */
	private ArrayList<SearchResultItem> mSearchItems; // 搜索结果
	private SearchResultAdapter mResultAdapter;

	private FrameLayout mHintLayout; // 搜索提示列表
	private SearchHelper mSearchHelper;

	private LinearLayout mCorrectionLayout; // 搜索纠正
	private TextView mCorrectionTextView; // 搜索纠正文字
	/**
	 * Set when a result carries a correction, cleared on errors and once the correction has been
	 * searched.
	 */
	private String mCorrectionWord;

	private BookDaoHelper mBookDaoHelper;

	private int mSelectedItemIndex;

	private LinearLayout mFooterView;
	private ProgressBar footerPb;
	private TextView footerText;
	/**
	 * Read from the Intent; it decides which keys analysisDataSub puts in its map.
	 */
	boolean isWebSearch = false;
	private String mSearchPage="";
	/**
	 * initData overwrites these defaults with the Intent extras, which are null when the extra is
	 * absent.
	 */
	private String mSearchWord="";
	private int mSearchType = 0;
	String categoryType = "";
	
	private View mBottomLineView;
	private LinearLayout mRecomLayout;

	/**
	 * Order matters: the views must exist before listeners and the adapter are attached, and
	 * initData must read the search word from the Intent before loadSearch sends the first
	 * request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		initView();
		initListener();
		initData();
		loadSearch(); 

	}

	private void initData() {

		mBookDaoHelper = BookDaoHelper.getInstance(this);

		mSearchItems = new ArrayList<SearchResultItem>();
		mResultAdapter = new SearchResultAdapter(this, mSearchItems);
		mResultListView.setAdapter(mResultAdapter);
		Intent intent = getIntent();

		// Missing extras give null for the strings, 0 for the type and false for isWebSearch.
		mSearchWord = intent.getStringExtra("word");
		mSearchType = intent.getIntExtra("type", 0);
		categoryType = intent.getStringExtra("categoryType");
		mSearchPage = intent.getStringExtra("page");
		isWebSearch = intent.getBooleanExtra("isWebSearch", false);
		mSearchHelper.setSearchWord(mSearchWord);

	}
	
	

	/**
	 * Starts in the result state: title bar shown, search bar and clear button hidden.
	 */
	private void initView() {
		rl_title_layout = (RelativeLayout) findViewById(R.id.activity_searchresult_title_layout);
		rl_title_layout.setVisibility(View.VISIBLE);
		mTitleTextView = (TextView) findViewById(R.id.activity_searchresult_title_text);
		mCountTextView = (TextView) findViewById(R.id.activity_searchresult_count_text);
		mBackButton = (Button) findViewById(R.id.activity_searchresult_back_button);
		mRightButton = (Button) findViewById(R.id.activity_searchresult_search_button);
		mRightButton.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);
		mClearButton = (Button) findViewById(R.id.activity_searchresult_search_clearbutton);
		mClearButton.setVisibility(View.GONE);

		mHotButton = (Button) findViewById(R.id.activity_searchresult_hot_text);
		mUpdateButton = (Button) findViewById(R.id.activity_searchresult_update_text);
		rl_search_layout = (RelativeLayout) findViewById(R.id.activity_searchresult_search_layout);
		rl_search_layout.setVisibility(View.GONE);
		mSearchEditText = (EditText) findViewById(R.id.activity_searchresult_search_edittext);
		rl_refreshList = (FrameLayout)findViewById(R.id.rl_refresh_list);


		mFinishButton = (Button) findViewById(R.id.activity_searchresult_finish_text);
		mSearchResultLayout = (LinearLayout) findViewById(R.id.activity_searchresult_result_layout);
		mResultListView = (ListView) findViewById(R.id.activity_searchresult_mainlist);

		// The footer is inflated before it is added. It stays attached until the last page or an
		// error removes it, and loadSearch adds it back.
		initFooterView();
		mResultListView.addFooterView(mFooterView);
		mHintLayout = (FrameLayout) findViewById(R.id.activity_searchresult_hint_layout);
		mCorrectionLayout = (LinearLayout) findViewById(R.id.activity_searchresult_correction_layout);
		mCorrectionTextView = (TextView) findViewById(R.id.activity_searchresult_correction_text);
		// The helper drives the hint list inside mHintLayout from the text of mSearchEditText, and
		// reports picked history words back through OnHistoryClick.
		mSearchHelper = new SearchHelper(this, mHintLayout, mSearchEditText, true);
        mSearchHelper.setOnHistoryClickListener(this);
	}

	private void initFooterView() {
		mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.listview_loading_footer, null);
		footerText = (TextView) mFooterView
				.findViewById(R.id.pulldown_footer_text);
		footerPb = (ProgressBar) mFooterView
				.findViewById(R.id.pulldown_footer_loading);

	}

	private void initListener() {

		mResultListView.setOnItemClickListener(mOnSearchItemClickListener);
		mResultListView.setOnScrollListener(this);

		mTitleTextView.setOnClickListener(this);
		mCountTextView.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);

		mHotButton.setOnClickListener(this);
		mUpdateButton.setOnClickListener(this);
		mFinishButton.setOnClickListener(this);

		rl_title_layout.setOnClickListener(this);
		rl_search_layout.setOnClickListener(this);
		mSearchEditText.setOnClickListener(this);
		mSearchEditText.setOnFocusChangeListener(this);

		mCorrectionTextView.setOnClickListener(this);
		
		// Picking a tag runs a plain keyword search (type 0) for that tag, keeping the current
		// sort tab.
		mSearchHelper.onTagClickListener = new SearchHelper.OnTagClickListener() {
			
			@Override
			public void OnTagClick(String tag) {
				mSearchWord = tag;
				mSearchType = 0;
				loadSearch();
			}
		};
		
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
				// Nothing in this file hides the clear button again, so emptying the text leaves
				// it showing.
				if (!TextUtils.isEmpty(text)) {

					mClearButton.setVisibility(View.VISIBLE);
				}
				
				// Hints are refreshed on every edit, including when the text becomes empty.
				mSearchHelper.showHintList(text);
				mSearchHelper.notifyListChanged();
			}
		});

	}

	// 搜索数据
	private void loadSearch() {

		// Resets everything tied to the previous search before fetching page 1. The list is
		// emptied in place and redrawn, the paging and new-search flags are reset, and mSearchId
		// moves on so that any fetch still running for the old search is ignored when it posts
		// back.
		mCountTextView.setText("");
		hideSearchView();

		if (mSearchItems != null && mSearchItems.size() > 0) {
			mSearchItems.clear();
		}
		if (mResultAdapter != null)
			mResultAdapter.notifyDataSetChanged();
		mIsNewSearch = true;
		mSelectedItemIndex = 0;
		mPageIndex = 1;
		mSearchId++;
		// An earlier last page or error may have removed the footer, so it is added back when the
		// list has none.
		if (mFooterView != null && mResultListView.getFooterViewsCount() == 0)
			mResultListView.addFooterView(mFooterView);

		mTitleTextView.setText(mSearchWord);

        // The word is recorded in the search history and the hint list is closed before the
        // request goes out.
        mSearchHelper.addSearchWord(mSearchWord);

        mSearchHelper.hideHintList();
		downLoadResultData(1);

	}
	
	
	
	
	/**
	 * 下载搜索结果数据
	 */
	public void downLoadResultData(int pageIndex) {
		// The search id is captured now rather than read when the reply arrives, so handler can
		// tell whether the reply still belongs to the current search.
		final int searchId = mSearchId;
		// Page 1 runs inside a LoadingPage over the list container, whose error action posts
		// DATAERROR; later pages run on a plain thread, where any exception posts DATAERROR. Both
		// paths post DATAOK with the captured id in arg1 and the SearchResult in obj.
		if (pageIndex == 1) {
			LoadingPage loadingResut = new LoadingPage(ActSearchResult.this,
					rl_refreshList);
			loadingResut.setErrorAction(new Runnable() {

				@Override
				public void run() {
					handler.obtainMessage(DATAERROR).sendToTarget();
				}
			});
			loadingResut.loading(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The request takes word, type, page, size and sort from the fields as they
					// are when this task runs.
					SearchResult result = DataService.getSearchResult("eef_", mSearchWord,
							mSearchType, mPageIndex, mPageSize, mSortType);
					handler.obtainMessage(DATAOK, searchId, 0, result).sendToTarget();
					return null;
				}
			});
		} else {
			new Thread(new Runnable() {
				public void run() {
					try {
							SearchResult result = DataService.getSearchResult("eef_", mSearchWord,
									mSearchType, mPageIndex, mPageSize, mSortType);
							handler.obtainMessage(DATAOK, searchId, 0, result).sendToTarget();
					} catch (Exception e) {
						handler.obtainMessage(DATAERROR).sendToTarget();
					}

				}
			}).start();

		}
	}

	/**
	 * Message codes for handler; DATANOSULT is accepted but does nothing.
	 */
	protected final int DATAERROR = 10;
	protected final int DATAOK = 11;
	protected final int DATANOSULT = 12;

	/**
	 * Built during construction on the thread that creates the activity, so replies from the
	 * background fetches update views on that thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DATAOK:
				// A reply from an earlier search carries an older id in arg1 and is dropped here,
				// so it never mixes into the new list.
				if (msg.arg1 != mSearchId)
					break;
				SearchResult result = (SearchResult) msg.obj;
				mSearchHelper.hideHintList();
				onSearchResult(result);
				break;
			case DATANOSULT:
				break;
			// Errors carry no search id, so they apply to whatever search is current. The loading
			// flag is cleared, a failed next page is undone so scrolling can ask for it again, and
			// the footer and correction bar are removed.
			case DATAERROR: {
				mIsLoading = false;
				// For example, after a failed fetch of page 3, mPageIndex goes back to 2, so the
				// next scroll to the bottom asks for page 3 again.
				if (mPageIndex > 1) {
					mPageIndex--;
				}
				hideFooterView();
				if (mFooterView != null)
					mResultListView.removeFooterView(mFooterView);
				mCorrectionWord = null;
				mCorrectionLayout.setVisibility(View.GONE);
				if (NetworkUtils.getAPNType(ActSearchResult.this) != -1) {

					HashMap<String, String> data2 = new HashMap<String, String>();
					data2.put("activity", "ActSearchResult");

				}
				break;
			}
			}
			return false;
		}
	});

	/**
	 * Applies one page of results. A null result or item list is handled like an error. Otherwise
	 * the correction bar is updated, and the items are appended only when the result's sort type
	 * matches mSortType.
	 */
	private void onSearchResult(SearchResult result) {
		mIsLoading = false;
		if (result == null || result.items == null) {
			hideSearchView();
			// 搜索错误，清除相关的UI变量

			hideFooterView();
			if (mFooterView != null)
				mResultListView.removeFooterView(mFooterView);
			mCorrectionWord = null;
			mCorrectionLayout.setVisibility(View.GONE);

			if (mPageIndex == 1) {
				HashMap<String, String> data2 = new HashMap<String, String>();
				data2.put("searchword", mSearchWord);
				data2.put("tab", String.valueOf(getSortString()));
			}

			// A failed next page is given back so it can be requested again; page 1 stays at 1.
			if (mPageIndex > 1) {
				mPageIndex--;
			}
			return;
		}

		hideFooterView();

		// A blank correction, or the literal text "null", hides the bar. Anything else is shown
		// underlined and kept in mCorrectionWord for the correction click.
		if (TextUtils.isEmpty(result.correction) || result.correction.equals("null")
				|| result.correction.equals(null)) {
			mCorrectionLayout.setVisibility(View.GONE);

		} else {
			mCorrectionLayout.setVisibility(View.VISIBLE);
			mCorrectionWord = result.correction;
			String text = "<u>" + mCorrectionWord + "</u>";
			mCorrectionTextView.setText(Html.fromHtml(text));
		}

		if (result.sortType == mSortType) {
			// 将结果添加到ResultListView
			mResultListView.setVisibility(View.VISIBLE);
			ArrayList<SearchResultItem> items = result.items;
			for (SearchResultItem item : items) {
				mSearchItems.add(item);
			}

			mResultAdapter.notifyDataSetChanged();

			// With 20 per page and a total of 35, page 1 gives 20 >= 35, which is false, so more
			// can load; page 2 gives 40 >= 35, which is true, and the footer is removed. A total
			// of exactly 20 ends on page 1.
			mIsLastPage = mPageIndex * mPageSize >= result.total;

			if (mIsLastPage && mFooterView != null) {
				mResultListView.removeFooterView(mFooterView);
			}

			// Only the first page of a search sets the book count and jumps to the top; later
			// pages just append.
			if (mIsNewSearch) {
				mIsNewSearch = false;
				mCountTextView.setText(String.format("%s本", result.total));
				hideSearchView();
				mResultListView.setSelection(0);

				// 激活列表视图，作用是取消输入焦点，并收起键盘
				mResultListView.requestFocus();

			}
		}
	}
	
	
	
	/**
	 * Maps the sort tab to its label; any value other than 0, 1 or 5 gives an empty string.
	 */
	public String getSortString(){
		String sortType = "";
		switch (mSortType) {
		case 0:
			sortType = "按热度";
			break;
		case 1:
			sortType = "按更新";
			break;
		case 5:
			sortType = "只看完结";
			break;
		default:
			break;
		}
		return sortType;
	}

	/**
	 * Returns to the result state and clears isSearch, so the right button opens the shelf again.
	 * The keyboard is hidden 100 ms later through handler rather than at once.
	 */
	private void hideSearchView() {
		isSearch = false;
		mSearchEditText.clearFocus();
		if (rl_search_layout.getVisibility() != View.GONE) {
			rl_search_layout.setVisibility(View.GONE);
		}
		if (rl_title_layout.getVisibility() != View.VISIBLE) {
			rl_title_layout.setVisibility(View.VISIBLE);
		}
		if (mSearchResultLayout.getVisibility() != View.VISIBLE) {
			mSearchResultLayout.setVisibility(View.VISIBLE);
		}

		mRightButton.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hideInputMethod(mSearchEditText);
			}
		}, 100);

	}

	/**
	 * The reverse of hideSearchView: shows the search bar, hides the title and results, sets
	 * isSearch so the right button runs a search, and forces the keyboard up for the edit text.
	 */
	private void showSearchViews() {
		isSearch = true;
		if (rl_title_layout.getVisibility() != View.GONE) {
			rl_title_layout.setVisibility(View.GONE);
		}
		if (rl_search_layout.getVisibility() != View.VISIBLE) {
			rl_search_layout.setVisibility(View.VISIBLE);
		}
		mSearchEditText.requestFocus();
		if (mSearchResultLayout.getVisibility() != View.GONE) {
			mSearchResultLayout.setVisibility(View.GONE);
		}

		mRightButton
				.setBackgroundResource(R.drawable.btn_title_bar_search);

		// 设置mSearchEditText获取焦点
		dealSoftKeyboard(mSearchEditText, true);

	}

	/**
	 * Only a true flag does anything: it focuses the view and asks for the keyboard with
	 * SHOW_FORCED. False does nothing.
	 */
	public void dealSoftKeyboard(EditText view, boolean flag) {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (flag) {
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * Hides the keyboard for the view's window when a view is given, and in every case sets the
	 * window's soft input mode to always hidden.
	 */
	public void hideInputMethod(View paramView) {
		if (paramView != null) {
			InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			localInputMethodManager.hideSoftInputFromWindow(
					paramView.getWindowToken(), 0);
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}




	/**
	 * Asks for the next page when the last row is visible (the footer counts as a row while
	 * attached), the footer is not already showing, no fetch is running and the last page has not
	 * been reached.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// 已经滚动到底部
		if (view.getLastVisiblePosition() == view.getCount() - 1
				&& mFooterView.getVisibility() != View.VISIBLE
				&& !mIsLoading
				&& !mIsLastPage) {

			// 显示加载动画
			showFooterView();

			// 加载更多数据
			mIsLoading = true;
			// The page number is advanced before the fetch, and the error paths lower it again if
			// the fetch fails.
			mPageIndex++;
			downLoadResultData(mPageIndex);

		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

	}
	
	private void analysisDataSub(SearchResultItem item) {
		HashMap<String, String> data = new HashMap<String, String>();
		if (!isWebSearch) {

			data.put("searchword", mSearchWord);

		} else {

			data.put("page", mSearchPage);
			data.put("type", categoryType);
			data.put("searchword", mSearchWord);

		}

		String sortType = getSortString();
		data.put("tab", sortType);
	
		data.put("item", item.name);
		data.put("GID", String.valueOf(item.gid));
		data.put("NID", String.valueOf(item.nid));

	}
	
	private void analysisDataUnSub(SearchResultItem item) {

		if (isWebSearch) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("type", mSearchWord);
			data.put("item", item.name);
			data.put("GID", String.valueOf(item.gid));
			data.put("NID", String.valueOf(item.nid));

		}

	}
	
	
	
	// 构建Book对象
	private Book setBookObject(SearchResultItem bookItem) {

		// Builds a shelf Book from a search item. A status equal to "完本" maps to 2 and any other
		// status to 1, and the remaining fields are copied across.
		Book book = new Book();
		// The item's status must not be null, since equals is called on it.
		if (bookItem.status.equals("完本")) {
			book.status = 2;
		} else {
			book.status = 1;
		}
		book.author = bookItem.author;
		book.gid = bookItem.gid;
		book.nid = bookItem.nid;
		book.name = bookItem.name;
		book.category = bookItem.category;
		book.chapter_count = bookItem.chapterCount;
		book.last_chapter_name = bookItem.lastChapterName;
		book.last_updatetime_native = bookItem.lastTime;
		book.img_url = bookItem.imgUrl;
		return book;
	}

	// Adapter
	class SearchResultAdapter extends AdapterBase {

		private Context mContext;
		private List<SearchResultItem> mDataList;
		private LayoutInflater mLayoutInflater;
		/**
		 * Reassigned in every getView call to the holder of the row being bound.
		 */
		private ViewHolder holder;

		public SearchResultAdapter(Context context,
				List<SearchResultItem> pDataList) {
			super(context, pDataList);
			this.mContext = context;
			this.mDataList = pDataList;
			this.mLayoutInflater = getLayoutInflater();
		}

		@Override
		public long getItemId(int pPosition) {
			return super.getItemId(pPosition);
		}



		/**
		 * Binds one result row; a position outside the data list returns null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view1 = null;
			if (position >= 0 && position<=mDataList.size()-1 ) {
				SearchResultItem itemData = mDataList.get(position);

				// A new row is inflated, its child views are looked up once, and the holder is
				// stored as the row's tag so that recycled rows reuse it.
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(
							R.layout.listitem_searchresult_mainlist, null);
					holder = new ViewHolder();
					holder.mainItemLayout = (RelativeLayout) convertView
							.findViewById(R.id.listitem_searchresult_mainitem_layout);
					holder.converImage = (NetworkImageView) convertView
							.findViewById(R.id.listitem_searchresult_conver_image);
					holder.converImage.setDefaultImageResId(R.drawable.bg_default_cover);
					holder.converImage.setErrorImageResId(R.drawable.bg_default_cover_fail);
					holder.tipImage = (ImageView) convertView
							.findViewById(R.id.listitem_searchresult_tip_image);
					holder.titleText = (TextView) convertView
							.findViewById(R.id.listitem_searchresult_title_text);
					holder.authorText = (TextView) convertView
							.findViewById(R.id.listitem_searchresult_author_text);
					holder.countText = (TextView) convertView
							.findViewById(R.id.listitem_searchresult_count_text);
					holder.addImage = (ImageView) convertView
							.findViewById(R.id.listitem_searchresult_add_image);
					holder.countFollow = (TextView) convertView
							.findViewById(R.id.tv_count_follow_searchresult_item);

					// 处理“没有搜到书”
					holder.noResultLayout = (RelativeLayout) convertView
							.findViewById(R.id.listitem_searchresult_noresult_layout);
					// 推荐标题
					holder.recomTitleLayout = (RelativeLayout) convertView
							.findViewById(R.id.listitem_searchresult_titleofrecom_layout);
					// 底边线
					holder.bottomLineView = (View) convertView
							.findViewById(R.id.listitem_searchresult_bottomline_view);

					// The add button's listener is set once per inflated row. It reads the item
					// from the button's tag, which each bind sets, so a recycled row acts on the
					// item it currently shows.
					holder.addImage
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {

									SearchResultItem bookItem = (SearchResultItem) view
											.getTag();
									if (bookItem != null) {
										boolean isBookSubed = mBookDaoHelper
												.isBookSubed(bookItem.gid);

										// Tapping toggles shelf membership: a shelved book is
										// deleted, otherwise it is inserted. The icon and toast
										// change after an insert only when the insert reports
										// success.
										if (isBookSubed) {
											mBookDaoHelper
													.deleteBook(bookItem.gid);
											((ImageView) view)
													.setImageResource(R.drawable.listadd_normal);
											Toast.makeText(ActSearchResult.this,
													"成功从书架中移除！",
													Toast.LENGTH_SHORT).show();
											analysisDataUnSub(bookItem);
										} else {

											Book book = setBookObject(bookItem);
											boolean succeed = mBookDaoHelper
													.insertBook(book);

											if (succeed) {
												((ImageView) view)
														.setImageResource(R.drawable.listadded);
												Toast.makeText(ActSearchResult.this,
														"成功添加到书架！",
														Toast.LENGTH_SHORT).show();
												analysisDataSub(bookItem);
											}

										}

									}

								}
							});

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// itemType 1 is a normal book row, 2 the no-result row and 3 the recommendation
				// title, and the three parts of the layout are shown or hidden to match. Any other
				// value leaves a recycled row's visibility as it was.
				if (itemData.itemType == 1) {
					holder.mainItemLayout.setVisibility(View.VISIBLE);
					holder.noResultLayout.setVisibility(View.GONE);
					holder.recomTitleLayout.setVisibility(View.GONE);
					holder.bottomLineView.setVisibility(View.VISIBLE);

					holder.converImage.setImageUrl(itemData.imgUrl, ImageCacheManager.getInstance().getImageLoader());
								
					// The status must not be null; "完本" and "更新" each show their own badge, and
					// any other status hides the badge.
					if (itemData.status.equals("完本")) {
						holder.tipImage.setVisibility(View.VISIBLE);
						holder.tipImage.setBackgroundResource(R.drawable.book_status_end);
					} else if (itemData.status.equals("更新")) {
						holder.tipImage.setVisibility(View.VISIBLE);
						holder.tipImage.setBackgroundResource(R.drawable.book_status_update);
					} else {
						holder.tipImage.setVisibility(View.GONE);
					}
					

					holder.titleText.setText(itemData.name);

					// The author text is cleared first, so a recycled row does not keep the
					// previous author when this item has none.
					String author = "";
					holder.authorText.setText(author);
					if (itemData.author != null) {
						author = itemData.author.trim();
						// Names longer than 7 characters are cut to 6 plus an ellipsis: an
						// 8-character name shows as 6 characters and "…", while a 7-character name
						// is shown whole.
						if (author.length() > 7) {
							author = author.substring(0, 6) + "…";
							holder.authorText.setText(author);
						} else {
							holder.authorText.setText(author);
						}
					}

					String chapterCount = "";
					holder.countText.setText("");
					// A chapter count of 0 leaves the text empty.
					if (itemData.chapterCount != 0
							&& !TextUtils.isEmpty(String
									.valueOf(itemData.chapterCount))) {

						chapterCount = String.valueOf(itemData.chapterCount);
						holder.countText.setText(chapterCount + "章");
					}

					// Shelf state is read from the database on every bind, so any redraw shows the
					// current shelf.
					boolean isBookSubed = mBookDaoHelper
							.isBookSubed(itemData.gid);

					if (isBookSubed) {
						holder.addImage.setImageResource(R.drawable.listadded);
					} else {
						holder.addImage
								.setImageResource(R.drawable.listadd_normal);
					}

					holder.addImage.setTag(itemData);

					// The follow count is drawn in the given color, followed by the label.
					holder.countFollow
							.setText(Html
									.fromHtml("<font color=\"#fa8e27\">"
											+ String.valueOf(itemData.countFollow)
											+ "</font>人追看"));

				} else if (itemData.itemType == 2) {
					holder.mainItemLayout.setVisibility(View.GONE);
					holder.noResultLayout.setVisibility(View.VISIBLE);
					holder.recomTitleLayout.setVisibility(View.GONE);
					holder.bottomLineView.setVisibility(View.VISIBLE);
				} else if (itemData.itemType == 3) {
					holder.mainItemLayout.setVisibility(View.GONE);
					holder.noResultLayout.setVisibility(View.GONE);
					holder.recomTitleLayout.setVisibility(View.VISIBLE);
					holder.bottomLineView.setVisibility(View.GONE);
				}
				view1 = convertView;
			}
			return view1;

		}

	}

	// ViewHolder
	final class ViewHolder {
		RelativeLayout mainItemLayout;
		NetworkImageView converImage;
		ImageView tipImage;
		ImageView addImage;
		TextView titleText;
		TextView authorText;
		TextView countText;
		TextView tag0Text;
		TextView tag1Text;
		TextView countFollow;
		RelativeLayout noResultLayout;
		RelativeLayout recomTitleLayout;
		View bottomLineView;
	}
	
	/**
	 * Opens a tapped book row; taps on the footer, on no-result rows or on title rows do nothing.
	 * A shelved book whose sequence is not -1 is opened from its stored record; otherwise a Book
	 * built from the search item is used.
	 */
	private AdapterView.OnItemClickListener mOnSearchItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
				long index) {

			// The footer sits past the end of the data list, so this range check skips it.
			if (postion < 0 || postion > mSearchItems.size() - 1)
				return;

			SearchResultItem resultItem = mSearchItems.get(postion);

			if ((resultItem != null) && (resultItem.itemType == 1)) {
				Book book = mBookDaoHelper.getBook(resultItem.gid);
				if (book != null && book.sequence!=-1) {
					BookHelper.goToCoverOrRead(ActSearchResult.this,book);					
				} else {
					BookHelper.goToCoverOrRead(ActSearchResult.this, setBookObject(resultItem));
				}
			}

		}

	};
	
	/**
	 * True while the search bar is showing; showSearchViews sets it and hideSearchView clears it.
	 */
	boolean isSearch = false;

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.activity_searchresult_back_button: // 返回按钮
			// Back first closes an open hint list and finishes only when none is showing, the same
			// as onBackPressed.
			if (mHintLayout.getVisibility() == View.VISIBLE) {
				mSearchEditText.clearFocus();
				mSearchHelper.hideHintList();
				mSearchResultLayout.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			break;
		case R.id.activity_searchresult_search_button: // 搜索按钮
			// Both paths reset the search type to 0 first, so this search and any later one are
			// plain keyword searches.
			mSearchType = 0;
			// In search mode, text that is empty or only spaces shows a toast, and any other text
			// is recorded in history and searched. Outside search mode the button opens
			// ActFragmentContent and finishes this screen.
			if(isSearch){
				String keyword = mSearchEditText.getText().toString();
				if (keyword != null && keyword.trim().equals("")) {
					Toast.makeText(this, "请看看输入文字是否有误", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (keyword == null || keyword.equals("")) {
						mSearchEditText.requestFocus();
						mSearchResultLayout.setVisibility(View.GONE);
						
					} else {
						mSearchHelper.addSearchWord(keyword);
						mSearchWord = keyword;
						loadSearch();

					}
				}
			}else{
				Intent main = new Intent();
				main.setClass(ActSearchResult.this,
						ActFragmentContent.class);
				startActivity(main);
				finish();
			}

			break;

		case R.id.activity_searchresult_title_layout: // 顶部布局
		case R.id.activity_searchresult_title_text: // 标题文字
		case R.id.activity_searchresult_count_text: // 书籍数量

			// The cursor moves to the end of the existing text before the search bar opens.
			mSearchEditText.setSelection(mSearchEditText.length());
			showSearchViews();

			break;

		case R.id.activity_searchresult_search_layout: // 搜索层
		case R.id.activity_searchresult_search_edittext: { // 搜索文本框
			showSearchViews();
			mSearchEditText.requestFocus();
			
			break;
		}
		case R.id.activity_searchresult_search_clearbutton: // 清除文字
			mSearchEditText.setText("");// 清空输入框
			// Hiding the results leaves the hint area in view while the box is empty.
			mSearchResultLayout.setVisibility(View.GONE);
			break;

		// 对书名或作者的修正
		case R.id.activity_searchresult_correction_text:

			// The corrected word replaces the search word and the sort goes back to the hot tab
			// (0), which also marks that tab, before searching. The correction is cleared after
			// loadSearch has used mSearchWord.
			mSearchWord = mCorrectionWord;
			mSearchEditText.setText(mSearchWord);
			mHotButton.performClick();
			mCorrectionWord = null;
			break;

		// 最热
		case R.id.activity_searchresult_hot_text:
			// Each tab marks itself with the pressed color and background, marks the other two as
			// normal, sets its sort type and starts a fresh search from page 1.
			mHotButton.setTextColor(getTabPressColor());
			mUpdateButton.setTextColor(getTabNormalColor());
			mFinishButton.setTextColor(getTabNormalColor());
			mHotButton.setBackgroundResource(R.drawable.tab_hot_press);
			mUpdateButton.setBackgroundResource(R.drawable.tab_new_normal);
			mFinishButton.setBackgroundResource(R.drawable.tab_finish_normal);
			mSortType = 0;
			loadSearch();
			break;
		// 最新
		case R.id.activity_searchresult_update_text:
			mHotButton.setTextColor(getTabNormalColor());
			mUpdateButton.setTextColor(getTabPressColor());
			mFinishButton.setTextColor(getTabNormalColor());
			mHotButton.setBackgroundResource(R.drawable.tab_hot_normal);
			mUpdateButton.setBackgroundResource(R.drawable.tab_new_press);
			mFinishButton.setBackgroundResource(R.drawable.tab_finish_normal);
			mSortType = 1;
			loadSearch();

			break;
		// 完结
		case R.id.activity_searchresult_finish_text:
			mHotButton.setTextColor(getTabNormalColor());
			mUpdateButton.setTextColor(getTabNormalColor());
			mFinishButton.setTextColor(getTabPressColor());
			mHotButton.setBackgroundResource(R.drawable.tab_hot_normal);
			mUpdateButton.setBackgroundResource(R.drawable.tab_new_normal);
			mFinishButton.setBackgroundResource(R.drawable.tab_finish_press);
			mSortType = 5;
			loadSearch();
			break;

		}
	}

	/**
	 * The pressed tab uses a darker grey (102) than the normal tabs (153).
	 */
	private int getTabPressColor() {
		return Color.rgb(102, 102, 102);
	}

	private int getTabNormalColor() {
		return Color.rgb(153, 153, 153);
	}
	

	@Override
	protected void onResume() {
		
		// The list is redrawn on return, so each row's shelf icon is read again from the database.
		if(mResultAdapter != null)
			mResultAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// When the edit text gains focus, the results are hidden, the keyboard is brought up and
		// hints are shown for the current text.
		if (view == mSearchEditText) {
			if (hasFocus) { // 获得焦点
				mSearchResultLayout.setVisibility(View.GONE);
				dealSoftKeyboard(mSearchEditText,true);
				mSearchHelper.setShowHintEnabled();
				mSearchHelper.showHintList(mSearchEditText.getText().toString());
			}
		}
		
		// Losing focus always hides the keyboard.
		if (!hasFocus) {
			hideInputMethod(mSearchEditText);
		}
	}

	@Override
	public void onBackPressed() {
		if (mHintLayout.getVisibility() == View.VISIBLE) {
			mSearchEditText.clearFocus();
			mSearchHelper.hideHintList();
			mSearchResultLayout.setVisibility(View.VISIBLE);
		} else {
			finish();
		}
	}

	/**
	 * Hiding the footer lets the scroll listener fire again, since it checks that the footer is
	 * not visible.
	 */
	public void hideFooterView() {
		footerPb.setVisibility(View.GONE);
		footerText.setVisibility(View.INVISIBLE);
		mFooterView.setVisibility(View.GONE);
	}

	/**
	 * Called only by the scroll listener, just before a next-page fetch.
	 */
	public void showFooterView() {
		footerPb.setVisibility(View.VISIBLE);
		footerText.setVisibility(View.VISIBLE);
		mFooterView.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnHistoryClick(String history) {
		// The picked word is put in the edit text and searched with the current sort tab.
		mSearchWord = history;
		// Like a tag, a picked word is a plain keyword search.
		mSearchType = 0;
		mSearchEditText.setText(mSearchWord);
		loadSearch();
	}

}
