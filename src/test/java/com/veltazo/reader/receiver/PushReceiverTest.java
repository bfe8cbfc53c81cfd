/*
 * Drives push registration and notification handling through the app's own screens under
 * Robolectric. ActLoading starts the bind, and ActSetting's push switch turns push off and on
 * again. Broadcasts of PushManager.ACTION_NOTIFICATION_CLICK are routed by the app to activities.
 * Binds are counted from the broadcasts the application has sent with METHOD_BIND as their method
 * extra. Registration is observed through the hasBound flag in the default shared preferences.
 */
package com.veltazo.reader.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushManager;
import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActLoading;
import com.veltazo.reader.activity.ActRecommend;
import com.veltazo.reader.activity.ActSetting;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.service.CheckNovelUpdateService;
import com.veltazo.reader.view.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push through the push stand-in: the start binds once and the bind registers the device
 * (save_reg); the settings switch unbinds and binds; a notification click opens what its message
 * names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Counts every bind broadcast recorded so far in the current test, across all starts.
	 * Broadcasts carrying other PushManager methods are skipped.
	 */
	private int binds() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (PushManager.METHOD_BIND.equals(i.getStringExtra(PushManager.EXTRA_METHOD))) n++;
		}
		return n;
	}

	private void start() throws Exception {
		// Only create() is run, so ActLoading goes through onCreate and is never started or
		// resumed.
		Robolectric.buildActivity(ActLoading.class, new Intent(Intent.ACTION_MAIN)).create();
		Host.settle(300);
	}

	private void awaitBound() throws Exception {
		// The bind completes asynchronously, so this settles with the hasBound preference as its
		// condition instead of for a fixed time.
		Host.settle(5000, () -> prefs.getBoolean("hasBound", false));
	}

	@Test
	public void theStartBindsOnceAndTheBindRegistersTheDevice() throws Exception {
		start();
		awaitBound();
		assertTrue(PushManager.isPushEnabled(app));
		assertTrue("registered with save_reg", prefs.getBoolean("hasBound", false));
		assertEquals(1, binds());
		// A second start with the same key must find the existing binding and broadcast no new
		// bind.
		start();
		assertEquals("bound with the same key: not bound again", 1, binds());
	}

	@Test
	public void pushSwitchedOffInSettingsUnbindsAndStaysOffAtTheNextStart() throws Exception {
		start();
		awaitBound();
		ActSetting screen = Robolectric.buildActivity(ActSetting.class, new Intent(app, ActSetting.class)).setup().get();
		((Switch) screen.findViewById(R.id.push_message_checkbox)).performClick();
		Host.settle(300);
		// Switching push off must stop the push service, clear the registration flag and write
		// settings_push as false. The dependent push-time switch is also disabled.
		assertFalse(PushManager.isPushEnabled(app));
		// The defaults of true mean these checks fail if the keys were only removed rather than
		// written as false.
		assertFalse(prefs.getBoolean("hasBound", true));
		assertFalse(prefs.getBoolean("settings_push", true));
		assertFalse(((Switch) screen.findViewById(R.id.push_time_checkbox)).isEnabled());

		start();
		assertFalse("not bound again", PushManager.isPushEnabled(app));
		// The count is still 1 because the bind from the first start stays recorded and the
		// restart added none.
		assertEquals(1, binds());
		// Drains every service the app has started since the last drain. With push off, none of
		// them may be CheckNovelUpdateService.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			assertFalse(CheckNovelUpdateService.class.getName().equals(i.getComponent().getClassName()));
		}

		((Switch) screen.findViewById(R.id.push_message_checkbox)).performClick();
		// Clicking the same switch again turns push back on and binds again. Afterwards the sound
		// switch is checked.
		awaitBound();
		assertTrue(PushManager.isPushEnabled(app));
		assertTrue(prefs.getBoolean("hasBound", false));
		assertTrue(prefs.getBoolean("settings_push", false));
		assertTrue(((Switch) screen.findViewById(R.id.push_sound_checkbox)).isChecked());
	}

	/**
	 * Sends a click broadcast addressed to the app's own package and idles the main looper so the
	 * receiver handles it. It returns the next started activity, or null when nothing was started.
	 */
	private Intent click(String customContent) {
		app.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_CLICK).setPackage(app.getPackageName())
				.putExtra(PushManager.EXTRA_TITLE, "书海").putExtra(PushManager.EXTRA_CUSTOM_CONTENT, customContent));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aNotificationClickOpensWhatItsMessageNames() throws Exception {
		Intent find = click("{\"act_name\":\"findbooks\",\"page_name\":\" 完本 \",\"source\":\"easou\"}");
		assertEquals(ActFindBooksWeb.class.getName(), find.getComponent().getClassName());
		// The page name arrives padded with spaces and must be trimmed in the extra.
		assertEquals("完本", find.getStringExtra("select_page_name"));
		// NEW_TASK is required because the activity is started from a receiver's context rather
		// than from an activity.
		assertTrue((find.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Intent market = click("{\"act_name\":\"market\"}");
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.veltazo.reader", market.getDataString());

		assertEquals(ActRecommend.class.getName(), click("{\"act_name\":\"other\"}").getComponent().getClassName());
		// Malformed JSON gets the same fallback as an unknown act_name, and it carries no page
		// extra.
		Intent bad = click("{act_name:");
		assertEquals(ActRecommend.class.getName(), bad.getComponent().getClassName());
		assertNull(bad.getStringExtra("select_page_name"));

		// On a device without an app store the market message opens nothing and does not crash.
		shadowOf(app).checkActivities(true);
		// With checkActivities on, Robolectric throws for intents that no installed activity
		// resolves. Nothing here resolves the market URI, so the click must start nothing rather
		// than throw.
		assertNull(click("{\"act_name\":\"market\"}"));
	}
}
