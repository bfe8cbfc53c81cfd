/*
 * Shows the reader's saved books as a list inside a pull-to-refresh container, with a
 * count-and-time header, an empty-state overlay, a first-use edit tip and a bulk-download button.
 * The view-building constructor inflates an overlay layout, attaches a header and adapter to the
 * container's list, loads books from BookDaoHelper and wires listeners. updateUI is the central
 * refresh: it reloads books from the database and rebuilds per-gid "has update" and "fully
 * downloaded" flag tables that the adapter reads. A pull-to-refresh sends an update task to
 * CheckNovelUpdateService, reached through the FrameBookHelper given to setFrameData, and the
 * results return through onSuccess or onException. A long press opens a remove menu, and the
 * chosen books are deleted on a background thread that posts back to the handler.
 */
package com.veltazo.reader.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltazo.reader.activity.ActDownloadManager;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.adapter.AdpBookRackList;
import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.adapter.RemoveAdapterHelper;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.fragmentbase.FrameBookHelper;
import com.veltazo.reader.service.CheckNovelUpdateService;
import com.veltazo.reader.service.bean.BookUpdateResult;
import com.veltazo.reader.service.bean.UpdateCallBack;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.Tools;
import com.veltazo.reader.view.PullToRefreshBase;
import com.veltazo.reader.view.VpContainerPullView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only the (Context, VpContainerPullView) constructor assigns context and pullView and builds the
 * UI; the other three constructors only call the FrameLayout super constructors.
 */
