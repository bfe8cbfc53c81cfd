/*
 * Checks DataService.checkUpdate, given version codes as strings, against the newest version the
 * server knows. Code 5 is offered a forced update, code 20 an unforced one, and code 40, the
 * newest, gets success false and no download url.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.bean.ApkBean;
import com.veltazo.reader.server.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app version check against the newest version the server knows (4.0, versionCode 40; forced below 10). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Test
	public void anOlderVersionIsOfferedTheUpdate() throws Exception {
		// The first argument is an empty string in every call; the second is the installed version
		// code.
		ApkBean old = DataService.checkUpdate("", "5");
		assertTrue(old.success);
		assertEquals("forced below the minimum", 1, old.force_update);
		assertEquals("4.0", old.version_num);
		assertTrue(old.url, old.url.endsWith("/reader-4.0.apk"));
		assertTrue(old.update_content.contains(";"));
		assertEquals(0, DataService.checkUpdate("", "20").force_update);

		ApkBean newest = DataService.checkUpdate("", "40");
		// When no newer version exists, success is false rather than an exception or null result.
		assertFalse("already the newest", newest.success);
		assertNull(newest.url);
	}
}
