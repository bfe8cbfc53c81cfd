/*
 * Shows a book's chapter catalog and its bookmarks as two switchable tabs, and opens the reader at
 * whichever chapter or bookmark the user taps. onCreate must run initUI before initListener and
 * initData, since both use the views, and initData before initCatalogAndBookmark, which needs
 * chapterList and cover. Chapters come first from the local chapter table; if that is empty, a
 * LoadingPage fetches them through DataService and posts MESSAGE_FETCH_CATALOG to
 * getDataListHandler, which refreshes the adapter on the UI thread. Bookmarks load through the
 * same handler, and deletion goes from RemoveAdapterHelper's menu callbacks through a confirm
 * dialog to BookDaoHelper, then reloads the list.
 */
package com.veltazo.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.reader.adapter.AdpBookmarkList;
import com.veltazo.reader.adapter.AdpCatalogList;
import com.veltazo.reader.adapter.RemoveAdapterHelper;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Bookmark;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.receiver.OffLineDownLoadReceiver;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ActCatalogList96 extends ActivityFrame implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, RemoveAdapterHelper.onMenuClickListener {
	
	/**
	 * Loading hint and refresh view; its clicks go to onClick, which has no case for its id.
	 */
	private TextView emptyViewrRfresh;

	private ListView mCatalogListView;
	private ListView mBookmarkListView;

	private TextView mCatalogTitleText;
	private TextView mBookmarkTitleText;

	private FrameLayout catalogLayout;
	private FrameLayout bookmarkLayout;

	private FrameLayout mNoneBookmarkLayout;

	private ImageView mGobackImageView;
	
	/**
	 * Read from the launching intent; when true, the catalog selects the final row rather than the
	 * row at sequence.
	 */
	private boolean is_last_chapter;
	/**
	 * Decides where a tapped item goes: true starts ActNovel96, false hands the choice back to the
	 * caller as an activity result.
	 */
	private boolean fromCover=true;

	// 总章节
	private ArrayList<Chapter> chapterList;

	// 当前显示的章节（如：需要根据目录点击的章节）
	private Chapter currentChapter;

	// 当前NID
	private int nid;
	// 当前SEQUENCE
	private int sequence;

	private AdpCatalogList mCatalogAdapter;

	// 标签
	private ArrayList<Bookmark> mBookmarkList;
	private AdpBookmarkList mBookmarkAdapter;

	// 总章节数
	private int mChapterCount;
	// 书架信息
	private Book cover;

	// 书签标签数
	private TextView mBookmarkCountTextView;
	// 总章节数标签
	private TextView chapterCountText;

	/**
	 * Guards exitAndUpdate: the result with sequence, cover and currentChapter is set only while
	 * this is true.
	 */
	private boolean isUpdate = false;

	private TextView novelNameText;
	private BookDaoHelper mBookDaoHelper;
	
	private TextView txtOverlay;
	private OffLineDownLoadReceiver downLoadReceiver;
	private BookChapterDao bookChapterDao;
	/**
	 * Owns the bookmark remove mode and its menu; its delete, cancel, shown and select-all
	 * callbacks come back to this activity.
	 */
	public RemoveAdapterHelper removehelper;

	// 滚动停止后延时隐藏章节浮层
	private Handler handler;
	/**
	 * Posted on handler to hide the chapter overlay after scrolling stops; it reads scrollState
	 * when it runs, not when it is posted.
	 */
	private DisapearThread disapearThread;
	private int scrollState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novel_content_catalog_panel);
		initUI();
		initListener();
		initData();
		disapearThread = new DisapearThread();
		handler = new Handler();
		// mChapterCount is the size of the locally stored chapter list, so the network fetch runs
		// only when nothing is cached for this book.
		if(mChapterCount==0){
			LoadingPage loadingPage=new LoadingPage(this);
			loadingPage.loading(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The fetched list replaces chapterList; the catalog adapter only sees it once
					// MESSAGE_FETCH_CATALOG calls setList.
					if (chapterList==null||chapterList.isEmpty()) {
						chapterList=DataService.getChapterList(ActCatalogList96.this,cover.gid, nid, 1,Integer.MAX_VALUE);
					}
					Message msg = new Message();
					msg.what = MESSAGE_FETCH_CATALOG;
					getDataListHandler.sendMessage(msg);
					return null;
				}
			});
			// On a failed load, MESSAGE_FETCH_ERROR is routed through the same handler so it is
			// handled on the UI thread.
			loadingPage.setErrorAction(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = MESSAGE_FETCH_ERROR;
					getDataListHandler.sendMessage(msg);
				}
			});
		}
		// Runs straight after the loading page starts, so the adapter is first built on the cached
		// (possibly empty) list and swapped later by the catalog message.
		initCatalogAndBookmark();
		loadBookmarks();
		
	}


	/**
	 * Goes through the handler, so the reload happens on a later pass of the UI message loop, not
	 * before this method returns.
	 */
	private void loadBookmarks() {
		Message msg = new Message();
		msg.what = MESSAGE_FETCH_BOOKMARK;
		getDataListHandler.sendMessage(msg);
	}

	/**
	 * Reads mBookmarkList as it stands at the call, so it reflects a reload only after the
	 * bookmark message has been handled.
	 */
	private void showNoneBookmarkLayout() {
		if (mBookmarkList.size() == 0) {
			mNoneBookmarkLayout.setVisibility(View.VISIBLE);
		} else {
			mNoneBookmarkLayout.setVisibility(View.GONE);
		}
	}

	private void initData() {
		mBookDaoHelper = BookDaoHelper.getInstance(this);

		Bundle bundle = this.getIntent().getExtras();
		// Missing "is_last_chapter" defaults to false and missing "fromCover" to true; sequence
		// and nid default to 0 if absent.
		sequence = bundle.getInt("sequence");
		nid = bundle.getInt("nid");
		is_last_chapter = bundle.getBoolean("is_last_chapter",false);
		fromCover = bundle.getBoolean("fromCover", true);
		cover = (Book) bundle.getSerializable("cover");
		if (cover != null){
			novelNameText.setText(cover.name);
		}

		if(cover!=null)
		bookChapterDao=new BookChapterDao(this,cover.gid);
		chapterList=new ArrayList<Chapter>();
		chapterList=bookChapterDao.queryBookChapter();
		mChapterCount = chapterList.size();

		// With no cached chapters the count label is left alone here and set later by the catalog
		// message.
		if (chapterList != null && !chapterList.isEmpty()) {
			chapterCountText
					.setText(new StringBuilder(String.valueOf(chapterList
							.size())).toString());
		}
	}

	private void initListener() {
		emptyViewrRfresh.setOnClickListener(this);
		mCatalogListView.setOnItemClickListener(this);
		mCatalogListView.setOnScrollListener(this);
		catalogLayout.setOnClickListener(this);

		bookmarkLayout.setOnClickListener(this);
		mBookmarkListView.setOnItemClickListener(this);

		mGobackImageView.setOnClickListener(this);
		mBookmarkListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the display mode only when isModeChange reports a change, so returning to the
		// screen picks up a mode switched elsewhere.
		if(isModeChange()) {
			setMode();
		}
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {

		novelNameText = (TextView) findViewById(R.id.novel_name_text);

		// 目录ListView
		mCatalogListView = (ListView) findViewById(R.id.novel_catalog_listview);

		// 书签ListView
		mBookmarkListView = (ListView) findViewById(R.id.novel_bookmark_listview);

		// 目录标题
		mCatalogTitleText = (TextView) findViewById(R.id.novel_content_catalog_catalog_title_text);
		// 书签标题
		mBookmarkTitleText = (TextView) findViewById(R.id.novel_content_catalog_bookmark_title_text);
		// 目录总章数
		chapterCountText = (TextView) findViewById(R.id.chapter_count_text);
		// 书签总数
		mBookmarkCountTextView = (TextView) findViewById(R.id.novel_content_catalog_bookmark_count_text);

		// 加载提示TextView和刷新Refresh
		emptyViewrRfresh = (TextView) findViewById(R.id.empty_view_refresh);

		// 目录列表
		catalogLayout = (FrameLayout) findViewById(R.id.novel_content_catalog_cataloglayout);
		// 书签列表
		bookmarkLayout = (FrameLayout) findViewById(R.id.novel_content_catalog_bookmarklayout);

		mGobackImageView = (ImageView) findViewById(R.id.novel_contentcagalog_goback_image);

		// 没有书签
		mNoneBookmarkLayout = (FrameLayout) findViewById(R.id.novel_content_catalog_bookmark_none);

		// The overlay starts hidden and becomes visible only during a touch scroll.
		txtOverlay = (TextView) findViewById(R.id.char_hint);
		txtOverlay.setVisibility(View.INVISIBLE);
	}

	// 初始化目录和书签列表
	private void initCatalogAndBookmark() {
		
		mCatalogAdapter = new AdpCatalogList(this, chapterList);
		mCatalogListView.setAdapter(mCatalogAdapter);
		// On the last chapter, selection uses the last index of the list. Otherwise
		// "sequence" is used directly as the row position, so it is read as 0-based (onScroll
		// shows sequence + 1).
		if (is_last_chapter){
			// Selection and scroll position both use the last index; with an empty list this is
			// -1.
			mCatalogAdapter.setSelectedItem(chapterList.size() - 1);
			mCatalogListView.setSelection(chapterList.size() - 1);
		}else{
			mCatalogAdapter.setSelectedItem(sequence);
			mCatalogListView.setSelection(sequence);
		}
		mBookmarkList=new ArrayList<Bookmark>();
		mBookmarkAdapter = new AdpBookmarkList(ActCatalogList96.this, mBookmarkList, cover.gid);
		mBookmarkListView.setAdapter(mBookmarkAdapter);
		removehelper = new RemoveAdapterHelper(ActCatalogList96.this, mBookmarkAdapter);
		removehelper.setOnMenuClickListener(this);
		removehelper.setListView(mBookmarkListView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is created once and reused; registerAction runs on every onStart, and
		// onDestroy unregisters it.
		if (downLoadReceiver == null)
			downLoadReceiver = new OffLineDownLoadReceiver(this);
		downLoadReceiver.registerAction();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (downLoadReceiver != null)
			unregisterReceiver(downLoadReceiver);
		if(null != chapterList) {
			chapterList.clear();
		}
		super.onDestroy();
	};

	/**
	 * Redraws the catalog rows so per-chapter state drawn by the adapter is refreshed; does
	 * nothing before the adapter exists.
	 */
	public void notifyChangeDownLoad() {
		if (mCatalogAdapter != null)
			mCatalogAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The overlay shows the first visible chapter's sequence plus one, so a row with sequence
		// 41 is labelled with 42 through the chapter_sort format.
		if (chapterList != null && !chapterList.isEmpty())
			txtOverlay.setText(String.format(getString(R.string.chapter_sort),
					chapterList.get(firstVisibleItem).sequence + 1));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Only a touch scroll shows the overlay; idle or fling schedules the hide 1500 ms later,
		// removing any earlier pending hide so only one is queued.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			txtOverlay.setVisibility(View.VISIBLE);
		} else {
			handler.removeCallbacks(disapearThread);
			handler.postDelayed(disapearThread, 1500);

		}

	}

	private class DisapearThread implements Runnable {

		@Override
		public void run() {
			// If the user touches the list again before the 1500 ms pass, scrollState is a touch
			// scroll and the overlay stays visible.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				txtOverlay.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Catalog tab: highlights its background and title, shows the chapter list and always
		// hides the no-bookmark layout.
		case R.id.novel_content_catalog_cataloglayout:
			catalogLayout
					.setBackgroundResource(R.drawable.tab_catalogue_press);
			bookmarkLayout
					.setBackgroundResource(R.drawable.tab_bookmark_normal);
			mCatalogListView.setVisibility(View.VISIBLE);
			mBookmarkListView.setVisibility(View.GONE);
			mCatalogTitleText.setTextColor(getResources().getColor(
					R.color.catalogbookmark_tab_press));
			mBookmarkTitleText.setTextColor(getResources().getColor(
					R.color.catalogbookmark_tab_normal));
			mNoneBookmarkLayout.setVisibility(View.GONE);
			break;

		// Bookmark tab: mirrors the catalog case and shows the no-bookmark layout only if the list
		// is empty.
		case R.id.novel_content_catalog_bookmarklayout:
			bookmarkLayout
					.setBackgroundResource(R.drawable.tab_bookmark_press);
			catalogLayout
					.setBackgroundResource(R.drawable.tab_catalogue_normal);

			mBookmarkListView.setVisibility(View.VISIBLE);
			mCatalogListView.setVisibility(View.GONE);
			mBookmarkTitleText.setTextColor(getResources().getColor(
					R.color.catalogbookmark_tab_press));
			mCatalogTitleText.setTextColor(getResources().getColor(
					R.color.catalogbookmark_tab_normal));

			this.showNoneBookmarkLayout();

			break;

		// 返回键
		case R.id.novel_contentcagalog_goback_image:
			exit();
			this.overridePendingTransition(R.anim.default_toleft, R.anim.default_toleft);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back is consumed here so the result set by exitAndUpdate goes out before finish; other
		// keys keep default handling.
		case KeyEvent.KEYCODE_BACK:
			exitAndUpdate();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * 退出Activity，并且同步数据，当章节改变后
	 */
	private void exitAndUpdate() {
		if (isUpdate) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("sequence", sequence);
			bundle.putSerializable("cover", cover);
			bundle.putSerializable("data", currentChapter);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		}
		exit();
	}

	private void exit() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While bookmarks are in remove mode, taps on either list are ignored so a selection tap
		// cannot open the reader.
		if (mBookmarkAdapter.isRemoveMode()) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (parent == mCatalogListView) {
			if (chapterList != null && !chapterList.isEmpty()) {
				// A chapter not stored locally cannot be opened without a network, so when
				// NETWORK_TYPE is -1 a toast is shown and the activity stays open.
				if (!BookHelper.isChapterExist(
						chapterList.get(position).sequence, cover.gid)
						&& NetworkUtils.NETWORK_TYPE == -1) {
					showToastShort(getString(R.string.no_net));
					return;
				}
				bundle.putInt("nid", nid);
				bundle.putInt("sequence", chapterList.get(position).sequence);
			}
		} else if (parent == mBookmarkListView) {
			// A bookmark row sends its own nid, sequence and character offset, so the reader
			// reopens at the marked position.
			Bookmark bookmark = mBookmarkList.get(position);
			if (bookmark != null) {
				bundle.putInt("sequence", bookmark.sequence);
				bundle.putInt("offset", bookmark.offset);
				bundle.putInt("nid", bookmark.nid);
			}
		}

		// "book" is always added, even when neither list matched or the list was empty, so the
		// receiver gets at least the cover.
		bundle.putSerializable("book", cover);
		intent.putExtras(bundle);
		if(fromCover){
			intent.setClass(this, ActNovel96.class);
			startActivity(intent);
		}else
			setResult(RESULT_OK, intent);
		
		exit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long press is wired only on the bookmark list; returning false lets the list carry on
		// with its own handling.
		if (mBookmarkAdapter.isRemoveMode()) {
			return false;
		}
		removehelper.showRemoveMenu(mBookmarkListView);

		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// With the bookmark tab visible, the menu key opens the remove menu instead; false is
		// returned in both branches.
		if (mBookmarkListView.getVisibility() == View.VISIBLE) {
			removehelper.showRemoveMenu(mBookmarkListView);
			return false;
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Adding one item gives the options menu content, so pressing the menu key reaches
		// onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Queues a bookmark reload and updates the empty-state layout from the current list contents.
	 */
	public void setMarkCount() {
			loadBookmarks();
			this.showNoneBookmarkLayout();

	}

	@Override
	public void onMenuDelete(HashMap<Integer, Boolean> checked_state) {
		startDeleteBookmarks(checked_state);
	}

	@Override
	public void onMenuCancel() {
		mBookmarkAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMenuShown(boolean isShowing) {
		mBookmarkAdapter.notifyDataSetChanged();
	}

	// 收集选中的书签，确认后删除
	private void startDeleteBookmarks(HashMap<Integer, Boolean> checked_state) {
		// checked_state maps list positions to checked flags; e.g. {0:true, 2:false, 5:true} with
		// three bookmarks collects only position 0, because 5 is out of range.
		if (checked_state == null || checked_state.size() <= 0) {
			return;
		}
		final List<Bookmark> bookmarks = mBookmarkList;
		if (bookmarks == null) {
			return;
		}
		final ArrayList<Integer> deleteList = new ArrayList<Integer>();
		Iterator<Map.Entry<Integer, Boolean>> iterator = checked_state.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Boolean> element = iterator.next();
			if (element.getValue().booleanValue()) {
				Integer position = element.getKey();
				if (position.intValue() >= 0 && position.intValue() < bookmarks.size()) {
					Bookmark mark = bookmarks.get(position);
					if (mark != null) {
						// Database ids are collected rather than positions, since DAO deletion
						// works by id.
						deleteList.add(Integer.valueOf(mark.id));
					}
				}
			}
		}
		if (deleteList.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.remove_mark_title);
			builder.setPositiveButton(R.string.remove_p, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDeleteBookmarks(deleteList, bookmarks);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			return;
		}
		// Reached only when no checked entry mapped to a bookmark, so no dialog is shown.
		showToastShort(R.string.please_select_item);
	}

	private void doDeleteBookmarks(ArrayList<Integer> deleteList, List<Bookmark> bookmarks) {
		if (mBookDaoHelper == null) {
			mBookDaoHelper = BookDaoHelper.getInstance(this);
		}
		mBookDaoHelper.deleteBookMark(deleteList);
		// bookmarks is the same object as mBookmarkList, so the gid is read before the clear; it
		// is non-empty because deleteList only gets ids from valid positions.
		ArrayList<Bookmark> marks = mBookDaoHelper.getBookMarks(bookmarks.get(0).gid);
		mBookmarkList.clear();
		if (marks != null) {
			for (Bookmark bookmark : marks) {
				mBookmarkList.add(bookmark);
			}
		}
		mBookmarkAdapter.notifyDataSetChanged();
		// Closes remove mode before the count and empty-state refresh so the list redraws in
		// normal mode.
		removehelper.dismissRemoveMenu();
		setMarkCount();
	}

	@Override
	public void onMenuAll() {
	}

	/**
	 * Message codes shared by the loading callbacks, loadBookmarks and getDataListHandler.
	 */
	private final int MESSAGE_FETCH_CATALOG = 10;

	private final int MESSAGE_FETCH_BOOKMARK = 20;
	private final int MESSAGE_FETCH_ERROR = 30;

	@SuppressLint("HandlerLeak")
	private Handler getDataListHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 目录
			case MESSAGE_FETCH_CATALOG: {
				// A null list means the fetch returned nothing usable; the adapter keeps its
				// earlier list.
				if (chapterList==null) {
					showToastShort(getString(R.string.failed_get_data));
				} else {
					mCatalogAdapter.setList(chapterList);
					mCatalogAdapter.notifyDataSetChanged();

					// Re-applies the same selection rule as initCatalogAndBookmark, now against
					// the fetched list.
					if (is_last_chapter) {
						mCatalogListView.setSelection(chapterList.size() - 1);
						mCatalogAdapter.setSelectedItem(chapterList.size() - 1);
					} else {
						mCatalogListView.setSelection(sequence);

						mCatalogAdapter.setSelectedItem(sequence);
					}
					chapterCountText.setText(new StringBuilder(String
							.valueOf(chapterList.size())).toString());
				}
			}
				break;

			// 书签
			case MESSAGE_FETCH_BOOKMARK: {
				// The list is cleared in place rather than replaced, since the bookmark adapter
				// and removehelper work on this same object.
				if (mBookmarkList == null) {
					mBookmarkList = new ArrayList<Bookmark>();
				} else {
					mBookmarkList.clear();
				}

				if (cover != null) {
					ArrayList<Bookmark> t = mBookDaoHelper.getBookMarks(cover.gid);

					// The count label changes only when the DAO returns a list, so a null result
					// leaves the old count showing.
					if (t != null) {
						for (Bookmark temp : t) {
							mBookmarkList.add(temp);
						}
						mBookmarkAdapter.notifyDataSetChanged();
						mBookmarkCountTextView.setText(String
								.valueOf(mBookmarkList.size()));
					}
				}
			}
				break;
			case MESSAGE_FETCH_ERROR:
				// Only gathers the activity name and book fields into a map when a network is
				// present; the UI is not changed for this message.
				if(NetworkUtils.NETWORK_TYPE != -1) {
					
					HashMap<String, String> m = new HashMap<String, String>();
					m.put("activity", "ActCatalogList96");
					if(null != cover)
					{
						m.put("GID", String.valueOf(cover.gid));
						m.put("NID", String.valueOf(cover.gid));
						m.put("SORT", String.valueOf(cover.last_sort));
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