public class FrameBookView extends FrameLayout implements AdapterView.OnItemClickListener, UpdateCallBack, AdapterView.OnItemLongClickListener, RemoveAdapterHelper.onMenuClickListener {
	private VpContainerPullView pullView;
	Context context;
	public FrameBookHelper bookRankData;
	String TAG = "FrameBookView";
	AdpBookRackList listAdapterRank;
	private View frameRankPlugView;
	private ImageView download_progress;
	private FrameLayout ff_download;
	private Button all_cache_btn;
	private RemoveAdapterHelper removehelper;
	private ArrayList<Book> rackBookList;
	private ImageView iv_nobook_findbook;
	private ImageView iv_nobook;
	private TextView tv_nobook;
	private RelativeLayout rl_edit_tip;
	/**
	 * Keyed by book gid; onUpdateSuccessToast stores every returned update that has a nonzero gid
	 * and a positive update_count.
	 */
	SparseArray<BookUpdate> bookUpdateMaps;
	private static final int LONG_PRESS_EDIT = 21;
	private ImageView editGuide;
	/**
	 * Loaded from the "book_sherf_edit_guide" preference and cleared by updateUI the first time
	 * books exist, so the edit tip is queued at most once per instance.
	 */
	private boolean firstGuide;
	/**
	 * Timestamp in milliseconds of the last successful update check, persisted under
	 * "bookrack_update_time"; when that preference is absent, the time the view was built is used.
	 */
	private long bookrack_update_time;
	private RelativeLayout rl_nobook_layout;
	static final int NO_BOOK_DATA_TIPUI_GONE = 22;
	private static final int NO_BOOK_DATA_TIPUI_SHOW = 20;
	/**
	 * Window, in milliseconds, measured from the last refresh completion, within which a repeated
	 * pull does not send a new update request.
	 */
	private static final int PULL_REFRESH_DELAY = 30 * 1000;
	public static final int REFRESH_DATA_AFTER_DELETE = 23;
	private TextView rack_left_header;
	private TextView rack_right_header;
	private View headview;
	private RelativeLayout book_rack_lin;
	private String book_num = "";
	private String book_time = "";
	/**
	 * Counts the pulls that passed the network check; the first one always sends a request, and
	 * onDestoryAction resets it to zero.
	 */
	private int PULL_REFRESH_COUNT = 0;
	/**
	 * Set by the checkbox in the delete dialog and read later by the delete thread to decide
	 * whether chapter cache files are also removed.
	 */
	private boolean isDeleteBookCache = false;
	private BookDaoHelper mBookDaoHelper;
	/**
	 * Handler(Callback) binds to the Looper of the thread that builds the view, so the messages
	 * the delete thread posts here change views on that thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Sent once for each deleted book: the list reloads, then a broadcast carries the
			// removed gid, and the remove menu is closed.
			case REFRESH_DATA_AFTER_DELETE:
				updateUI();
				int gid = (Integer) msg.obj;
				Intent intent = new Intent();
				intent.putExtra("deleted_book_gid", gid);
				intent.setAction("com.easou.reader.refresh_topic_data");
				context.sendBroadcast(intent);
				removehelper.dismissRemoveMenu();
				break;
			case LONG_PRESS_EDIT:
				// Clicking the tip hides it and stores false under the guide preference, so
				// getRankLayout reads false afterwards and the tip is not queued again.
				rl_edit_tip = (RelativeLayout) frameRankPlugView.findViewById(R.id.rl_edit_tip);
				rl_edit_tip.setBackgroundColor(context.getResources().getColor(R.color.guide_bg));
				rl_edit_tip.setVisibility(View.VISIBLE);
				editGuide.setImageResource(R.drawable.edit_tip);
				rl_edit_tip.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						rl_edit_tip.setVisibility(View.GONE);
						EasouUtil.setBooleanPreferences(context, "book_sherf_edit_guide", false);

					}
				});
				break;
			case NO_BOOK_DATA_TIPUI_SHOW:
				rl_nobook_layout.setVisibility(View.VISIBLE);
				break;
			case NO_BOOK_DATA_TIPUI_GONE:
				rl_nobook_layout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			return true;
		}
	});

	public FrameBookView(Context context) {
		super(context);
	}

	public FrameBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameBookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The order matters: getRankLayout creates the widgets and the stored update time that the
	 * header and listeners use, initListView creates the adapter that getBookListData checks, and
	 * initListenser needs all_cache_btn and iv_nobook to be set.
	 */
	public FrameBookView(Context context, VpContainerPullView pullView) {
		super(context);
		this.context = context;
		this.pullView = pullView;
		AppLog.d(TAG, "pullView: " + pullView + " PullListView" + pullView.getPullListView());
		getRankLayout();
		initListView();
		if (frameRankPlugView != null) {
			// The overlay is added full-size to the container's parent, on top of the list, so the
			// empty state, edit tip and download button float over it.
			pullView.getViewParent().addView(frameRankPlugView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		initData();
		initListenser();
	}

	public View getRankLayout() {
		// Inflated without a root, then the widgets are cached in fields; the empty-state layout
		// starts hidden until setBookListHeadData decides whether to show it.
		frameRankPlugView = LayoutInflater.from(context).inflate(R.layout.frame_book_rank_topic_layout, null);
		rl_nobook_layout = (RelativeLayout) frameRankPlugView.findViewById(R.id.rl_nobook_layout);
		iv_nobook = (ImageView) frameRankPlugView.findViewById(R.id.iv_nobook);
		iv_nobook_findbook = (ImageView) frameRankPlugView.findViewById(R.id.iv_nobook_findbook);
		tv_nobook = (TextView) frameRankPlugView.findViewById(R.id.tv_nobook);
		tv_nobook.setText(R.string.book_no_data_tips);
		iv_nobook_findbook.setVisibility(View.GONE);
		rl_nobook_layout.setVisibility(View.GONE);
		iv_nobook.setImageResource(R.drawable.btn_nodata_book_shelf);
		iv_nobook_findbook.setImageResource(R.drawable.nobook_arrow);
		editGuide = (ImageView) frameRankPlugView.findViewById(R.id.iv_edit_tip);
		download_progress = (ImageView) frameRankPlugView.findViewById(R.id.loading_progress);
		ff_download = (FrameLayout) frameRankPlugView.findViewById(R.id.ff_download);
		all_cache_btn = (Button) frameRankPlugView.findViewById(R.id.all_cache_btn);
		ff_download.setPadding(0, 0, 0, 0);
		bookrack_update_time = EasouUtil.getLongPreferences(context, "bookrack_update_time", System.currentTimeMillis());
		firstGuide = EasouUtil.getBooleanPreferences(context, "book_sherf_edit_guide", true);
		return frameRankPlugView;
	}

	/**
	 * Safe to call more than once: any earlier header is removed and the adapter cleared before a
	 * new header is added, while the list, adapter and remove helper are reused once created.
	 */
	protected void initListView() {
		if (headview != null) {
			pullView.getListView().removeHeaderView(headview);
			pullView.getListView().setAdapter(null);
		}
		iniHeadView();
		if (rackBookList == null) {
			rackBookList = new ArrayList<Book>();
		}
		if (listAdapterRank == null) {
			listAdapterRank = new AdpBookRackList(context, rackBookList);
		}
		if (removehelper == null) {
			removehelper = new RemoveAdapterHelper(context, listAdapterRank);
		}
		removehelper.setOnMenuClickListener(this);
		removehelper.setListView(pullView.getListView());
		pullView.getListView().setAdapter(listAdapterRank);

		removehelper.setOnMenuStateListener(new com.veltazo.reader.adapter.RemoveAdapterHelper.onMenuStateListener() {

			@Override
			public void getMenuState(boolean current_state) {
				// While the remove menu is open, pull-to-refresh is off and the download area is
				// padded by the popup height so it sits above the menu; closing the menu turns
				// pull back on only when the shelf has books.
				if (current_state) {
					pullView.getPullListView().setPullToRefreshEnabled(false);
					ff_download.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.delete_popup_height));
				} else {
					if (rackBookList.size() != 0) {
						pullView.getPullListView().setPullToRefreshEnabled(true);
					}
					ff_download.setPadding(0, 0, 0, 0);
				}
			}
		});
	}

