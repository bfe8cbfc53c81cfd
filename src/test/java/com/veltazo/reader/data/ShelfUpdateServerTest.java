/*
 * Checks DataService.getNovelUpdate, which compares shelf books with the server and stores what is
 * new. The book on the shelf has four stored chapters, and the server's other source has a fifth.
 * The update appends that chapter to the book's chapter database, rewrites the shelf row with the
 * new last chapter and marks it. A second call with the stored row then returns null, as nothing
 * is newer. Each test starts from a fresh shelf.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.veltazo.reader.Host;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.server.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The shelf update check (novel_update) against the content server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShelfUpdateServerTest {
	private Context context;

	/**
	 * Runs once for the class, before the shelf is reset for each test.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Before
	public void freshShelf() throws Exception {
		// Resets the shelf before each test, so one test's rows can't reach the next.
		Host.freshShelf();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void newChaptersOfAnotherSourceAreAppendedOnce() throws Exception {
		// Loads the chapter list of nid 10012 into the book's chapter database first; the update
		// later raises its count from 4 to 5.
		DataService.getChapterList(context, 1001, 10012, 1, Integer.MAX_VALUE);
		BookDaoHelper shelf = BookDaoHelper.getInstance(context);
		Book book = new Book();
		book.gid = 1001;
		book.nid = 10012;
		book.name = "青云剑录";
		book.chapter_count = 4;
		book.last_sort = 4;
		book.gsort = 4;
		book.last_chapter_name = "第四章 半页剑谱";
		book.bad_nid = "";
		shelf.insertBook(book);
		// A book the server does not know, never put on the shelf; the update drops it instead of
		// failing.
		Book unknown = new Book();
		unknown.gid = 4242;
		unknown.nid = 1;
		unknown.last_chapter_name = "不在书库-的书";

		ArrayList<BookUpdate> updates = DataService.getNovelUpdate(context, new ArrayList<Book>(Arrays.asList(book, unknown)));
		assertEquals("the unknown gid is left out", 1, updates.size());
		assertEquals("wenlan has no 5th chapter, shuwu has", 10011, updates.get(0).nid);
		assertEquals(1, updates.get(0).update_count);
		// The new chapter is appended to the chapter database of gid 1001, and the shelf row takes
		// its name and sort, with update_status set to 1.
		assertEquals(5, new BookChapterDao(context, 1001).getCount());
		Book stored = shelf.getBook(1001);
		assertEquals("第五章 南行", stored.last_chapter_name);
		assertEquals(5, stored.last_sort);
		assertEquals(1, stored.update_status);

		// The stored row now has last_sort 5, so the call gives null rather than an empty list.
		assertNull("nothing newer now", DataService.getNovelUpdate(context, new ArrayList<Book>(Arrays.asList(stored))));
	}
}
