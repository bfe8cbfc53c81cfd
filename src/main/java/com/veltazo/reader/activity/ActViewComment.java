/*
 * Loading runs off the UI thread, and every change to the list, the counters and the empty view is
 * made back on it through runOnUiThread. The first page goes through LoadingPage, whose reload
 * action repeats it. Later pages are fetched on a plain thread started from onScroll, and
 * loadingMore lets only one such fetch run at a time. loadedPage and total together decide whether
 * another page exists.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.veltazo.reader.adapter.AdpNovelComment;
import com.veltazo.reader.bean.CommentGroupItem;
import com.veltazo.reader.bean.CommentItem;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * A book's comments (extra gid), page by page from DataService.getCommentList as the list is
 * scrolled to its end, shown with AdpNovelComment. "Write a comment" opens ActWriteComment with
 * the extras type, gid and from; the comment it sends back goes to the top of the list.
 */
public class ActViewComment extends ActivityFrame implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Page size sent with every request; the server's total, not this size, decides when paging
	 * stops.
	 */
	private static final int PAGE_SIZE = 20;
	private static final int REQUEST_WRITE = 1;

	private int gid;
	private int type;
	private int from;
	private final ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
	private AdpNovelComment adapter;
	private LoadingPage loadingPage;
	private View emptyView;
	/**
	 * Last page shown; it stays 0 until the first page arrives, which keeps onScroll from asking
	 * for page 2 before page 1 is in.
	 */
	private int loadedPage;
	/**
	 * Comment count the server reports; paging goes on while fewer than this are held, and a
	 * written comment or an empty page adjusts it.
	 */
	private int total;
	/**
	 * Set while a later page is being fetched, since onScroll fires many times per scroll and
	 * would otherwise start a thread each time.
	 */
	private boolean loadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novel_comment);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			gid = extras.getInt("gid");
			// Without extras or these keys, type falls back to 1 and from to 0, and gid stays 0.
			type = extras.getInt("type", 1);
			from = extras.getInt("from", 0);
		}
		ListView listView = (ListView) findViewById(R.id.comment_list);
		adapter = new AdpNovelComment(this, comments);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		emptyView = findViewById(R.id.nc_empty_rl);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.tv_comment).setOnClickListener(this);
		findViewById(R.id.nc_emtp_writeComment_btn).setOnClickListener(this);

		loadingPage = new LoadingPage(this, (ViewGroup) findViewById(R.id.comment_content));
		loadingPage.setReloadAction(new LoadingPage.reloadCallback() {
			@Override
			public void doReload() {
				loadFirstPage();
			}
		});
		loadFirstPage();
	}

	private void loadFirstPage() {
		loadingPage.loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				final CommentGroupItem page = fetch(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The old rows are dropped only once the new first page is in, so a reload
						// keeps them until then.
						comments.clear();
						showPage(page, 1);
					}
				});
				return null;
			}
		});
	}

	private CommentGroupItem fetch(int pageNumber) throws Exception {
		CommentGroupItem page = DataService.getCommentList(gid, pageNumber, PAGE_SIZE);
		// A null reply becomes an exception, so the first-page Callable fails rather than
		// returning nothing and the paging thread takes its error path.
		if (page == null) {
			throw new IllegalStateException("comment list failed");
		}
		return page;
	}

	private void showPage(CommentGroupItem page, int pageNumber) {
		// A page without a list still sets the page number and the total.
		if (page.list != null) {
			comments.addAll(page.list);
		}
		loadedPage = pageNumber;
		total = page.total;
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 20 comments held and a total of 45, a first visible row of 12 and 8
		// visible rows make 20 >= 20, so page 2 is fetched; once 45 are held, paging stops.
		if (!loadingMore && loadedPage > 0 && comments.size() < total && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadingMore = true;
			final int next = loadedPage + 1;
			new Thread(new Runnable() {
				@Override
				public void run() {
					CommentGroupItem page = null;
					try {
						page = fetch(next);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final CommentGroupItem result = page;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingMore = false;
							// A failed fetch leaves loadedPage unchanged, so the next scroll to
							// the end retries the same page.
							if (result == null) {
								showToastShort(R.string.user_center_loaddata_error);
							} else if (result.list == null || result.list.isEmpty()) {
								// The server has no more, whatever its total said.
								total = comments.size();
							} else {
								showPage(result, next);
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
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		} else {
			Intent intent = new Intent(this, ActWriteComment.class);
			intent.putExtra("type", type);
			intent.putExtra("gid", gid);
			intent.putExtra("from", from);
			startActivityForResult(intent, REQUEST_WRITE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_WRITE && resultCode == RESULT_OK && data != null) {
			CommentItem item = new CommentItem();
			item.content = data.getStringExtra("commentContent");
			item.nickname = data.getStringExtra("nickname");
			item.avatar = data.getStringExtra("imgurl");
			item.date = System.currentTimeMillis();
			// The new comment goes first, dated now in milliseconds, and total grows with it so
			// comments.size() < total still compares like counts.
			comments.add(0, item);
			total++;
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(View.GONE);
		}
	}
}
