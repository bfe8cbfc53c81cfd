/*
 * Checks FileCache.isExpired against temporary files whose modification time is pushed back by a
 * chosen age. Expiry depends on the static NetworkUtils.NETWORK_TYPE as well as the cache type, so
 * every test sets that value before its first check. The @After hook puts it back to -1 so other
 * tests in the same process start offline. Files come from a TemporaryFolder rule and are removed
 * after each test.
 */
package com.veltazo.reader.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.cache.FileCache.CacheType;
import com.veltazo.reader.util.NetworkUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

/** How long a cache file stays valid, by cache type and network type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCacheExpiryTest {

	/**
	 * The 1000L keeps the arithmetic in long, so large ages cannot overflow int; 300 * 24 * 60 *
	 * MINUTE is 25,920,000,000 ms, far above Integer.MAX_VALUE.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void offline() {
		NetworkUtils.NETWORK_TYPE = -1;
	}

	@Test
	public void lifetimeDependsOnTypeAndNetwork() throws IOException {
		NetworkUtils.NETWORK_TYPE = 1; // wifi
		// Ages of 59 and 61 minutes bracket a one-hour default on wifi, leaving a margin so the
		// check cannot race the clock at exactly 60.
		assertFalse(FileCache.isExpired(aged(59 * MINUTE), CacheType.DEFAULT));
		assertTrue(FileCache.isExpired(aged(61 * MINUTE), CacheType.DEFAULT));
		assertFalse("web titles keep a day on wifi", FileCache.isExpired(aged(23 * 60 * MINUTE), CacheType.CACHE_WEBDATA));
		// Classification pages expire after less than 11 minutes even on wifi.
		assertTrue(FileCache.isExpired(aged(11 * MINUTE), CacheType.CACHE_CLASSIFY));

		NetworkUtils.NETWORK_TYPE = 0; // mobile
		// On mobile the default lifetime lies between 5 and 7 hours.
		assertFalse(FileCache.isExpired(aged(5 * 60 * MINUTE), CacheType.DEFAULT));
		assertTrue(FileCache.isExpired(aged(7 * 60 * MINUTE), CacheType.DEFAULT));

		NetworkUtils.NETWORK_TYPE = -1; // offline: everything cached stays usable
		// Offline, even a 300-day-old file still counts as fresh.
		assertFalse(FileCache.isExpired(aged(300 * 24 * 60 * MINUTE), CacheType.CACHE_RANK));
	}

	@Test
	public void typesWithoutTheirOwnLifetimeGetTheGeneralOne() throws IOException {
		NetworkUtils.NETWORK_TYPE = 1;
		// the search-result and find-books caches that DataService writes
		assertFalse(FileCache.isExpired(aged(30 * MINUTE), CacheType.FIND_DETAIL_LIST));
		// FIND_DETAIL_LIST and FIND_LIST fall under the same one-hour bound as DEFAULT, while
		// NO_EXPIRED survives 300 days.
		assertTrue(FileCache.isExpired(aged(61 * MINUTE), CacheType.FIND_LIST));
		assertFalse(FileCache.isExpired(aged(300 * 24 * 60 * MINUTE), CacheType.NO_EXPIRED));
	}

	@Test
	public void aMissingFileOrAFolderCountsAsExpired() throws IOException {
		NetworkUtils.NETWORK_TYPE = 1;
		// A path that was never created counts as expired.
		assertTrue(FileCache.isExpired(new File(folder.getRoot(), "absent.cache"), CacheType.DEFAULT));
		File dir = folder.newFolder("a.cache");
		// A directory also counts as expired, even when its name carries a cache extension.
		assertTrue(FileCache.isExpired(dir, CacheType.DEFAULT));
	}

	private File aged(long ageMillis) throws IOException {
		File f = folder.newFile();
		// setLastModified returns false if the file system refuses the time; asserting it keeps a
		// refused change from passing as a fresh file.
		assertTrue(f.setLastModified(System.currentTimeMillis() - ageMillis));
		return f;
	}
}
