package com.veltazo.reader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.veltazo.reader.adapter.AdpTopicComment;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The user centre's "my comments" tab: the user's posts and replies in topics
 * (DataService.getUserTopicComments), page by page as the list is scrolled to its end. A row opens
 * its topic or its post itself (AdpTopicComment).
 */
public class FragmentUserComment extends Fragment implements AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 20;

	private final ArrayList<TopicComment> comments = new ArrayList<TopicComment>();
	private AdpTopicComment adapter;
	private LoginUtils loginUtils;
	private LoadingPage loadingPage;
	private View emptyView;
	private int loadedPage;
	private boolean hasMore;
	private boolean loadingMore;

	public static FragmentUserComment newInstance() {
		return new FragmentUserComment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_comment, container, false);
		Activity activity = getActivity();
		loginUtils = new LoginUtils(activity);
		ListView listView = (ListView) view.findViewById(R.id.lv_comment);
		adapter = new AdpTopicComment(activity, comments, loginUtils);
		listView.setAdapter(adapter);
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

	private ArrayList<TopicComment> fetch(int page) throws Exception {
		ArrayList<TopicComment> list = DataService.getUserTopicComments(loginUtils.getSessionId(), page, PAGE_SIZE);
		if (list == null) {
			throw new IllegalStateException("user comments failed");
		}
		return list;
	}

	private void loadFirstPage() {
		loadingPage.loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				final ArrayList<TopicComment> list = fetch(1);
				runOnUi(new Runnable() {
					@Override
					public void run() {
						comments.clear();
						showPage(list, 1);
					}
				});
				return null;
			}
		});
	}

	private void showPage(ArrayList<TopicComment> list, int page) {
		comments.addAll(list);
		loadedPage = page;
		hasMore = list.size() >= PAGE_SIZE;
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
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
					ArrayList<TopicComment> list = null;
					try {
						list = fetch(next);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final ArrayList<TopicComment> result = list;
					runOnUi(new Runnable() {
						@Override
						public void run() {
							loadingMore = false;
							if (result == null) {
								Toast.makeText(getActivity(), R.string.user_center_loaddata_error, Toast.LENGTH_SHORT).show();
							} else {
								showPage(result, next);
								if (!hasMore) {
									Toast.makeText(getActivity(), R.string.user_center_no_more_topic_comments, Toast.LENGTH_SHORT).show();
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
}
