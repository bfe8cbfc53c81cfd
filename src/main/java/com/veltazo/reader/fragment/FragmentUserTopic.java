package com.veltazo.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.veltazo.reader.activity.topic.ActTopicDetails;
import com.veltazo.reader.adapter.AdpTopic;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The user centre's "my topics" tab: the topics the signed-in user started
 * (DataService.getUserTopics), page by page as the list is scrolled to its end. A topic's badge
 * counts the replies not yet seen; opening the topic (ActTopicDetails) marks them seen by storing
 * the reply count under the topic id, which is what the badge is counted against.
 */
public class FragmentUserTopic extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 20;

	private final ArrayList<Topic> topics = new ArrayList<Topic>();
	private AdpTopic adapter;
	private LoginUtils loginUtils;
	private SharedPreferencesUtils spUtils;
	private LoadingPage loadingPage;
	private View emptyView;
	private int loadedPage;
	private boolean hasMore;
	private boolean loadingMore;

	public static FragmentUserTopic newInstance() {
		return new FragmentUserTopic();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_topic, container, false);
		Activity activity = getActivity();
		loginUtils = new LoginUtils(activity);
		spUtils = new SharedPreferencesUtils(PreferenceManager.getDefaultSharedPreferences(activity));
		ListView listView = (ListView) view.findViewById(R.id.lv_topic);
		adapter = new AdpTopic(activity, topics, loginUtils);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		emptyView = view.findViewById(R.id.empty_view);
		loadingPage = new LoadingPage(activity, (ViewGroup) view);
		loadingPage.setReloadAction(new LoadingPage.reloadCallback() {
			@Override
			public void doReload() {
				loadFirstPage();
			}
		});
		loadFirstPage();
		return view;
	}

	private ArrayList<Topic> fetch(int page) throws Exception {
		ArrayList<Topic> list = DataService.getUserTopics(loginUtils.getSessionId(), page, PAGE_SIZE, spUtils);
		if (list == null) {
			throw new IllegalStateException("user topics failed");
		}
		return list;
	}

	private void loadFirstPage() {
		loadingPage.loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				final ArrayList<Topic> list = fetch(1);
				runOnUi(new Runnable() {
					@Override
					public void run() {
						topics.clear();
						showPage(list, 1);
					}
				});
				return null;
			}
		});
	}

	private void showPage(ArrayList<Topic> list, int page) {
		topics.addAll(list);
		loadedPage = page;
		hasMore = list.size() >= PAGE_SIZE;
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(topics.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void runOnUi(Runnable r) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(r);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (hasMore && !loadingMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadingMore = true;
			final int next = loadedPage + 1;
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<Topic> list = null;
					try {
						list = fetch(next);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final ArrayList<Topic> result = list;
					runOnUi(new Runnable() {
						@Override
						public void run() {
							loadingMore = false;
							if (result == null) {
								Toast.makeText(getActivity(), R.string.user_center_loaddata_error, Toast.LENGTH_SHORT).show();
							} else {
								showPage(result, next);
								if (!hasMore) {
									Toast.makeText(getActivity(), R.string.user_center_no_more_topics, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Topic topic = topics.get(position);
		spUtils.putInt(topic.topic_id + "", topic.post_num - 1);
		topic.increment = 0;
		adapter.notifyDataSetChanged();
		Intent intent = new Intent(getActivity(), ActTopicDetails.class);
		intent.putExtra("topic", topic);
		intent.putExtra("from", "topic");
		startActivity(intent);
	}
}
