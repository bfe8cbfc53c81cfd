/*
 * Checks DataService's search calls against the content server, which starts once for the class.
 * It covers input hints, catalogue search with sorting and paging, the no-result placeholder, hot
 * words and the find-books web tabs, whose pages call back into the app. All steps share the
 * server's state, so the hot-word check at the end relies on the same author having been searched
 * twice earlier in the method.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.HtmlUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** Search, input hints, hot words and the find-books web tabs, through DataService against the content server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchServerTest {

	/**
	 * Runs once before any test of the class, since every DataService call below needs the server
	 * to answer.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Test
	public void hintsAndSearchFilterSortAndPageTheCatalogue() throws Exception {
		// An empty word gives null rather than an empty list.
		assertNull("an empty word asks nothing", DataService.getSearchSuggest(""));
		assertEquals(Arrays.asList("雨巷书店"), DataService.getSearchSuggest("雨巷"));

		// The last three arguments act as page, page size and sort type, as the later calls show;
		// page 1 of 20 with sort 0 returns the author's two books.
		SearchResult byAuthor = DataService.getSearchResult("eef_", "林秋白", 0, 1, 20, 0);
		// total counts only the hits, not the header or guesses that follow them in items.
		assertEquals(2, byAuthor.total);
		assertEquals("by popularity", "青云剑录", byAuthor.items.get(0).name);
		assertEquals("星河旅人", byAuthor.items.get(1).name);
		assertEquals(5, byAuthor.items.get(0).chapterCount);
		// then the guesses of the hits' categories, after their header
		assertEquals(3, byAuthor.items.get(2).itemType);
		assertEquals("灵山药师", byAuthor.items.get(3).name);

		// Sort type 5 narrows the same search to finished books: total drops from 2 to 1, and the
		// result echoes the sort type.
		SearchResult finished = DataService.getSearchResult("eef_", "林秋白", 0, 1, 20, 5);
		assertEquals(5, finished.sortType);
		assertEquals(1, finished.total);
		assertEquals("完本", finished.items.get(0).status);

		// Page 2 with a page size of 1 over the category's two hits gives the second one by
		// popularity, while total still counts both.
		SearchResult secondPage = DataService.getSearchResult("eef_", "玄幻", 1, 2, 1, 0);
		assertEquals(2, secondPage.total);
		assertEquals("one per page, no guesses after page 1", 1, secondPage.items.size());
		assertEquals("灵山药师", secondPage.items.get(0).name);

		// With no hit, total is 0 but items is not empty: its first entry is a placeholder of
		// itemType 2.
		SearchResult none = DataService.getSearchResult("eef_", "无此书", 0, 1, 20, 0);
		assertEquals(0, none.total);
		assertEquals("the no-result placeholder", 2, none.items.get(0).itemType);

		// A third search for the author, which puts that word at the head of the hot words.
		DataService.getSearchResult("eef_", "林秋白", 0, 1, 20, 1);
		assertEquals("the most searched word leads the hot words", "林秋白", DataService.getHotWords().get(0));
	}

	@Test
	public void webTabsArePagesOfBooksThatCallTheAppBridge() throws Exception {
		ArrayList<WebTabs> tabs = DataService.getWebTabsData();
		assertEquals("精选", tabs.get(0).titleLable);
		assertEquals("玄幻", tabs.get(2).titleLable);

		// genWebUrl turns the tab's web_url into a URL that can be fetched. The category page
		// links each book through J_search.enterCover and lists no book of another category.
		String fantasy = HtmlUtil.readURL(DataUtil.genWebUrl(RuntimeEnvironment.getApplication(), tabs.get(2).web_url));
		assertTrue(fantasy, fantasy.contains("J_search.enterCover('1002','10021','4')"));
		assertFalse(fantasy.contains("青云剑录"));

		String latest = HtmlUtil.readURL(DataUtil.genWebUrl(RuntimeEnvironment.getApplication(), DataUtil.WEBVIEW_HOST + "/v12/lastList.m"));
		// The latest-updates page orders books by update time, checked by where two names appear
		// in the HTML.
		assertTrue("newest update first", latest.indexOf("雨巷书店") < latest.indexOf("星河旅人"));
	}
}