	/**
	 * addHeaderView with isSelectable false keeps the header from acting as a clickable row; it
	 * starts in the zero-book state until updateUI supplies a count.
	 */
	private void iniHeadView() {
		headview = LayoutInflater.from(context).inflate(R.layout.book_rack_top, null);
		book_rack_lin = (RelativeLayout) headview.findViewById(R.id.book_rack_lin);
		rack_left_header = (TextView) headview.findViewById(R.id.bookrack_top_left);
		rack_right_header = (TextView) headview.findViewById(R.id.bookrack_top_right);
		pullView.getListView().addHeaderView(headview, null, false);
		pullView.getListView().setHeaderDividersEnabled(false);
		setBookListHeadData(0);
	}

	/**
	 * With zero books, the header is pushed up by its own measured height (0 if it has not been
	 * measured yet), pull is disabled and the empty state is shown through the handler; otherwise
	 * both header texts are rebuilt and shown.
	 */
	private void setBookListHeadData(int bookRankNums) {
		if (bookRankNums == 0) {
			pullView.getPullListView().setPullToRefreshEnabled(false);
			headview.setPadding(0, headview.getMeasuredHeight() * (-1), 0, 0);
			book_rack_lin.setVisibility(View.GONE);
			handler.obtainMessage(NO_BOOK_DATA_TIPUI_SHOW).sendToTarget();
		} else {
			pullView.getPullListView().setPullToRefreshEnabled(true);
			handler.obtainMessage(NO_BOOK_DATA_TIPUI_GONE).sendToTarget();
			setBookRackListTopNum(bookRankNums);
			setBookRackListTopTime(bookrack_update_time);
			headview.setPadding(0, 0, 0, 0);
			book_rack_lin.setVisibility(View.VISIBLE);
			rack_left_header.setText(book_num);
			rack_right_header.setText(book_time);
		}
	}

	/**
	 * Puts the count between two string resources, for example the prefix, then 5, then the
	 * suffix, for five books.
	 */
	private void setBookRackListTopNum(int bookRankNums) {
		book_num = new StringBuilder(context.getResources().getString(R.string.mian_rack_top_tips)).append(bookRankNums)
				.append(context.getResources().getString(R.string.main_rack_top_tips_second)).toString();
	}

	/**
	 * The relative-time text comes from Tools.compareTime with the shared formatter and the stored
	 * timestamp, followed by a suffix resource.
	 */
	private void setBookRackListTopTime(long bookrack_update_time) {
		book_time = new StringBuilder(Tools.compareTime(EasouUtil.formatter, bookrack_update_time))
				.append(context.getResources().getString(R.string.main_rack_top_time)).toString();
	}

