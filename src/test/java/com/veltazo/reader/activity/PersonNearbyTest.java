/*
 * Seeds neighbouring readers by calling the bookapp API directly, and sets this device's position
 * through the reader.location system property. It then drives ActPersonNearby,
 * ActPersonNearbyBefore and ActPersonBookShelf, checking markers, list rows, shelves and the
 * Intents they start. marked reads map markers back from the map view's overlays as reader
 * numbers. tap makes by reflection the taps the map would deliver. up saves Build.CPU_ABI and down
 * restores it and clears the location, because one test overwrites that field to steer the menu.
 */
package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.next;
import static com.veltazo.reader.Screen.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.Overlay;
import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.web.WebBookstoreTest;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.view.MyItemizedOverlay;
import com.veltazo.reader.view.MyLocationLayer;
import com.veltazo.reader.view.MyMapView;
import com.veltazo.reader.view.MyOverlayItem;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Readers nearby, with the map (ActPersonNearby) and without it (ActPersonNearbyBefore), and a
 * nearby reader's bookshelf. The other readers are other devices that called the server stand-in
 * (their shelf upload and their own position), each test at its own city so none sees another's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonNearbyTest {

	private Application app;
	private String cpu;

	@Before
	public void up() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// CPU_ABI is a static field that a test changes through ReflectionHelpers, so saving it
		// here lets down put it back for later tests in the same process.
		cpu = Build.CPU_ABI;
	}

	@After
	public void down() {
		System.clearProperty("reader.location");
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", cpu);
	}

	static String send(String call) throws Exception {
		// Builds the call under DataUtil.NOVEL_HOST's /api/bookapp/ path and returns what
		// WebBookstoreTest.fetch gives back; the callers here ignore the body.
		return WebBookstoreTest.fetch(DataUtil.NOVEL_HOST + "/api/bookapp/" + call);
	}

	/**
	 * This device stands at lat,lng; 23 others (prefix-01..23) stand 0.001° (111 m) apart due north,
	 * every third with four books on the shelf, the rest with three. prefix-03 has signed in.
	 */
	static void neighbours(double lat, double lng, String prefix) throws Exception {
		System.setProperty("reader.location", lat + "," + lng);
		for (int i = 1; i <= 23; i++) {
			// %02d pads the index, so the udids run from prefix-01 to prefix-23.
			String udid = String.format("%s-%02d", prefix, i);
			// Every reader uploads the same four gid/nid pairs joined by !@, and only the fourth
			// flag differs. It is 0 when i is divisible by 3 (readers 3, 6, …, 21, seven of them)
			// and -1 otherwise.
			send("user_bookshelve.m?gid=1001!@1002!@1003!@1004&nid=10011!@10021!@10031!@10041&flag=0!@0!@0!@"
					+ (i % 3 == 0 ? "0" : "-1") + "&udid=" + udid);
			// Reader i reports lat + i × 0.001 on the device's longitude, so reader 1 is nearest
			// and reader 23 farthest. rd and ln are the same in every report.
			send("near_reader.m?lat=" + (lat + i * 0.001) + "&lng=" + lng + "&rd=10000&ln=100&udid=" + udid);
		}
		// Only reader 03 gets a login_save, with a URL-encoded nickname, so it is the only named
		// reader. Its openid is the prefix followed by 03, with no dash.
		send("login_save.m?type=1&openid=" + prefix + "03&nickname=" + URLEncoder.encode("西湖书客", "UTF-8") + "&udid=" + prefix + "-03");
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A shelf of n books has arrived and shows under the reader's name. */
	static boolean shelfShown(Activity a, int n) {
		// Both checks are needed: the strip must be visible and must hold exactly n book views.
		return a.findViewById(R.id.hsv).getVisibility() == View.VISIBLE && ((ViewGroup) a.findViewById(R.id.ll_books)).getChildCount() == n;
	}

	/** The numbers (1..23) of the readers whose markers are on the map, in marker order. */
	static List<Long> marked(ActPersonNearby a, double lat) {
		List<Long> shown = new ArrayList<Long>();
		for (Overlay o : ((MyMapView) a.findViewById(R.id.mv)).getOverlays()) {
			if (o instanceof MyItemizedOverlay) {
				for (MyOverlayItem item : ((MyItemizedOverlay) o).getAllItem()) {
					// Each marker's offset from the device becomes a reader number. For example,
					// latitude E6 30275100 with lat 30.2741 gives (30.2751 − 30.2741) × 1000 =
					// 1.0, which rounds to reader 1; the rounding absorbs floating-point error.
					shown.add(Math.round((item.getPoint().getLatitudeE6() / 1e6 - lat) * 1000));
				}
			}
		}
		return shown;
	}

	/** A tap the map SDK hands to the overlay (the map stand-in dispatches none). */
	static void tap(Object overlay, String method, Object... index) throws Exception {
		// getDeclaredMethod finds only methods declared on the overlay's own class, taking either
		// no parameters or one int, and setAccessible lets a non-public one be invoked. For
		// example, tap(markers, "onTap", 0) calls onTap(0).
		Method m = overlay.getClass().getDeclaredMethod(method, index.length == 0 ? new Class<?>[0] : new Class<?>[] { int.class });
		m.setAccessible(true);
		m.invoke(overlay, index);
	}

	/** Scrolls the list to its end and lets the screen hear that scrolling stopped. */
	static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
		// Selecting the last row and idling the main looper lets the list settle. The screen's
		// scroll listener is then called directly with SCROLL_STATE_IDLE, after which the tests
		// expect the list to grow from 20 to 23 rows.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void mapVersionSendsThePositionMarksAndListsReadersNearAndOpensTheirShelves() throws Exception {
		neighbours(30.2741, 120.1551, "hz");
		// A saved login gives this device the nickname 书虫, and the shelf holds one book, so the
		// header shows 1 and 《雨巷书店》.
		new LoginUtils(app).saveLogin(LoginUtils.PLAT_QZONE, "nearby-session", "书虫", "");
		Book mine = new Book();
		mine.gid = 1003;
		mine.name = "雨巷书店";
		BookDaoHelper.getInstance(app).insertBook(mine);
		ActivityController<ActPersonNearby> c = Robolectric.buildActivity(ActPersonNearby.class, new Intent(app, ActPersonNearby.class)).setup();
		final ActPersonNearby a = c.get();
		final ListView list = (ListView) a.findViewById(R.id.lv_find_book);
		Host.settle(10000, () -> list.getAdapter().getCount() > 0);

		// sharing the shelf is agreed to first, only with the box ticked
		c.windowFocusChanged(true);
		PopupWindow consent = shadowOf(app).getLatestPopupWindow();
		assertTrue(consent.isShowing());
		consent.getContentView().findViewById(R.id.bt_confirm).performClick();
		assertEquals(app.getString(R.string.share_your_data), ShadowToast.getTextOfLatestToast());
		assertTrue(consent.isShowing());
		((CheckBox) consent.getContentView().findViewById(R.id.cb_share_data)).setChecked(true);
		consent.getContentView().findViewById(R.id.bt_confirm).performClick();
		assertFalse(consent.isShowing());

		// the fix went to the server as it is: its address is the city centre itself
		assertEquals("杭州市（距市中心0.0公里）", text(a, R.id.tv_my_address));
		assertEquals("书虫", text(a, R.id.tv_nickname));
		assertEquals("1", text(a, R.id.tv_my_book_num));
		assertEquals("《雨巷书店》", text(a, R.id.tv_my_book_name));
		// five on the map, most books first
		assertEquals(Arrays.asList(3L, 6L, 9L, 12L, 15L), marked(a, 30.2741));
		snap(a, "nearby-map");

		// a marker: that reader's name, place and shelf; a cover opens the book, the button the shelf
		MyItemizedOverlay markers = null;
		MyLocationLayer me = null;
		for (Overlay o : ((MyMapView) a.findViewById(R.id.mv)).getOverlays()) {
			if (o instanceof MyItemizedOverlay) markers = (MyItemizedOverlay) o;
			if (o instanceof MyLocationLayer) me = (MyLocationLayer) o;
		}
		// onTap(0) picks the first marker, reader 3, the signed-in one, so its name shows and its
		// four-book shelf loads. Book view 1 is the second uploaded pair, gid 1002 with nid 10021.
		tap(markers, "onTap", 0);
		assertEquals("西湖书客", text(a, R.id.tv_nickname));
		final ViewGroup books = (ViewGroup) a.findViewById(R.id.ll_books);
		Host.settle(10000, () -> shelfShown(a, 4));
		assertTrue(text(a, R.id.tv_address).startsWith("杭州市"));
		assertEquals("星河旅人", text(books.getChildAt(1), R.id.tv_book_name));
		snap(a, "nearby-map-reader");
		books.getChildAt(1).performClick();
		Intent cover = next(a, ActBookCover.class);
		assertEquals(1002, cover.getIntExtra("gid", 0));
		assertEquals(10021, cover.getIntExtra("nid", 0));
		a.findViewById(R.id.ll_enter_user_bookshelf).performClick();
		assertEquals("hz-03", next(a, ActPersonBookShelf.class).getStringExtra("udid"));
		// my own marker: my shelf, and the button goes to the shelf screen
		tap(me, "dispatchTap");
		assertEquals("书虫", text(a, R.id.tv_nickname));
		assertEquals(1, books.getChildCount());
		a.findViewById(R.id.ll_enter_user_bookshelf).performClick();
		next(a, ActFragmentContent.class);

		// the change button brings the next five, until none are left
		a.findViewById(R.id.iv_change).performClick();
		assertEquals(app.getString(R.string.change_person_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(18L, 21L, 1L, 2L, 4L), marked(a, 30.2741));
		// Three more clicks reach the fifth and last page of three readers. The toast is reset
		// afterwards, so the toast seen next comes from the one extra click, which only repeats
		// the finish message and leaves the markers unchanged.
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.iv_change).performClick();
		}
		assertEquals("the last three, and the scan is over", Arrays.asList(20L, 22L, 23L), marked(a, 30.2741));
		assertEquals(app.getString(R.string.person_scan_finish), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		a.findViewById(R.id.iv_change).performClick();
		assertEquals(app.getString(R.string.person_scan_finish), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(20L, 22L, 23L), marked(a, 30.2741));

		// the list: nearest first with distance and books, 20 at a time as it scrolls
		a.findViewById(R.id.tv_list_map).performClick();
		Host.settle(100);
		// The list holds 20 rows at first, in distance order. Row 0 is reader 1 at 111, unnamed,
		// with three books, and row 2 is reader 3 with its nickname.
		assertEquals(20, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("111", text(first, R.id.tv_distance));
		assertEquals("匿名用户", text(first, R.id.tv_nickname));
		assertEquals("《青云剑录》", text(first, R.id.tv_book_name));
		assertEquals("3", text(first, R.id.tv_book_num));
		assertEquals("西湖书客", text(list.getAdapter().getView(2, null, list), R.id.tv_nickname));
		snap(a, "nearby-list");
		scrollToEnd(a, list);
		assertEquals(23, list.getAdapter().getCount());
		// Row 22 is reader 23, the farthest, and it opens that reader's shelf by udid.
		list.performItemClick(null, 22, 22);
		assertEquals("hz-23", next(a, ActPersonBookShelf.class).getStringExtra("udid"));
	}

	@Test
	public void menuPicksTheVersionByProcessorAndTheNoMapVersionShowsSixSlotsAndTheList() throws Exception {
		neighbours(30.5728, 104.0668, "cd");
		// share_book_data is already true in this test, and no consent step is driven.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("share_book_data", true).commit();
		ActFragmentContent menu = Robolectric.buildActivity(ActFragmentContent.class, new Intent()).setup().get();
		// The menu item chooses the screen by Build.CPU_ABI: arm64-v8a starts the map version and
		// x86_64 the version without the map.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		menu.findViewById(R.id.ll_person_nearby).performClick();
		next(menu, ActPersonNearby.class);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		menu.findViewById(R.id.ll_person_nearby).performClick();
		Intent go = next(menu, ActPersonNearbyBefore.class);

		final ActPersonNearbyBefore a = Robolectric.buildActivity(ActPersonNearbyBefore.class, go).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lv_find_book);
		Host.settle(10000, () -> list.getAdapter().getCount() > 0);
		assertTrue(text(a, R.id.tv_my_address), text(a, R.id.tv_my_address).startsWith("成都市"));
		assertEquals(app.getString(R.string.book_shelf_empty), text(a, R.id.tv_my_book_name));
		snap(a, "nearby-before");
		// the slots after mine hold the five nearest; change refills them and reloads the chosen one's shelf
		final ViewGroup books = (ViewGroup) a.findViewById(R.id.ll_books);
		a.findViewById(R.id.iv_user2).performClick();
		assertEquals("匿名用户", text(a, R.id.tv_nickname));
		Host.settle(10000, () -> shelfShown(a, 3));
		a.findViewById(R.id.iv_user4).performClick();
		assertEquals("西湖书客", text(a, R.id.tv_nickname));
		Host.settle(10000, () -> shelfShown(a, 4));
		snap(a, "nearby-before-reader");
		// mine again: not signed in, so no name (not the last reader's) and my empty shelf
		a.findViewById(R.id.iv_user1).performClick();
		assertEquals("匿名用户", text(a, R.id.tv_nickname));
		assertEquals(app.getString(R.string.book_shelf_empty), text(a, R.id.tv_loading));
		a.findViewById(R.id.ll_enter_user_bookshelf).performClick();
		next(a, ActFragmentContent.class);
		a.findViewById(R.id.iv_user4).performClick();
		Host.settle(10000, () -> shelfShown(a, 4));
		a.findViewById(R.id.iv_change).performClick();
		assertEquals(app.getString(R.string.change_person_success), ShadowToast.getTextOfLatestToast());
		Host.settle(10000, () -> shelfShown(a, 3));
		a.findViewById(R.id.ll_enter_user_bookshelf).performClick();
		assertEquals("cd-08", next(a, ActPersonBookShelf.class).getStringExtra("udid"));
		// The first book view of reader 8's shelf opens the cover of gid 1001, the first uploaded
		// pair.
		books.getChildAt(0).performClick();
		assertEquals(1001, next(a, ActBookCover.class).getIntExtra("gid", 0));

		a.findViewById(R.id.tv_list_map).performClick();
		Host.settle(100);
		assertEquals(20, list.getAdapter().getCount());
		snap(a, "nearby-before-list");
		scrollToEnd(a, list);
		assertEquals(23, list.getAdapter().getCount());
		// Row 0 is the nearest reader, cd-01.
		list.performItemClick(null, 0, 0);
		assertEquals("cd-01", next(a, ActPersonBookShelf.class).getStringExtra("udid"));
	}

	@Test
	public void aReadersShelfListsTheirBooksAndABookOpensItsCover() throws Exception {
		// One reader uploads two pairs, gid 1004 and then gid 1002. Row 1 of the shelf screen
		// opens the cover of the second pair, gid 1002 with nid 10021.
		send("user_bookshelve.m?gid=1004!@1002&nid=10041!@10021&flag=0!@0&udid=shelf-reader");
		ActPersonBookShelf a = Robolectric.buildActivity(ActPersonBookShelf.class,
				new Intent(app, ActPersonBookShelf.class).putExtra("udid", "shelf-reader").putExtra("nickName", "南山")).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lv_find_book);
		Host.settle(10000, () -> list.getAdapter().getCount() > 0);
		assertEquals("南山的书架", text(a, R.id.tv_person_bookshelf));
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("灵山药师", text(row, R.id.tv_book_name));
		assertFalse(text(row, R.id.tv_author).isEmpty());
		snap(a, "nearby-shelf");
		list.performItemClick(null, 1, 1);
		Intent cover = next(a, ActBookCover.class);
		assertEquals(1002, cover.getIntExtra("gid", 0));
		assertEquals(10021, cover.getIntExtra("nid", 0));
	}

	@Test
	public void nobodyNearShowsTheEmptyPictureAndChangeSaysSo() throws Exception {
		// No neighbours are seeded at these coordinates, so the wait is only for the list's empty
		// view to be set. Change then shows no_person_nearby.
		System.setProperty("reader.location", "23.1291,113.2644");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("share_book_data", true).commit();
		final ActPersonNearby a = Robolectric.buildActivity(ActPersonNearby.class, new Intent(app, ActPersonNearby.class)).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lv_find_book);
		Host.settle(10000, () -> list.getEmptyView() != null);
		assertTrue(text(a, R.id.tv_my_address).startsWith("广州市"));
		a.findViewById(R.id.iv_change).performClick();
		assertEquals(app.getString(R.string.no_person_nearby), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.tv_list_map).performClick();
		Host.settle(100);
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		snap(a, "nearby-nobody");
	}
}
