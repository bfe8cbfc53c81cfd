/*
 * Drives the reader's catalogue, bookmark, source-change and end-of-book screens through
 * Robolectric. Each test opens ActNovel96 through ReaderTest helpers and clicks an option. It then
 * takes the Intent the shadow recorded with getNextStartedActivity and builds the next screen from
 * it with follow. Results headed back are handed to the reader with receiveResult. Checks cover
 * screen text, list rows built by row, and the chapter and bookmark tables read through
 * BookChapterDao and BookDaoHelper.
 */
package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.png;
import static com.veltazo.reader.activity.ReaderTest.book1001;
import static com.veltazo.reader.activity.ReaderTest.click;
import static com.veltazo.reader.activity.ReaderTest.height;
import static com.veltazo.reader.activity.ReaderTest.open;
import static com.veltazo.reader.activity.ReaderTest.prefs;
import static com.veltazo.reader.activity.ReaderTest.tap;
import static com.veltazo.reader.activity.ReaderTest.text;
import static com.veltazo.reader.activity.ReaderTest.shows;
import static com.veltazo.reader.activity.ReaderTest.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Bookmark;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The catalogue and bookmark list (ActCatalogList96), changing source, and the end-of-book screen (ActBookOver). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueSourceTest {

	@Before
	public void up() throws Exception {
		ReaderTest.reset();
	}

	/** Builds the screen that the activity started last, from the Intent it was started with. */
	static <T extends Activity> T follow(Intent started, Class<T> type) throws Exception {
		// The target class is checked first, so a screen that started the wrong activity fails
		// here and not when a screen of the wrong type is built from the Intent. setup takes the
		// new activity through create, start and resume, and settle(600) lets its startup work run
		// before the caller looks at it.
		assertEquals(type.getName(), started.getComponent().getClassName());
		T next = Robolectric.buildActivity(type, started).setup().get();
		Host.settle(600);
		return next;
	}

	static View row(ListView list, int position) {
		// The list is measured and laid out at exactly 320 by 2000 before a row is asked for, so
		// getView works against a parent that has a size. Passing null as the recycled view makes
		// getView build a fresh row on every call. That is why callers fetch a row again after the
		// list's state changes.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 2000);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void catalogueMarksTheCurrentChapterAndJumpsBackInTheReader() throws Exception {
		ActNovel96 reader = open(book1001(), 1, 0);
		// The catalogue is opened only once the file 1001/2.text exists, so the cached mark
		// asserted on row 2 has the file to reflect.
		Host.settle(5000, () -> new File(Constants.APP_PATH_BOOK + "1001/2.text").exists());
		click(reader, R.id.novel_option_catalog);
		Intent toCatalogue = shadowOf(reader).getNextStartedActivity();
		ActCatalogList96 catalogue = follow(toCatalogue, ActCatalogList96.class);
		ListView list = (ListView) catalogue.findViewById(R.id.novel_catalog_listview);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("5", text(catalogue, R.id.chapter_count_text));
		// Row 1 is the chapter the reader opened at (sequence 1): its name takes the pressed
		// colour and its background marker is visible.
		View current = row(list, 1);
		assertEquals(catalogue.getResources().getColor(R.color.category_text_press),
				((TextView) current.findViewById(R.id.catalog_chapter_name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, current.findViewById(R.id.category_bg).getVisibility());
		// Chapters read or fetched ahead are marked as cached.
		assertEquals(catalogue.getString(R.string.already_cached),
				((TextView) row(list, 2).findViewById(R.id.catalog_chapter_cache)).getText().toString());
		png(catalogue, "/tmp/catalogue.png");

		// Picking row 3 finishes the catalogue with a result carrying sequence 3. The result is
		// passed back by hand with receiveResult. The reader then shows the fourth chapter as 4/5,
		// because sequences count from 0 and the display counts from 1.
		list.performItemClick(row(list, 3), 3, 3);
		assertTrue(catalogue.isFinishing());
		Intent result = shadowOf(catalogue).getResultIntent();
		assertEquals(3, result.getIntExtra("sequence", -1));
		shadowOf(reader).receiveResult(toCatalogue, Activity.RESULT_OK, result);
		Host.settle(600);
		shows(reader, "第四章 半页剑谱 4/5章 本章第1/1页");
	}

	@Test
	public void catalogueFromTheCoverFetchesTheListAndOpensTheReader() throws Exception {
		// Starts the catalogue directly from an Intent carrying the book, nid 10011, sequence 0
		// and fromCover. The wait below is for its list to fill, after which BookChapterDao also
		// holds the same five chapters.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActCatalogList96.class);
		intent.putExtra("cover", book1001());
		intent.putExtra("nid", 10011);
		intent.putExtra("sequence", 0);
		intent.putExtra("fromCover", true);
		ActCatalogList96 catalogue = follow(intent, ActCatalogList96.class);
		final ListView list = (ListView) catalogue.findViewById(R.id.novel_catalog_listview);
		// The assertion repeats the wait's condition, so a list that never fills fails on this
		// line.
		Host.settle(5000, () -> list.getAdapter().getCount() == 5);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(5, new BookChapterDao(catalogue, 1001).getCount());
		// In this mode a row click starts the reader instead of returning a result: row 2 gives
		// sequence 2, which shows as 第三章 3/5.
		list.performItemClick(row(list, 2), 2, 2);
		Intent toReader = shadowOf(catalogue).getNextStartedActivity();
		assertEquals(2, toReader.getIntExtra("sequence", -1));
		ActNovel96 reader = follow(toReader, ActNovel96.class);
		shows(reader, "第三章 夜雨客栈 3/5章 本章第1/1页");
	}

	@Test
	public void bookmarkAddListJumpAndDelete() throws Exception {
		// Font size 30 is set before opening so that chapter 3 spans two pages. The tap near the
		// right edge at mid-height turns to page 2 of 2, which gives the bookmark a non-zero
		// offset.
		prefs().edit().putInt("novel_font_size", 30).commit();
		ActNovel96 reader = open(book1001(), 2, 0);
		tap(reader, width(reader) - 5, height(reader) / 2);
		shows(reader, "第三章 夜雨客栈 3/5章 本章第2/2页");
		BookDaoHelper shelf = BookDaoHelper.getInstance(reader);
		click(reader, R.id.novel_option_mark);
		// Marking puts the book on the shelf first.
		assertTrue(shelf.isBookSubed(1001));
		ArrayList<Bookmark> marks = shelf.getBookMarks(1001);
		assertEquals(1, marks.size());
		Bookmark mark = marks.get(0);
		assertEquals(2, mark.sequence);
		assertTrue(mark.offset > 0);
		assertEquals("第三章 夜雨客栈", mark.chapter_name);
		// The stored excerpt must be non-empty and at most 50 characters; the assertion message
		// prints it if it fails.
		assertTrue(mark.chapter_content, mark.chapter_content.length() > 0 && mark.chapter_content.length() <= 50);
		// Pressing again on the same page removes it; a third press marks it again.
		click(reader, R.id.novel_option_mark);
		assertEquals(0, shelf.getBookMarks(1001).size());
		click(reader, R.id.novel_option_mark);
		// After marking again, the reader moves on to chapter 4, so the later jump to the bookmark
		// visibly changes the page.
		tap(reader, width(reader) - 5, height(reader) / 2);
		shows(reader, "第四章 半页剑谱 4/5章 本章第1/2页");

		click(reader, R.id.novel_option_catalog);
		Intent toCatalogue = shadowOf(reader).getNextStartedActivity();
		ActCatalogList96 catalogue = follow(toCatalogue, ActCatalogList96.class);
		// Clicking the bookmark layout switches the catalogue to its bookmark list, whose count
		// label then reads 1.
		click(catalogue, R.id.novel_content_catalog_bookmarklayout);
		ListView list = (ListView) catalogue.findViewById(R.id.novel_bookmark_listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("1", text(catalogue, R.id.novel_content_catalog_bookmark_count_text));
		png(catalogue, "/tmp/catalogue-bookmarks.png");
		// Clicking the only bookmark returns a result that the reader receives like a catalogue
		// pick. It takes the reader back to chapter 3, page 2 of 2.
		list.performItemClick(row(list, 0), 0, 0);
		Intent result = shadowOf(catalogue).getResultIntent();
		shadowOf(reader).receiveResult(toCatalogue, Activity.RESULT_OK, result);
		Host.settle(600);
		shows(reader, "第三章 夜雨客栈 3/5章 本章第2/2页");

		// Remove mode: a long press, a tick, delete and confirm.
		click(reader, R.id.novel_option_catalog);
		catalogue = follow(shadowOf(reader).getNextStartedActivity(), ActCatalogList96.class);
		click(catalogue, R.id.novel_content_catalog_bookmarklayout);
		list = (ListView) catalogue.findViewById(R.id.novel_bookmark_listview);
		// The long press goes straight to the list's listener. The row is then fetched again
		// because row builds a fresh view, and that view reflects the new edit mode; clicking it
		// ticks the bookmark.
		View first = row(list, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
		first = row(list, 0);
		first.performClick();
		// Deleting takes both the delete button in the latest popup window and the positive button
		// of the confirm dialog. Only after both is the bookmark table empty and the empty view
		// shown.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.bookrack_popup_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(300);
		assertEquals(0, shelf.getBookMarks(1001).size());
		assertEquals(View.VISIBLE, catalogue.findViewById(R.id.novel_content_catalog_bookmark_none).getVisibility());
	}

	/** Opens the reader's source list for the chapter shown and picks the first other site. */
	static Dialog pickSource(ActNovel96 reader) throws Exception {
		click(reader, R.id.novel_option_source);
		// The source list is filled after the click, so the wait is for it to turn visible; the
		// assertion repeats the condition so that a timeout fails here.
		final ListView sources = (ListView) reader.findViewById(R.id.novel_source_listview);
		Host.settle(5000, () -> sources.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, sources.getVisibility());
		// A header, then the one other site that carries the chapter.
		assertEquals(2, sources.getAdapter().getCount());
		View site = row(sources, 1);
		assertEquals("wenlan.example", ((TextView) site.findViewById(R.id.site_text)).getText().toString());
		assertEquals("剩余2章", ((TextView) site.findViewById(R.id.count_text)).getText().toString());
		png(reader, "/tmp/reader-sources.png");
		sources.performItemClick(site, 1, 1);
		// Returns the dialog the site pick opened. Callers choose alert_two_item for this chapter
		// only, or alert_one_item for the whole book.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void changeSourceForTheCurrentChapterOnly() throws Exception {
		ActNovel96 reader = open(book1001(), 1, 0);
		Dialog choice = pickSource(reader);
		// Only the chapter being read, index 1, switches to nid 10012 and the other site. Index 2
		// keeps 10011, and the list keeps its five chapters. The wait polls the DAO until index 1
		// changes.
		choice.findViewById(R.id.alert_two_item).performClick();
		final BookChapterDao dao = new BookChapterDao(reader, 1001);
		Host.settle(5000, () -> dao.queryBookChapter().get(1).nid == 10012);
		shows(reader, "第二章 渡口茶棚 2/5章 本章第1/1页");
		ArrayList<Chapter> chapters = new BookChapterDao(reader, 1001).queryBookChapter();
		assertEquals(5, chapters.size());
		assertEquals(10012, chapters.get(1).nid);
		assertEquals("wenlan.example", chapters.get(1).site);
		assertEquals(10011, chapters.get(2).nid);
	}

	@Test
	public void changeSourceForTheWholeBookReplacesTheRestOfTheList() throws Exception {
		ActNovel96 reader = open(book1001(), 1, 0);
		Dialog choice = pickSource(reader);
		// The whole-book choice asks for confirmation. Afterwards the list is index 0 from nid
		// 10011 and indexes 1 to 3 from 10012, four chapters in all, so the reader shows 2/4.
		choice.findViewById(R.id.alert_one_item).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		// The new site has four chapters: the rest of the list now comes from it.
		ArrayList<Chapter> chapters = new BookChapterDao(reader, 1001).queryBookChapter();
		assertEquals(4, chapters.size());
		assertEquals(10011, chapters.get(0).nid);
		assertEquals(10012, chapters.get(1).nid);
		assertEquals(10012, chapters.get(3).nid);
		shows(reader, "第二章 渡口茶棚 2/4章 本章第1/1页");
	}

	@Test
	public void endOfBookShowsShelfAndSourcesAndChangesSource() throws Exception {
		BookDaoHelper shelf = BookDaoHelper.getInstance(RuntimeEnvironment.getApplication());
		// A second book goes on the shelf first, so the end-of-book screen has one to show in
		// shelf slot 0.
		Book other = new Book();
		other.gid = 1002;
		other.nid = 10021;
		other.name = "星河旅人";
		other.chapter_count = 4;
		other.last_chapter_name = "第四章 归航";
		shelf.insertBook(other);
		// Opening at sequence 4, the last of five chapters, and pressing next leads to ActBookOver
		// instead of another chapter.
		ActNovel96 reader = open(book1001(), 4, 0);
		click(reader, R.id.novel_jump_next);
		ActBookOver over = follow(shadowOf(reader).getNextStartedActivity(), ActBookOver.class);
		final ViewGroup books = (ViewGroup) over.findViewById(R.id.my_shelf_page);
		Host.settle(5000, () -> books.getChildAt(0).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, books.getChildAt(0).getVisibility());
		assertEquals("星河旅人", ((TextView) books.getChildAt(0).findViewById(R.id.book_name)).getText().toString());
		final ViewGroup sources = (ViewGroup) over.findViewById(R.id.more_chapter_page);
		// Each slot is waited on separately because the slots fill after the screen is built; slot
		// 1 being visible means both sources have arrived.
		Host.settle(5000, () -> sources.getChildAt(1).getVisibility() == View.VISIBLE);
		assertEquals("shuwu.example", ((TextView) sources.getChildAt(0).findViewById(R.id.chapter_site)).getText().toString());
		assertEquals("wenlan.example", ((TextView) sources.getChildAt(1).findViewById(R.id.chapter_site)).getText().toString());
		png(over, "/tmp/book-over.png");

		// Choosing the second site and confirming starts the catalogue for nid 10012, which then
		// lists four chapters.
		sources.getChildAt(1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(300);
		Intent toCatalogue = shadowOf(over).getNextStartedActivity();
		assertEquals(10012, toCatalogue.getIntExtra("nid", 0));
		ActCatalogList96 catalogue = follow(toCatalogue, ActCatalogList96.class);
		final ListView list = (ListView) catalogue.findViewById(R.id.novel_catalog_listview);
		Host.settle(5000, () -> list.getAdapter().getCount() == 4);
		assertEquals(4, list.getAdapter().getCount());

		// The way back.
		over.onBackPressed();
		assertTrue(over.isFinishing());
	}

	@Test
	public void endOfBookShelfBookOpensAgain() throws Exception {
		BookDaoHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook(book1001());
		org.robolectric.android.controller.ActivityController<ActNovel96> c = ReaderTest.controller(book1001(), 4, 0);
		ActNovel96 reader = c.get();
		click(reader, R.id.novel_jump_next);
		// The reader is taken through pause, stop and destroy before the end screen is built. The
		// shelf entry for the same book then starts the reader at sequence 4, where it was left.
		c.pause().stop().destroy();
		ActBookOver over = follow(shadowOf(reader).getNextStartedActivity(), ActBookOver.class);
		final ViewGroup books = (ViewGroup) over.findViewById(R.id.my_shelf_page);
		Host.settle(5000, () -> books.getChildAt(0).getVisibility() == View.VISIBLE);
		books.getChildAt(0).performClick();
		Intent next = shadowOf(over).getNextStartedActivity();
		assertEquals(ActNovel96.class.getName(), next.getComponent().getClassName());
		assertEquals(4, next.getIntExtra("sequence", -1));
	}
}
