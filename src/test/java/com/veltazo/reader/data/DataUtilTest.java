/*
 * Checks that DataUtil.buildUrl appends the same client query to a path whether or not the path
 * has its own query. The URL is built on the host named by the reader.host system property and is
 * the same on every call. The second test ties DataService.getWebTabsData to the cache file named
 * FileCache.cacheKey of the built URL plus the FIND_LIST extension. When that file is missing, the
 * call fetches the data and writes the file. When the file exists, the call returns what was
 * serialized there.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.cache.FileCache;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/** The two forms of DataUtil.buildUrl, and the cache files named after the URLs they give. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUtilTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Test
	public void bothFormsEndInOneQueryOnTheConfiguredHost() {
		String host = "http://" + System.getProperty("reader.host");
		assertEquals(host, DataUtil.NOVEL_HOST);

		String withQuery = DataUtil.buildUrl("/api/bookapp/cover.m?gid=1");
		String withoutQuery = DataUtil.buildUrl("/api/bookapp/save_reg.m", false);
		// A path that already has a query gets the client parameters after '&'; the two-argument
		// form with false gets them after '?'.
		assertTrue(withQuery, withQuery.startsWith(host + "/api/bookapp/cover.m?gid=1&"));
		assertTrue(withoutQuery, withoutQuery.startsWith(host + "/api/bookapp/save_reg.m?"));
		// Each URL has exactly one '?', so the parameters were never appended twice.
		assertEquals(withQuery.indexOf('?'), withQuery.lastIndexOf('?'));
		assertEquals(withoutQuery.indexOf('?'), withoutQuery.lastIndexOf('?'));
		// The text after the first '&' of one URL equals the text after the '?' of the other, so
		// both forms add the same parameters.
		assertEquals("the same client parameters", withoutQuery.substring(withoutQuery.indexOf('?') + 1),
				withQuery.substring(withQuery.indexOf('&') + 1));
		// Two calls give equal strings, so no changing value is included and the cache key stays
		// stable.
		assertEquals("no time or nonce", withQuery, DataUtil.buildUrl("/api/bookapp/cover.m?gid=1"));
	}

	@Test
	public void findBooksTabsAreReadBackFromTheFileNamedAfterTheirUrl() throws Exception {
		// The file is named the way the second assertion expects getWebTabsData to name it.
		// Deleting it first makes the first call go to the server.
		File cache = new File(Constants.APP_PATH_CACHE
				+ FileCache.cacheKey(DataUtil.buildUrl("/api/bookapp/show_webview.m", false))
				+ FileCache.CacheType.FIND_LIST.extension);
		cache.delete();
		try {
			assertFalse(DataService.getWebTabsData().isEmpty());
			assertTrue(cache.isFile());

			ArrayList<WebTabs> cached = new ArrayList<WebTabs>();
			WebTabs tab = new WebTabs();
			tab.titleLable = "缓存";
			cached.add(tab);
			// Overwrites the file with a one-tab list; the next two calls return that list instead
			// of the server's tabs.
			FileUtils.serialize(cache.getPath(), cached);
			assertEquals(1, DataService.getWebTabsData().size());
			assertEquals("缓存", DataService.getWebTabsData().get(0).titleLable);
		} finally {
			// Removed in finally so a failed assertion does not leave a planted file behind for
			// other tests.
			cache.delete();
		}
	}
}
