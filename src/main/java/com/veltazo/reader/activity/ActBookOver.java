/*
 * Builds the end-of-book page for the book given by the gid extra: up to four shelf books, up to
 * five chapter entries from DataService.getMoreChapter, and a topic preview. onCreate resolves the
 * Book in initData, starts two BaseAsyncTasks in loadData, and runs a LoadingPage callable that
 * fetches chapters off the main thread and posts the view update through h. The task callbacks,
 * the comment link's click handler and onActivityResult share the fields gid, topic_group_id,
 * isHasComm and arrayList. Choosing a chapter asks for confirmation, clears the book's local
 * chapter data and opens the catalog for that chapter.
 */
package com.veltazo.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.topic.ActPublishTopic;
import com.veltazo.reader.activity.topic.ActTopicCircle;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.bean.TopicItems;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.tasks.BaseAsyncTask;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.OpenUDID;
import com.veltazo.reader.util.Tools;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.TopicItemView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ActBookOver extends ActivityFrame {
	String tag = ActBookOver.class.getSimpleName();

	private View cmt_layout;
	private ViewGroup shelf_page, chapter_page;
	private TextView totalComment, cover_page_no_text;
	private View book_layout1, book_layout2;
	private LinearLayout topic_layout;
	private Book book;
	private int gid;
	private BookDaoHelper mBookDaoHelper;
	private ArrayList<SearchChapter> bookRecList;
	private ArrayList<Book> bookShelfList;
	/**
	 * Bound to the thread that constructs the activity; the loading callable posts through it so
	 * that views are changed only on that thread.
	 */
	private Handler h = new Handler();
	/**
	 * Decides where the comment link leads: the topic circle when true, the publish screen when
	 * false.
	 */
	private boolean isHasComm = false;
	/**
	 * Stays 0 unless GetTopicTask receives a result; a value of 0 hides cmt_layout once that task
	 * finishes.
	 */
	private long topic_group_id = 0;
	private String topic_group_name = "";
	/**
	 * Topics shown in topic_layout; a topic published from this screen is inserted at index 0.
	 */
	private ArrayList<TopicItems> arrayList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_over);
		// The views must exist before initData and loadData run, because the task callbacks write
		// into them.
		initView();
		initData();
		loadData();
		new LoadingPage(this).loading(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				OpenUDID.syncContext(ActBookOver.this); //deviceid 创建
				// Requests page 1 with 5 entries, which matches the five-entry cap in
				// BookChapterViewHelper.
				bookRecList = DataService.getMoreChapter(gid, 1, 5);
				if (bookRecList == null) {
					int networkType = NetworkUtils.NETWORK_TYPE;
				}
				// A null or empty result leaves book_layout2 as it was; otherwise the section is
				// shown and filled on the handler's thread.
				h.post(new Runnable() {

					@Override
					public void run() {
						if (bookRecList != null && bookRecList.size() > 0) {
							book_layout2.setVisibility(View.VISIBLE);
							BookChapterViewHelper helper = new BookChapterViewHelper(
									chapter_page, bookRecList);
							helper.setUpView();
						}
					}
				});
				return null;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		mBookDaoHelper = BookDaoHelper.getInstance(this);
		if (getIntent() != null) {

			gid = getIntent().getIntExtra("gid", 0);

		}
		// A missing or zero gid falls back to the fixed id below, so both gid != 0 tests that
		// follow hold and book is set on every path.
		if (gid == 0) {
			// 未传入 gid 时使用默认值
			gid = 8783053;
		}

		// A subscribed book is loaded with its stored fields; otherwise a bare Book is created
		// that carries only the gid.
		if (gid != 0 && mBookDaoHelper.isBookSubed(gid)) {
			book = mBookDaoHelper.getBook(gid);
		} else if (gid != 0) {
			book = new Book();
			book.gid = gid;
		}
	}

	private void initView() {
		cmt_layout = (ViewGroup) findViewById(R.id.cmt_layout);
		shelf_page = (ViewGroup) findViewById(R.id.my_shelf_page);
		chapter_page = (ViewGroup) findViewById(R.id.more_chapter_page);
		totalComment = (TextView) findViewById(R.id.activity_book_cover_viewallcomments_textview);
		cover_page_no_text = (TextView) findViewById(R.id.cover_page_no_text);
		book_layout1 = findViewById(R.id.book_layout1);
		book_layout2 = findViewById(R.id.book_layout2);
		topic_layout = (LinearLayout) findViewById(R.id.topic_layout);
		// Logs a stat event, then opens the circle or the publish screen with the group id, group
		// name and gid. Request code 121 lets onActivityResult pick up a newly published topic.
		totalComment
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						StatService.onEvent(ActBookOver.this,
								"id_endpage_shuyou", "阅读页尾页点击进入书友圈的次数");
						Intent intent = new Intent();
						if (isHasComm) {
							intent.setClass(ActBookOver.this,
									ActTopicCircle.class);
						} else {
							intent.setClass(ActBookOver.this,
									ActPublishTopic.class);
						}
						intent.putExtra("topic_group_id", topic_group_id);
						intent.putExtra("topic_group_name", topic_group_name);
						intent.putExtra("gid", gid);
						startActivityForResult(intent, 121);

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.e(TAG, "lq resultCode=" + resultCode + " requestCode="
						+ requestCode);
		// Only a successful result for request 121 is handled. The returned topic gets the current
		// time and is prepended, so its list size is at least 1 and the label shows the count. For
		// example, two loaded topics plus the new one gives look_all_topic followed by 3.
		if (resultCode == Activity.RESULT_OK && requestCode == 121) {
			if (arrayList == null) {
				arrayList = new ArrayList<TopicItems>();
			}
			TopicItems topic = new TopicItems();
			topic.title = data.getStringExtra("title");
			topic.content = data.getStringExtra("content");
			topic.nickname = data.getStringExtra("nickname");
			topic.create_time = System.currentTimeMillis();
			topic.user_image_url = data.getStringExtra("user_image");
			arrayList.add(0, topic);
			int size = arrayList.size();
			TopicItemView topicView = new TopicItemView(ActBookOver.this);
			if (topicView != null) {
				topicView.setTopicViewData(topic_layout, arrayList, size);
			}
			isHasComm = size > 0;
			if (isHasComm) { // 如果有评论
				cover_page_no_text.setVisibility(View.GONE);
				totalComment.setText(getString(R.string.look_all_topic) + size);
			} else {
				cover_page_no_text.setVisibility(View.VISIBLE);
				totalComment.setText(getString(R.string.goto_publish));
			}
			topic_layout.setVisibility(View.VISIBLE);
		}
	}

	private void loadData() {
		new GetBookTask().execute2();
		new GetTopicTask().execute2();
	}

	/**
	 * Fills the first children of page, one per book, capped at 4. The page layout must already
	 * hold that many child ViewGroups in display order.
	 */
	class BookShelfViewHelper {
		public ViewGroup page;
		public List<Book> List;

		public BookShelfViewHelper(View root, List<Book> list) {
			this.page = (ViewGroup) root;
			this.List = list;
		}

		public void setUpView() {
			if (List != null) {
				int size = Math.min(List.size(), 4);
				for (int i = 0; i < size; i++) {
					setItem(List.get(i), (ViewGroup) page.getChildAt(i), i);
				}
			}

		}

		private void setItem(Book item, ViewGroup vg, int i) {
			TextView book_name, update_time, book_chapter;
			book_name = (TextView) vg.findViewById(R.id.book_name);
			update_time = (TextView) vg.findViewById(R.id.book_time);
			book_chapter = (TextView) vg.findViewById(R.id.book_chapter);
			book_name.setText(item.name);
			update_time.setText(Tools.compareTime(EasouUtil.formatter,
					item.last_updatetime_native));
			book_chapter.setText(item.last_chapter_name);
			// The book is stored as the view's tag, so the shared click handler reads it back from
			// whichever view was tapped.
			vg.setTag(item);
			vg.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					BookHelper.goToCoverOrRead(ActBookOver.this, (Book) tag);
				}
			});
			vg.setVisibility(View.VISIBLE);

		}

		public View getView() {
			return page;
		}
	}

	class BookChapterViewHelper {
		public ViewGroup page;
		public List<SearchChapter> List;

		public BookChapterViewHelper(View root, List<SearchChapter> list) {
			this.page = (ViewGroup) root;
			this.List = list;
		}

		public void setUpView() {
			if (List != null) {
				int size = Math.min(List.size(), 5);
				for (int i = 0; i < size; i++) {
					setItem(List.get(i), (ViewGroup) page.getChildAt(i), i);
				}
			}

		}

		private void setItem(SearchChapter item, ViewGroup vg, int i) {
			TextView chapter_name, chapter_time, chapter_site, chapter_count;
			chapter_name = (TextView) vg.findViewById(R.id.last_chapter_name);
			chapter_time = (TextView) vg.findViewById(R.id.chapter_time);
			chapter_site = (TextView) vg.findViewById(R.id.chapter_site);
			chapter_count = (TextView) vg.findViewById(R.id.chapter_count);
			chapter_name.setText(item.chapter_name);
			chapter_time.setText(Tools.compareTime(EasouUtil.formatter,
					item.last_time));
			chapter_site.setText(item.site);
			// The count shows gsort when it is nonzero, otherwise sort. For example, gsort 0 with
			// sort 120 formats the string with 120.
			if (item.gsort != 0) {
				chapter_count
						.setText(String.format(
								getString(R.string.over_chapter_count),
								item.gsort));
			} else {
				chapter_count.setText(String.format(
						getString(R.string.over_chapter_count), item.sort));
			}
			vg.setTag(item);
			vg.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					changeSourceAlter((SearchChapter) tag);
				}
			});
			vg.setVisibility(View.VISIBLE);

		}

		public View getView() {
			return page;
		}
	}

	private class GetTopicTask extends
			BaseAsyncTask<Void, Void, GidTopic> {
		// 请求网络异常
		private boolean ioException = false;

		@Override
		protected GidTopic doInBackground(Void... params) {
			GidTopic gidData = null;
			try {
				// Requests page 1 with 2 topics; any exception is recorded in ioException instead
				// of being thrown.
				gidData = DataService.getGidTopicList(gid, 1, 2);
			} catch (Exception e) {
				ioException = true;
				e.printStackTrace();
			}
			return gidData;
		}

		@Override
		protected void onPostExecute(GidTopic result) {
			// A failure, a null result or a finishing activity only sets the publish label and
			// leaves the group fields unchanged.
			if (ioException || result == null || isFinishing()) {
				totalComment.setText(R.string.goto_publish);
			} else {
				topic_group_id = result.topic_group_id;
				topic_group_name = result.topic_group_name;
				// The label uses the server's total, not the number of fetched items. For example,
				// total 7 shows look_all_topic followed by 7, although at most the 2 fetched
				// topics are passed in.
				if (result.total > 0) {
					int size = result.total;
					arrayList = result.topicItems;
					cmt_layout.setVisibility(View.VISIBLE);
					TopicItemView topicView = new TopicItemView(
							ActBookOver.this);
					if (topicView != null) {
						topicView.setTopicViewData(topic_layout, arrayList,
								size);
					}
					isHasComm = size > 0;
					if (isHasComm) { // 如果有评论
						cover_page_no_text.setVisibility(View.GONE);
						totalComment.setText(getString(R.string.look_all_topic)
								+ size);
					} else {
						cover_page_no_text.setVisibility(View.VISIBLE);
						totalComment.setText(getString(R.string.goto_publish)
								+ size);
					}
				} else {
					topic_layout.setVisibility(View.GONE);
					totalComment.setText(R.string.goto_publish);
				}

			}
			// Runs after both branches, so the comment section is hidden whenever no group id was
			// ever received, including after a failed request.
			if (topic_group_id == 0) {
				cmt_layout.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

	}

	private class GetBookTask extends
			BaseAsyncTask<Void, Void, ArrayList<Book>> {

		@Override
		protected ArrayList<Book> doInBackground(Void... params) {
			// Reads the whole shelf in the background; only the first four books are drawn.
			return mBookDaoHelper.getBooksList();
		}

		@Override
		protected void onPostExecute(ArrayList<Book> result) {
			bookShelfList = result;
			if (bookShelfList != null && bookShelfList.size() > 0) {
				book_layout1.setVisibility(View.VISIBLE);
				BookShelfViewHelper helper = new BookShelfViewHelper(
						shelf_page, bookShelfList);
				helper.setUpView();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Builds a confirmation dialog. The positive button clears this gid's chapter data, resets the
	 * book's reading position, saves the book and opens ActCatalogList96 for the chosen chapter's
	 * nid.
	 */
	private void changeSourceAlter(final SearchChapter searchChapter) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.ask));
		b.setMessage(getString(R.string.change_source_message));
		b.setPositiveButton(getString(R.string.change_source_p),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Deletion runs on a separate thread named delete_book_cache, and the
						// catalog screen is started without waiting for it to finish.
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Removes the per-book database named book_chapter_ followed by
								// the gid (for example book_chapter_8783053 for the default id),
								// then the book's bookmarks and its cached chapter files.
								deleteDatabase("book_chapter_" + gid);
								mBookDaoHelper.deleteBookMarkByGid(gid);
								BookHelper
										.removeChapterCacheFile(gid);
							}
						}, "delete_book_cache").start();
						Book book = mBookDaoHelper.getBook(gid);
						// When the book is not on the shelf or has no name, the Book passed in the
						// "book" extra replaces it, or the screen's own book when no such extra exists.
						if (book == null || TextUtils.isEmpty(book.name)) {
							Bundle extras = getIntent().getExtras();
							book = extras != null ? (Book) extras.getSerializable(
									"book") : null;
							if (book == null) {
								book = ActBookOver.this.book;
							}
						}
						// Reading restarts at sequence 0, offset 0, and updateBook stores that
						// position before the catalog opens.
						book.gid = gid;
						book.sequence = 0;
						book.offset = 0;
						mBookDaoHelper.updateBook(book);
						Intent intent = new Intent(ActBookOver.this,
								ActCatalogList96.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("cover", book);
						// The catalog receives the book as the cover extra, sequence 0, both flags
						// set to true, and the nid of the tapped chapter.
						bundle.putInt("sequence", 0);
						bundle.putBoolean("is_last_chapter", true);
						bundle.putBoolean("fromCover", true);
						bundle.putInt("nid", searchChapter.nid);

						intent.putExtras(bundle);
						startActivity(intent);
					}

				});
		// Cancel does nothing beyond the dialog's default dismissal, so no data is touched.
		b.setNegativeButton(getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}

				});
		b.show();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
