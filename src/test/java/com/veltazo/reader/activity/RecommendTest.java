/*
 * Robolectric tests for the recommendation screen (two web lists around a nearby-readers tab) and
 * the guess screen, run against the host started by Host.start. Each test opens an activity, lets
 * pending host work finish with Host.settle, and then reads views, preferences and started
 * intents. The reader.location property is pinned before each test and restored afterwards, so the
 * nearby request always starts from the same point. The share_book_data preference decides whether
 * the first-visit consent popup appears, and tests that are not about consent set it to true
 * first. The web pages are driven through the helpers fetch, loaded, pageCall and js from
 * WebBookstoreTest.
 */
package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.next;
import static com.veltazo.reader.Screen.snap;
import static com.veltazo.reader.activity.web.WebBookstoreTest.fetch;
import static com.veltazo.reader.activity.web.WebBookstoreTest.js;
import static com.veltazo.reader.activity.web.WebBookstoreTest.loaded;
import static com.veltazo.reader.activity.web.WebBookstoreTest.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.bean.PersonNearby;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.view.RecommendWebView;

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

/**
 * Recommendations (ActRecommend: two web lists and the readers nearby, behind a first-visit consent)
 * and guess-your-favourite (ActGuessYourFavourite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendTest {

	private Application app;
	/**
	 * The reader.location value that was set before the test, kept so tearDown can restore it;
	 * null means the property was unset.
	 */
	private String location;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		location = System.getProperty("reader.location");
		// A fixed latitude,longitude pair close to the coordinates the neighbour reports in the
		// first test, so that neighbour falls inside the nearby search.
		System.setProperty("reader.location", "39.9042,116.4074");
	}

	@After
	public void tearDown() {
		// System.setProperty throws on a null value, so an unset property has to be cleared rather
		// than set back.
		if (location == null) {
			System.clearProperty("reader.location");
		} else {
			System.setProperty("reader.location", location);
		}
	}

	/**
	 * setup() runs create, start and resume; the 600 ms settle gives the web pages and the nearby
	 * list time to load before callers assert on them.
	 */
	private ActivityController<ActRecommend> open() throws Exception {
		ActivityController<ActRecommend> c = Robolectric.buildActivity(ActRecommend.class,
				new Intent(app, ActRecommend.class)).setup();
		Host.settle(600);
		return c;
	}

	/**
	 * Only pages the pager has already attached as children are found, matched by a fragment of
	 * their URL. A missing page fails the test with an AssertionError that names the path.
	 */
	private static RecommendWebView page(ActRecommend a, String path) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.vp_find_book);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v instanceof RecommendWebView && ((RecommendWebView) v).getUrl().contains(path)) {
				return (RecommendWebView) v;
			}
		}
		throw new AssertionError("no page " + path);
	}

	@Test
	public void threeTabsOpenOnReadersNearbyFromTheLocationAndTheWebListsLoadTheirPages() throws Exception {
		// another reader with a book on the shelf, a few hundred metres away, as that device's own requests leave it
		fetch(DataUtil.NOVEL_HOST + "/api/bookapp/user_bookshelve.m?gid=1002&nid=10021&udid=web-neighbour");
		// The shelf request records a book for the neighbour's udid, and this request gives it a
		// location near the pinned point; both are needed before it shows in the nearby list.
		fetch(DataUtil.NOVEL_HOST + "/api/bookapp/near_reader.m?lng=116.41&lat=39.907&rd=10000&ln=100&udid=web-neighbour");
		// Consent is stored in advance, so the popup does not get in the way of this test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("share_book_data", true).commit();
		ActRecommend a = open().get();

		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals("猜你喜欢", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("附近的人", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("最近更新", ((TextView) tabs.getChildAt(2)).getText().toString());
		// The pager opens on index 1, the middle nearby tab, not on the first tab.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_find_book)).getCurrentItem());
		assertEquals(DataUtil.genWebUrl(a, DataUtil.WEBVIEW_HOST + "/v12/guessList.m"), loaded(page(a, "guessList").getWebview()));
		assertEquals(DataUtil.genWebUrl(a, DataUtil.WEBVIEW_HOST + "/v12/lastList.m"), loaded(page(a, "lastList").getWebview()));

		ListView list = (ListView) a.findViewById(R.id.lv_find_book);
		int row = -1;
		// The loop keeps the last matching row; row stays -1 when the neighbour is absent, and the
		// next assertion fails on that.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof PersonNearby && "web-neighbour".equals(((PersonNearby) item).udid)) {
				row = i;
			}
		}
		assertTrue("the neighbour is listed", row >= 0);
		snap(a, "web-recommend");
		// Tapping the neighbour's row is expected to start the shelf screen carrying that reader's
		// udid.
		list.performItemClick(list.getChildAt(row), row, row);
		assertEquals("web-neighbour", next(a, ActPersonBookShelf.class).getStringExtra("udid"));
	}

	@Test
	public void firstVisitAsksConsentToShareTheShelfAndCancelLeaves() throws Exception {
		ActivityController<ActRecommend> c = open();
		// The popup is checked only after the window has gained focus, so the test delivers that
		// focus change explicitly.
		c.windowFocusChanged(true);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		snap(popup.getContentView().getRootView(), "web-recommend-consent");

		// Confirming with the box unticked only shows the share-your-data toast, and the popup
		// stays open.
		popup.getContentView().findViewById(R.id.bt_confirm).performClick();
		assertEquals(app.getString(R.string.share_your_data), ShadowToast.getTextOfLatestToast());
		assertTrue("not without the box ticked", popup.isShowing());
		((CheckBox) popup.getContentView().findViewById(R.id.cb_share_data)).setChecked(true);
		popup.getContentView().findViewById(R.id.bt_confirm).performClick();
		assertFalse(popup.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("share_book_data", false));
		assertFalse(c.get().isFinishing());

		// With consent stored, a second visit shows no new popup, so the latest popup is still the
		// first one.
		ActivityController<ActRecommend> again = open();
		again.windowFocusChanged(true);
		assertTrue("asked once", shadowOf(app).getLatestPopupWindow() == popup);

		// Clearing the preference brings the popup back, and cancelling it finishes the activity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("share_book_data", false).commit();
		ActivityController<ActRecommend> third = open();
		third.windowFocusChanged(true);
		PopupWindow asked = shadowOf(app).getLatestPopupWindow();
		asked.getContentView().findViewById(R.id.bt_cancel).performClick();
		assertFalse(asked.isShowing());
		assertTrue(third.get().isFinishing());
	}

	@Test
	public void recommendListsAndGuessPageCallTheBridge() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("share_book_data", true).commit();
		ActRecommend a = open().get();
		WebView update = page(a, "lastList").getWebview();
		// The arguments of a subscribe call are taken from the page itself; sub[2] is the book id
		// the test checks on the shelf.
		String[] sub = pageCall(fetch(loaded(update)), "subscribe");
		js(update, "subscribe", sub);
		assertTrue(BookDaoHelper.getInstance(a).isBookSubed(Integer.parseInt(sub[2])));
		// The bridge answers by loading a javascript: URL that calls subscribeOk with the same
		// book id.
		assertEquals("javascript:subscribeOk(" + sub[2] + ");", loaded(update));
		js(update, "cancelSubscribe", sub[2]);
		assertFalse(BookDaoHelper.getInstance(a).isBookSubed(Integer.parseInt(sub[2])));
		assertEquals("javascript:cancelSubscribeOk(" + sub[2] + ");", loaded(update));

		ActGuessYourFavourite g = Robolectric.buildActivity(ActGuessYourFavourite.class,
				new Intent(app, ActGuessYourFavourite.class)).setup().get();
		WebView guess = ((RecommendWebView) g.findViewById(R.id.wv_content)).getWebview();
		String url = loaded(guess);
		assertEquals(DataUtil.genWebUrl(g, DataUtil.WEBVIEW_HOST + "/v12/guessList.m"), url);
		snap(g, "web-guess");
		String[] cover = pageCall(fetch(url), "enterCover");
		js(guess, "enterCover", cover);
		assertEquals(Integer.parseInt(cover[0]), next(g, ActBookCover.class).getIntExtra("gid", 0));
		// The catalog's sequence is the page's third argument minus one; for example, a value of 5
		// opens the catalog at sequence 4.
		js(guess, "enterCategory", cover[0], cover[1], "书名", cover[2]);
		Intent catalog = next(g, ActCatalogList96.class);
		assertEquals(Integer.parseInt(cover[2]) - 1, catalog.getIntExtra("sequence", -1));
		g.findViewById(R.id.iv_back).performClick();
		assertTrue(g.isFinishing());
	}
}
