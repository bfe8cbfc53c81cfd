/*
 * Builds the bookshelf's discussion-topic tab: it inflates its own layout into the pull view's
 * parent, binds a list adapter to topicData, and shows an empty-state panel when there are no
 * shelf books or no topics. Shelf book gids are read from BookDaoHelper and turned into a topic
 * group, either synchronously from DataService or, through a Callable handed to the loading page,
 * from the network. Both kinds of result come back as handler messages and are merged by
 * getTopicListData and updateTopicUI. books_olds keeps the last seen shelf so that isGetNetData
 * can decide whether a resume needs a network fetch.
 */
package com.veltazo.reader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.topic.ActTopicCircle;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.adapter.AdpBookTopicList;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.bean.TopicGroupItem;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.veltazo.reader.view.PullToRefreshBase;
import com.veltazo.reader.view.PullToRefreshListView;
import com.veltazo.reader.view.TabPageIndicator;
import com.veltazo.reader.view.VpContainerPullView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Handles its own list's item clicks; long clicks return false, so the list's default long-click
 * handling still runs.
 */
public class FrameTopicView extends FrameLayout implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Message codes for handler; the three data codes and the two empty-state codes drive the
	 * list, and LONG_PRESS_TO_EDIT shows the edit guide overlay.
	 */
	protected static final int NO_DATA_TIPUI_GONE = 22;
	protected static final int NO_DATA_TIPUI_SHOW = 20;
	protected static final int DATA_ERROR = 0x11;
	protected static final int DATA_NET_OK = 0x12;
	protected static final int DATA_OK = 0x10;
	/**
	 * Milliseconds. A repeat pull within this time of the last completed refresh gets a toast
	 * instead of a fetch.
	 */
	private static final int PULL_TO_REFRESH_DELAY = 30000;
	/**
	 * Static, so one pull count is shared by every instance and is never reset; only the value 1
	 * is treated specially in pullToCheckUpdate.
	 */
	private static int PULL_REFRESH_COUNT = 0;
	protected static final int LONG_PRESS_TO_EDIT = 21;

	String TAG = "FrameTopicView";
	Context context;
	private VpContainerPullView pullView;
	private RelativeLayout rl_nobook_layout;
	private ImageView iv_nodata, iv_nobook_findbook;
	private View frameTopicView;
	SharedPreferencesUtils su;

	AdpBookTopicList listAdapterTopic;
	private FrameLayout ff_download;

	/**
	 * One list instance shared with the adapter; it is cleared and refilled in place, never
	 * replaced, so the adapter keeps reading the same object.
	 */
	private ArrayList<TopicGroupItem> topicData;
	/**
	 * Snapshot of shelf books from the last load. isGetNetData compares it with the database, and
	 * updateTopicUI refills it.
	 */
	ArrayList<Book> books_olds;
	TabPageIndicator indicator;
	SharedPreferences preferences;
	BookDaoHelper bookHelper;
	UpDateDataReceiver updateReceiver;
	/**
	 * Set by a manual pull so that a result reporting no count change produces a single toast in
	 * getTopicListData.
	 */
	boolean isShowToast = false;
	private RelativeLayout rl_edit_tip;
	private ImageView editGuide;

	/**
	 * The three framework constructors only call super and leave context, pullView and the layout
	 * unset. The other methods depend on those, so they need the pullView constructor.
	 */
	public FrameTopicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameTopicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameTopicView(Context context) {
		super(context);
	}

	/**
	 * getTopicLayout must run before initListView and initData, because the handler cases and
	 * updateTopicUI touch the inflated views. initData can already post messages before the
	 * listeners are attached.
	 */
	public FrameTopicView(Context context, VpContainerPullView pullView) {
		super(context);
		this.context = context;
		this.pullView = pullView;
		getTopicLayout();
		initListView();
		if (frameTopicView != null) {
			// The inflated layout goes into the pull view's parent, not into this FrameLayout.
			pullView.getViewParent().addView(frameTopicView,
					new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
		}

		initData();
		initListenser();
	}

	/**
	 * Inflates without a parent and keeps references to the empty-state and guide views. The
	 * empty-state panel, the find-book image and the download frame stay hidden until the data
	 * decides otherwise.
	 */
	public View getTopicLayout() {
		frameTopicView = LayoutInflater.from(context).inflate(
				R.layout.frame_book_rank_topic_layout, null);
		rl_nobook_layout = (RelativeLayout) frameTopicView
				.findViewById(R.id.rl_nobook_layout);
		iv_nodata = (ImageView) frameTopicView.findViewById(R.id.iv_nobook);
		iv_nobook_findbook = (ImageView) frameTopicView
				.findViewById(R.id.iv_nobook_findbook);
		tv_nobook = (TextView) frameTopicView.findViewById(R.id.tv_nobook);
		editGuide = (ImageView) frameTopicView.findViewById(R.id.iv_edit_tip);

		tv_nobook.setText(R.string.topic_no_data_tips);
		rl_nobook_layout.setVisibility(View.GONE);
		iv_nobook_findbook.setVisibility(View.GONE);
		iv_nodata.setImageResource(R.drawable.btn_nodata_book_shelf);

		ff_download = (FrameLayout) frameTopicView
				.findViewById(R.id.ff_download);
		ff_download.setVisibility(View.GONE);

		return frameTopicView;
	}

	/**
	 * Creates the backing list and the adapter only when they are missing, so repeated calls keep
	 * the list the adapter already reads.
	 */
	private void initListView() {
		if (topicData == null) {
			topicData = new ArrayList<TopicGroupItem>();
		}
		if (listAdapterTopic == null) {
			listAdapterTopic = new AdpBookTopicList(context, topicData);
		}
		pullView.getListView().setAdapter(listAdapterTopic);
	}

	/**
	 * Reads the shelf into books_olds only once. An empty shelf goes straight to the empty-state
	 * UI; otherwise topics are loaded locally and then refreshed through the loading page.
	 * isPullAction then shows the refreshing header if topics already exist, and the broadcast
	 * receiver is registered.
	 */
	public void initData() {
		bookHelper = BookDaoHelper.getInstance(context);
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (su == null) {
			su = new SharedPreferencesUtils(preferences);
		}
		if (books_olds == null) {

			books_olds = bookHelper.getBooksList();
		}
		AppLog.d(TAG, "initData books_olds" + books_olds.size());
		if (books_olds == null || books_olds.size() == 0) {
			updateTopicUI(books_olds, topicData);
		} else {

			getData(books_olds, false);
		}
		isPullAction(topicData, pullView.getPullListView());
		registReceiver();

	}

	/**
	 * Called on resume. It fetches from the network only when the shelf differs from books_olds;
	 * otherwise it takes the local path, where getData still queues the network callable.
	 */
	public void getTopicData(ArrayList<TopicGroupItem> topicData) {

		ArrayList<Book> books = bookHelper.getBooksList();
		AppLog.d(TAG, "isGetNewData:" + isGetNetData());
		if (books == null || books.size() == 0) {
			/**
			 * 没有数据
			 */
			updateTopicUI(books, topicData);
		} else {
			if (isGetNetData()) {
				// 书架被编辑过了就访问网络
				getData(books, true);
			} else {
				// 只显示本地
				getData(books, false);
			}
		}

	}

	/**
	 * Returns false only when the current shelf has the same size as books_olds and every old gid
	 * is still present. Example: old gids [3, 7] against new [7, 3] gives false; against new [3,
	 * 9] it returns true at the missing gid 7; against new [3, 7, 9] it returns true without
	 * comparing gids.
	 */
	public boolean isGetNetData() {
		// 书架被编辑过了 true 重新获取网络 ， false 显示本地
		int len_books;
		boolean hasNewBook = true;
		ArrayList<Book> books_news = bookHelper.getBooksList();
		len_books = books_news.size();
		AppLog.d(TAG, "isGetNewData_books_olds.size(): " + books_olds.size());
		AppLog.d(TAG, "isGetNewData_books_news.size(): " + len_books);
		if (len_books == books_olds.size()) {
			for (int i = 0; i < books_olds.size(); i++) {
				Book b_old = books_olds.get(i);
				boolean exist = false;
				for (int j = 0; j < len_books; j++) {
					Book b_new = books_news.get(j);
					if (b_new.gid == b_old.gid) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					return hasNewBook;
				}

			}
			hasNewBook = false;
		}
		return hasNewBook;

	}

	/**
	 * A null or empty list is replaced by the database shelf. With isNet the network callable is
	 * queued on the loading page. Otherwise the local topic group is read synchronously and posted
	 * as DATA_OK, or DATA_ERROR if the read throws, and the network callable is still queued
	 * afterwards when su exists.
	 */
	protected void getData(ArrayList<Book> books, final boolean isNet) {

		if (books == null || books.size() < 1) {
			books = bookHelper.getBooksList();
		}
		AppLog.d(TAG, "getData:" + books);

		final ArrayList<Integer> books_gids = getBookGids(books);

		if (isNet && su != null) {
			pullView.getLoadingPage()
					.loading(topicDataCallback(books_gids, su));
		} else {
			try {
				TopicGroup topic_group_local = DataService
						.getTopicGroupData(books_gids);
				handler.obtainMessage(DATA_OK, topic_group_local).sendToTarget();
			} catch (Exception e) {
				handler.obtainMessage(DATA_ERROR).sendToTarget();
				e.printStackTrace();
			}
			if (su != null) {
				pullView.getLoadingPage().loading(
						topicDataCallback(books_gids, su));
			}
		}

		// The error action is set again on every call, and all it does is post DATA_ERROR.
		pullView.getLoadingPage().setErrorAction(new Runnable() {

			@Override
			public void run() {
				handler.obtainMessage(DATA_ERROR).sendToTarget();
			}
		});

	}

	/**
	 * Copies gids in shelf order and keeps duplicates.
	 */
	protected ArrayList<Integer> getBookGids(ArrayList<Book> books) {

		ArrayList<Integer> books_gids = new ArrayList<Integer>();
		int gid = 0;
		for (int i = 0; i < books.size(); i++) {

			gid = books.get(i).gid;
			AppLog.d(TAG, "gid: " + gid);
			books_gids.add(gid);
		}
		return books_gids;

	}

	/**
	 * Results reach the UI only through the handler, whatever thread the loading page runs this
	 * on. An empty gid list sends no message at all, so no DATA_NET_OK arrives.
	 */
	protected Callable<Void> topicDataCallback(
			final ArrayList<Integer> gids, final SharedPreferencesUtils su) {
		return new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				AppLog.d(TAG, "topicDataCallback isNet ");
				if (gids.size() != 0) {
					TopicGroup topic_group_net = DataService.getTopicGroupNetData(gids, su);
					handler.obtainMessage(DATA_NET_OK, topic_group_net)
							.sendToTarget();
				}
				return null;
			}
		};

	}

	/**
	 * Local and network results take the same path through getTopicListData. DATA_ERROR dismisses
	 * the loading page, queues a delayed toast and ends any pull refresh.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

			case DATA_OK:

				AppLog.d(TAG, "DATA_OK" + msg.obj);
				getTopicListData((TopicGroup) msg.obj);

				break;

			case DATA_NET_OK:
				AppLog.d(TAG, "DATA_NET_OK" + msg.obj);
				getTopicListData((TopicGroup) msg.obj);
				break;
			case DATA_ERROR:

				pullView.getLoadingPage().onSuccess();
				showToastDealy(R.string.main_refresh_net_error, Toast.LENGTH_SHORT);
				if (pullView.getPullListView() != null)
					pullView.getPullListView().onRefreshComplete();

				break;
			case NO_DATA_TIPUI_SHOW:
				pullView.getLoadingPage().onSuccess();
				rl_nobook_layout.setVisibility(View.VISIBLE);
				break;
			case NO_DATA_TIPUI_GONE:
				rl_nobook_layout.setVisibility(View.GONE);
				break;
			// Shows the edit guide overlay. Tapping it hides the overlay and stores false under
			// the guide preference key, so it is meant to appear once.
			case LONG_PRESS_TO_EDIT:
				rl_edit_tip = (RelativeLayout) frameTopicView
						.findViewById(R.id.rl_edit_tip);
				rl_edit_tip.setBackgroundColor(context.getResources().getColor(
						R.color.guide_bg));
				rl_edit_tip.setVisibility(View.VISIBLE);
				editGuide.setImageResource(R.drawable.edit_tip);
				rl_edit_tip.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						rl_edit_tip.setVisibility(View.GONE);
						EasouUtil.setBooleanPreferences(context,
								"book_sherf_edit_guide", false);
					}
				});
				break;
			}
			// Returning true marks every message as handled, unknown codes included.
			return true;
		}

	});

	private TextView tv_nobook;

	/**
	 * Non-empty bookData replaces the contents of books_olds in place; empty bookData clears the
	 * topics so that the empty state shows. Pull-to-refresh is off while there are no topics, and
	 * the tab reminder and adapter are refreshed after either branch.
	 */
	public void updateTopicUI(final ArrayList<Book> bookData,
			final ArrayList<TopicGroupItem> topicData) {
		AppLog.d(TAG, " updateTopicUI bookData: " + bookData.size());
		if (bookData == null || bookData.size() == 0) {
			topicData.clear();
		} else {

			books_olds.clear();
			books_olds.addAll(bookData);

		}
		AppLog.d(TAG, " updateTopicUI topicData: " + topicData.size());

		if (topicData == null || topicData.size() == 0) {
			pullView.getPullListView().setPullToRefreshEnabled(false);
			handler.obtainMessage(NO_DATA_TIPUI_SHOW).sendToTarget();

		} else {
			rebuildTopicList(bookData, topicData);
			handler.obtainMessage(NO_DATA_TIPUI_GONE).sendToTarget();
			pullView.getPullListView().setPullToRefreshEnabled(true);
		}
		if (indicator != null) {
			setRemindShow(topicData, indicator);
		}
		if (listAdapterTopic != null) {
			listAdapterTopic.notifyDataSetChanged();
			pullView.getPullListView().onRefreshComplete();
		}
	}

	/**
	 * Keeps only topics whose book gid is on the shelf, ordered as the shelf is. Example: shelf
	 * gids [5, 2] and topics for [2, 8, 5] become the topics for 5 and then 2. If nothing matches,
	 * the old list stays unchanged.
	 */
	protected void rebuildTopicList(final ArrayList<Book> bookData,
			final ArrayList<TopicGroupItem> topicDataOld) {

		ArrayList<TopicGroupItem> topic_new_list = new ArrayList<TopicGroupItem>();
		Book book_new;
		TopicGroupItem topic_old;
		int book_len = bookData.size();
		int topic_old_len = topicDataOld.size();
		for (int i = 0; i < book_len; i++) {
			book_new = bookData.get(i);
			for (int j = 0; j < topic_old_len; j++) {
				topic_old = topicDataOld.get(j);
				if (topic_old.topic_book_gid == book_new.gid) {
					topic_new_list.add(topic_old);
					AppLog.d(TAG, "topic_old:" + topic_old.topic_book_gid);
				}

			}
		}
		if (topic_new_list != null && topic_new_list.size() != 0) {
			topicDataOld.clear();
			topicDataOld.addAll(topic_new_list);
		}
		// The counts are written back to the database even when the filter matched nothing.
		updateBook(topicDataOld, bookHelper);
	}

	/**
	 * For each topic, writes its topic_num to the book with the same gid, using a fresh Book that
	 * holds only those two fields.
	 */
	protected void updateBook(ArrayList<TopicGroupItem> topicData,
			BookDaoHelper bookHelper) {
		if (topicData != null && bookHelper != null) {
			Book b;
			for (int i = 0; i < topicData.size(); i++) {
				b = new Book();
				b.gid = topicData.get(i).topic_book_gid;
				b.topic_num = topicData.get(i).topic_num;
				bookHelper.updateBook(b);
			}
		}
	}

	/**
	 * The reminder on indicator tab 1 shows when any topic has topic_update_num above zero;
	 * otherwise it is hidden.
	 */
	protected void setRemindShow(ArrayList<TopicGroupItem> topicData,
			TabPageIndicator indicator) {
		boolean isUpdate = false;
		if (topicData == null || topicData.size() == 0) {
			indicator.setRemindShow(1, false);
		} else {
			for (int i = 0; i < topicData.size(); i++) {
				isUpdate = false;
				if (topicData.get(i).topic_update_num > 0) {
					isUpdate = true;
					break;
				}
			}
			if (isUpdate) {
				indicator.setRemindShow(1, true);
			} else {
				indicator.setRemindShow(1, false);
			}
		}
	}

	/**
	 * 得到网络和缓存的数据的list给listview
	 * 
	 * @param data
	 */
	private void getTopicListData(TopicGroup data) {
		// A null or empty result leaves topicData as it is, so an empty fetch keeps the last list
		// on screen. The list is then filtered against a fresh read of the shelf.
		ArrayList<TopicGroupItem> rack_topic = new ArrayList<TopicGroupItem>();
		if (data != null && data.topicItem != null) {
			rack_topic = data.topicItem;
		}
		AppLog.d(TAG, "getTopicListData rack_topic:" + rack_topic.size());
		if (rack_topic.size() != 0) {
			topicData.clear();
			topicData.addAll(rack_topic);

		}

		ArrayList<Book> books;
		books = bookHelper.getBooksList();
		updateTopicUI(books, topicData);
		AppLog.d(TAG, "isShowToast: " + isShowToast);
		// Only a manual pull sets isShowToast. The toast fires when the result reports no count
		// update, and the flag is cleared at that point.
		if (isShowToast) {
			if (!data.isNumUpdate) {
				isShowToast = false;
				showToastDealy(R.string.topic_check_no_data, Toast.LENGTH_SHORT);

			}
		}

	}

	public void initListenser() {

		pullView.getListView().setOnItemClickListener(this);
		pullView.getListView().setOnItemLongClickListener(this);

		pullView.getPullListView().setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						AppLog.d(TAG, "onRefresh");
						// Only pulls from the top start an update check.
						if (pullView.getPullListView().hasPullFromTop()) {
							// 顶部刷新

							pullToCheckUpdate(pullView);
							AppLog.d(TAG, "hasPullFromTop");

						}

					}
				});

		// The no-data image opens the find-books screen with from_bookrack set to false.
		iv_nodata.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到找书界面
				Intent i = new Intent();
				i.setClass(context, ActFindBooksWeb.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("from_bookrack", false);
				i.putExtras(bundle);
				context.startActivity(i);

			}
		});

	}

	/**
	 * Runs only when isPullAction accepts the pull. The first pull counted always fetches; a later
	 * pull within PULL_TO_REFRESH_DELAY of the last completed refresh only ends the refresh and
	 * toasts. Example: refresh completed at t, second pull at t+20000 ms gives no request; a pull
	 * at t+31000 ms fetches.
	 */
	public void pullToCheckUpdate(VpContainerPullView pullView) {

		if (isPullAction(topicData, pullView.getPullListView())) {

			PULL_REFRESH_COUNT++;
			long start_pull_time = System.currentTimeMillis();
			if (start_pull_time
					- pullView.getPullListView().getRefreshCompleteTime() <= PULL_TO_REFRESH_DELAY
					&& PULL_REFRESH_COUNT != 1) {

				pullView.getPullListView().onRefreshComplete();
				AppLog.d(TAG,
						"checkBookUpdate \u8fde\u7eed\u4e24\u6b21\u4ee5\u4e0a\u5237\u65b0\u95f4\u9694\u5c0f\u4e8e30\u79d2\u4e0d\u8bf7\u6c42\u6570\u636e");
				showToastDealy(R.string.topic_check_no_data, Toast.LENGTH_SHORT);

			} else {
				// Marks this fetch as started by the user, so getTopicListData may toast if
				// nothing changed.
				isShowToast = true;
				ArrayList<Book> books = bookHelper.getBooksList();

				getData(books, true);
				AppLog.d(TAG,
						"checkBookUpdate \u5237\u65b0\u95f4\u9694\u5927\u4e8e30\u79d2\u8bf7\u6c42\u6570\u636e");

			}
		}

	}

	/**
	 * Without a network the refresh is ended, an error toast is queued and false is returned. With
	 * a network the header is set refreshing and true is returned, but only when topics exist.
	 */
	protected boolean isPullAction(final ArrayList<TopicGroupItem> topicData,
			PullToRefreshListView pullView) {
		boolean isPulled = false;
		// -1: no network
		if (NetworkUtils.NETWORK_TYPE == -1) {
			pullView.onRefreshComplete();
			showToastDealy(R.string.main_refresh_net_error, Toast.LENGTH_SHORT);
		} else {
			AppLog.d(TAG, "isPullAction:topicData  " + topicData.size());
			if (topicData.size() > 0) {
				pullView.setRefreshing();
				AppLog.d(TAG, "isPullAction:Refreshing  "
						+ pullView.isRefreshing());
				isPulled = true;
			}

		}
		return isPulled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (topicData != null && position >= 0 && position <= topicData.size()) {
			if (topicData != null && topicData.size() > 0) {
				// position counts the list's header views, so the header count is subtracted
				// first; intoTopic ignores the result if it falls outside topicData.
				intoTopic(position
						- pullView.getListView().getHeaderViewsCount());
			}
		}

	}

	/**
	 * Before opening, stores the topic's current topic_num under the book gid string and zeroes
	 * its unread count, so the badge and the tab reminder clear. The screen opens for result with
	 * OPEN_TOPIC_LIST, which needs context to be an Activity; any exception is only printed.
	 */
	private void intoTopic(int index) {
		if (index < topicData.size() && index >= 0) {
			int book_id = topicData.get(index).topic_book_gid;
			if (su != null) {
				su.putInt(String.valueOf(book_id),
						topicData.get(index).topic_num);
				topicData.get(index).topic_update_num = 0;
				listAdapterTopic.notifyDataSetChanged();
			}
			if (indicator != null) {
				setRemindShow(topicData, indicator);
			}
			String topic_name = topicData.get(index).topic_title;
			Intent i = new Intent();
			i.setClass(context, ActTopicCircle.class);
			Bundle b = new Bundle();
			b.putLong("topic_group_id", topicData.get(index).topic_group_id);
			b.putString("topic_group_name", topic_name);
			b.putInt("gid", topicData.get(index).topic_book_gid);
			i.putExtras(b);
			try {
				((Activity) context).startActivityForResult(i, Constants.OPEN_TOPIC_LIST);
			} catch (Exception e) {

				e.printStackTrace();
			}

			// Analytics event counting entries into a topic circle from this home tab.
			StatService
					.onEvent(context, "id_homepage_shuyou",
							"首页书友圈分页中点击进入书友圈的次数");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		return false;
	}

	public void onResumeAction() {
		AppLog.d(TAG, "onResumeAction getTopicData");
		getTopicData(topicData);
	}

	public void onPauseAction() {

	}

	/**
	 * Unregisters the receiver first, then empties the shared lists and releases the empty-state
	 * image.
	 */
	public void onDestoryAction() {
		AppLog.d(TAG, "onDestoryAction");

		unregistReceiver();
		if (topicData != null) {
			topicData.clear();
		}
		if (books_olds != null) {
			books_olds.clear();
		}
		if (iv_nodata != null) {
			EasouUtil.recycleImage(iv_nodata);
		}

	}

	/**
	 * Setting the field to null lets registReceiver register again later.
	 */
	public void unregistReceiver() {
		if (updateReceiver != null) {
			AppLog.d(TAG, "unregistReceiver");
			context.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	/**
	 * Registers at most once while the field is non-null, for the two topic broadcast actions.
	 */
	public void registReceiver() {
		if (updateReceiver == null) {
			updateReceiver = new UpDateDataReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.easou.reader.update_topic_data");
			filter.addAction("com.easou.reader.refresh_topic_data");
			context.registerReceiver(updateReceiver, filter);
		}
	}

	/**
	 * The update action starts a network fetch. The refresh action rebuilds from the current shelf
	 * and removes the stored topic count for the deleted_book_gid extra, which becomes key "0"
	 * when the extra is missing.
	 */
	class UpDateDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.d(TAG, "UpDateDataReceiver action : " + intent.getAction());
			if (intent.getAction() != null && bookHelper != null) {
				ArrayList<Book> books = bookHelper.getBooksList();
				if (intent.getAction().equals("com.easou.reader.update_topic_data")) {
					getData(books, true);
				}
				if (intent.getAction().equals(
						"com.easou.reader.refresh_topic_data")) {
					if (topicData != null) {
						updateTopicUI(books, topicData);
						int deleted_gid = intent.getIntExtra("deleted_book_gid",
								0);
						if (su != null) {
							su.removeValue(String.valueOf(deleted_gid));
						}
					}

				}

			}

		}
	}

	public void setIndicator(TabPageIndicator indicator) {
		this.indicator = indicator;
	}

	/**
	 * The toast appears 2000 ms after the call, posted on handler. The second post schedules an
	 * empty runnable at the pull list's refresh completion time.
	 */
	protected void showToastDealy(final int text, final int duration) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		}, 2000);
		handler.postAtTime(new Runnable() {

			@Override
			public void run() {
			}
		}, pullView.getPullListView().getRefreshCompleteTime());
	}

}
