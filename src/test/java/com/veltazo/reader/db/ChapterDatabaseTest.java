/*
 * Checks BookChapterDao, which keeps one chapter database per book gid, named book_chapter_<gid>.
 * Inserting writes the gid and a running sequence back into the Chapter objects passed in, and
 * reads return rows in sequence order. A source switch either cuts the list after a chapter and
 * appends another source's chapters, or replaces the row at one sequence. The databases are not
 * reset between tests, so each test uses its own gid.
 */
package com.veltazo.reader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.reader.bean.Chapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The per-book chapter database book_chapter_<gid> (BookChapterDao). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChapterDatabaseTest {
	/**
	 * Each test opens its own BookChapterDao on this context with a gid of its own.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Chapters as the server's chapter list gives them: no gid, sequence -1. */
	static ArrayList<Chapter> fromServer(int nid, int firstSort, int n) {
		// Chapter i gets sort and gsort firstSort + i, a name and URL built from that sort, and a
		// site built from nid. For example, fromServer(7, 4, 2) gives sorts 4 and 5 at
		// site7.example.
		ArrayList<Chapter> list = new ArrayList<Chapter>();
		for (int i = 0; i < n; i++) {
			Chapter c = new Chapter();
			c.nid = nid;
			c.sort = firstSort + i;
			c.gsort = firstSort + i;
			c.chapter_name = "第" + (firstSort + i) + "章";
			c.ctype = "文";
			c.site = "site" + nid + ".example";
			c.curl = "http://site" + nid + ".example/" + c.sort + ".html";
			list.add(c);
		}
		return list;
	}

	@Test
	public void storedChaptersComeBackWithGidAndSequence() {
		BookChapterDao dao = new BookChapterDao(context, 42);
		// A book with no stored chapters has no last chapter: null.
		assertNull(dao.getLastChapter());
		ArrayList<Chapter> first = fromServer(7, 1, 3);
		// Insertion writes into the passed list too: its third chapter now has gid 42 and sequence
		// 2.
		dao.insertBookChapter(first);
		assertEquals(42, first.get(2).gid);
		assertEquals(2, first.get(2).sequence);
		// The second batch continues the sequence at 3 and 4, as the loop below checks.
		dao.insertBookChapter(fromServer(7, 4, 2));

		// A new dao on the same gid reads the same five rows, so they were written to the database
		// and not only held by the first dao.
		ArrayList<Chapter> read = new BookChapterDao(context, 42).queryBookChapter();
		assertEquals(5, read.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(i, read.get(i).sequence);
			assertEquals(42, read.get(i).gid);
			assertEquals(i + 1, read.get(i).sort);
		}
		assertEquals("http://site7.example/3.html", read.get(2).curl);
		assertEquals("第5章", dao.getLastChapter().chapter_name);
		// The lookup needs the nid to match as well: nid 8 misses the same sort and name.
		assertTrue(dao.getChapterByNidSortName(7, 4, 4, "第4章"));
		assertFalse(dao.getChapterByNidSortName(8, 4, 4, "第4章"));
		assertTrue(context.deleteDatabase("book_chapter_42"));
		// Once the database file is deleted, the old dao counts 0 chapters.
		assertEquals(0, dao.getCount());
	}

	@Test
	public void sourceSwitchReplacesChaptersFromTheSelectedOne() {
		BookChapterDao dao = new BookChapterDao(context, 43);
		dao.insertBookChapter(fromServer(7, 1, 5));

		// Whole book: drop what follows the selected chapter 1 and append the new source's list.
		dao.deleteBookChapters(2);
		// The four chapters of nid 9 take sequences 2 to 5, after the two rows that remain: 6 rows
		// in all, the last one from nid 9.
		ArrayList<Chapter> other = fromServer(9, 3, 4);
		dao.insertBookChapter(other);
		assertEquals(2, other.get(0).sequence);
		assertEquals(6, dao.getCount());
		assertEquals(9, dao.getLastChapter().nid);
		assertEquals(5, dao.getLastChapter().sequence);

		// One chapter: the row at that sequence takes the other source's chapter.
		Chapter one = fromServer(9, 2, 1).get(0);
		// The row at sequence 1 takes the other source's nid and URL but keeps its sequence. A
		// null chapter for sequence 0 leaves row 0 with nid 7.
		dao.updateBookCurrentChapter(one, 1);
		dao.updateBookCurrentChapter(null, 0);
		ArrayList<Chapter> read = dao.queryBookChapter();
		assertEquals(9, read.get(1).nid);
		assertEquals("http://site9.example/2.html", read.get(1).curl);
		assertEquals(1, read.get(1).sequence);
		assertEquals(7, read.get(0).nid);
	}
}
