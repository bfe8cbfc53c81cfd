package com.veltazo.reader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * A user centre tab that lists what the signed-in user wrote (FragmentUserTopic,
 * FragmentUserComment), page by page as the list is scrolled to its end. The first page loads
 * under a LoadingPage, whose reload loads it again; a further page that fails or turns out to be
 * the last says so in a toast. The empty view shows while the list holds nothing.
 */
public abstract class FragmentUserList<T> extends Fragment implements AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 20;

	protected final ArrayList<T> items = new ArrayList<T>();
	protected BaseAdapter adapter;
	protected LoginUtils loginUtils;
	private final int layoutId;
	private final int listId;
	private final int noMoreText;
	private LoadingPage loadingPage;
	private View emptyView;
	private int loadedPage;
	private boolean hasMore;
	private boolean loadingMore;

	protected FragmentUserList(int layoutId, int listId, int noMoreText) {
		this.layoutId = layoutId;
		this.listId = listId;
		this.noMoreText = noMoreText;
	}

	/** The adapter over items; listView is there for the tab's own listeners. */
	protected abstract BaseAdapter createAdapter(Activity activity, ListView listView);

	/** One page of the user's rows from the server, or null when the call failed. */
	protected abstract ArrayList<T> fetchPage(int page, int pageSize) throws Exception;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId, container, false);
		Activity activity = getActivity();
		loginUtils = new LoginUtils(activity);
		ListView listView = (ListView) view.findViewById(listId);
		adapter = createAdapter(activity, listView);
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

	private ArrayList<T> fetch(int page) throws Exception {
		ArrayList<T> list = fetchPage(page, PAGE_SIZE);
		if (list == null) {
			throw new IllegalStateException(getClass().getSimpleName() + " page " + page + " failed");
		}
		return list;
	}

	private void loadFirstPage() {
		loadingPage.loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				final ArrayList<T> list = fetch(1);
				runOnUi(new Runnable() {
					@Override
					public void run() {
						items.clear();
						showPage(list, 1);
					}
				});
				return null;
			}
		});
	}

	private void showPage(ArrayList<T> list, int page) {
		items.addAll(list);
		loadedPage = page;
		hasMore = list.size() >= PAGE_SIZE;
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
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
					ArrayList<T> list = null;
					try {
						list = fetch(next);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final ArrayList<T> result = list;
					runOnUi(new Runnable() {
						@Override
						public void run() {
							loadingMore = false;
							if (loadedPage != next - 1) {
								return;
							}
							if (result == null) {
								Toast.makeText(getActivity(), R.string.user_center_loaddata_error, Toast.LENGTH_SHORT).show();
							} else {
								showPage(result, next);
								if (!hasMore) {
									Toast.makeText(getActivity(), noMoreText, Toast.LENGTH_SHORT).show();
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
