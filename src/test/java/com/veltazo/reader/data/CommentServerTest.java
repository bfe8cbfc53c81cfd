/*
 * Signs in with snsLogin to get a session, posts two comments on book 1002, then checks that a bad
 * session is refused. It also checks that getCommentList pages the comments newest first and that
 * the cover's count and comment list follow. Counts are compared with the value read before
 * posting, so comments left on the shared server by earlier tests do not break the checks.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.CommentGroupItem;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.DeviceHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Book comments: written with a session, listed newest first and counted on the cover. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Test
	public void aCommentNeedsASessionAndThenShowsOnTheBook() throws Exception {
		// Gives DeviceHelper the application before any request is made.
		DeviceHelper.setContext(RuntimeEnvironment.getApplication());
		User user = DataService.snsLogin("comment-openid", "星舟乘客", "http://img.example/c.png", 1, 30, "");
		// The baseline for the +2 checks below.
		int before = DataService.getBookCover(1002).commentsNum;

		assertFalse("a bad session", DataService.sendComment("no-such-session", "写得真好", 1002));
		assertTrue(DataService.sendComment(user.session_id, "老周这个角色写得真好", 1002));
		assertTrue(DataService.sendComment(user.session_id, "结尾的桂花让人想家", 1002));

		// Page 1 with one item per page holds only the latest comment; page 2 holds the earlier
		// one.
		CommentGroupItem page = DataService.getCommentList(1002, 1, 1);
		assertEquals(before + 2, page.total);
		assertEquals("newest first, one a page", 1, page.list.size());
		assertEquals("结尾的桂花让人想家", page.list.get(0).content);
		assertEquals("星舟乘客", page.list.get(0).nickname);
		assertEquals("老周这个角色写得真好", DataService.getCommentList(1002, 2, 1).list.get(0).content);

		BookCover cover = DataService.getBookCover(1002);
		assertEquals(before + 2, cover.commentsNum);
		// The cover lists comments newest first too.
		assertEquals("结尾的桂花让人想家", cover.comments.get(0).content);
	}
}