	/**
	 * The null checks create each callback only once, so repeated calls keep the same objects that
	 * setFrameData passes to FrameBookHelper; the method ends by refreshing the list and running
	 * the network check, which shows the refreshing spinner if there are books.
	 */
	public void initData() {
		if (mBookDaoHelper == null) {
			mBookDaoHelper = BookDaoHelper.getInstance(context);
		}
		if (up == null) {
			up = new FrameBookHelper.UpdateDataCallBack() {

				@Override
				public void doUpdateData() {
					addUpdateTask();
				}
			};
		}
		if (down == null) {
			down = new FrameBookHelper.DownLoadStateCallback() {

				@Override
				public void changeDownLoadBtn(boolean isDownLoading) {
					changeAllDownLoadBtn(isDownLoading);
				}
			};
		}
		if (notify == null) {
			notify = new FrameBookHelper.UpdateNotifyCallback() {

				@Override
				public void doUpdateNotifyDownload() {
					updateUI();
				}
			};
		}
		if (notify_click == null) {
			notify_click = new FrameBookHelper.NotificationCallback() {

				@Override
				public void notification(int gid) {
					// A gid of 0 or a gid with no stored book is ignored; otherwise the book opens
					// as if it had been tapped, which also clears its update flag.
					if (gid != 0) {
						Book b = mBookDaoHelper.getBook(gid);
						if (b != null) {
							clickAction(b);
						}
					}
				}
			};
		}
		if (update_table == null) {
			update_table = new SparseBooleanArray();
		}

		if (down_table == null) {
			down_table = new SparseBooleanArray();
		}
		if (bookUpdateMaps == null) {
			bookUpdateMaps = new SparseArray<BookUpdate>();
		}
		updateUI();
		isPullAction();

	}

	/**
	 * Each call rebuilds both flag tables from the current books before giving them to the
	 * adapter, then ends any refresh spinner that is running.
	 */
	private void updateUI() {
		getBookListData();
		if (rackBookList.size() > 0 && firstGuide) {
			firstGuide = false;
			handler.obtainMessage(LONG_PRESS_EDIT).sendToTarget();
		}
		setBookListHeadData(rackBookList.size());
		if (listAdapterRank != null) {
			for (int i = 0; i < rackBookList.size(); i++) {
				Book book = rackBookList.get(i);
				setUpdateState(book);
				setDownState(book);
			}
			listAdapterRank.setUpdate_table(update_table);
			listAdapterRank.setBookDownLoad(down_table);
			listAdapterRank.notifyDataSetChanged();
			pullView.getPullListView().onRefreshComplete();
		}

	}

	/**
	 * clear and addAll refill the same list object that was passed to the adapter constructor,
	 * instead of replacing the field; the download button's visibility follows the new size.
	 */
	private ArrayList<Book> getBookListData() {
		ArrayList<Book> rackBook = mBookDaoHelper.getBooksList();
		if (listAdapterRank != null) {
			rackBookList.clear();
			rackBookList.addAll(rackBook);
		}
		setAllCacheBtn();
		return rackBookList;

	}

	private void setDownState(Book book) {
		// A book is marked downloaded only when the state worked out from its download count is
		// FINISH; every other state stores false.
		AdpDownloadManager.DownloadState state = BookHelper.getInitDownstate(context, book, BookHelper.getDownCount(context, book));
		if (state == AdpDownloadManager.DownloadState.FINISH) {
			down_table.put(book.gid, true);
		} else {
			down_table.put(book.gid, false);
		}
	}

	private void setUpdateState(Book book) {
		if (book != null) {
			// An update_status of 1 marks the book as having an update; any other value clears the
			// flag, and null books are skipped.
			if (book.update_status == 1) {
				update_table.put(book.gid, true);
			} else {
				update_table.put(book.gid, false);
			}
		}
	}

	private void setAllCacheBtn() {
		if (all_cache_btn != null) {
			if (rackBookList.size() == 0) {
				all_cache_btn.setVisibility(View.GONE);
			} else {
				all_cache_btn.setVisibility(View.VISIBLE);
			}
		}
	}

	private void changeAllDownLoadBtn(boolean isDownloading) {
		if (isDownloading) {
			EasouUtil.startLoadingAnimation(context, download_progress);
		} else {
			EasouUtil.stopLoadingAnimtion(context, download_progress);
		}
	}

