/*
 * Checks the book table through BookDaoHelper. An insert is refused for a repeated gid, for a book
 * with no chapters and for a 31st book, and each accepted insert is queued in
 * ProApplication.uploadBooks. Deletes skip unknown gids, partial updates leave unset fields alone,
 * and bad_nid can be reset on every book. Most checks read back through a new instance, made after
 * Host.forget, so the values come from storage and not from the first helper.
 */
package com.veltazo.reader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.reader.Host;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The bookshelf: BookDaoHelper over the book table of Dao. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShelfTest {
	private Context context;

	@Before
	public void freshShelf() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Host.freshShelf();
		// uploadBooks is static, so it is emptied for each test to count only that test's inserts.
		ProApplication.uploadBooks.clear();
	}

	/**
	 * Builds a book whose values follow its gid: nid is gid * 10 and the update time is 1000 * gid
	 * ms, so book(7) has nid 70.
	 */
	static Book book(int gid) {
		Book b = new Book();
		b.gid = gid;
		b.nid = gid * 10;
		b.name = "书" + gid;
		b.author = "作者";
		b.chapter_count = 100;
		b.last_chapter_name = "第一百章";
		b.last_updatetime_native = 1000L * gid;
		return b;
	}

	@Test
	public void insertIsKeptAndLimitedToThirtyBooks() throws Exception {
		BookDaoHelper shelf = BookDaoHelper.getInstance(context);
		assertTrue(shelf.insertBook(book(1)));
		assertFalse("same gid twice", shelf.insertBook(book(1)));
		Book noChapters = book(2);
		noChapters.chapter_count = 0;
		// A book with chapter_count 0 is refused; gid 2 is then inserted normally by the loop.
		assertFalse(shelf.insertBook(noChapters));
		for (int gid = 2; gid <= 30; gid++) {
			assertTrue(shelf.insertBook(book(gid)));
		}
		// The loop fills gids 2 to 30, which makes 30 books, so the 31st is refused. The queue
		// holds 30, one per accepted insert.
		assertFalse("31st book", shelf.insertBook(book(31)));
		assertEquals("queued for upload", 30, ProApplication.uploadBooks.size());

		Host.forget(BookDaoHelper.class);
		BookDaoHelper reopened = BookDaoHelper.getInstance(context);
		assertEquals(30, reopened.getBooksCount());
		Book stored = reopened.getBook(7);
		assertEquals("书7", stored.name);
		assertEquals(70, stored.nid);
		// The stored book comes back with sequence -1 and offset 0, though book() sets neither.
		assertEquals(-1, stored.sequence);
		assertEquals(0, stored.offset);
		assertFalse(reopened.isBookSubed(31));
	}

	@Test
	public void deleteByGidSkipsUnknownGids() throws Exception {
		BookDaoHelper shelf = BookDaoHelper.getInstance(context);
		shelf.insertBook(book(1));
		shelf.insertBook(book(2));

		// Gid 999 is skipped and gid 1 is still deleted, so the call returns true. A call with
		// only unknown gids returns false.
		assertTrue(shelf.deleteBook(999, 1));
		assertFalse(shelf.isBookSubed(1));
		assertTrue(shelf.isBookSubed(2));
		assertFalse(shelf.deleteBook(999));

		Host.forget(BookDaoHelper.class);
		BookDaoHelper reopened = BookDaoHelper.getInstance(context);
		assertNull(reopened.getBook(1));
		// Only gid 2 is left after the reopen.
		assertEquals(1, reopened.getBooksCount());
	}

	@Test
	public void partialUpdateWritesOnlyTheFieldsSet() throws Exception {
		BookDaoHelper shelf = BookDaoHelper.getInstance(context);
		Book full = book(5);
		full.update_status = 1;
		full.sequence = 12;
		full.offset = 300;
		shelf.insertBook(full);
		shelf.insertBook(book(6));

		// Opening the book from the shelf clears only its update mark.
		Book seen = new Book();
		seen.gid = 5;
		seen.update_status = 0;
		assertTrue(shelf.updateBook(seen));
		// Leaving the reader stores the position, 0 included.
		Book position = new Book();
		position.gid = 5;
		position.sequence = 0;
		position.offset = 0;
		position.sequence_time = 5000;
		// Writing 0 counts as a set value: sequence goes from 12 to 0 and offset from 300 to 0.
		assertTrue(shelf.updateBook(position));
		Book unknown = new Book();
		unknown.gid = 404;
		unknown.topic_num = 3;
		// An unknown gid gives false, and no row is created for it, as the getBook check after the
		// reopen shows.
		assertFalse(shelf.updateBook(unknown));

		Host.forget(BookDaoHelper.class);
		BookDaoHelper reopened = BookDaoHelper.getInstance(context);
		Book stored = reopened.getBook(5);
		assertEquals(0, stored.update_status);
		assertEquals(0, stored.sequence);
		assertEquals(0, stored.offset);
		// The fields neither update set keep their inserted values.
		assertEquals("书5", stored.name);
		assertEquals(100, stored.chapter_count);
		assertEquals("第一百章", stored.last_chapter_name);
		assertEquals(50, stored.nid);
		assertEquals(2, reopened.getBooksCount());
		assertNull(reopened.getBook(404));
		// The book just read comes first on the shelf.
		assertEquals(5, reopened.getBooksList().get(0).gid);
	}

	@Test
	public void resetAllBadNidClearsTheShelfInMemoryToo() {
		BookDaoHelper shelf = BookDaoHelper.getInstance(context);
		shelf.insertBook(book(8));
		Book bad = new Book();
		bad.gid = 8;
		bad.bad_nid = "15,16";
		shelf.updateBook(bad);
		// bad_nid holds a comma-separated list and is stored by a partial update like any other
		// field.
		assertEquals("15,16", shelf.getBook(8).bad_nid);

		shelf.resetAllBadNid();
		// Read from the same helper instance, so the reset reaches the copy it holds as well as
		// the table.
		assertEquals("", shelf.getBook(8).bad_nid);
	}
}
