/*
 * Shows a paged, pull-to-refresh list of topics for one discussion group and lets the user open a
 * topic or publish a new one. A pull from the top restarts at page 1 through initFirstLoad and the
 * loading page. A pull from the bottom fetches currentPageNum on a new thread. Fetched data is
 * stored in fields and signalled to mHandler by message code: the handler builds the adapter on a
 * first success, appends on later successes, and raises the page number only after a non-empty
 * page. A topic published through ActPublishTopic is inserted at the top locally and handed back
 * as the activity result when the user leaves.
 */
package com.veltazo.reader.activity.topic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActivityFrame;
import com.veltazo.reader.adapter.AdpTopicCircle;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicListBean;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.PullToRefreshBase;
import com.veltazo.reader.view.PullToRefreshListView;
import com.veltazo.reader.view.VpContainerPullView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ActTopicCircle extends ActivityFrame implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, View.OnClickListener {
	private AdpTopicCircle mAdpTopicCircle;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private TextView topic_title_text, publish_hint, publish_topic_whennull;
	private ImageView publish_view, iv_back;
	private TopicListBean topicCircleList;
	private ArrayList<Topic> mTopicList;
	private ArrayList<Topic> mLoadingTopicList;
	private long topic_group_id; // 讨论区id
	private String topic_group_name; // 讨论区名称
	private Topic temp_topic;
	/**
	 * Lets the very first load skip the network check so the loading page runs even offline; the
	 * loading callable clears it.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Set only by a successful publish result; setTopicResult returns a result only when this is
	 * true.
	 */
	private boolean hasNewTopic = false;
	private VpContainerPullView lv_topic;
	public static final int COUNT_PER_PAGE = 20;
	/**
	 * Next page to request. Example: a top refresh sets it to 1 and a non-empty page raises it to
	 * 2; a bottom pull asks for page 2 and, if non-empty, raises it to 3. An empty page leaves it
	 * unchanged, so the next pull asks for the same page again.
	 */
	private int currentPageNum;// current page num;
	private BookDaoHelper bookDaoHelper;
	private int gid;
	public static final int LIMIT_COUNT = 200;
	private GidTopic gidTopic;
	private boolean reading_page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_topic_circle);
		initView();
		initData();
		initListener();
	}

	private void initListener() {
		publish_view.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		publish_topic_whennull.setOnClickListener(this);
	}

	private void initData() {
		bookDaoHelper = BookDaoHelper.getInstance(this);
		if (getIntent() != null) {
			topic_group_id = getIntent().getLongExtra("topic_group_id", 0);
			topic_group_name = getIntent().getStringExtra("topic_group_name");
			topic_title_text.setText(topic_group_name);
			reading_page = getIntent().getBooleanExtra("reading_page", false);
			// A missing gid becomes -1, which the reading-page branch and the handler treat as no
			// book.
			gid = getIntent().getIntExtra("gid", -1);

			AppLog.e("lq", "get intent " + topic_group_id + " topic_group_name="
					+ topic_group_name + " gid:" + gid);
		}
		initFirstLoad();
	}

	/**
	 * Copies the group's topic_total onto the stored Book for gid. Nothing is written when the
	 * total is 0 or the DAO has no book for that gid.
	 */
	private void updateBookDao() {
		if (gid != 0 && bookDaoHelper != null && topicCircleList != null
				&& topicCircleList.topic_total != 0) {
			Book book = bookDaoHelper.getBook(gid);
			if (book != null) { // 书不在书架上
				book.topic_num = topicCircleList.topic_total;
				bookDaoHelper.updateBook(book);
				AppLog.e("lq", "TopicCircle:" + book.topic_num);
			}
		}
	}

	private void initFirstLoad() {
		// The network check applies only to later refreshes. NETWORK_TYPE -1 is taken as no
		// connection, and onRefreshComplete releases the pull indicator before returning.
		if (!isFirstLoad && NetworkUtils.NETWORK_TYPE == -1) {
			mPullToRefreshListView.onRefreshComplete();
			Toast.makeText(this, R.string.network_fail, Toast.LENGTH_LONG)
					.show();
			return;
		}
		lv_topic.getLoadingPage().loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Restarts paging. After the first page succeeds the handler raises the count to
				// 2, so the next bottom pull asks for page 2.
				currentPageNum = 1;
				isFirstLoad = false;
				// From the reading page, the gid is first resolved to its group, and the id and
				// name from the intent are overwritten. Page 1 of that group is loaded with the
				// literal 1, not currentPageNum.
				if (reading_page && gid != -1) {
					gidTopic = DataService.getGidTopicList(gid, 1, 2);
					if (gidTopic != null) {
						topic_group_id = gidTopic.topic_group_id;
						topic_group_name = gidTopic.topic_group_name;
						topicCircleList = DataService.getTopicList(
								gidTopic.topic_group_id, 1, COUNT_PER_PAGE);
						// Replaces the whole list, so a top refresh drops any pages that were
						// appended earlier.
						mTopicList = topicCircleList.topicsList;
						updateBookDao();
						mHandler.obtainMessage(MSG_LOAD_DATA_FIRST_SUCCESS)
								.sendToTarget();
					} else {
						mHandler.obtainMessage(MSG_LOAD_DATA_FAIL)
								.sendToTarget();
					}
				} else {
					topicCircleList = DataService.getTopicList(topic_group_id,
							currentPageNum, COUNT_PER_PAGE);
					mTopicList = topicCircleList.topicsList;
					updateBookDao();
					mHandler.obtainMessage(MSG_LOAD_DATA_FIRST_SUCCESS)
							.sendToTarget();
				}

				return null;
			}
		});
	}

	private void emptyShow(boolean show) {
		if (show) {
			publish_topic_whennull.setVisibility(View.VISIBLE);
			publish_hint.setVisibility(View.VISIBLE);
		} else {
			publish_topic_whennull.setVisibility(View.GONE);
			publish_hint.setVisibility(View.GONE);
		}
	}

	private void initView() {
		topic_title_text = (TextView) findViewById(R.id.topic_title_text);
		publish_view = (ImageView) findViewById(R.id.publish_view);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		lv_topic = (VpContainerPullView) findViewById(R.id.lv_topic);
		publish_hint = (TextView) findViewById(R.id.publish_hint);
		publish_topic_whennull = (TextView) findViewById(R.id.publish_topic_whennull);
		mPullToRefreshListView = lv_topic.getPullListView();
		mPullToRefreshListView.setPullToRefreshEnabled(true);
		// Enables both pull directions; onRefresh tells them apart with hasPullFromTop.
		mPullToRefreshListView.setMode(PullToRefreshBase.MODE_BOTH);
		mPullToRefreshListView.setOnRefreshListener(this);
		lv_topic.setLoadingPage();
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onRefresh() {
		if (mPullToRefreshListView.hasPullFromTop()) {
			initFirstLoad();
		} else {
			if (NetworkUtils.NETWORK_TYPE == -1) {
				mPullToRefreshListView.onRefreshComplete();
				Toast.makeText(this, R.string.network_fail, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// Results land in mLoadingTopicList rather than mTopicList, so the list behind the
			// adapter is changed only inside the handler. Any exception from the fetch becomes
			// MSG_LOAD_DATA_FAIL.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						topicCircleList = DataService.getTopicList(
								topic_group_id, currentPageNum, COUNT_PER_PAGE);
						mLoadingTopicList = topicCircleList.topicsList;
						mHandler.obtainMessage(MSG_LOAD_DATA_SUCCESS)
								.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.obtainMessage(MSG_LOAD_DATA_FAIL)
								.sendToTarget();
					}
				}
			}).start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(ActTopicCircle.this, ActTopicDetails.class);
		if (mTopicList != null) {
			// The click position is used directly as the index into mTopicList, including the
			// locally inserted topic at index 0.
			Topic topic = mTopicList.get(position);
			// A topic whose group id is 0 is not opened; only a toast is shown.
			if (topic.topic_group_id == 0) {
				showToastShort(R.string.publish_checking);
				return;
			}
			// ActTopicDetails reads this name from the topic extra to set its title.
			topic.topic_group_name = topic_group_name; // 赋值topic_group_name
			intent.putExtra("topic", topic);
			intent.putExtra("from", "topic");
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			setTopicResult();
			break;
		case R.id.publish_view:
		case R.id.publish_topic_whennull: {
			StatService.onEvent(ActTopicCircle.this, "id_post_write",
					getString(R.string.and_dot_write));
			publishTopic();
			break;
		}
		}
	}

	/**
	 * Only the most recently published topic is returned. When nothing was published, no result is
	 * set and the activity just finishes.
	 */
	private void setTopicResult() {
		if (hasNewTopic && temp_topic != null) {
			AppLog.e("lq", "ActTopicCircle back");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", temp_topic.title);
			bundle.putString("content", temp_topic.content);
			bundle.putString("nickname", temp_topic.nickname);
			bundle.putString("user_image", temp_topic.user_image_url);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		}
		this.finish();
	}

	private void publishTopic() {
		Intent intent = new Intent(ActTopicCircle.this, ActPublishTopic.class);
		Bundle bundle = new Bundle();
		bundle.putLong("topic_group_id", topic_group_id);
		bundle.putInt("gid", gid);
		intent.putExtras(bundle);
		// Request code 101 is the one onActivityResult checks before inserting the new topic.
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.e(TAG, "lq resultCode=" + resultCode + " requestCode="
				+ requestCode);
		if (resultCode == RESULT_OK) {  //返回成功
			if (requestCode == 101) {
				if (mTopicList == null) {
					mTopicList = new ArrayList<Topic>();
				}
				hasNewTopic = true;
				Topic topic = new Topic();
				topic.title = data.getStringExtra("title");
				topic.content = data.getStringExtra("content");
				topic.nickname = data.getStringExtra("nickname");
				topic.create_time = System.currentTimeMillis();
				topic.user_image_url = data.getStringExtra("user_image");
				temp_topic = topic;
				// The new topic is put at the top locally, so it shows up without a refetch. The
				// first-load rendering runs only when no list was shown yet; it would also count a
				// page that was not loaded.
				mTopicList.add(0, topic);
				if (mAdpTopicCircle != null) {
					mAdpTopicCircle.notifyDataSetChanged();
				} else {
					mHandler.obtainMessage(MSG_LOAD_DATA_FIRST_SUCCESS)
							.sendToTarget();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		setTopicResult();
		super.onBackPressed();
	}

	/**
	 * Runs on the Looper of the thread that builds the activity, which is where the views are
	 * touched. Every message first ends the pull refresh.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mPullToRefreshListView.onRefreshComplete();
			switch (msg.what) {
			case MSG_LOAD_DATA_FIRST_SUCCESS: {
				if (reading_page && gid != -1 && gidTopic != null) {
					topic_title_text.setText(gidTopic.topic_group_name);
				}
				// A null list changes nothing on screen; an empty one hides the list and shows the
				// publish prompt.
				if (mTopicList != null && mTopicList.size() > 0) {
					emptyShow(false);
					lv_topic.setVisibility(View.VISIBLE);
					mAdpTopicCircle = new AdpTopicCircle(getApplication(),
							mTopicList);
					mListView.setAdapter(mAdpTopicCircle);
					mAdpTopicCircle.notifyDataSetChanged();
					Toast.makeText(getApplication(),
							mAdpTopicCircle.getCount() + "", Toast.LENGTH_SHORT);
					// The first page counts only when it held topics.
					currentPageNum += 1;
				} else if (mTopicList != null && mTopicList.size() == 0) {
					lv_topic.setVisibility(View.GONE);
					emptyShow(true);
				}
				break;
			}
			case MSG_LOAD_DATA_SUCCESS: {
				if (mLoadingTopicList != null && mLoadingTopicList.size() > 0) {
					StatService.onEvent(ActTopicCircle.this, "id_postlist_load",
							getString(R.string.and_dot_list));
					// Appends to the same list instance the adapter was built with, so
					// notifyDataSetChanged is enough to show the new rows.
					mTopicList.addAll(mLoadingTopicList);
					mAdpTopicCircle.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					currentPageNum += 1;
				} else if (mLoadingTopicList != null
						&& mLoadingTopicList.size() == 0) {
					Toast.makeText(ActTopicCircle.this,
							R.string.user_center_no_more_topics,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			case MSG_LOAD_DATA_FAIL:
				emptyShow(false);
				// The message depends on whether the failure came with no connection or with a
				// working one.
				if (NetworkUtils.NETWORK_TYPE == -1) {
					Toast.makeText(ActTopicCircle.this,
							R.string.network_fail, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(ActTopicCircle.this,
							R.string.user_center_loaddata_error,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			return false;
		}
	});

	public static final int MSG_LOAD_DATA_FIRST_SUCCESS = 1;
	public static final int MSG_LOAD_DATA_FIRST_FAIL = 2;
	public static final int MSG_LOAD_DATA_SUCCESS = 3;
	public static final int MSG_LOAD_DATA_FAIL = 4;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTopicList != null)
			mTopicList.clear();
		if (mLoadingTopicList != null)
			mLoadingTopicList.clear();
	}
}
