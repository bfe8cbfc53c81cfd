/*
 * Runs offline book downloads end to end under Robolectric. Screens (the cover, the reader
 * ActNovel96, the catalogue, the download manager and the shelf) or the tests themselves add
 * BookTasks to DownloadService. The tests wait for a task's DownloadState, then check three
 * things: chapter files under Constants.APP_PATH_BOOK, the start index BookHelper stores, and what
 * each screen shows. Setup clears the service that ProApplication holds and the book directory, so
 * each test starts with no tasks and no cached chapters. The reader.server.down property that some
 * tests set is cleared after every test.
 */
package com.veltazo.reader.service;

import static com.veltazo.reader.Screen.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActBookCover;
import com.veltazo.reader.activity.ActCatalogList96;
import com.veltazo.reader.activity.ActDownloadManager;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.ActNovel96;
import com.veltazo.reader.activity.ReaderTest;
import com.veltazo.reader.adapter.AdpDownloadManager.DownloadState;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.bean.BookTask;
import com.veltazo.reader.service.bean.NullCallBack;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline download (DownloadService and its BookTasks) from the cover, the reader and the download
 * manager, its broadcasts, the range resets, and reading the stored chapters with the server down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineDownloadTest {

	private Application app;

	@Before
	public void up() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// Drops any service registered by an earlier test. Tests that need one register it through
		// service() or let a screen start it.
		ProApplication.setDownloadService(null);
		ProApplication.isSpeedMode = false;
		NetworkUtils.initAPNType(app);
		Constants.IS_LANDSCAPE = false;
		// Deletes every stored chapter file, so cached() returns null for anything not downloaded
		// in the current test.
		ReaderTest.deleteAll(new File(Constants.APP_PATH_BOOK));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_novel_guide_1", false).commit();
	}

	@After
	public void down() {
		// Runs even when a test fails, so a server-down setting never carries into the next test.
		System.clearProperty("reader.server.down");
	}

	/** Settles until the condition holds, for at most about 10 s. */
	static void until(Callable<Boolean> condition) throws Exception {
		// Allows 200 rounds of 50 ms. The final assertTrue calls the condition once more, so a
		// timeout ends as a plain assertion failure.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Host.settle(50);
		}
		assertTrue(condition.call());
	}

	static String cached(int gid, int sequence) throws Exception {
		// Chapter files are named by zero-based sequence; for example, the four chapters of book
		// 1002 are 0.text to 3.text. The method returns null when a file is absent, which tests
		// use to show that a chapter was not downloaded.
		File f = new File(Constants.APP_PATH_BOOK + gid + "/" + sequence + ".text");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	static Book book(int gid, int nid, String name, int chapters) {
		Book b = new Book();
		b.gid = gid;
		b.nid = nid;
		b.name = name;
		b.chapter_count = chapters;
		// last_sort equals the chapter count, for example 5 for the qingyun book.
		b.last_sort = chapters;
		return b;
	}

	static Book qingyun() {
		return book(1001, 10011, "青云剑录", 5);
	}

	/** The bound service, as the screens get it through BookHelper.reStartDownloadService. */
	DownloadService service() {
		DownloadService s = Host.get(DownloadService.class);
		// Registered with ProApplication, so getDownloadService() returns this same instance.
		ProApplication.setDownloadService(s);
		return s;
	}

	static Callable<Boolean> state(final DownloadService s, final int gid, final DownloadState state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				BookTask t = s.getDownBookTask(gid);
				// False while the service holds no task for the gid, so waiting on this also
				// covers the time before the task is added.
				return t != null && t.state == state;
			}
		};
	}

	ActNovel96 openReader(Book book, int sequence) throws Exception {
		Intent intent = new Intent(app, ActNovel96.class);
		Bundle bundle = new Bundle();
		bundle.putInt("sequence", sequence);
		bundle.putInt("offset", 0);
		bundle.putSerializable("book", book);
		bundle.putInt("nid", book.nid);
		intent.putExtras(bundle);
		ActNovel96 a = Robolectric.buildActivity(ActNovel96.class, intent).setup().get();
		Host.settle(800);
		return a;
	}

	/** The reader's download button and the choice in its dialog. */
	DownloadService downloadFromReader(ActNovel96 a, int choice) throws Exception {
		a.findViewById(R.id.novel_option_prefetch).performClick();
		// The download button opens a list dialog, and choice is the item index. These tests use 0
		// for the whole book and 1 for starting at the next chapter.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(choice);
		assertEquals("已添加到下载管理页面", ShadowToast.getTextOfLatestToast());
		DownloadService s = ProApplication.getDownloadService();
		// Every reader download here is for gid 1001, the qingyun book.
		until(state(s, 1001, DownloadState.FINISH));
		return s;
	}

	@Test
	public void coverDownloadsTheWholeBookIntoTheChapterCache() throws Exception {
		Intent intent = new Intent(app, ActBookCover.class).putExtra("gid", 1002);
		ActBookCover cover = Robolectric.buildActivity(ActBookCover.class, intent).setup().get();
		// The cover gets the download service itself, so this waits until ProApplication holds it
		// before clicking download.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ProApplication.getDownloadService() != null;
			}
		});
		View button = cover.findViewById(R.id.activity_book_cover_download);
		button.performClick();
		DownloadService s = ProApplication.getDownloadService();
		until(state(s, 1002, DownloadState.FINISH));

		ArrayList<Chapter> chapters = new BookChapterDao(cover, 1002).queryBookChapter();
		// Book 1002 arrives from the host with four chapters, stored as sequences 0 to 3.
		assertEquals(4, chapters.size());
		for (int i = 0; i < 4; i++) {
			String text = cached(1002, i);
			// The check against the text "null" catches a missing body that was written out as
			// text.
			assertTrue(text, text != null && text.length() > 20 && !"null".equals(text));
		}
		assertEquals(0, BookHelper.getStartDownIndex(cover, 1002));
		assertTrue(BookDaoHelper.getInstance(cover).isBookSubed(1002));
		// Once the whole book is cached, the cover hides its download button.
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	@Test
	public void readerDownloadsFromTheNextChapter() throws Exception {
		ProApplication.isSpeedMode = true;
		ActNovel96 reader = openReader(qingyun(), 1);
		// Opened at sequence 1 with choice 1, the range starts one past the current chapter: start
		// 2 and end 4, the last of five chapters. The stored start index becomes 2.
		DownloadService s = downloadFromReader(reader, 1);

		assertTrue(BookDaoHelper.getInstance(reader).isBookSubed(1001));
		BookTask task = s.getDownBookTask(1001);
		assertEquals(2, task.startSequence);
		assertEquals(4, task.endSequence);
		assertEquals(2, BookHelper.getStartDownIndex(reader, 1001));
		for (int i = 2; i < 5; i++) {
			assertTrue(cached(1001, i).length() > 20);
		}
		// A finished book is not queued again.
		reader.findViewById(R.id.novel_option_prefetch).performClick();
		// A second click on a finished book only shows a toast and queues nothing.
		assertEquals("离线缓存已完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wholeBookFromTheReaderIgnoresAnOlderStartIndex() throws Exception {
		ProApplication.isSpeedMode = true;
		// An earlier "from this chapter" download that the service no longer holds.
		BookHelper.writeDownIndex(app, 1001, true, 3);
		// The index 3 stored above belongs to a download the service no longer holds. Opening at
		// sequence 0 and choosing the whole book must replace it with 0.
		ActNovel96 reader = openReader(qingyun(), 0);
		DownloadService s = downloadFromReader(reader, 0);

		assertEquals(0, s.getDownBookTask(1001).startSequence);
		assertEquals(0, BookHelper.getStartDownIndex(reader, 1001));
		for (int i = 0; i < 5; i++) {
			assertTrue(cached(1001, i).length() > 20);
		}
	}

	@Test
	public void catalogueMarksFollowTheDownloadBroadcast() throws Exception {
		Book book = qingyun();
		// The book is put on the shelf database before the catalogue opens, and the catalogue also
		// gets it through the bundle's cover extra.
		BookDaoHelper.getInstance(app).insertBook(book);
		Intent intent = new Intent(app, ActCatalogList96.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("cover", book);
		bundle.putInt("sequence", 0);
		bundle.putInt("nid", book.nid);
		bundle.putBoolean("fromCover", true);
		intent.putExtras(bundle);
		ActCatalogList96 catalogue = Robolectric.buildActivity(ActCatalogList96.class, intent).setup().get();
		Host.settle(500);
		final ListView list = (ListView) catalogue.findViewById(R.id.novel_catalog_listview);
		// All five chapters are laid out as rows, and the last row starts with an empty cache
		// mark.
		assertEquals(5, list.getChildCount());
		assertEquals("", mark(list, 4));
		final int[] changes = { 0 };
		// Counts adapter change notifications, to show that the catalogue refreshed its list in
		// response to the download.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		DownloadService s = service();
		// The task is added in the NOSTART state and then started explicitly by gid.
		s.addTask(BookHelper.getBookTask(app, book, DownloadState.NOSTART, new NullCallBack(), true));
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));
		// A further settle after FINISH lets the screen handle the finish before its rows are
		// read.
		Host.settle(100);
		assertTrue(changes[0] > 0);
		for (int i = 0; i < 5; i++) {
			assertEquals("已缓存", mark(list, i));
		}
	}

	static String mark(ListView list, int row) {
		// Reads the cache mark of a laid-out row. The child index equals the chapter index here
		// only because all five rows fit on screen.
		return ((TextView) list.getChildAt(row).findViewById(R.id.catalog_chapter_cache)).getText().toString();
	}

	@Test
	public void managerStartsPausesAndResumesEachBook() throws Exception {
		BookDaoHelper shelf = BookDaoHelper.getInstance(app);
		shelf.insertBook(qingyun());
		shelf.insertBook(book(1002, 10021, "星河旅人", 4));
		// An earlier download of the second book from its chapter 3, no longer in the service.
		BookHelper.writeDownIndex(app, 1002, true, 2);
		// Book 1002 has stored index 2, but the service holds no task for it, so the manager must
		// show it paused at 2 of 4.
		service();
		ActDownloadManager manager = Robolectric.buildActivity(ActDownloadManager.class).setup().get();
		Host.settle(100);
		ListView list = (ListView) manager.findViewById(R.id.download_manager_list);
		// There is one row per shelf book. Later lookups go by gid through row() rather than by
		// position.
		assertEquals(2, list.getChildCount());
		View first = row(list, 1001), second = row(list, 1002);
		assertEquals("未缓存", text(first, R.id.download_manager_download_state));
		assertEquals("0/5", text(first, R.id.download_manager_chapter_num));
		assertEquals("已暂停", text(second, R.id.download_manager_download_state));
		assertEquals("2/4", text(second, R.id.download_manager_chapter_num));

		// "Cache all" queues both books; the second waits and is paused before its turn.
		TextView all = (TextView) manager.findViewById(R.id.download_cancelall);
		all.performClick();
		// Idles the main looper so the click's work and the list refresh finish before the button
		// text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("全部暂停", all.getText().toString());
		second = row(list, 1002);
		assertEquals("等待中", text(second, R.id.download_manager_download_state));
		// Pausing the second book while it waits keeps it from starting when the first one
		// finishes.
		second.findViewById(R.id.download_manager_download_btn).performClick();
		DownloadService s = ProApplication.getDownloadService();
		until(state(s, 1001, DownloadState.FINISH));
		Host.settle(100);
		assertEquals(DownloadState.PAUSEED, s.getDownBookTask(1002).state);
		// Nothing of book 1002 was written while it stayed paused.
		assertNull(cached(1002, 0));
		second = row(list, 1002);
		assertEquals("已暂停", text(second, R.id.download_manager_download_state));
		assertEquals("继续", text(second, R.id.download_manager_download_btn));
		first = row(list, 1001);
		assertEquals("已缓存", text(first, R.id.download_manager_download_state));
		assertEquals("5/5", text(first, R.id.download_manager_chapter_num));
		assertFalse(first.findViewById(R.id.download_manager_download_btn).isEnabled());
		assertEquals("全部缓存", all.getText().toString());
		png(manager, "/tmp/download-manager.png");

		second.findViewById(R.id.download_manager_download_btn).performClick();
		until(state(s, 1002, DownloadState.FINISH));
		Host.settle(100);
		assertEquals("4/4", text(row(list, 1002), R.id.download_manager_chapter_num));
		// Resuming keeps the earlier start index: sequence 1 stays uncached while sequence 2 is
		// stored, yet the row shows 4/4.
		assertNull(cached(1002, 1));
		assertTrue(cached(1002, 2).length() > 20);
		assertEquals(2, BookHelper.getStartDownIndex(app, 1002));
	}

	static View row(ListView list, int gid) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row's download button carries its BookTask as the view tag.
			BookTask task = (BookTask) row.findViewById(R.id.download_manager_download_btn).getTag();
			if (task.book.gid == gid) {
				return row;
			}
		}
		throw new AssertionError("no row for " + gid);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void shelfMarksTheBookCachedWhenItsDownloadEnds() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_push", false).commit();
		Book book = qingyun();
		book.sequence = 0;
		book.last_chapter_name = "第五章 南行";
		book.bad_nid = "";
		BookDaoHelper.getInstance(app).insertBook(book);
		ActFragmentContent shelf = Robolectric.buildActivity(ActFragmentContent.class,
				new Intent(app, ActFragmentContent.class)).setup().get();
		Host.settle(300);
		View status = shelf.findViewById(R.id.bookrack_download_status);
		// The shelf keeps the download status hidden until a download ends.
		assertEquals(View.GONE, status.getVisibility());

		DownloadService s = ProApplication.getDownloadService();
		s.addTask(BookHelper.getBookTask(app, book, DownloadState.NOSTART, new NullCallBack(), true));
		BookHelper.writeDownIndex(app, 1001, false, 0);
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));
		Host.settle(100);
		status = shelf.findViewById(R.id.bookrack_download_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals("已缓存", ((TextView) status).getText().toString());
		assertEquals(View.GONE, shelf.findViewById(R.id.loading_progress).getVisibility());
	}

	@Test
	public void leavingTheShelfDropsTheTaskAndItsIndex() throws Exception {
		Book book = qingyun();
		BookDaoHelper.getInstance(app).insertBook(book);
		DownloadService s = service();
		s.addTask(BookHelper.getBookTask(app, book, DownloadState.NOSTART, new NullCallBack(), true));
		BookHelper.writeDownIndex(app, 1001, false, 0);
		ActBookCover cover = Robolectric.buildActivity(ActBookCover.class,
				new Intent(app, ActBookCover.class).putExtra("gid", 1001)).setup().get();
		Host.settle(500);
		// Taking the book off the shelf from its cover must unsubscribe it, drop its task from the
		// service and reset the stored start index to -1.
		cover.findViewById(R.id.activity_book_cover_bookshelf).performClick();
		Host.settle(100);
		assertFalse(BookDaoHelper.getInstance(app).isBookSubed(1001));
		assertFalse(s.containTask(1001));
		assertEquals(-1, BookHelper.getStartDownIndex(app, 1001));
	}

	@Test
	public void sourceChangeAndListRefreshResetTheRange() throws Exception {
		// The book as it was: three chapters, all downloaded.
		Book book = qingyun();
		// Three chapters, so only sequences 0 to 2 are downloaded at first.
		book.chapter_count = 3;
		BookDaoHelper.getInstance(app).insertBook(book);
		DataService.getChapterList(app, 1001, 10011, 1, 3);
		DownloadService s = service();
		s.addTask(BookHelper.getBookTask(app, book, DownloadState.NOSTART, new NullCallBack(), true));
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));
		assertNull(cached(1001, 3));

		// Two new chapters: the finished task gets them as its new end.
		Chapter last = new BookChapterDao(app, 1001).getLastChapter();
		// Adds 2 chapters after the last stored one. The finished task takes 4 as its new end and
		// goes to PAUSEED, so it needs another startTask.
		DataService.chapter_list_update(app, 1001, 10011, last.sort, last.gsort, Integer.MAX_VALUE, last.chapter_name, 2);
		BookTask task = s.getDownBookTask(1001);
		assertEquals(4, task.endSequence);
		assertEquals(DownloadState.PAUSEED, task.state);
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));
		assertTrue(cached(1001, 4).length() > 20);

		// The reader's whole-book source change from chapter 3: the task restarts there.
		BookHelper.writeDownIndex(app, 1001, true, 3);
		// Along with the index 3 just stored, this moves the task's start to 3 and resets it to
		// REFRESH. The cached chapters from sequence 3 are then deleted before the restart.
		s.resetStartSequence(1001, 3);
		s.resetTask(1001, false);
		assertEquals(DownloadState.REFRESH, task.state);
		BookHelper.deleteAllChapterCache(1001, 3, 5);
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));
		assertEquals(3, task.startSequence);
		assertTrue(cached(1001, 3).length() > 20);
		// After the restart, all five chapters count as downloaded.
		assertEquals(5, BookHelper.getDownCount(app, BookDaoHelper.getInstance(app).getBook(1001)));
	}

	@Test
	public void aFailedDownloadPausesAndResumesLater() throws Exception {
		Book book = qingyun();
		BookDaoHelper.getInstance(app).insertBook(book);
		DataService.getChapterList(app, 1001, 10011, 1, Integer.MAX_VALUE);
		DownloadService s = service();
		s.addTask(BookHelper.getBookTask(app, book, DownloadState.NOSTART, new NullCallBack(), true));
		// With this property set, the download cannot complete, and the task ends in PAUSEED
		// instead of FINISH.
		System.setProperty("reader.server.down", "true");
		s.startTask(1001);
		until(state(s, 1001, DownloadState.PAUSEED));

		System.clearProperty("reader.server.down");
		// Starting the same task again after clearing the property completes it.
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));
		assertTrue(cached(1001, 0).length() > 20);
	}

	@Test
	public void storedChaptersAreReadWithTheServerDown() throws Exception {
		ProApplication.isSpeedMode = true;
		Book book = qingyun();
		BookDaoHelper.getInstance(app).insertBook(book);
		DownloadService s = service();
		s.addTask(BookHelper.getBookTask(app, book, DownloadState.NOSTART, new NullCallBack(), true));
		s.startTask(1001);
		until(state(s, 1001, DownloadState.FINISH));

		System.setProperty("reader.server.down", "true");
		// Opens sequence 3, the fourth chapter, with the server down. The title must come from the
		// stored chapter, and no dialog may appear.
		ActNovel96 reader = openReader(book, 3);
		png(reader, "/tmp/download-offline-reader.png");
		assertEquals("第四章 半页剑谱", ((TextView) reader.findViewById(R.id.novel_content_title)).getText().toString());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
