package com.veltazo.reader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veltazo.reader.bean.SettingItems;

/**
 * The settings screen's values, kept in the default preferences under the names their readers
 * use: the start-up push check ("settings_push"), the application ("speed_mode",
 * "read_fullwindow") and the reader ("sound_turnover", "auto_brightness", "screen_bright").
 * getValues hands out one SettingItems per helper that every put through the helper also updates,
 * so a screen holding both shows what it last stored.
 */
public class SettingItemsHelper {

	public final String openPush = "settings_push";
	public final String openPushSound = "settings_push_sound";
	public final String setPushTime = "settings_push_time";
	public final String speedMode = "speed_mode";
	public final String volumeTurnover = "sound_turnover";
	public final String fullWindowRead = "read_fullwindow";
	public final String followSystemBrightness = "auto_brightness";
	public final String appBrightness = "screen_bright";
	public final String pushTimeStartH = "push_time_start_hour";
	public final String pushTimeStartMin = "push_time_start_minute";
	public final String pushTimeStopH = "push_time_stop_hour";
	public final String pushTimeStopMin = "push_time_stop_minute";

	private final SharedPreferences sp;
	private final SettingItems items = new SettingItems();

	private SettingItemsHelper(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static SettingItemsHelper getSettingHelper(Context context) {
		return new SettingItemsHelper(context);
	}

	/** Reads every setting; the defaults are the ones their readers assume. */
	public synchronized SettingItems getValues() {
		items.isPush = sp.getBoolean(openPush, true);
		items.isSoundOpen = sp.getBoolean(openPushSound, true);
		items.isSetPushTime = sp.getBoolean(setPushTime, false);
		items.isSpeed = sp.getBoolean(speedMode, false);
		items.isVolumeTurnover = sp.getBoolean(volumeTurnover, true);
		items.isFullWindowRead = sp.getBoolean(fullWindowRead, true);
		items.isFollowSystemBrightness = sp.getBoolean(followSystemBrightness, true);
		items.appBrightness = sp.getInt(appBrightness, -1);
		items.pushTimeStartH = sp.getInt(pushTimeStartH, 8);
		items.pushTimeStartMin = sp.getInt(pushTimeStartMin, 0);
		items.pushTimeStopH = sp.getInt(pushTimeStopH, 22);
		items.pushTimeStopMin = sp.getInt(pushTimeStopMin, 0);
		return items;
	}

	public synchronized void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
		getValues();
	}

	public synchronized void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
		getValues();
	}
}
