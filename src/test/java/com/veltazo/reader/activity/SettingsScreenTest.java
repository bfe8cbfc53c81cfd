/*
 * Robolectric tests for the settings and about screens. Each test opens a fresh ActSetting through
 * open(), acts on its switches, dialog and brightness bar, and then checks the default shared
 * preferences, the static flags on ProApplication, the window attributes and the intents the rows
 * start. Opening the screen a second time shows whether the stored values are read back. The about
 * screen is built from the intent the settings row starts, and its version text and link intents
 * are checked.
 */
package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.snap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.view.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen (from the menu) and the about screen: each value is stored where its reader
 * reads it and is shown again when the screen reopens; the rows open their screens and pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Each call builds a new activity, which reads the stored values during setup.
	 */
	private ActSetting open() {
		return Robolectric.buildActivity(ActSetting.class, new Intent(app, ActSetting.class)).setup().get();
	}

	private static Switch sw(Activity a, int id) {
		return (Switch) a.findViewById(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void switchesAreStoredForTheirReadersAndShownOnReopening() throws Exception {
		ActSetting screen = open();
		// Each switch is clicked once, so each one flips from its default: speed mode on,
		// page-turn sound off, full-window reading off, push window on, push sound off.
		sw(screen, R.id.speed_mode_checkbox).performClick();
		sw(screen, R.id.sound_turnover_checkbox).performClick();
		sw(screen, R.id.read_no_status_checkbox).performClick();
		sw(screen, R.id.push_time_checkbox).performClick();
		sw(screen, R.id.push_sound_checkbox).performClick();

		// the application, the reader and the update check read these names
		assertTrue(prefs.getBoolean("speed_mode", false));
		// Speed mode and full-window reading are also copied to static flags on ProApplication at
		// once, not only into the preferences.
		assertTrue(ProApplication.isSpeedMode);
		assertFalse(prefs.getBoolean("sound_turnover", true));
		assertFalse(prefs.getBoolean("read_fullwindow", true));
		assertFalse(ProApplication.isFullWindowRead);
		snap(screen.getWindow().getDecorView(), "settings");

		View again = open().getWindow().getDecorView();
		assertTrue(((Switch) again.findViewById(R.id.speed_mode_checkbox)).isChecked());
		assertFalse(((Switch) again.findViewById(R.id.sound_turnover_checkbox)).isChecked());
		assertFalse(((Switch) again.findViewById(R.id.read_no_status_checkbox)).isChecked());
		assertTrue(((Switch) again.findViewById(R.id.push_time_checkbox)).isChecked());
		assertFalse(((Switch) again.findViewById(R.id.push_sound_checkbox)).isChecked());
		assertEquals(app.getString(R.string.setting_push_sond_off), text(again, R.id.text_push_sound));
		// The push window shown after the prefix defaults to 8:00-22:00 once the switch is on.
		assertEquals(app.getString(R.string.setting_push_time_status_result) + "8:00-22:00", text(again, R.id.push_time_status));
	}

	@Test
	public void thePushWindowPickedInTheDialogIsStoredAndShown() throws Exception {
		ActSetting screen = open();
		sw(screen, R.id.push_time_checkbox).performClick();
		screen.findViewById(R.id.push_time_status_rl).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		snap(dialog.getWindow().getDecorView(), "settings-push-window");
		// Starting from 8:00-22:00, the start hour goes up to 9, the start minute goes down from
		// 00 and wraps to 59, and the stop hour goes down to 21, giving 9:59-21:00.
		dialog.findViewById(R.id.start_hour_plus).performClick();
		dialog.findViewById(R.id.start_min_minus).performClick();
		dialog.findViewById(R.id.stop_hour_minus).performClick();
		dialog.findViewById(R.id.positiveButton).performClick();
		// Idling the main looper runs posted work, so the dismissal and the refreshed status text
		// are in place before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertEquals(9, prefs.getInt("push_time_start_hour", -1));
		assertEquals(59, prefs.getInt("push_time_start_minute", -1));
		assertEquals(21, prefs.getInt("push_time_stop_hour", -1));
		String shown = app.getString(R.string.setting_push_time_status_result) + "9:59-21:00";
		assertEquals(shown, text(screen.getWindow().getDecorView(), R.id.push_time_status));

		// a cancelled edit is dropped: the picker opens again on the stored window
		screen.findViewById(R.id.push_time_status_rl).performClick();
		dialog.findViewById(R.id.start_hour_plus).performClick();
		dialog.findViewById(R.id.negativeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, prefs.getInt("push_time_start_hour", -1));
		assertEquals("09", text(dialog.getWindow().getDecorView(), R.id.start_hour_display));
		assertEquals(shown, text(open().getWindow().getDecorView(), R.id.push_time_status));
	}

	@Test
	public void draggingTheBarLeavesSystemBrightnessAndStoresTheReaderBrightness() throws Exception {
		ActSetting screen = open();
		assertTrue("follows the system at first", sw(screen, R.id.auto_brightness_checkbox).isChecked());
		SeekBar bar = (SeekBar) screen.findViewById(R.id.screen_light_control_seekbar);
		// x lies three quarters of the way along the track, measured inside the padding.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart form a tap, which moves the thumb
		// straight to x.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		int progress = bar.getProgress();
		assertTrue("about three quarters: " + progress, progress > 150 && progress < 200);

		assertFalse(sw(screen, R.id.auto_brightness_checkbox).isChecked());
		assertFalse(prefs.getBoolean("auto_brightness", true));
		assertEquals(progress, prefs.getInt("screen_bright", -1));
		// The window brightness is (progress + 20) / 255; for example, progress 180 gives 200 /
		// 255, about 0.784.
		assertEquals((progress + 20) / 255f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(progress, ((SeekBar) open().findViewById(R.id.screen_light_control_seekbar)).getProgress());

		sw(screen, R.id.auto_brightness_checkbox).performClick();
		assertTrue(prefs.getBoolean("auto_brightness", false));
		// Turning automatic brightness back on clears the override, so the system sets the
		// brightness again.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void theRowsOpenFeedbackTheMarketAndAboutWithItsVersionAndLinks() throws Exception {
		ActSetting screen = open();
		screen.findViewById(R.id.advise_rl).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.market_go_rl).performClick();
		// The market row starts a view intent for this app's package.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.about_rl).performClick();
		Intent about = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActAbout.class.getName(), about.getComponent().getClassName());

		ActAbout page = Robolectric.buildActivity(ActAbout.class, about).setup().get();
		snap(page.getWindow().getDecorView(), "about");
		// The about screen shows the version after its prefix.
		assertEquals(app.getString(R.string.about_version_is) + "1.0", text(page.getWindow().getDecorView(), R.id.about_version));
		page.findViewById(R.id.btn_service_agreement).performClick();
		// The agreement and complaints buttons each start a view intent for a fixed page.
		assertEquals("http://book.reader.example/ta/app/agreement.html", shadowOf(page).getNextStartedActivity().getDataString());
		page.findViewById(R.id.btn_complaints_guide).performClick();
		assertEquals("http://z.reader.example/announce.m?seq=guard&esid=4CuaHGknHo1&wver=c",
				shadowOf(page).getNextStartedActivity().getDataString());
		// The back buttons finish the about screen and the settings screen.
		page.findViewById(R.id.btn_left_about).performClick();
		assertTrue(page.isFinishing());
		screen.findViewById(R.id.btn_left_setting).performClick();
		assertTrue(screen.isFinishing());
	}
}
