/*
 * Exercises DownloadApkService's notifications. One test starts the service with a URL that gets
 * no package from the reader host. It polls the single notification until it shows the failure
 * text, then checks that the notification's tap intent repeats the same start. The other test
 * calls onProgressUpdate directly with sizes big enough to test the percent calculation, and finds
 * the notification by the URL's hash.
 */
package com.veltazo.reader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veltazo.reader.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotification;

/**
 * A game's package download (DownloadApkService running DownloadApkThread) that fails, and its
 * progress; GameCentreTest downloads one from the game centre's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox the screen tests use
public class GameDownloadTest {

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Starts the download as GameWebView does. */
	private void download(String url, String name) {
		Intent service = new Intent(app, DownloadApkService.class);
		service.putExtra("DOWNLOAD_URL", url);
		service.putExtra("DOWNLOAD_NAME", name);
		// The action carries url.hashCode(), so each URL gets its own action. The retry intent on
		// the failure notification must repeat this action exactly.
		service.setAction("ACTION_START_DOWNLOAD" + url.hashCode());
		app.startService(service);
	}

	/**
	 * Asserts that exactly one notification is posted, so a second notification for the same
	 * download fails the test.
	 */
	private static ShadowNotification only(NotificationManager nm) {
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(shadowOf(nm).getAllNotifications().get(0));
	}

	@Test
	public void aMissingPackageNotifiesTheFailureWhichStartsItAgain() throws Exception {
		String url = "http://" + System.getProperty("reader.host") + "/download/none.apk";
		download(url, "游戏2");
		String text = null;
		// Polls up to 100 times, settling 100 ms each time and re-reading the content text until
		// it equals the failure text.
		for (int i = 0; i < 100 && !"下载失败".equals(text); i++) {
			Host.settle(100);
			text = String.valueOf(only(notifications).getContentText());
		}
		assertEquals("下载失败", text);
		Intent retry = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("ACTION_START_DOWNLOAD" + url.hashCode(), retry.getAction());
		assertEquals(url, retry.getStringExtra("DOWNLOAD_URL"));
	}

	@Test
	public void progressOfALargePackageShowsItsPercent() throws Exception {
		DownloadApkService service = Host.get(DownloadApkService.class);
		String url = "http://games.example/big.apk";
		// 30000000 of 60000000 is 50%. 30000000 × 100 is 3,000,000,000, which is past the int
		// maximum, so this checks that the percent still comes out as 50.
		service.onProgressUpdate(url, "游戏3", 30000000, 60000000);
		assertTrue(only(notifications).getContentText().toString().endsWith(" 50%"));
		// The progress notification is posted with the URL's hashCode as its id. Its content
		// intent carries the URL back to the service.
		Notification progress = shadowOf(notifications).getNotification(url.hashCode());
		Intent cancel = shadowOf(progress.contentIntent).getSavedIntent();
		assertEquals(url, cancel.getStringExtra("DOWNLOAD_URL"));
	}
}
