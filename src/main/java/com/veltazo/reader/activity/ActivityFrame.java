package com.veltazo.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.veltazo.reader.util.ATManager;

/**
 * Base of the app's screens. It registers each screen with ATManager, so leaving the app finishes
 * them all, keeps the system brightness, sets the window brightness the reader asks for, and tells
 * a screen when the light/night theme was switched since it last drew itself.
 */
public class ActivityFrame extends ActivityBase {

	/** The system screen brightness, 0..255, read when the screen is created. */
	protected int mSystemBrightness;

	/** The theme ("light" or "night") this screen last applied. */
	private String appliedMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ATManager.addActivity(this);
		mSystemBrightness = Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 128);
		appliedMode = currentMode();
	}

	@Override
	protected void onDestroy() {
		ATManager.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Sets the window of the activity to a brightness of 0..255.
	 */
	public void setScreenBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = Math.max(1, Math.min(255, brightness)) / 255f;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Lets the window follow the system brightness again.
	 */
	public void restoreBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	/**
	 * Applies the reader's own brightness: the stored bar progress "screen_bright" plus 20, or the
	 * system brightness when none was stored.
	 */
	public void setReaderDisplayBrightness() {
		int progress = PreferenceManager.getDefaultSharedPreferences(this).getInt("screen_bright", -1);
		setScreenBrightness(this, progress >= 0 ? progress + 20 : mSystemBrightness);
	}

	/**
	 * True once after the theme in the "config" preferences differs from the one this screen
	 * applied; the caller then re-skins the screen with setMode.
	 */
	protected boolean isModeChange() {
		String mode = currentMode();
		boolean changed = !mode.equals(appliedMode);
		appliedMode = mode;
		return changed;
	}

	/**
	 * Re-skins the screen for the current theme. Screens with themed views override it.
	 */
	protected void setMode() {
	}

	private String currentMode() {
		return getSharedPreferences("config", Context.MODE_PRIVATE).getString("mode", "light");
	}
}
