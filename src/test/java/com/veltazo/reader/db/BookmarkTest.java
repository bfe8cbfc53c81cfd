/*
 * Exercises the bookmark calls of BookDaoHelper on a shelf reset before each test. A mark is
 * looked up by gid, chapter sequence and offset, and a book's marks are listed newest first. It
 * can be deleted by position, by a list of row ids or with the whole book. Deletes that match
 * nothing leave the other rows as they were.
 */
package com.veltazo.reader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.reader.Host;
import com.veltazo.reader.bean.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The bookmark table, through BookDaoHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkTest {
	private BookDaoHelper helper;

	@Before
	public void freshDatabase() throws Exception {
		Host.freshShelf();
		Context context = RuntimeEnvironment.getApplication();
		// Each test takes the helper from getInstance after the shelf has been reset.
		helper = BookDaoHelper.getInstance(context);
	}

	/**
	 * Builds a mark of nid 7 whose sort is sequence + 1, with chapter name and URL following the
	 * sort. For example, mark(1, 3, 120, 100) gives sort 4, "第4章" and ".../4.html". The time
	 * argument sets last_time, which orders the list.
	 */
	static Bookmark mark(int gid, int sequence, int offset, long time) {
		Bookmark m = new Bookmark();
		m.gid = gid;
		m.nid = 7;
		m.sequence = sequence;
		m.offset = offset;
		m.sort = sequence + 1;
		m.last_time = time;
		m.book_url = "http://site7.example/" + m.sort + ".html";
		m.chapter_name = "第" + m.sort + "章";
		m.chapter_content = "页首五十字";
		return m;
	}

	@Test
	public void markToggleAndListPerBook() {
		helper.insertBookMark(mark(1, 3, 120, 100));
		helper.insertBookMark(mark(1, 5, 0, 200));
		helper.insertBookMark(mark(2, 3, 120, 300));
		// The check matches gid, sequence and offset exactly, so offset 121 misses the mark at
		// 120.
		assertTrue(helper.isBookMarkExist(1, 3, 120));
		assertFalse(helper.isBookMarkExist(1, 3, 121));

		// Only book 1's marks are listed: two, ordered by last_time descending, so time 200
		// (sequence 5) comes before time 100 (sequence 3).
		ArrayList<Bookmark> marks = helper.getBookMarks(1);
		assertEquals(2, marks.size());
		assertEquals("newest first", 5, marks.get(0).sequence);
		assertEquals("第4章", marks.get(1).chapter_name);
		assertEquals(120, marks.get(1).offset);

		// Pressing the mark button again on the same page.
		helper.deleteBookMark(1, 3, 120);
		// A position with no mark is deleted without error and changes nothing, as the count of 1
		// below shows.
		helper.deleteBookMark(1, 9, 9);
		assertFalse(helper.isBookMarkExist(1, 3, 120));
		assertEquals(1, helper.getBookMarks(1).size());
		// The earlier delete matched the gid too, so book 2's mark at the same position remains.
		assertTrue(helper.isBookMarkExist(2, 3, 120));
	}

	@Test
	public void deleteSelectedAndWholeBook() {
		helper.insertBookMark(mark(1, 1, 0, 100));
		helper.insertBookMark(mark(1, 2, 0, 200));
		helper.insertBookMark(mark(1, 3, 0, 300));
		helper.insertBookMark(mark(2, 1, 0, 400));
		ArrayList<Bookmark> marks = helper.getBookMarks(1);

		// Ids come from the newest-first list, so index 0 is sequence 3 and index 2 is sequence 1.
		// The unknown id 9999 is ignored, leaving only sequence 2.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(marks.get(0).id);
		ids.add(marks.get(2).id);
		ids.add(9999);
		helper.deleteBookMark(ids);
		marks = helper.getBookMarks(1);
		assertEquals(1, marks.size());
		assertEquals(2, marks.get(0).sequence);

		// Removes every mark of book 1 and none of book 2's.
		helper.deleteBookMarkByGid(1);
		assertEquals(0, helper.getBookMarks(1).size());
		assertEquals(1, helper.getBookMarks(2).size());
	}
}
