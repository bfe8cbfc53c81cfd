/*
 * Drives DataService against the in-process ContentServer to read book covers, chapter lists,
 * chapter text, a chapter's other sources and a switch of a whole book to another source. The
 * server starts once per class. Before each test the shelf is reset and the network type is set to
 * 1, the value the expiry test labels wifi. After each test speed mode and the network type are
 * reset, because both are static and would otherwise leak into other tests. The expected names,
 * ids and counts are the server's test data, as the assertions spell them out.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.reader.Host;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A book's cover, its chapter list, the chapter text (from the source site or in one batch) and its other sources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookCoverServerTest {
	/**
	 * The Robolectric application, handed to DataService, BookDaoHelper and BookChapterDao.
	 */
	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Before
	public void freshShelf() throws Exception {
		// Clears the shelf so rows stored by one test cannot change the counts checked in another.
		Host.freshShelf();
		context = RuntimeEnvironment.getApplication();
		NetworkUtils.NETWORK_TYPE = 1;
	}

	@After
	public void normalMode() {
		// Only the speed-mode test turns this flag on, but it is reset after every test so the
		// order of tests does not matter.
		ProApplication.isSpeedMode = false;
		NetworkUtils.NETWORK_TYPE = -1;
	}

	@Test
	public void coverOfAKnownBookOnly() throws Exception {
		BookCover cover = DataService.getBookCover(1003);
		assertEquals("雨巷书店", cover.name);
		// The cover reports source 10031 with last sort 5, the longest copy of book 1003.
		assertEquals("the source with most chapters", 10031, cover.nid);
		assertEquals(5, cover.lastSort);
		assertEquals("第五章 修书", cover.last_chapter_name);
		assertEquals(2, cover.site_count);
		assertEquals("连载 is 1", 1, cover.status);
		assertTrue("every book has a topic group", cover.topic_group_id > 0);
		assertEquals("灵山药师", DataService.getBookCover(1002).category_recommends.get(0).novel_name);
		assertEquals("星河旅人", DataService.getBookCover(1001).author_recommends.get(0).novel_name);

		// An unknown gid yields null rather than an exception.
		assertNull("unknown gid", DataService.getBookCover(9999));
	}

	@Test
	public void chapterTextIsCutFromTheSourceSitePage() throws Exception {
		// The range 1 to Integer.MAX_VALUE requests every chapter of source 10012, and four come
		// back.
		ArrayList<Chapter> list = DataService.getChapterList(context, 1001, 10012, 1, Integer.MAX_VALUE);
		assertEquals("wenlan's copy has 4 chapters", 4, list.size());
		assertEquals("第四章 半页剑谱", list.get(3).chapter_name);

		// Takes the second chapter row stored for book 1001 after the list call above, then
		// fetches its text.
		Chapter second = new BookChapterDao(context, 1001).queryBookChapter().get(1);
		Chapter read = DataService.getChapter(context, second);
		assertTrue(read.content, read.content.startsWith("渡口边有一间茶棚，棚下坐着三五个赶路的客商。\n沈砚要了一碗粗茶"));
		// Fetching the text leaves a non-empty cut pattern stored for the source's site.
		assertTrue("the site's pattern is kept", BookDaoHelper.getInstance(context).getSitePattern("wenlan.example").length() > 0);
	}

	@Test
	public void speedModeBatchTakesAChapterFromAnotherSourceWhenItsOwnLacksIt() throws Exception {
		// Turns on the batch path; the @After hook turns it off again.
		ProApplication.isSpeedMode = true;
		Chapter wanted = new Chapter();
		wanted.gid = 1003;
		wanted.nid = 10032;
		wanted.sort = 5;
		wanted.gsort = 5;
		wanted.sequence = 4;
		wanted.chapter_name = "第五章 修书";
		Chapter got = DataService.getChapter(context, wanted);
		// Source 10032 has no fifth chapter, so the reply comes from 10031 with flag 1 and the nid
		// changed to 10031.
		assertEquals("shuwu has only 3 chapters: substituted", 1, got.flag);
		assertEquals(10031, got.nid);
		assertTrue(got.content, got.content.startsWith("老人说，他修了一辈子的书"));
	}

	@Test
	public void otherSourcesOfAChapterAndASourceSwitch() throws Exception {
		// Finds other sources holding a chapter of the same name: only 10012, whose copy runs to
		// sort 4.
		ArrayList<SearchChapter> same = DataService.searchChapter("/api/bookapp/search_chapterrel.m", 1001, 10011, "第二章 渡口茶棚");
		assertEquals(1, same.size());
		assertEquals(10012, same.get(0).nid);
		assertEquals(4, same.get(0).last_sort);

		ArrayList<SearchChapter> heads = DataService.getMoreChapter(1003, 1, 5);
		// The newest chapter heads the list, from 10031; the second row is chapter three.
		assertEquals("newest first", 10031, heads.get(0).nid);
		assertEquals("第三章 城东的桥", heads.get(1).chapter_name);

		// on the shelf from shuwu (3 chapters), reading the 2nd; switch the whole book to wenlan
		DataService.getChapterList(context, 1003, 10032, 1, Integer.MAX_VALUE);
		Book book = new Book();
		book.gid = 1003;
		book.nid = 10032;
		book.name = "雨巷书店";
		book.chapter_count = 3;
		book.sequence = 1;
		book.last_chapter_name = "第三章 城东的桥";
		assertTrue(BookDaoHelper.getInstance(context).insertBook(book));
		// Switching to 10031 from the second chapter returns wenlan's chapters 3 to 5. The stored
		// table ends with 5 rows, and the book's last chapter name moves to chapter five.
		ArrayList<Chapter> after = DataService.chapter_list_update(context, 1003, 10031, 2, 2, Integer.MAX_VALUE, "第二章 夹在书里的信", 1);
		assertEquals("chapters 3 to 5 of wenlan", 3, after.size());
		assertEquals(5, new BookChapterDao(context, 1003).getCount());
		assertEquals("第五章 修书", BookDaoHelper.getInstance(context).getBook(1003).last_chapter_name);
	}
}
