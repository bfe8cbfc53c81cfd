/*
 * Drives the ActNovel96 reader activity under Robolectric and checks what it shows, caches and
 * stores. Before each test, reset clears the static settings, the book cache folder and the guide
 * flag, because all tests share them. Each test opens the reader through controller with the
 * extras a cover passes on. It then acts through the tap, key and click helpers or the activity's
 * own SeekBar callbacks, and each helper ends with a Host.settle. Results are read back through
 * shows, which polls the title, chapter-count and page-count views until they match, and through
 * the default shared preferences, cache files, shelf records and started intents.
 */
package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.topic.ActTopicCircle;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.ResourceUtil;
import com.veltazo.reader.view.BatteryView;
import com.veltazo.reader.view.BasePageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reader (ActNovel96) against the server stand-in: opening, turning pages, settings and its menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	/**
	 * Runs reset before every test because the settings it clears are static fields and files that
	 * would otherwise carry over from one test into the next.
	 */
	@Before
	public void up() throws Exception {
		reset();
	}

	/** Fresh shelf, cache and reader settings; online, speed mode on, guides already seen. */
	static void reset() throws Exception {
		Host.start();
		// Clears any download service from an earlier test, so the getDownloadService check after
		// prefetching sees only what the current test did.
		ProApplication.setDownloadService(null);
		// Tests that want the speed-mode prompt set this back to false themselves before opening.
		ProApplication.isSpeedMode = true;
		ProApplication.isFullWindowRead = true;
		// Network type is read again here because one test sets NetworkUtils.NETWORK_TYPE to -1 to
		// open the reader offline.
		NetworkUtils.initAPNType(RuntimeEnvironment.getApplication());
		// Tests that need two pages per chapter store novel_font_size 30 in the preferences before
		// opening.
		Constants.FONT_SIZE = 20;
		Constants.Mode = 0;
		Constants.IS_LANDSCAPE = false;
		ResourceUtil.mode = "";
		// Cached chapter text lives under APP_PATH_BOOK as gid/index.text, so emptying it makes
		// every test fetch afresh and keeps cache checks from passing on files left by earlier
		// tests.
		deleteAll(new File(Constants.APP_PATH_BOOK));
		// Stored as false so the first-use guide stays hidden; firstUseGuideShowsOnce removes the
		// key to make it show.
		prefs().edit().putBoolean("first_novel_guide_1", false).commit();
	}

	/**
	 * Reader settings such as font size, content mode, page mode and brightness are read back by
	 * the tests from these default preferences.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Deletes a file or a folder with all that it holds. */
	public static void deleteAll(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children are deleted first because File.delete does not remove a folder that still holds
		// entries.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}

	/** Book 1001 of the seed catalogue as its cover hands it on: five chapters in source 10011 (shuwu.example). */
	static Book book1001() {
		Book b = new Book();
		b.gid = 1001;
		b.nid = 10011;
		b.name = "青云剑录";
		b.chapter_count = 5;
		b.last_sort = 5;
		b.last_chapter_name = "第五章 南行";
		return b;
	}

	/** Opens the reader with the extras the cover's "read now" sends. */
	static ActNovel96 open(Book book, int sequence, int offset) throws Exception {
		return controller(book, sequence, offset).get();
	}

	/**
	 * Builds the launch intent by hand with sequence, offset, the serialized book and its nid,
	 * then runs create, start and resume through setup(). Sequence is zero-based, so sequence 1
	 * opens the second chapter, shown as 2/5章. The controller is returned so tests can later
	 * pause, destroy or reconfigure the activity.
	 */
	static ActivityController<ActNovel96> controller(Book book, int sequence, int offset) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActNovel96.class);
		Bundle bundle = new Bundle();
		bundle.putInt("sequence", sequence);
		bundle.putInt("offset", offset);
		bundle.putSerializable("book", book);
		bundle.putInt("nid", book.nid);
		intent.putExtras(bundle);
		ActivityController<ActNovel96> c = Robolectric.buildActivity(ActNovel96.class, intent).setup();
		Host.settle(300);
		return c;
	}

	/**
	 * Casts to TextView, so the id must name a text view in the current layout.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Chapter title, "n/N章" and "本章第x/y页". */
	static String where(Activity a) {
		// Joined with single spaces, so the second chapter on its only page reads "第二章 渡口茶棚 2/5章
		// 本章第1/1页", the form every shows call compares against.
		return text(a, R.id.novel_content_title) + " " + text(a, R.id.novel_content_chapter_view) + " "
				+ text(a, R.id.novel_content_page_view);
	}

	/** Waits (up to 5 s) for the reader to show the expected chapter and page. */
	static void shows(Activity a, String expected) throws Exception {
		// The 5 s bound is 50 rounds of settle(100); the final assert then reports the last text
		// seen if the page never arrives.
		for (int i = 0; i < 50 && !expected.equals(where(a)); i++) {
			Host.settle(100);
		}
		assertEquals(expected, where(a));
	}

	/**
	 * Sends down and up at one point 40 ms apart, a press with no movement. Where it lands decides
	 * the action in these tests: the right edge turns forward, the left edge turns back, and the
	 * centre toggles the menu.
	 */
	static void tap(Activity a, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		// Past the double-tap time, so the next tap is a tap of its own.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		Host.settle(300);
	}

	/**
	 * A full press of down then up; the volume keys turn pages only while sound_turnover is not
	 * set to false.
	 */
	static void key(Activity a, int code) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Host.settle(300);
	}

	/**
	 * performClick runs the listener at once; the settle afterwards gives any work it started time
	 * to finish.
	 */
	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Host.settle(300);
	}

	/**
	 * Touch points are placed relative to the display size, so a point such as width - 5 stays on
	 * the right edge whatever screen size is used.
	 */
	static int width(Activity a) {
		return a.getResources().getDisplayMetrics().widthPixels;
	}

	static int height(Activity a) {
		return a.getResources().getDisplayMetrics().heightPixels;
	}

	@Test
	public void openStoresChaptersAndCachesTheTextInSpeedMode() throws Exception {
		// Sequence 1 opens the second chapter.
		ActNovel96 a = open(book1001(), 1, 0);
		shows(a, "第二章 渡口茶棚 2/5章 本章第1/1页");
		// Opening stores the whole chapter list of gid 1001, all five rows.
		assertEquals(5, new BookChapterDao(a, 1001).getCount());
		// Cache file names use the zero-based index: 1.text holds chapter two.
		String cached = new String(Files.readAllBytes(new File(Constants.APP_PATH_BOOK + "1001/1.text").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(cached, cached.startsWith("渡口边有一间茶棚"));
		// The next chapters are fetched ahead into the cache.
		final File ahead = new File(Constants.APP_PATH_BOOK + "1001/4.text");
		// Settles until 4.text, the fifth chapter, exists or 5 s pass; that file is three chapters
		// beyond the one on screen.
		Host.settle(5000, ahead::exists);
		assertTrue(ahead.exists());
		// The clock shows h:mm or hh:mm.
		assertTrue(text(a, R.id.novel_content_time_view).matches("\\d{1,2}:\\d\\d"));
		png(a, "/tmp/reader-open.png");
	}

	@Test
	public void openFromTheSourceSiteWithItsPattern() throws Exception {
		// With speed mode off the reader asks first; this test answers with the box unticked.
		ProApplication.isSpeedMode = false;
		ActNovel96 a = open(book1001(), 2, 0);
		// The speed-mode prompt comes first; with its box unticked the book loads from the site.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(prompt);
		// The checkbox is found by walking the dialog's view tree.
		android.widget.CheckBox box = findCheckBox(prompt.getWindow().getDecorView());
		box.setChecked(false);
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(800);
		assertFalse(ProApplication.isSpeedMode);
		// Leaving the box unticked writes nothing under speed_mode and keeps speed mode off.
		assertFalse(prefs().contains("speed_mode"));
		shows(a, "第三章 夜雨客栈 3/5章 本章第1/1页");
		// Loading from the site stores a pattern for that site, and the cached chapter is plain
		// text with no div markup.
		assertNotNull(BookDaoHelper.getInstance(a).getSitePattern("shuwu.example"));
		String cached = new String(Files.readAllBytes(new File(Constants.APP_PATH_BOOK + "1001/2.text").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(cached, cached.contains("雨从黄昏一直下到半夜"));
		assertFalse(cached, cached.contains("<div"));
	}

	@Test
	public void speedPromptTickedTurnsSpeedModeOn() throws Exception {
		ProApplication.isSpeedMode = false;
		ActNovel96 a = open(book1001(), 0, 0);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// The same negative button with the box left as shown turns speed mode on and keeps it in
		// speed_mode, so the box starts ticked.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(600);
		assertTrue(ProApplication.isSpeedMode);
		assertTrue(prefs().getBoolean("speed_mode", false));
		shows(a, "第一章 断剑下山 1/5章 本章第1/1页");
	}

	/**
	 * Depth-first search that returns the first CheckBox met, checking the view itself before its
	 * children; gives null when the tree holds none.
	 */
	static android.widget.CheckBox findCheckBox(View v) {
		if (v instanceof android.widget.CheckBox) {
			return (android.widget.CheckBox) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.CheckBox c = findCheckBox(((android.view.ViewGroup) v).getChildAt(i));
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	@Test
	public void turnPagesByTapSwipeAndVolumeKeysAcrossChapters() throws Exception {
		// Font size 30 splits each chapter into two pages.
		prefs().edit().putInt("novel_font_size", 30).commit();
		ActNovel96 a = open(book1001(), 0, 0);
		int w = width(a), h = height(a);
		shows(a, "第一章 断剑下山 1/5章 本章第1/2页");
		// A right-edge tap moves to page 2/2; the volume-down key after it crosses into chapter
		// two.
		tap(a, w - 5, h / 2);
		shows(a, "第一章 断剑下山 1/5章 本章第2/2页");
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		shows(a, "第二章 渡口茶棚 2/5章 本章第1/2页");
		// A swipe to the right turns back over the chapter end, to the last page before it.
		long t = SystemClock.uptimeMillis();
		// Moves 200 px to the right from x 20 within 40 ms, which the reader takes as a swipe
		// back.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, h / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, h / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 220, h / 2, 0));
		Host.settle(300);
		shows(a, "第一章 断剑下山 1/5章 本章第2/2页");
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		shows(a, "第一章 断剑下山 1/5章 本章第1/2页");
		// A left-edge tap on the first page of the first chapter has nothing before it, so the
		// page stays.
		tap(a, 5, h / 2);
		shows(a, "第一章 断剑下山 1/5章 本章第1/2页");

		// With the setting off, the volume keys are the system's again.
		prefs().edit().putBoolean("sound_turnover", false).commit();
		// The key is ignored by the reader and the page does not change.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		shows(a, "第一章 断剑下山 1/5章 本章第1/2页");
		// The centre opens the menu.
		tap(a, w / 2, h / 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.novel_foot_options).getVisibility());
	}

	@Test
	public void pastTheLastChapterTheEndScreenOpens() throws Exception {
		ActNovel96 a = open(book1001(), 4, 0);
		shows(a, "第五章 南行 5/5章 本章第1/1页");
		// Jumping past the last chapter opens the end screen with gid and the book, and finishes
		// the reader.
		click(a, R.id.novel_jump_next);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActBookOver.class.getName(), next.getComponent().getClassName());
		assertEquals(1001, next.getIntExtra("gid", 0));
		assertEquals("青云剑录", ((Book) next.getSerializableExtra("book")).name);
		assertTrue(a.isFinishing());

		// Offline as well: there is no next chapter to fetch.
		NetworkUtils.NETWORK_TYPE = -1;
		// The same jump while offline still leads to the end screen.
		ActNovel96 offline = open(book1001(), 4, 0);
		click(offline, R.id.novel_jump_next);
		assertEquals(ActBookOver.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void positionIsSavedForAShelfBookAndRestored() throws Exception {
		// The book is put on the shelf first, since its saved position is read back from the shelf
		// record.
		BookDaoHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook(book1001());
		prefs().edit().putInt("novel_font_size", 30).commit();
		ActivityController<ActNovel96> c = controller(book1001(), 2, 0);
		ActNovel96 a = c.get();
		tap(a, width(a) - 5, height(a) / 2);
		shows(a, "第三章 夜雨客栈 3/5章 本章第2/2页");
		// The position is checked only after the activity has been paused, stopped and destroyed.
		c.pause().stop().destroy();
		Book saved = BookDaoHelper.getInstance(a).getBook(1001);
		assertEquals(2, saved.sequence);
		assertTrue(saved.offset > 0);
		// Reopened from the shelf, it shows the same page.
		Book shelf = BookDaoHelper.getInstance(a).getBook(1001);
		// Reopening with the stored sequence and offset, as the shelf would, lands on the same
		// second page.
		ActNovel96 again = open(shelf, shelf.sequence, shelf.offset);
		shows(again, "第三章 夜雨客栈 3/5章 本章第2/2页");
	}

	@Test
	public void seekBarJumpThenTurningBackGivesTheChapterBefore() throws Exception {
		ActNovel96 a = open(book1001(), 0, 0);
		// At the default font each chapter fits one page, so one right-edge tap reaches chapter
		// two.
		tap(a, width(a) - 5, height(a) / 2);
		shows(a, "第二章 渡口茶棚 2/5章 本章第1/1页");
		SeekBar bar = (SeekBar) a.findViewById(R.id.jump_progressbar);
		// Calls the activity's own SeekBar callbacks directly, as a drag to 100, the end of the
		// bar, and its release would; the release performs the jump.
		a.onProgressChanged(bar, 100, true);
		a.onStopTrackingTouch(bar);
		Host.settle(600);
		shows(a, "第五章 南行 5/5章 本章第1/1页");
		// Turning back from the jumped-to last chapter lands on chapter four, so the jump also
		// sets which chapter comes before.
		tap(a, 5, height(a) / 2);
		Host.settle(300);
		shows(a, "第四章 半页剑谱 4/5章 本章第1/1页");
	}

	@Test
	public void batteryLevelIsShown() throws Exception {
		ActNovel96 a = open(book1001(), 0, 0);
		// Level 45 of scale 100 gives 0.45 in the battery view.
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		Host.settle(100);
		assertEquals(0.45f, ((BatteryView) a.findViewById(R.id.novel_content_battery_view)).getBattery(), 0.001f);
	}

	@Test
	public void fontSizeRepaginatesAndIsKept() throws Exception {
		ActNovel96 a = open(book1001(), 0, 0);
		shows(a, "第一章 断剑下山 1/5章 本章第1/1页");
		// Six presses from 20 end at 30, the upper bound, where the increase button is disabled
		// and the first chapter needs two pages.
		for (int i = 0; i < 6; i++) {
			a.findViewById(R.id.act_novel_increase_btn).performClick();
		}
		assertEquals(30, prefs().getInt("novel_font_size", 0));
		assertEquals("30号", text(a, R.id.novel_font));
		assertFalse(a.findViewById(R.id.act_novel_increase_btn).isEnabled());
		shows(a, "第一章 断剑下山 1/5章 本章第1/2页");
		// Twelve presses end at 10, the lower bound, where the decrease button is disabled.
		for (int i = 0; i < 12; i++) {
			a.findViewById(R.id.act_novel_decrease_btn).performClick();
		}
		assertEquals(10, prefs().getInt("novel_font_size", 0));
		assertFalse(a.findViewById(R.id.act_novel_decrease_btn).isEnabled());
	}

	@Test
	public void themesNightModeAndTheDayNightToggle() throws Exception {
		ActNovel96 a = open(book1001(), 0, 0);
		// The night theme stores content_mode 20 and mode "night" in the config preferences, and
		// the title takes the night colour.
		a.findViewById(R.id.novel_mode_night).performClick();
		assertEquals(20, prefs().getInt("content_mode", 0));
		assertEquals("night", a.getSharedPreferences("config", 0).getString("mode", ""));
		assertEquals(a.getResources().getColor(R.color.novel_title_night),
				((TextView) a.findViewById(R.id.novel_content_title)).getCurrentTextColor());
		// This day theme stores content_mode 24 and mode "light".
		a.findViewById(R.id.novel_mode_ondine).performClick();
		assertEquals(24, prefs().getInt("content_mode", 0));
		assertEquals("light", a.getSharedPreferences("config", 0).getString("mode", ""));
		// The quick toggle goes to the night mode used last, and back to the day mode used last.
		click(a, R.id.novel_option_night);
		assertEquals(20, prefs().getInt("content_mode", 0));
		click(a, R.id.novel_option_night);
		assertEquals(24, prefs().getInt("content_mode", 0));
		// Power saving forces the lowest brightness.
		a.findViewById(R.id.novel_mode_electricity).performClick();
		// The power-saving theme sets window brightness to 10 / 255.
		assertEquals(10 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		// The mode is kept for the next reading.
		ActNovel96 again = open(book1001(), 0, 0);
		assertTrue(((android.widget.RadioButton) again.findViewById(R.id.novel_mode_electricity)).isChecked());
		png(again, "/tmp/reader-saving.png");
	}

	@Test
	public void brightnessOwnOrFollowingTheSystem() throws Exception {
		ActNovel96 a = open(book1001(), 0, 0);
		// A negative window brightness means the screen follows the system setting.
		assertTrue(a.getWindow().getAttributes().screenBrightness < 0);
		SeekBar bar = (SeekBar) a.findViewById(R.id.bright_manager_progressbar);
		// A drag first leaves following the system, then moves the bar.
		a.onProgressChanged(bar, 90, true);
		bar.setProgress(100);
		// Bar value 100 becomes 120 / 255 on the window, so the bar value is not used as the
		// brightness unchanged.
		a.onProgressChanged(bar, 100, true);
		a.onStopTrackingTouch(bar);
		assertFalse(prefs().getBoolean("auto_brightness", true));
		assertEquals(100, prefs().getInt("screen_bright", -1));
		assertEquals(120 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		// The bright button returns to following the system and stores auto_brightness true.
		click(a, R.id.novel_bright_btn);
		assertTrue(prefs().getBoolean("auto_brightness", false));
		assertTrue(a.getWindow().getAttributes().screenBrightness < 0);
	}

	@Test
	public void pageModeCurlTurnsPagesAndIsKept() throws Exception {
		prefs().edit().putInt("novel_font_size", 30).commit();
		ActNovel96 a = open(book1001(), 0, 0);
		// Simulation mode stores page_mode 1 and puts a curl view in as the page view's first
		// child.
		click(a, R.id.page_mode_fangzhen);
		Host.settle(500);
		assertEquals(1, prefs().getInt("page_mode", 0));
		BasePageView page = (BasePageView) a.findViewById(R.id.novel_basePageView);
		assertNotNull(page.getCurlView());
		assertEquals(page.getCurlView(), page.getChildAt(0));
		// A drag from the right edge curls forward.
		int w = width(a), h = height(a);
		long t = SystemClock.uptimeMillis();
		// Drags along one row near the bottom, from the right edge to the left, which the curl
		// takes as a forward turn.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, h - 20, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, w / 2, h - 20, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, h - 20, 0));
		Host.settle(600);
		shows(a, "第一章 断剑下山 1/5章 本章第2/2页");
		// The volume key turns a whole page by itself.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		Host.settle(600);
		shows(a, "第二章 渡口茶棚 2/5章 本章第1/2页");
		png(a, "/tmp/reader-curl.png");
	}

	@Test
	public void landscapeIsKeptAndLaidOutAgain() throws Exception {
		ActivityController<ActNovel96> c = controller(book1001(), 1, 0);
		ActNovel96 a = c.get();
		// Landscape stores screen_mode 2, requests landscape orientation and sets the static
		// IS_LANDSCAPE that reset clears.
		click(a, R.id.screen_mode_landscape);
		assertEquals(2, prefs().getInt("screen_mode", 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue(Constants.IS_LANDSCAPE);
		// The screen turns: the reader lays itself out again for landscape, on the same chapter.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(a.getResources().getConfiguration());
		Host.settle(600);
		// At the default font, chapter two now splits over two pages in the landscape layout.
		shows(a, "第二章 渡口茶棚 2/5章 本章第1/2页");
		assertNotNull(a.findViewById(R.id.novel_option_progress));
		png(a, "/tmp/reader-landscape.png");
	}

	@Test
	public void fullWindowReadingHidesTheStatusBarWhileTheMenuIsClosed() throws Exception {
		ActNovel96 a = open(book1001(), 0, 0);
		android.view.Window window = a.getWindow();
		int fullScreen = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int forceNot = android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		// Full-window reading starts with FLAG_FULLSCREEN; opening the menu adds
		// FLAG_FORCE_NOT_FULLSCREEN, and closing it removes that flag again.
		assertTrue((window.getAttributes().flags & fullScreen) != 0);
		tap(a, width(a) / 2, height(a) / 2);
		assertTrue((window.getAttributes().flags & forceNot) != 0);
		tap(a, width(a) / 2, height(a) / 2);
		assertEquals(0, window.getAttributes().flags & forceNot);
	}

	@Test
	public void menuAddsToShelfDownloadsOpensTopicsAndFeedback() throws Exception {
		ActNovel96 a = open(book1001(), 1, 0);
		BookDaoHelper shelf = BookDaoHelper.getInstance(a);
		assertFalse(shelf.isBookSubed(1001));
		// The transcoding option is the one that puts the book on the shelf.
		click(a, R.id.novel_option_transcoding);
		assertTrue(shelf.isBookSubed(1001));

		click(a, R.id.novel_option_comment);
		Intent topic = shadowOf(a).getNextStartedActivity();
		assertEquals(ActTopicCircle.class.getName(), topic.getComponent().getClassName());
		assertEquals(1001, topic.getIntExtra("gid", 0));

		click(a, R.id.btn_feed_back);
		Intent feedback = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		// Feedback gets the source nid and sort 2 for the second chapter, one more than the
		// zero-based sequence 1.
		assertEquals(10011, feedback.getIntExtra("nid", 0));
		assertEquals(2, feedback.getIntExtra("sort", 0));

		click(a, R.id.novel_option_prefetch);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first item of the prefetch choice starts a download task for gid 1001.
		shadowOf(choice).clickOnItem(0);
		Host.settle(300);
		assertNotNull(ProApplication.getDownloadService().getDownBookTask(1001));
	}

	@Test
	public void firstUseGuideShowsOnce() throws Exception {
		// Removing the key, unlike the false that reset stores, lets the guide show.
		prefs().edit().remove("first_novel_guide_1").commit();
		ActNovel96 a = open(book1001(), 0, 0);
		View guide = a.findViewById(R.id.novel_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		png(a, "/tmp/reader-guide.png");
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		// A second opening keeps the guide hidden.
		assertEquals(View.GONE, open(book1001(), 0, 0).findViewById(R.id.novel_guide).getVisibility());
	}

	@Test
	public void returningFromTheTopicCircleKeepsThePage() throws Exception {
		BookDaoHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook(book1001());
		ActNovel96 a = open(book1001(), 3, 0);
		click(a, R.id.novel_option_comment);
		Intent topic = shadowOf(a).getNextStartedActivity();
		Intent published = new Intent().putExtra("title", "t").putExtra("content", "c");
		// Hands back a published topic's title and content as the result of the topic screen.
		shadowOf(a).receiveResult(topic, Activity.RESULT_OK, published);
		Host.settle(600);
		// The reader still shows chapter four, where sequence 3 opened it.
		shows(a, "第四章 半页剑谱 4/5章 本章第1/1页");
	}
}