	public void initListenser() {
		pullView.getListView().setOnItemClickListener(this);
		pullView.getListView().setOnItemLongClickListener(this);
		all_cache_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ActDownloadManager.class);
				context.startActivity(intent);

			}
		});
		pullView.getPullListView().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (pullView.getPullListView().hasPullFromTop()) {
					checkBookUpdate();
				}
			}
		});

		iv_nobook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent();
				i.setClass(context, ActFindBooksWeb.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("from_bookrack", false);
				i.putExtras(bundle);
				context.startActivity(i);
			}
		});

	}

	private void checkBookUpdate() {
		// Example: the first pull always sends a request; a second pull 10 s after the last
		// completion gives 10000 <= 30000 with a count of 2, so only the no-update toast appears;
		// a pull 40 s later sends a request. When offline, isPullAction has already shown the
		// error.
		if (isPullAction()) {
			PULL_REFRESH_COUNT++;
			long start_pull_time = System.currentTimeMillis();
			long end_pull_time = pullView.getPullListView().getRefreshCompleteTime();
			if (start_pull_time - end_pull_time <= PULL_REFRESH_DELAY && PULL_REFRESH_COUNT != 1) {
				pullView.getPullListView().onRefreshComplete();
				showToastDealy(context.getResources().getString(R.string.main_update_no_new), Toast.LENGTH_SHORT);
				AppLog.d(TAG, "checkBookUpdate 连续两次以上刷新间隔小于30秒不请求数据");
			} else {
				addUpdateTask();
				Intent intent = new Intent();
				intent.setAction("com.easou.reader.update_topic_data");
				context.sendBroadcast(intent);
				AppLog.d(TAG, "checkBookUpdate 刷新间隔大于30秒请求数据");
			}

		}
	}

	protected boolean isPullAction() {
		boolean isPull = false;
		// A NETWORK_TYPE of -1 is treated as no network: the spinner stops, an error toast is
		// shown and false is returned; with a network, the spinner starts only if the shelf has
		// books.
		if (NetworkUtils.NETWORK_TYPE == -1) {
			pullView.getPullListView().onRefreshComplete();
			showToastDealy(context.getResources().getString(R.string.main_refresh_net_error), Toast.LENGTH_SHORT);
		} else {
			if (rackBookList.size() > 0) {
				pullView.getPullListView().setRefreshing();
			}
			isPull = true;
		}
		return isPull;

	}

	private void showToastDealy(final String text, final int d) {
		// Each toast is posted 2000 ms later on the handler; d is the Toast length constant that
		// is passed through.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, text, d).show();

			}
		}, 2 * 1000);
	}

	private void addUpdateTask() {
		// Does nothing until setFrameData has supplied a helper with a running update service and
		// there is at least one stored book; this view is registered as the callback, so the
		// results come back through onSuccess or onException.
		if (bookRankData != null) {
			CheckNovelUpdateService updateService = bookRankData.getUpdateService();
			if (updateService != null) {
				if (mBookDaoHelper.getBooksCount() > 0) {
					ArrayList<Book> list = mBookDaoHelper.getBooksList(true);
					updateService.addTask(BookHelper.getBookUpdateTaskData(list, this));
				}
			}
		}
	}

	public RemoveAdapterHelper getRemoverHelper() {
		return removehelper;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts header rows, so the header count is subtracted before indexing the
		// book list; taps are ignored while the adapter is in remove mode.
		if (rackBookList != null && position >= 0 && position <= rackBookList.size()) {
			if (!listAdapterRank.isRemoveMode()) {
				if (rackBookList != null && rackBookList.size() > 0) {
					intoNovelContent(position - pullView.getListView().getHeaderViewsCount());
				}

			}
		}

	}

	private void intoNovelContent(int index) {
		if (index <= rackBookList.size() && index >= 0) {
			Book book = rackBookList.get(index);
			clickAction(book);
		}

	}

	private void clickAction(Book book) {
		cancelUpdateStatus(book.gid);
		BookHelper.goToCoverOrRead(context, book);
	}

	private void cancelUpdateStatus(int gid) {
		// Only gid and update_status are set on a new Book and passed to updateBook; the in-memory
		// flag is cleared as well, so the badge is gone on the next redraw.
		Book book = new Book();
		book.gid = gid;
		book.update_status = 0;
		update_table.put(gid, false);
		mBookDaoHelper.updateBook(book);
	}

	/**
	 * Reloads the list and matches the download animation to whether the download service is
	 * currently downloading offline.
	 */
	public void onResumeAction() {
		AppLog.d(TAG, "onResumeAction");
		updateUI();
		if (bookRankData != null) {
			if (bookRankData.getDownLoadService() != null && bookRankData.getDownLoadService().isOffLineDowning()) {
				changeAllDownLoadBtn(true);
			} else {
				changeAllDownLoadBtn(false);
			}
		}
	}

	public void onPauseAction() {
		AppLog.d(TAG, "onPauseAction");
		removehelper.dismissRemoveMenu();

	}

	public void onDestoryAction() {
		AppLog.d(TAG, "onDestoryAction");
		if (rackBookList != null) {
			rackBookList.clear();
		}
		// Resetting the counter means the next pull after recreation sends a request right away,
		// whatever the time window.
		PULL_REFRESH_COUNT = 0;
		if (editGuide != null) {
			EasouUtil.recycleImage(editGuide);
		}
		if (iv_nobook != null) {
			EasouUtil.recycleImage(iv_nobook);
		}
		if (iv_nobook_findbook != null) {
			EasouUtil.recycleImage(iv_nobook_findbook);
		}
	}

	@Override
	public void onException(Exception e) {
		AppLog.d(TAG, "onException :" + e);
		showToastDealy(context.getResources().getString(R.string.main_refresh_net_error), Toast.LENGTH_SHORT);
		if (pullView.getPullListView() != null) {
			pullView.getPullListView().onRefreshComplete();
		}
	}

	@Override
	public void onSuccess(BookUpdateResult updatelist) {
		AppLog.d(TAG, "onUpdateSuccess :" + updatelist);
		onUpdateSuccessToast(updatelist);
		bookrack_update_time = System.currentTimeMillis();
		EasouUtil.setLongPreferences(context, "bookrack_update_time", bookrack_update_time);
		updateUI();
	}

	/**
	 * Only items with a nonzero gid and a positive update_count are counted; a null result, null
	 * items or a count of zero all give the same no-update toast.
	 */
	protected void onUpdateSuccessToast(BookUpdateResult updatelist) {
		int newsCount = 0;
		ArrayList<BookUpdate> hasUpdateList = new ArrayList<BookUpdate>();
		if (updatelist != null) {
			if (updatelist.items != null) {
				ArrayList<BookUpdate> bookUpdates = updatelist.items;
				int size = bookUpdates.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						BookUpdate item = bookUpdates.get(i);
						if (item.gid != 0 && item.update_count > 0) {
							bookUpdateMaps.put(item.gid, item);
							newsCount++;
							hasUpdateList.add(item);

						}
					}
				}
				if (newsCount == 0) {
					showToastDealy(context.getResources().getString(R.string.main_update_no_new), Toast.LENGTH_SHORT);
				} else {
					showMoreToast(newsCount, hasUpdateList);
				}
			} else {
				showToastDealy(context.getResources().getString(R.string.main_update_no_new), Toast.LENGTH_SHORT);
			}

		} else {
			showToastDealy(context.getResources().getString(R.string.main_update_no_new), Toast.LENGTH_SHORT);
		}

	}

	/**
	 * The name comes from the first updated book, or a placeholder string if the book or its name
	 * is missing; for example, updates of 3 and 5 chapters give update_size 2 and
	 * total_update_count 8 in the message.
	 */
	private void showMoreToast(int newsCount, ArrayList<BookUpdate> hasUpdateList) {
		BookUpdate bookUpdate = hasUpdateList.get(0);
		String book_name;
		Book book = mBookDaoHelper.getBook(bookUpdate.gid);
		if (book != null && !TextUtils.isEmpty(book.name)) {
			book_name = book.name;
		} else {
			book_name = getResources().getString(R.string.mian_more_toast_unknow_bookname);
		}
		if (newsCount != 1) {
			int update_size = hasUpdateList.size();
			int total_update_count = 0;
			for (int i = 0; i < update_size; i++) {
				total_update_count += hasUpdateList.get(i).update_count;
			}
			showToastDealy("《" + book_name + getResources().getString(R.string.mian_more_toast_update_count_more)
					+ update_size + getResources().getString(R.string.mian_more_toast_update_count_center) + total_update_count
					+ getResources().getString(R.string.mian_more_toast_update_count_last), Toast.LENGTH_LONG);
		} else {
			// 1本书
			showToastDealy("《" + book_name + getResources().getString(R.string.mian_more_toast_update_count) + bookUpdate.update_count
					+ getResources().getString(R.string.mian_more_toast_update_count_last), Toast.LENGTH_LONG);
		}
	}

	FrameBookHelper.UpdateDataCallBack up;
	FrameBookHelper.DownLoadStateCallback down;
	private SparseBooleanArray down_table;
	SparseBooleanArray update_table;
	FrameBookHelper.UpdateNotifyCallback notify;
	FrameBookHelper.NotificationCallback notify_click;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu opens only when it is not already showing; returning false reports the long
		// press as not consumed.
		if (!removehelper.isRemoveMode()) {
			removehelper.showRemoveMenu(pullView);
		}
			return false;

	}

	@Override
	public void onMenuDelete(HashMap<Integer, Boolean> checkedState) {
		ArrayList<Book> deleteBooks = new ArrayList<Book>();
		int size = rackBookList.size();
		for (int i = 0; i < size; i++) {
			if (checkedState.get(i) != null && checkedState.get(i)) {
				deleteBooks.add(rackBookList.get(i));
			}
		}
		onMenuDeleteAction(deleteBooks);
	}

	private void onMenuDeleteAction(final ArrayList<Book> deleteBooks) {
		// The cache flag is reset each time the dialog opens and follows the checkbox; deletion
		// starts only from the positive button, and an empty selection only shows a toast.
		if (deleteBooks.size() > 0) {
			isDeleteBookCache = false;
			View checkBoxView = LayoutInflater.from(context).inflate(R.layout.check_box_view, null);
			CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox1);
			checkBox.setText(context.getResources().getString(R.string.mian_delete_cache_checkbox));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isDeleteBookCache = isChecked;
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getString(R.string.mian_delete_cache_dialog_title));
			builder.setMessage(context.getResources().getString(R.string.mian_delete_cache_dialog_message));
			builder.setView(checkBoxView);
			builder.setPositiveButton(context.getResources().getString(R.string.mian_delete_cache_dialog_positive),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteBooks(deleteBooks, rackBookList);
						}
					});
			builder.setNegativeButton(context.getResources().getString(R.string.mian_delete_cache_dialog_negative), null);
			builder.show();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.mian_delete_cache_no_choose), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * If every book is being deleted, the download animation stops first. On the background thread
	 * each database row is deleted and a refresh message with its gid is posted; then, if the box
	 * was checked, chapter cache files are removed, and last each book's "book_chapter_<gid>"
	 * database and its bookmarks are deleted.
	 */
	private void deleteBooks(final ArrayList<Book> deleteBooks, final ArrayList<Book> rankList) {
		final int size = deleteBooks.size();
		if (size == rankList.size()) {
			changeAllDownLoadBtn(false);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < size; i++) {
					Book book = deleteBooks.get(i);
					if (mBookDaoHelper != null) {
						mBookDaoHelper.deleteBook(book.gid);
					}
					handler.obtainMessage(REFRESH_DATA_AFTER_DELETE, book.gid).sendToTarget();
				}
				if (isDeleteBookCache) {
					for (int i = 0; i < size; i++) {
						Book book = deleteBooks.get(i);
						BookHelper.removeChapterCacheFile(book.gid);
					}
				}
				for (Book book : deleteBooks) {
					context.deleteDatabase("book_chapter_" + book.gid);
					if (mBookDaoHelper != null) {
						mBookDaoHelper.deleteBookMarkByGid(book.gid);
					}

				}
			}
		}).start();

	}

	@Override
	public void onMenuAll() {

	}

	/**
	 * Redraws the rows so they leave the selection state when the menu is cancelled.
	 */
	@Override
	public void onMenuCancel() {
		listAdapterRank.notifyDataSetChanged();
	}

	@Override
	public void onMenuShown(boolean isShowing) {
		listAdapterRank.notifyDataSetChanged();
	}

	/**
	 * Gives the helper the four callbacks made in initData, so it can start update tasks, switch
	 * the download animation, refresh the list and open a book by gid; a null helper is stored and
	 * nothing is registered.
	 */
	public void setFrameData(FrameBookHelper frameData) {
		this.bookRankData = frameData;
		if (bookRankData != null) {
			bookRankData.setUpdateData(up);
			bookRankData.setDownLoadBtn(down);
			bookRankData.setUpdateNotify(notify);
			bookRankData.setNotification(notify_click);
		}

	}

}
