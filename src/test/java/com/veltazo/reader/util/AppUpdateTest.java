/*
 * Drives the app's update flow under Robolectric. Each test starts from setUp, which calls
 * Host.start and clears the static UpdateUtils.appInfo. Tests either click through the settings
 * screen with checkFromSettings, or start DownloadAPKActivity and DownAppService directly with
 * apk_name and apk_url extras on the reader.host download path. Background work is waited out with
 * Host.settle while the main looper advances. Results are then read from Robolectric shadows: the
 * latest dialog, toasts, notifications, and started activities or services.
 */
package com.veltazo.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActSetting;
import com.veltazo.reader.bean.AppUpdateInfo;
import com.veltazo.reader.activity.DownloadAPKActivity;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.service.DownAppService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app update: the check from settings against check_version (the app-store query at its own
 * address gets no answer here and takes its failure path), the update dialog, the download screen
 * and the download service saving the package and sending the installer, and the hand-over to the
 * app store when it is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// The update info is static and lives for the whole process, so an entry set by the
		// saving-update test would otherwise carry over into the checks of later tests.
		UpdateUtils.appInfo = null;
	}

	/**
	 * Clicks "check for updates" (and leaves the screen at once if asked) and waits, the clock
	 * running, until the result (5 s after the first check returns) shows.
	 */
	private ActSetting checkFromSettings(boolean leave) throws Exception {
		// setup() runs create, start and resume, so the views exist before they are clicked.
		ActSetting screen = Robolectric.buildActivity(ActSetting.class, new Intent(app, ActSetting.class)).setup().get();
		screen.findViewById(R.id.check_update_rl).performClick();
		if (leave) {
			// Leaving right after the click finishes the screen before the check returns, so the
			// result cannot show as a dialog; the notification test relies on this.
			screen.findViewById(R.id.btn_left_setting).performClick();
		}
		// Each check of the condition advances the main looper by 250 ms of fake time, so the 5 s
		// delay passes after about 20 checks; waiting ends at the first dialog, toast or
		// notification.
		Host.settle(15000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.shownToastCount() > 0
					|| notifications().size() > 0;
		});
		return screen;
	}

	private ShadowNotificationManager notifications() {
		// The shadow keeps the posted notifications so a test can read one back by its id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String body(File f) throws Exception {
		// Reads the whole file as UTF-8 so that its start can be matched against the served text
		// and against what the installer reads.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void anOlderAppIsOfferedTheUpdateWhichDownloadsAndOpensTheInstaller() throws Exception {
		ActSetting screen = checkFromSettings(false);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		// The title is the dialog-title string with 4.0 appended, which shows which version was
		// offered.
		assertEquals(app.getString(R.string.mian_update_version_dialog_title) + "4.0", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts the download screen from settings, naming the file
		// reader-<version>.apk.
		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(DownloadAPKActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("reader-4.0.apk", download.getStringExtra("apk_name"));

		DownloadAPKActivity page = Robolectric.buildActivity(DownloadAPKActivity.class, download).setup().get();
		// Waits until a dialog other than the offer is the latest one, which is the download-done
		// dialog, and then settles briefly before the file is read.
		Host.settle(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		Host.settle(200);
		File saved = new File(Constants.APP_PATH_DOWNLOAD, "reader-4.0.apk");
		assertTrue(body(saved).startsWith("reader 4.0"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.download_done_title), shadowOf(done).getTitle().toString());
		// Two dialogs means the offer plus a single done dialog; progress messages handled after
		// completion must not raise a second one.
		assertEquals("offered once, however many progress messages were queued", 2, ShadowDialog.getShownDialogs().size());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data must lead to exactly the bytes that were saved.
		assertEquals(body(saved), Host.installerReads(install));
		assertTrue(page.isFinishing());
	}

	@Test
	public void theNewestAppIsToldSo() throws Exception {
		// Setting the installed versionCode to 40 makes the check report the app as current, so
		// only a toast appears.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 40;
		checkFromSettings(false);
		assertEquals(app.getString(R.string.setting_checkupdate_result_isnew) + "1.0)", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aSavingUpdateFromTheAppStoreAsksToDownloadItsHelperApp() throws Exception {
		// as if the app-store query had answered earlier in this process with a patch
		UpdateUtils.appInfo = new AppUpdateInfo();
		UpdateUtils.appInfo.mDownurl = "http://store.example/reader.apk";
		UpdateUtils.appInfo.isSavingUpdate = true;
		ActSetting screen = Robolectric.buildActivity(ActSetting.class, new Intent(app, ActSetting.class)).setup().get();
		screen.findViewById(R.id.check_update_rl).performClick();
		// Makes at most 100 rounds of 50 ms real sleep plus 250 ms of looper time, and stops as
		// soon as any dialog shows.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50); // the helper download is not run: it is at the store's own address
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The service queue also holds services the application started earlier, so the loop skips
		// entries until it reaches DownAppService.
		Intent helper = shadowOf(app).getNextStartedService(); // after those the application started
		while (!DownAppService.class.getName().equals(helper.getComponent().getClassName())) {
			helper = shadowOf(app).getNextStartedService();
		}
		assertTrue(helper.getBooleanExtra("frombaidu", false));
	}

	@Test
	public void anUpdateFoundAfterSettingsWasLeftIsOfferedInANotification() throws Exception {
		checkFromSettings(true);
		// No dialog appears because the screen was gone when the result came; notification id 1
		// carries the offer instead.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The saved intent is the one the notification's PendingIntent would start.
		Intent download = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
		assertEquals(DownloadAPKActivity.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("apk_url").endsWith("/download/reader-4.0.apk"));
	}

	@Test
	public void aFailedDownloadDeletesThePartAndClosesTheScreen() throws Exception {
		Intent download = new Intent(app, DownloadAPKActivity.class).putExtra("apk_name", "missing.apk")
				.putExtra("apk_url", "http://" + System.getProperty("reader.host") + "/download/missing.apk");
		DownloadAPKActivity page = Robolectric.buildActivity(DownloadAPKActivity.class, download).setup().get();
		// Waits for the screen to finish itself after the failed fetch, then checks that no
		// partial file is left.
		Host.settle(5000, page::isFinishing);
		assertFalse(new File(Constants.APP_PATH_DOWNLOAD, "missing.apk").exists());
		assertTrue(page.isFinishing());
	}

	@Test
	public void theDownloadServiceSavesThePackageAndSendsTheInstaller() throws Exception {
		String url = "http://" + System.getProperty("reader.host") + "/download/reader-4.0.apk";
		app.startService(new Intent(app, DownAppService.class).putExtra("apk_name", "helper.apk").putExtra("apk_url", url));
		// The first started activity is taken as the installer; the extra 200 lets the saved file
		// settle before it is read.
		Host.settle(5000, () -> shadowOf(app).peekNextStartedActivity() != null);
		Host.settle(200);
		File saved = new File(Constants.APP_PATH_DOWNLOAD, "helper.apk");
		assertTrue(body(saved).startsWith("reader 4.0"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(body(saved), Host.installerReads(install));
		// A second started activity here would mean the installer was sent twice.
		assertNull("the installer is sent once", shadowOf(app).getNextStartedActivity());
	}

	/** The system's part for PACKAGE_ADDED: hands the broadcast to the receivers the manifest names for it. */
	private void deliver(Intent intent) throws Exception {
		// Calls onReceive directly on a fresh instance of each manifest receiver that matches the
		// intent, because no real broadcast is sent.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
		}
	}

	@Test
	public void installingTheAppStoreHandsItThisApp() throws Exception {
		// A package that is not the store must start nothing.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Adding the store's package makes the receiver launch it with the LAUNCH action and this
		// app's package name as id.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.baidu.appsearch")));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("com.baidu.appsearch.extinvoker.LAUNCH", launch.getAction());
		assertEquals(app.getPackageName(), launch.getStringExtra("id"));
	}
}
