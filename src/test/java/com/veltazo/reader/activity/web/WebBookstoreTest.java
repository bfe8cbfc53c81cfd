/*
 * Robolectric tests for the web bookstore, the detail screen it opens and their J_search bridge,
 * with page-side helpers that GameCentreTest also uses. Each test follows the same path: open the
 * screen, read the URL its WebView loaded (loaded), fetch that page over HTTP (fetch), pull a
 * J_search call with its arguments out of the HTML (pageCall), and replay it through the bridge
 * (js). The outcome is then checked either as the activity the screen started, read with next(),
 * or as the javascript: URL the screen loads back into the page as its reply. Shelf state goes
 * through BookDaoHelper, which the bridge's subscribe calls change.
 */
package com.veltazo.reader.activity.web;

import static com.veltazo.reader.Screen.next;
import static com.veltazo.reader.Screen.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActBookCover;
import com.veltazo.reader.activity.ActCatalogList96;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.ActNovel96;
import com.veltazo.reader.activity.ActPersonNearby;
import com.veltazo.reader.activity.ActPersonNearbyBefore;
import com.veltazo.reader.activity.ActSearchResult;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.view.VpContainerWeb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web bookstore (ActFindBooksWeb), the detail page it opens, and the J_search bridge that their
 * pages call. Robolectric's WebView loads no page, so the tests read the page that the server
 * stand-in serves for the URL the screen loaded and make the calls that page makes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebBookstoreTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** The bookstore as ActLoading opens it. */
	private ActFindBooksWeb open(String page) throws Exception {
		// from_bookrack false and an optional select_page_name, which names a tab by its label,
		// are the extras this screen is given when ActLoading opens it.
		Intent intent = new Intent(app, ActFindBooksWeb.class);
		intent.putExtra("from_bookrack", false);
		if (page != null) {
			intent.putExtra("select_page_name", page);
		}
		ActFindBooksWeb a = Robolectric.buildActivity(ActFindBooksWeb.class, intent).setup().get();
		// Settling lets the screen build its tabs and load their pages before the tests read them.
		Host.settle(600);
		return a;
	}

	@Test
	public void bookstoreShowsTheServersTabsEachLoadingItsPageAndPreselectsTheNamedTab() throws Exception {
		ActFindBooksWeb a = open("都市");
		// The indicator's first child holds one TextView per tab, in page order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.es_indicator)).getChildAt(0);
		String[] labels = { "精选", "武侠", "玄幻", "都市" };
		assertEquals(labels.length, tabs.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) tabs.getChildAt(i)).getText().toString());
			String url = loaded(a.subscribeViewArray.get(i).getWebView());
			// Tab 0 gets an empty cate; every other tab gets its label in URLEncoder's UTF-8 form,
			// wrapped by DataUtil.genWebUrl around WEBVIEW_HOST.
			assertEquals(DataUtil.genWebUrl(a, DataUtil.WEBVIEW_HOST + "/v12/tab.m?cate=" + (i == 0 ? "" : URLEncoder.encode(labels[i], "UTF-8"))), url);
			assertTrue(fetch(url).contains("<h3>" + labels[i] + "</h3>"));
			assertNotNull(shadowOf(a.subscribeViewArray.get(i).getWebView()).getJavascriptInterface("J_search"));
		}
		// The name 都市 matches the label at index 3, so the pager starts on that page and that tab
		// is selected.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.esvp_content_find_book)).getCurrentItem());
		assertTrue(tabs.getChildAt(3).isSelected());
		snap(a, "web-bookstore");

		// A name that matches no label leaves the pager on page 0.
		assertEquals(0, ((ViewPager) open("没有这一页").findViewById(R.id.esvp_content_find_book)).getCurrentItem());
	}

	@Test
	public void aTabPageThatFailsShowsTheErrorAndItsReloadLoadsThePageAgain() throws Exception {
		ActFindBooksWeb a = open(null);
		VpContainerWeb tab = a.subscribeViewArray.get(1);
		WebView web = tab.getWebView();
		String url = loaded(web);
		View error = tab.getLoadingPage().findViewById(R.id.loading_error_linear);

		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the finish that follows the error must not hide
		// the loading page or its error view.
		tab.getWebClient().onReceivedError(web, -2, "host lookup", url);
		tab.getWebClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, tab.getLoadingPage().getVisibility());
		assertEquals(View.VISIBLE, error.getVisibility());

		// Blanking the WebView first proves that the reload button loads the tab's URL again.
		web.loadUrl("about:blank");
		tab.getLoadingPage().findViewById(R.id.loading_error_reload).performClick();
		Host.settle(100);
		assertEquals(url, loaded(web));
		assertEquals(View.GONE, error.getVisibility());
		// After a clean finish the loading page hides, and the last load hands the page the shelf
		// as a userData array, which is empty here.
		tab.getWebClient().onPageFinished(web, url);
		assertEquals(View.GONE, tab.getLoadingPage().getVisibility());
		assertEquals("the loaded page is given the shelf", "javascript:var userData=[];", loaded(web));
	}

	@Test
	public void searchBarOpensTheResultsAndBackLeavesForTheShelf() throws Exception {
		ActFindBooksWeb a = open(null);
		View content = a.findViewById(R.id.rl_content_layout);
		View hints = a.findViewById(R.id.fl_search_list_find_book_web);
		EditText box = (EditText) a.findViewById(R.id.et_center_find_book_web);

		// Tapping the search bar swaps the content for the hint list.
		a.findViewById(R.id.rl_search_find_book_web).performClick();
		assertEquals(View.VISIBLE, hints.getVisibility());
		assertEquals(View.GONE, content.getVisibility());
		// With an empty box the right button starts nothing; with text it opens ActSearchResult
		// with the word.
		a.findViewById(R.id.btn_right_find_book_web).performClick();
		assertNull("an empty box searches nothing", shadowOf(a).getNextStartedActivity());
		box.setText("青云");
		a.findViewById(R.id.btn_right_find_book_web).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(ActSearchResult.class.getName(), search.getComponent().getClassName());
		assertEquals("青云", search.getStringExtra("word"));

		// The left button closes the hints without finishing; back pressed after that opens the
		// shelf and finishes.
		a.findViewById(R.id.btn_left_find_book_web).performClick();
		assertEquals(View.GONE, hints.getVisibility());
		assertEquals(View.VISIBLE, content.getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertEquals(ActFragmentContent.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void bridgeCallsOfATabPageReachTheirScreens() throws Exception {
		ActFindBooksWeb a = open(null);
		WebView web = a.subscribeViewArray.get(0).getWebView();
		String page = fetch(loaded(web));

		// Arguments are positional: enterCover's first is the gid, and enterSearch's third is the
		// search word.
		String[] cover = pageCall(page, "enterCover");
		js(web, "enterCover", cover);
		Intent next = next(a, ActBookCover.class);
		assertEquals(Integer.parseInt(cover[0]), next.getIntExtra("gid", 0));

		String[] search = pageCall(page, "enterSearch");
		js(web, "enterSearch", search);
		next = next(a, ActSearchResult.class);
		assertEquals(search[2], next.getStringExtra("word"));
		assertEquals(1, next.getIntExtra("type", 0));
		assertTrue(next.getBooleanExtra("isWebSearch", false));

		String detail = DataUtil.WEBVIEW_HOST + "/v12/tab.m?cate=" + URLEncoder.encode("武侠", "UTF-8");
		js(web, "openWebView", detail, "武侠");
		next = next(a, ActFindBookDetailWeb.class);
		assertEquals(detail, next.getStringExtra("web_url"));
		assertEquals("武侠", next.getStringExtra("title_name"));

		// The nearby entry opens ActPersonNearby for arm64-v8a and ActPersonNearbyBefore for
		// x86_64; CPU_ABI is restored in finally so other tests see the real value.
		String abi = Build.CPU_ABI;
		try {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
			js(web, "enterApp", "nearby");
			next(a, ActPersonNearby.class);
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
			js(web, "enterApp", "nearby");
			next(a, ActPersonNearbyBefore.class);
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		}

		// openAd hands its URL to an ACTION_VIEW intent as the data.
		js(web, "openAd", "http://ad.example/spring");
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://ad.example/spring", next.getDataString());

		// enterCategory's arguments are gid, nid, name and chapter count; the first, third and
		// fourth become a Book in the cover extra, and nid travels as its own extra.
		js(web, "enterCategory", "1003", "10031", "雨巷书店", "5");
		next = next(a, ActCatalogList96.class);
		Book book = (Book) next.getSerializableExtra("cover");
		assertEquals(1003, book.gid);
		assertEquals("雨巷书店", book.name);
		assertEquals(5, book.chapter_count);
		assertEquals(10031, next.getIntExtra("nid", 0));
	}

	@Test
	public void subscribeAndCancelFromATabPageChangeTheShelfAndAnswerThePage() throws Exception {
		ActFindBooksWeb a = open(null);
		WebView web = a.subscribeViewArray.get(0).getWebView();
		String[] sub = pageCall(fetch(loaded(web)), "subscribe");
		// subscribe's arguments are used here as: 0 name, 2 gid, 4 author, 5 chapter count, 6 nid.
		int gid = Integer.parseInt(sub[2]);
		BookDaoHelper shelf = BookDaoHelper.getInstance(a);

		js(web, "subscribe", sub);
		Book book = shelf.getBook(gid);
		assertEquals(sub[0], book.name);
		assertEquals(sub[4], book.author);
		assertEquals(Integer.parseInt(sub[5]), book.chapter_count);
		assertEquals(Integer.parseInt(sub[6]), book.nid);
		// After subscribing, the page is answered with subscribeOk and the gid.
		assertEquals("javascript:subscribeOk('" + gid + "')", loaded(web));
		// Blanking first shows that a second subscribe of a shelved book loads no reply at all.
		web.loadUrl("about:blank");
		js(web, "subscribe", sub);
		assertEquals("a shelved book is not answered again", "about:blank", loaded(web));

		// reading a shelved book whose chapters are stored opens the reader
		Chapter chapter = new Chapter();
		chapter.chapter_name = "第一章";
		chapter.nid = book.nid;
		chapter.sort = 1;
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();
		chapters.add(chapter);
		// Chapters are stored per gid; with them present, enterRead (gid, nid, chapter count)
		// opens the reader with that book.
		new BookChapterDao(a, gid).insertBookChapter(chapters);
		js(web, "enterRead", sub[2], sub[6], sub[5]);
		assertEquals(gid, ((Book) next(a, ActNovel96.class).getSerializableExtra("book")).gid);

		// cancelSubscribe removes the book from the shelf and answers with cancelSubscribeOk and
		// the gid.
		js(web, "cancelSubscribe", sub[2]);
		assertFalse(shelf.isBookSubed(gid));
		assertEquals("javascript:cancelSubscribeOk('" + gid + "')", loaded(web));
	}

	@Test
	public void detailPageOpenedByTheBridgeLoadsItsAddressAndServesTheBridgeToo() throws Exception {
		String url = DataUtil.WEBVIEW_HOST + "/v12/tab.m?cate=" + URLEncoder.encode("玄幻", "UTF-8");
		ActFindBooksWeb store = open(null);
		js(store.subscribeViewArray.get(0).getWebView(), "openWebView", url, "玄幻");
		Intent intent = next(store, ActFindBookDetailWeb.class);
		// openWebView starts the detail screen with this action as well as the web_url and
		// title_name extras.
		assertEquals("com.easou.book.openwebview", intent.getAction());

		// The detail screen is built from the very intent the bridge produced, so it must load
		// web_url and show title_name itself.
		ActFindBookDetailWeb a = Robolectric.buildActivity(ActFindBookDetailWeb.class, intent).setup().get();
		Host.settle(200);
		WebView web = (WebView) a.findViewById(R.id.wv_new_content_web);
		assertEquals(url, loaded(web));
		assertEquals("玄幻", ((TextView) a.findViewById(R.id.et_center_left_book_detail_web)).getText().toString());
		snap(a, "web-detail");

		String[] sub = pageCall(fetch(url), "subscribe");
		js(web, "subscribe", sub);
		assertTrue(BookDaoHelper.getInstance(a).isBookSubed(Integer.parseInt(sub[2])));
		assertEquals("javascript:subscribeOk('" + sub[2] + "')", loaded(web));

		// Tapping the title shows the search list over the content; back pressed closes that list
		// first instead of leaving.
		a.findViewById(R.id.rl_center_title_book_detail_web).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_search_list_web).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_web_content).getVisibility());
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_web_content).getVisibility());
		assertFalse(a.isFinishing());
		// The right button opens the shelf and finishes the detail screen.
		a.findViewById(R.id.btn_right_book_detail_web).performClick();
		next(a, ActFragmentContent.class);
		assertTrue(a.isFinishing());
	}

	// ---------------------------------------------------------------- the page's side

	/** The URL the WebView loaded last. */
	public static String loaded(WebView web) {
		// Robolectric records loadUrl calls without running them, so this is also how javascript:
		// replies to the page are seen.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The page the server stand-in serves for url. */
	public static String fetch(String url) throws Exception {
		// Plain GET; getInputStream throws for an HTTP error status, so a missing page fails the
		// test, and the body is always decoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}

	/** The arguments of the page's first J_search.method('a','b',...) call. */
	public static String[] pageCall(String page, String method) {
		// The match is non-greedy up to the first closing quote and parenthesis, so it takes the
		// page's first call only, and an argument holding that pair would be cut short.
		Matcher m = Pattern.compile("J_search\\." + method + "\\('(.*?)'\\)").matcher(page);
		assertTrue("the page calls " + method, m.find());
		// The limit of -1 keeps trailing empty arguments: a call ('a','','') gives three items,
		// not one.
		return m.group(1).split("','", -1);
	}

	/**
	 * Calls J_search as a page's script does. From Android 4.2 (API 17) on, for the targetSdk the
	 * manifest gives, a page reaches only the methods marked @JavascriptInterface.
	 */
	public static void js(WebView web, String method, String... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("J_search");
		// Takes the first public method with the same name and argument count; every argument is
		// passed as a String.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				// Robolectric reflection would reach any public method, so the annotation is
				// checked to match what a real page could call.
				assertTrue(method + " is reachable from a page", m.isAnnotationPresent(JavascriptInterface.class));
				m.invoke(bridge, (Object[]) args);
				// Idling the main looper runs work the bridge posted, such as starting a screen or
				// loading a reply, before the caller checks it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("J_search has no " + method);
	}
}
