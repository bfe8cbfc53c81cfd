package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.topic.ActPublishTopic;
import com.veltazo.reader.activity.topic.ActTopicCircle;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.CommentItem;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.RecommendItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The book cover (ActBookCover) and a book's comments (ActViewComment, ActWriteComment) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookCoverCommentsTest {

	/**
	 * Counts logIn calls so each account id differs within the run; nanoTime in the id keeps ids
	 * apart across runs.
	 */
	private static int users;

	@Before
	public void up() throws Exception {
		// Runs before every test: fresh shelf singletons and bindable services.
		Host.start();
		ProApplication.setDownloadService(null);
		NetworkUtils.initAPNType(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the preference is set before any screen reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_cover_guide_1", false).commit();
	}

	@After
	public void down() {
		System.clearProperty("reader.signin");
	}

	static ActBookCover cover(int gid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActBookCover.class);
		intent.putExtra("gid", gid);
		ActBookCover a = Robolectric.buildActivity(ActBookCover.class, intent).setup().get();
		// Gives the cover's load from the server time to arrive before callers read its views.
		Host.settle(400);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static User logIn(String nick) throws Exception {
		// The server returns a session that saveLogin stores, so screens built afterwards see a
		// logged-in user named nick.
		User u = DataService.snsLogin("comments-" + (++users) + "-" + System.nanoTime(), nick, "", 2, 30, "");
		new LoginUtils(RuntimeEnvironment.getApplication()).saveLogin(2, u.session_id, u.nickname, u.image_url);
		return u;
	}

	@Test
	public void coverShowsTheBookAndOpensItsParts() throws Exception {
		ActBookCover a = cover(1001);
		assertEquals("青云剑录", text(a, R.id.activity_book_cover_title));
		assertEquals("林秋白", text(a, R.id.activity_book_cover_author));
		assertEquals("武侠", text(a, R.id.tv_book_category));
		assertEquals("连载中", text(a, R.id.activity_book_cover_status));
		assertEquals("来源：shuwu.example", text(a, R.id.source_text));
		assertEquals("第五章 南行", text(a, R.id.activity_book_cover_lastchapter_textview));
		assertEquals("共2个来源", text(a, R.id.activity_book_cover_viewallsites_textview));
		assertFalse(text(a, R.id.activity_book_cover_update).isEmpty());
		ImageView image = (ImageView) a.findViewById(R.id.activity_book_cover_image);
		// The cover image loads in the background, so settle waits up to 5 s for its top-left
		// pixel to turn the server image's colour; the assertion after it fails with a message if
		// it never does.
		Host.settle(5000, () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == 0xff3a6b8c);
		assertEquals("the server's image (stubs/server/data/cover.png), not the default box", 0xff3a6b8c,
				((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
		SearchScreenTest.dump(a, "/tmp/search-job-cover.png");

		// Tapping the first entry of the author recommendations starts a search whose word is
		// checked below.
		RecommendItemView byAuthor = (RecommendItemView) ((android.view.ViewGroup) a.findViewById(R.id.ll_author_recommends_container)).getChildAt(0);
		byAuthor.performClick();
		assertEquals("星河旅人", next(a, ActSearchResult.class).getStringExtra("word"));

		a.findViewById(R.id.activity_book_cover_readnow).performClick();
		Intent read = next(a, ActNovel96.class);
		assertEquals(0, read.getIntExtra("sequence", -1));
		assertEquals("青云剑录", ((Book) read.getSerializableExtra("book")).name);

		a.findViewById(R.id.activity_book_cover_lastchapter_layout).performClick();
		Intent latest = next(a, ActCatalogList96.class);
		// The latest-chapter row opens the catalog at sequence 4 flagged as the last chapter; the
		// catalog link opens it at 0.
		assertEquals(4, latest.getIntExtra("sequence", -1));
		assertTrue(latest.getBooleanExtra("is_last_chapter", false));
		a.findViewById(R.id.activity_book_cover_catalog_textview).performClick();
		assertEquals(0, next(a, ActCatalogList96.class).getIntExtra("sequence", -1));

		// other tests may have posted in this book's circle on the shared server: no topics, publish; else the circle
		java.lang.reflect.Field shown = ActBookCover.class.getDeclaredField("coverResult");
		shown.setAccessible(true);
		// Reads the cover's private coverResult to learn whether the server sent topics, which
		// decides the screen expected next.
		java.util.List<?> list = ((com.veltazo.reader.bean.BookCover) shown.get(a)).topics;
		boolean topics = list != null && !list.isEmpty();
		a.findViewById(R.id.tv_all_topic).performClick();
		assertTrue(next(a, topics ? ActTopicCircle.class : ActPublishTopic.class).getLongExtra("topic_group_id", 0) != 0);

		a.findViewById(R.id.activity_book_cover_viewallcomments_textview).performClick();
		assertEquals(1001, next(a, ActViewComment.class).getIntExtra("gid", 0));

		BookDaoHelper shelf = BookDaoHelper.getInstance(a);
		// The shelf button toggles: the first tap subscribes the book with a toast, the second
		// removes it.
		a.findViewById(R.id.activity_book_cover_bookshelf).performClick();
		assertTrue(shelf.isBookSubed(1001));
		assertEquals("成功加入书架", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.activity_book_cover_bookshelf).performClick();
		assertFalse(shelf.isBookSubed(1001));

		a.findViewById(R.id.title_find_btn).performClick();
		next(a, ActFragmentContent.class);
		// The find button also finishes the cover.
		assertTrue(a.isFinishing());
	}

	@Test
	public void aWrittenCommentIsSentAndComesBackToTheList() throws Exception {
		User u = logIn("书虫");
		Intent list = new Intent(RuntimeEnvironment.getApplication(), ActViewComment.class);
		list.putExtra("gid", 1003);
		ActViewComment view = Robolectric.buildActivity(ActViewComment.class, list).setup().get();
		Host.settle(400);
		// Counted before writing, so the check below allows for comments other tests left on this
		// book.
		int before = ((ListView) view.findViewById(R.id.comment_list)).getCount();

		view.findViewById(R.id.tv_comment).performClick();
		Intent write = next(view, ActWriteComment.class);
		assertEquals(1003, write.getIntExtra("gid", 0));
		ActivityController<ActWriteComment> wc = Robolectric.buildActivity(ActWriteComment.class, write).setup();
		ActWriteComment w = wc.get();
		assertEquals("书虫", text(w, R.id.tv_nickname));
		((EditText) w.findViewById(R.id.et_content)).setText("雨夜读到老周，想起了外婆家的书店");
		// The counter shows what is left of 200 characters; the typed text is 16 long.
		assertEquals(String.valueOf(200 - 16), text(w, R.id.tv_num));
		SearchScreenTest.dump(w, "/tmp/search-job-write-comment.png");
		w.findViewById(R.id.bt_submit).performClick();
		Host.settle(400);
		// After submit the writer closes with RESULT_OK and returns the nickname; the server's
		// first page now starts with the new comment.
		assertTrue(w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		Intent result = shadowOf(w).getResultIntent();
		assertEquals("书虫", result.getStringExtra("nickname"));
		CommentItem sent = DataService.getCommentList(1003, 1, 20).list.get(0);
		assertEquals("雨夜读到老周，想起了外婆家的书店", sent.content);
		assertEquals(u.nickname, sent.nickname);

		// Handing the writer's result back to the list adds the comment at once, with no settle:
		// one more row, and the first row holds the new text.
		shadowOf(view).receiveResult(write, Activity.RESULT_OK, result);
		ListView rows = (ListView) view.findViewById(R.id.comment_list);
		assertEquals(before + 1, rows.getCount());
		CommentItem top = (CommentItem) rows.getAdapter().getItem(0);
		assertEquals("雨夜读到老周，想起了外婆家的书店", top.content);
		SearchScreenTest.dump(view, "/tmp/search-job-comments.png");
	}

	@Test
	public void commentsComePageByPageAsTheListEnds() throws Exception {
		User u = logIn("刷屏的人");
		// 21 comments, one more than a page of 20, so a second page always exists.
		for (int i = 0; i < 21; i++) {
			assertTrue(DataService.sendComment(u.session_id, "第" + i + "条", 1004));
		}
		// total is what the server holds for book 1004, which may be more than these 21.
		int total = DataService.getCommentList(1004, 1, 1).total;
		Intent list = new Intent(RuntimeEnvironment.getApplication(), ActViewComment.class);
		list.putExtra("gid", 1004);
		ActViewComment view = Robolectric.buildActivity(ActViewComment.class, list).setup().get();
		Host.settle(400);
		ListView rows = (ListView) view.findViewById(R.id.comment_list);
		assertEquals(20, rows.getCount());
		// The first page holds 20 rows, newest first, so the last comment sent, 第20条, is on top.
		assertEquals("第20条", ((CommentItem) rows.getAdapter().getItem(0)).content);
		// First visible 12 plus 8 visible reaches the 20 loaded, the list's end, which asks for
		// page 2.
		view.onScroll(rows, 12, 8, 20);
		Host.settle(400);
		// Page 2 adds up to 20 more: with total 21 the list ends at 21 rows, with 40 or more at
		// 40.
		assertEquals(Math.min(total, 40), rows.getCount());
	}

	@Test
	public void writingChecksLengthAndLogsInWhenLoggedOut() throws Exception {
		Intent write = new Intent(RuntimeEnvironment.getApplication(), ActWriteComment.class);
		write.putExtra("gid", 1002);
		ActWriteComment w = Robolectric.buildActivity(ActWriteComment.class, write).setup().get();
		assertEquals("登录", text(w, R.id.tv_login_state));
		EditText content = (EditText) w.findViewById(R.id.et_content);
		StringBuilder longText = new StringBuilder();
		// 210 characters, 10 over the limit.
		for (int i = 0; i < 210; i++) {
			longText.append('字');
		}
		content.setText(longText);
		// The field keeps only 200, leaves 0 in the counter and reports the overflow in a toast.
		assertEquals(200, content.getText().length());
		assertEquals("0", text(w, R.id.tv_num));
		assertEquals("字数超出限制，当前字数：200", ShadowToast.getTextOfLatestToast());
		content.setText("好书");
		w.findViewById(R.id.bt_submit).performClick();
		// Two characters are under the minimum of 3, so nothing is sent.
		assertEquals("内容太短，请至少输入3个字", ShadowToast.getTextOfLatestToast());

		content.setText("好书一本");
		w.findViewById(R.id.bt_submit).performClick();
		// Long enough but logged out: submitting opens ActLogin for a result instead.
		assertEquals(ActLogin.class.getName(), shadowOf(w).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// the sign-in stand-in answers for Sina; the server's session is kept where LoginUtils keeps it
		System.setProperty("reader.signin", "comment-sina-" + System.nanoTime() + ",微博读者," + "http://" + System.getProperty("reader.host") + "/a.png");
		w.findViewById(R.id.iv_social_sina).performClick();
		LoginUtils login = new LoginUtils(w);
		// the first Bluetooth look-up (the login's device details) loads slowly under Robolectric
		for (int i = 0; i < 120 && !login.hasLogin(); i++) {
			Host.settle(500);
		}
		assertTrue(login.hasLogin());
		assertEquals(LoginUtils.PLAT_SINA, login.getLoginType());
		assertEquals("微博读者", text(w, R.id.tv_nickname));
		assertEquals("退出登录", text(w, R.id.tv_login_state));

		// The same label logs out when tapped while logged in.
		w.findViewById(R.id.tv_login_state).performClick();
		assertFalse(login.hasLogin());
		assertEquals("登录", text(w, R.id.tv_login_state));
	}

	@Test
	public void aRejectedSessionIsDroppedAndTheLoginScreenAnswerIsKept() throws Exception {
		// A session the server rejects, stored as if logged in.
		new LoginUtils(RuntimeEnvironment.getApplication()).saveLogin(2, "expired-session", "旧账号", "");
		Intent write = new Intent(RuntimeEnvironment.getApplication(), ActWriteComment.class);
		write.putExtra("gid", 1002);
		ActWriteComment w = Robolectric.buildActivity(ActWriteComment.class, write).setup().get();
		((EditText) w.findViewById(R.id.et_content)).setText("这条发不出去");
		w.findViewById(R.id.bt_submit).performClick();
		Host.settle(400);
		// The rejected submit keeps the screen open, reports failure in a toast and clears the
		// stored login.
		assertFalse(w.isFinishing());
		assertEquals("同步到新浪微博失败", ShadowToast.getTextOfLatestToast());
		LoginUtils login = new LoginUtils(w);
		assertFalse(login.hasLogin());
		assertEquals("登录", text(w, R.id.tv_login_state));

		// so the next submit asks ActLogin, whose answer (result 100) logs the screen in
		w.findViewById(R.id.bt_submit).performClick();
		Intent toLogin = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(ActLogin.class.getName(), toLogin.getComponent().getClassName());
		Intent answer = new Intent();
		answer.putExtra("plat_type", LoginUtils.PLAT_QZONE);
		answer.putExtra("nick_name", "QQ读者");
		answer.putExtra("img_url", "");
		answer.putExtra("social_uid", "session-from-login");
		shadowOf(w).receiveResult(toLogin, 100, answer);
		// login reads the same stored values, so the answer's extras show through it.
		assertEquals("session-from-login", login.getSessionId());
		assertEquals(LoginUtils.PLAT_QZONE, login.getLoginType());
		assertEquals("QQ读者", text(w, R.id.tv_nickname));
	}
}
