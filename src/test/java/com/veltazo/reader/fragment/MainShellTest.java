/*
 * Drives the main shell on Robolectric from the launcher screen on, against the content server. It
 * covers shelf rows and their marks, opening a book, pull-to-refresh update checks, the update
 * notification, the remove popup and its delete dialog, the tabs, the side menu, login state, the
 * back key and the shelf upload on leaving. Each test calls Host.start and seeds the shelf through
 * BookDaoHelper and DataService before opening the shell, so the shell's first load sees the
 * seeded books. Views are found by id, by walking the view tree, or through WindowManagerGlobal
 * for popups. The main looper is advanced by hand so delayed toasts and animations run.
 */
package com.veltazo.reader.fragment;

import static com.veltazo.reader.Screen.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActBookCover;
import com.veltazo.reader.activity.ActDownloadManager;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.ActGuessYourFavourite;
import com.veltazo.reader.activity.ActLoading;
import com.veltazo.reader.activity.ActNovel96;
import com.veltazo.reader.activity.ActSetting;
import com.veltazo.reader.activity.ActUserCenter;
import com.veltazo.reader.activity.FeedbackActivity;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.activity.web.GameWebView;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.CheckNovelUpdateService;
import com.veltazo.reader.service.SendInfoService;
import com.veltazo.reader.slidingview.SlidingMenu;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.PullToRefreshListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main shell from the app's start: the bookshelf (rows, marks, opening, pull to check updates,
 * the update notification, delete, cache all), the tabs, the side menu and the back key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainShellTest {

	private Application app;
	private BookDaoHelper shelf;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// The same helper instance the shell reads, so the seeds and the asserts see one shelf.
		shelf = BookDaoHelper.getInstance(app);
		// Reads the current network state. A test that changes the connectivity shadow calls it
		// again, as the no-network test does.
		NetworkUtils.initAPNType(app);
	}

	/** A shelf book as the cover stores it; chapters fetched when asked. */
	private Book seed(int gid, int nid, String name, int count, boolean chapters) throws Exception {
		if (chapters) {
			DataService.getChapterList(app, gid, nid, 1, Integer.MAX_VALUE);
		}
		Book b = new Book();
		b.gid = gid;
		b.nid = nid;
		b.name = name;
		b.chapter_count = count;
		b.last_sort = count;
		b.gsort = count;
		b.sequence = 0;
		b.last_chapter_name = "第" + count + "章";
		b.bad_nid = "";
		b.last_updatetime_native = System.currentTimeMillis();
		shelf.insertBook(b);
		return b;
	}

	/** The start: ActLoading, then the screen it opens, as the host would run them. */
	private ActivityController<ActFragmentContent> start() throws Exception {
		// ActLoading is set up with a MAIN intent, given window focus and settled 300 ms. The
		// activity it started next must be the shell, which is then opened.
		ActivityController<ActLoading> loading = Robolectric.buildActivity(ActLoading.class, new Intent(Intent.ACTION_MAIN)).setup();
		loading.windowFocusChanged(true);
		Host.settle(300);
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		assertEquals(ActFragmentContent.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	private ActivityController<ActFragmentContent> open(Intent intent) throws Exception {
		// setup() runs the shell's lifecycle to resumed; the settle lets its first shelf load
		// finish before any view is read.
		ActivityController<ActFragmentContent> c = Robolectric.buildActivity(ActFragmentContent.class, intent).setup();
		Host.settle(300);
		return c;
	}

	private static void noUpdateCheckAtStart(Context ctx) {
		// Turns settings_push off. The notification test leaves it on and shows the start's own
		// check announcing updates, so the other tests turn it off to keep the shelf as seeded.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("settings_push", false).commit();
	}

	private static ListView list(Activity a) {
		// The shelf is page 0 of the pager, and its list is the first ListView found in that page.
		ViewPager pager = (ViewPager) a.findViewById(R.id.esvp_frame_content);
		return (ListView) find(pager.getChildAt(0), ListView.class);
	}

	private static View pullList(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.esvp_frame_content);
		return find(pager.getChildAt(0), PullToRefreshListView.class);
	}

	/**
	 * Depth-first search that returns the view itself or its first descendant of the type, and
	 * null when there is none.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown shelf row of the book with this name. */
	private static View row(Activity a, String name) {
		ListView list = list(a);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.bookrack_name);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void tap(Activity a, String name) {
		ListView list = list(a);
		View r = row(a, name);
		int pos = list.getPositionForView(r);
		// Clicks with the row's position and id, as the list would on a real touch.
		list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
	}

	/** Toasts of the shelf come 2 s late. */
	private static String toastAfterDelay() {
		// Idles the main looper 2100 ms, just past the 2 s delay, before reading the latest toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return ShadowToast.getTextOfLatestToast();
	}

	private static void pull(View pullList) {
		// A vertical drag: down at y 20, ten moves of 40 px to y 420, then up at 240 ms.
		long t = SystemClock.uptimeMillis();
		float x = pullList.getWidth() / 2f;
		pullList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int i = 1; i <= 10; i++) {
			pullList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 40, 0));
		}
		pullList.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 420, 0));
	}

	/**
	 * A horizontal drag at y 200 from fromX to toX in ten even steps over 160 ms; swipe(menu, 30,
	 * 280) starts near the left edge.
	 */
	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * A start may go through the activity or the application, so the activity's queue is read
	 * first and the application's second.
	 */
	private Intent nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null ? i : shadowOf(app).getNextStartedActivity();
	}

	private static String classOf(Intent i) {
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void shelfShowsEachBookWithItsMarks() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		Book read = seed(1004, 10041, "灵山药师", 4, false);
		read.sequence = 1;
		read.update_status = 1;
		shelf.updateBook(read);
		// Writes book 1002's download index and, below, files 0.text to 3.text in its folder, one
		// for each of its four chapters, so its row shows it as cached.
		BookHelper.writeDownIndex(app, 1002, false, 0);
		for (int i = 0; i < 4; i++) {
			File f = new File(Constants.APP_PATH_BOOK + "1002/" + i + ".text");
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		ActFragmentContent a = start().get();
		snap(a, "shelf");

		View header = a.findViewById(R.id.book_rack_lin);
		assertEquals("书架共2本书", text(header, R.id.bookrack_top_left));
		assertTrue(text(header, R.id.bookrack_top_right).endsWith("检查更新"));
		View cached = row(a, "星河旅人");
		assertEquals("最新：第4章", text(cached, R.id.bookrack_lastest));
		// Sequence 0 shows as "1/4", and the unread count is 4 - 1 = 3; book 1004 at sequence 1
		// shows "2/4" with the update mark and no cache label.
		assertEquals("1/4", text(cached, R.id.bookrack_chapter_num));
		assertEquals("3", text(cached, R.id.bookrack_unread));
		assertEquals("已缓存", text(cached, R.id.bookrack_download_status));
		assertTrue(shown(cached, R.id.bookrack_download_status));
		assertFalse(shown(cached, R.id.bookrack_update_logo_new));
		View updated = row(a, "灵山药师");
		assertEquals("2/4", text(updated, R.id.bookrack_chapter_num));
		assertTrue(shown(updated, R.id.bookrack_update_logo_new));
		assertFalse(shown(updated, R.id.bookrack_download_status));
		assertTrue(shown(a.getWindow().getDecorView(), R.id.all_cache_btn));
		assertFalse(shown(a.getWindow().getDecorView(), R.id.rl_nobook_layout));
	}

	@Test
	public void emptyShelfLeadsToFindBooks() throws Exception {
		// With nothing seeded, the shell is opened directly, without ActLoading.
		ActFragmentContent a = open(new Intent(app, ActFragmentContent.class)).get();
		snap(a, "shelf-empty");
		View root = a.getWindow().getDecorView();
		assertTrue(shown(root, R.id.rl_nobook_layout));
		assertFalse(shown(root, R.id.all_cache_btn));
		// The empty-shelf picture opens the store with from_bookrack false.
		root.findViewById(R.id.iv_nobook).performClick();
		Intent find = nextStarted(a);
		assertEquals(ActFindBooksWeb.class.getName(), classOf(find));
		assertFalse(find.getBooleanExtra("from_bookrack", true));
	}

	@Test
	public void aBookOpensInTheReaderWhenItsChaptersAreStoredElseOnItsCover() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, true);
		Book plain = seed(1004, 10041, "灵山药师", 4, false);
		plain.update_status = 1;
		shelf.updateBook(plain);
		ActFragmentContent a = start().get();

		tap(a, "星河旅人");
		// Book 1002 was seeded with its chapters, so it opens in the reader; 1004 was not, so it
		// opens on its cover with its gid as extra.
		assertEquals(ActNovel96.class.getName(), classOf(nextStarted(a)));
		tap(a, "灵山药师");
		Intent cover = nextStarted(a);
		assertEquals(ActBookCover.class.getName(), classOf(cover));
		assertEquals(1004, cover.getIntExtra("gid", 0));
		// The tap also clears the update mark, and the other fields of the row stay as they were.
		assertEquals("the update mark is cleared", 0, shelf.getBook(1004).update_status);
		assertEquals("the rest of the book stays", "灵山药师", shelf.getBook(1004).name);
	}

	@Test
	public void pullChecksForUpdatesOnceIn30SecondsAndNamesTheUpdatedBook() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		ActFragmentContent a = start().get();
		// Seeded after the start, with 3 chapters while the server has a 4th. Setting the last
		// check time to 5 lets the pull run a check.
		seed(1004, 10041, "灵山药师", 3, false);
		EasouUtil.setLongPreferences(app, "bookrack_update_time", 5);

		pull(pullList(a));
		Host.settle(1000);
		assertEquals("《灵山药师》更新了1章", toastAfterDelay());
		assertTrue(shown(row(a, "灵山药师"), R.id.bookrack_update_logo_new));
		assertFalse(shown(row(a, "星河旅人"), R.id.bookrack_update_logo_new));
		assertEquals("最新：第四章 宗门来人", text(row(a, "灵山药师"), R.id.bookrack_lastest));
		long checked = EasouUtil.getLongPreferences(app, "bookrack_update_time", 0);
		// A successful check stores a time later than 5.
		assertTrue(checked > 5);

		pull(pullList(a));
		Host.settle(500);
		// A second pull within 30 s makes no request, reports no updates and leaves the stored
		// time as it was.
		assertEquals("a second pull within 30 s asks nothing", "书架上的书暂无更新", toastAfterDelay());
		assertEquals(checked, EasouUtil.getLongPreferences(app, "bookrack_update_time", 0));
	}

	@Test
	public void pullWithoutANetworkSaysSo() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		ActFragmentContent a = start().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, re-read by initAPNType, the pull fails with the no-network toast
		// and stores no check time.
		shadowOf(cm).setActiveNetworkInfo(null);
		NetworkUtils.initAPNType(app);
		EasouUtil.setLongPreferences(app, "bookrack_update_time", 5);
		pull(pullList(a));
		Host.settle(500);
		assertEquals("网络不给力，检查更新失败", toastAfterDelay());
		assertEquals(5, EasouUtil.getLongPreferences(app, "bookrack_update_time", 0));
	}

	@Test
	public void theUpdateNotificationOpensTheAppOnTheBook() throws Exception {
		CheckNovelUpdateService.cache_list = null; // nothing announced before, as in a new process
		// The server's other source has a 5th chapter for this 4-chapter book. settings_push is
		// left on, so the start's own check finds it and posts the notification.
		DataService.getChapterList(app, 1001, 10012, 1, Integer.MAX_VALUE);
		seed(1001, 10012, "青云剑录", 4, false);
		start();
		Host.settle(1500);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(CheckNovelUpdateService.novel_upd_notify_id);
		assertNotNull("the start's own check announces the update", n);
		assertEquals("《青云剑录》更新了1章", shadowOf(n).getContentText().toString());
		// Drains the activities started so far, so the next one read is the one the notification
		// starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}

		// Sending the notification's intent starts the shell, which on opening starts the reader
		// with the book of gid 1001.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent shell = shadowOf(app).getNextStartedActivity();
		assertEquals(ActFragmentContent.class.getName(), classOf(shell));
		ActFragmentContent a = open(shell).get();
		Intent book = nextStarted(a);
		assertEquals(ActNovel96.class.getName(), classOf(book));
		assertEquals(1001, ((Book) book.getSerializableExtra("book")).gid);
	}

	@Test
	public void deleteBooksWithAndWithoutTheirCache() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, true);
		seed(1004, 10041, "灵山药师", 4, false);
		File cache = new File(Constants.APP_PATH_BOOK + "1002/0.text");
		cache.getParentFile().mkdirs();
		cache.createNewFile();
		ActFragmentContent a = start().get();
		View root = a.getWindow().getDecorView();

		ListView list = list(a);
		View r = row(a, "灵山药师");
		// The long-press listener is called directly with the row's position.
		list.getOnItemLongClickListener().onItemLongClick(list, r, list.getPositionForView(r), 0);
		shadowOf(Looper.getMainLooper()).idle();
		View delete = popupButton(R.id.bookrack_popup_delete);
		assertNotNull("the long press opens the remove popup", delete);
		delete.performClick();
		// Delete with nothing selected only toasts.
		assertEquals("请先选择要删除的书", ShadowToast.getTextOfLatestToast());

		// one book, without its cache
		row(a, "灵山药师").performClick();
		snap(a, "shelf-remove-mode");
		delete.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming without the checkbox removes the book from the shelf but keeps its cache
		// file.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(300);
		assertNull(shelf.getBook(1004));
		assertNotNull(shelf.getBook(1002));
		assertTrue(cache.exists());

		// select all, with the cache
		list.getOnItemLongClickListener().onItemLongClick(list, row(a, "星河旅人"), 1, 0);
		popupButton(R.id.bookrack_popup_all).performClick();
		popupButton(R.id.bookrack_popup_delete).performClick();
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ticking checkBox1 before confirming also removes the cache file and the book's chapter
		// database. The empty-shelf layout follows once no book is left.
		confirm.findViewById(R.id.checkBox1).performClick();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(300);
		assertEquals(0, shelf.getBooksCount());
		assertFalse(cache.exists());
		assertFalse(app.getDatabasePath("book_chapter_1002").exists());
		assertTrue(shown(root, R.id.rl_nobook_layout));
	}

	@Test
	public void menuKeyOpensTheRemovePopupAndCacheAllOpensTheDownloadManager() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		ActFragmentContent a = start().get();
		// The menu key opens the remove popup, and a second press closes it.
		a.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		View all = popupButton(R.id.bookrack_popup_all);
		assertNotNull("the menu key opens the remove popup", all);
		// The popup's window token is the shell's, so it is shown over the shell.
		assertEquals("over the shell's window", a.getWindow().getDecorView().getWindowToken(),
				((android.view.WindowManager.LayoutParams) all.getRootView().getLayoutParams()).token);
		a.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("and closes it again", popupButton(R.id.bookrack_popup_all));

		// Cache-all opens the download manager.
		a.findViewById(R.id.all_cache_btn).performClick();
		assertEquals(ActDownloadManager.class.getName(), classOf(nextStarted(a)));
	}

	@Test
	public void tabsSwitchPagesAndFindBooksOpensTheStore() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		ActFragmentContent a = start().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.esvp_frame_content);
		// The second tab switches the pager to page 1. The settle and idle let the page change
		// finish.
		tab(a, "书友圈").performClick();
		Host.settle(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, pager.getCurrentItem());
		snap(a, "shell-circle");
		// On that page a swipe does not open the side menu, and back returns to the shelf instead
		// of exiting.
		swipe(a.getSlidingMenu(), 30, 280);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse("no swipe menu on the circle tab", a.getSlidingMenu().isMenuShowing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals("back returns to the shelf", 0, pager.getCurrentItem());

		a.findViewById(R.id.title_find_btn).performClick();
		Intent find = nextStarted(a);
		assertEquals(ActFindBooksWeb.class.getName(), classOf(find));
		assertFalse(find.getBooleanExtra("from_bookrack", true));
	}

	/**
	 * Returns the first indicator view whose text matches the title; with no match, get(0) throws.
	 */
	private static View tab(Activity a, String title) {
		ViewGroup indicator = (ViewGroup) a.findViewById(R.id.es_frame_indicator);
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		indicator.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void sideMenuOpensBySwipeAndButtonAndReachesEachScreen() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		ActFragmentContent a = start().get();
		SlidingMenu menu = a.getSlidingMenu();
		// A swipe from near the left edge opens the menu. Back closes it without finishing the
		// shell, and the title button opens it again.
		swipe(menu, 30, 280);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue("a swipe opens the menu", menu.isMenuShowing());
		snap(a, "shell-menu");
		key(a, KeyEvent.KEYCODE_BACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse("back closes it first", menu.isMenuShowing());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.title_set_btn).performClick();
		assertTrue("so does the button", menu.isMenuShowing());

		// Not logged in, the avatar shows a login dialog, which is dismissed before the entries
		// are tried.
		a.findViewById(R.id.iv_avatar_menu).performClick();
		assertTrue("not logged in: the login dialog", ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// Each entry id is paired with the screen it must start.
		Object[][] entries = { { R.id.ll_favourite, ActGuessYourFavourite.class }, { R.id.ll_setting, ActSetting.class },
				{ R.id.ll_feedback, FeedbackActivity.class } };
		for (Object[] e : entries) {
			a.findViewById((Integer) e[0]).performClick();
			assertEquals(((Class<?>) e[1]).getName(), classOf(nextStarted(a)));
		}
		a.findViewById(R.id.ll_person_nearby).performClick();
		// Accepts any class whose name starts with ActPersonNearby.
		assertTrue(classOf(nextStarted(a)).startsWith("com.veltazo.reader.activity.ActPersonNearby"));
		a.findViewById(R.id.ll_game).performClick();
		assertEquals(GameWebView.class.getName(), classOf(nextStarted(a)));
		a.findViewById(R.id.ll_zan).performClick();
		Intent market = nextStarted(a);
		// The rating entry starts a market intent for this package.
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		// With checkActivities on, an intent no activity handles is not started, so the same entry
		// toasts that no market app was found.
		shadowOf(app).checkActivities(true);
		a.findViewById(R.id.ll_zan).performClick();
		assertEquals("未找到应用市场", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoggedInUserReachesTheUserCentreUntilTheSessionExpires() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		LoginUtils login = new LoginUtils(Robolectric.buildActivity(Activity.class).setup().get());
		// Saves a login with a session the server created, so the shell shows the nickname and the
		// avatar opens the user centre.
		login.saveLogin(LoginUtils.PLAT_SINA, DataService.snsLogin("shell-openid", "书友", "", 1, 365, "").session_id, "书友", "");
		ActFragmentContent a = start().get();
		Host.settle(800);
		assertEquals("书友", text(a.getWindow().getDecorView(), R.id.tv_nickname));
		a.findViewById(R.id.iv_avatar_menu).performClick();
		assertEquals(ActUserCenter.class.getName(), classOf(nextStarted(a)));
		a.finish();

		// A session unknown to the server is refused when the shell opens again: it toasts, resets
		// the nickname and clears the stored login.
		login.saveLogin(LoginUtils.PLAT_SINA, "no-such-session", "书友", "");
		a = open(new Intent(app, ActFragmentContent.class)).get();
		Host.settle(800);
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("点击头像登录", text(a.getWindow().getDecorView(), R.id.tv_nickname));
		assertFalse(login.hasLogin());
	}

	@Test
	public void backClosesThePopupThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
		noUpdateCheckAtStart(app);
		seed(1002, 10021, "星河旅人", 4, false);
		ActivityController<ActLoading> loading = Robolectric.buildActivity(ActLoading.class, new Intent(Intent.ACTION_MAIN)).setup();
		loading.windowFocusChanged(true);
		Host.settle(300);
		ActFragmentContent a = open(shadowOf(loading.get()).getNextStartedActivity()).get();
		ListView list = list(a);
		list.getOnItemLongClickListener().onItemLongClick(list, row(a, "星河旅人"), 1, 0);
		assertNotNull(popupButton(R.id.bookrack_popup_delete));
		// Reset so the assert below shows the back that closes the popup raises no toast.
		ShadowToast.reset();
		key(a, KeyEvent.KEYCODE_BACK);
		assertNull("back closes the popup", popupButton(R.id.bookrack_popup_delete));
		assertNull(ShadowToast.getTextOfLatestToast());

		// The first back outside the popup toasts the exit hint. A press after 2100 ms counts as a
		// first one again, and only two presses within 2 s finish both the shell and the launcher
		// screen.
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse("a press after two seconds counts as a first one", a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		assertTrue("the launcher screen goes too", loading.get().isFinishing());
		Intent service;
		boolean sent = false;
		// Drains every started service to find that leaving started SendInfoService.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			sent |= SendInfoService.class.getName().equals(service.getComponent().getClassName());
		}
		assertTrue(sent);
	}

	@Test
	public void leavingSendsTheShelfChangesReadersNearbySeeOnceTheServerTakesThem() throws Exception {
		noUpdateCheckAtStart(app);
		// The udid is unique per run, so the server's records from other runs can't mix into the
		// list checked below.
		String udid = "shelf-sync-" + System.nanoTime();
		ReflectionHelpers.setStaticField(ProApplication.class, "udid", udid);
		ProApplication.uploadBooks.clear();
		// two books put on the shelf from their covers, then the second taken off again
		for (int gid : new int[] { 1001, 1002, 1002 }) {
			Intent cover = new Intent(app, ActBookCover.class).putExtra("gid", gid);
			ActBookCover a = Robolectric.buildActivity(ActBookCover.class, cover).setup().get();
			Host.settle(400);
			a.findViewById(R.id.activity_book_cover_bookshelf).performClick();
		}
		ActFragmentContent a = start().get();
		// While this property is set, the upload fails, so the two changes stay queued and the
		// server lists nothing for the udid.
		System.setProperty("reader.server.down", "true");
		try {
			key(a, KeyEvent.KEYCODE_BACK);
			key(a, KeyEvent.KEYCODE_BACK);
			// Waits up to 10 s until SendInfoService has called stopSelf, meaning its intent was
			// handled, before the property is cleared.
			Host.settle(10000, () -> shadowOf(Host.get(SendInfoService.class)).getStopSelfId() > 0); // its intent handled
		} finally {
			System.clearProperty("reader.server.down");
		}
		assertEquals("the server did not take them: they stay queued", 2, ProApplication.uploadBooks.size());
		assertTrue(DataService.getPersonBooks(udid).isEmpty());

		// A second exit with the server up empties the queue, and the server lists only 1001 for
		// the udid, as 1002 was taken off.
		a = start().get();
		key(a, KeyEvent.KEYCODE_BACK);
		key(a, KeyEvent.KEYCODE_BACK);
		Host.settle(10000, () -> ProApplication.uploadBooks.isEmpty());
		ArrayList<BookPersonNearby> seen = DataService.getPersonBooks(udid);
		assertEquals(1, seen.size());
		assertEquals(1001, seen.get(0).gid);
	}

	/** A button of the popup the shell shows, found among the window manager's views. */
	static View popupButton(int id) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String name : g.getViewRootNames()) {
			View b = g.getRootView(name).findViewById(id);
			if (b != null && b.isShown()) {
				return b;
			}
		}
		return null;
	}
}
