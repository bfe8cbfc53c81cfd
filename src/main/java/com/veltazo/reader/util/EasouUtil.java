package com.veltazo.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pelretor.book.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small app-wide helpers: values in the default preferences, dates and durations, the chapter
 * database check, the theme choice, the home-screen shortcut and the loading spinner.
 */
public class EasouUtil {

	private static final String TAG = "EasouUtil";

	/**
	 * The date format of times older than a month (see Tools.compareTime).
	 */
	public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	private static final String KEY_THEME = "theme";

	private static final String KEY_PRE_THEME = "pre_theme";

	private static float sDensity = 0;

	public static boolean getBooleanPreferences(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void setBooleanPreferences(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static long getLongPreferences(Context context, String key, long defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
	}

	public static void setLongPreferences(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
	}

	/**
	 * True when today is a later calendar day than the day of time (ms).
	 */
	public static boolean isLaterDay(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		int thenDay = then.get(Calendar.YEAR) * 1000 + then.get(Calendar.DAY_OF_YEAR);
		int nowDay = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		return nowDay > thenDay;
	}

	/**
	 * A duration in ms as text, e.g. 3,723,000 gives "1小时2分钟3秒".
	 */
	public static String timeFormat(long ms) {
		long seconds = ms / 1000;
		long days = seconds / 86400;
		long hours = seconds % 86400 / 3600;
		long minutes = seconds % 3600 / 60;
		long secs = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days).append("天");
		}
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		if (minutes > 0) {
			sb.append(minutes).append("分钟");
		}
		if (secs > 0 || sb.length() == 0) {
			sb.append(secs).append("秒");
		}
		return sb.toString();
	}

	/**
	 * Whether the chapter database of this book (book_chapter_&lt;gid&gt;) exists.
	 */
	public static boolean isChapterDBexist(Context context, int gid) {
		return context.getDatabasePath("book_chapter_" + gid).exists();
	}

	/**
	 * Whether the location provider named (e.g. "gps") is switched on.
	 */
	public static boolean isPermissionOk(Context context, String provider) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm != null && lm.isProviderEnabled(provider);
		} catch (Exception e) {
			AppLog.d(TAG, "isPermissionOk " + provider + ": " + e);
			return false;
		}
	}

	public static void initDensity(Activity activity) {
		sDensity = activity.getResources().getDisplayMetrics().density;
	}

	public static int dip2px(Context context, float dp) {
		float density = sDensity > 0 ? sDensity : context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Asks the launcher to put a shortcut to the app on the home screen.
	 */
	public static void checkAndInstallShotCut(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) {
			return;
		}
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		context.sendBroadcast(shortcut);
	}

	/**
	 * The text without punctuation and spaces (the preview of a bookmark).
	 */
	public static String deleteTextPoint(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("[\\p{P}\\p{Z}\\s]", "");
	}

	public static MainTheme getCurTheme(Context context) {
		return MainTheme.fromFlag(PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_THEME, 0));
	}

	public static void saveTheme(int theme, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_THEME, theme).commit();
	}

	/**
	 * The theme to return to when night mode ends.
	 */
	public static MainTheme getPreTheme(Context context) {
		return MainTheme.fromFlag(PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PRE_THEME, 0));
	}

	public static void savePreTheme(MainTheme theme, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_PRE_THEME, theme.number).commit();
	}

	/**
	 * Stand-in for the maker's visit statistics, which have no server here: the visit is only
	 * logged.
	 */
	public static void easouDataCount(Context context) {
		AppLog.d(TAG, "easouDataCount " + context.getClass().getSimpleName());
	}

	/**
	 * Shows the view and spins it until stopLoadingAnimtion.
	 */
	public static void startLoadingAnimation(Context context, ImageView view) {
		if (view == null) {
			return;
		}
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		view.setVisibility(View.VISIBLE);
		view.startAnimation(rotate);
	}

	public static void stopLoadingAnimtion(Context context, ImageView view) {
		if (view == null) {
			return;
		}
		view.clearAnimation();
		view.setVisibility(View.GONE);
	}

	/**
	 * Lets go of the view's picture so its memory can be reclaimed.
	 */
	public static void recycleImage(ImageView view) {
		if (view == null) {
			return;
		}
		if (view.getDrawable() != null) {
			view.getDrawable().setCallback(null);
		}
		view.setImageDrawable(null);
	}
}
