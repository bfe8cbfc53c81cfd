package com.veltazo.reader.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Text helpers, and the search words kept in the default preferences (hot words from the server,
 * the user's search history).
 */
public class Tools {

	private static final String KEY_HOT_WORD = "hot_word";

	private static final String KEY_HISTORY_WORD = "history_word";

	private static final long MINUTE = 60 * 1000L;

	private static final long HOUR = 60 * MINUTE;

	private static final long DAY = 24 * HOUR;

	/**
	 * True for a full-width character: a CJK ideograph, CJK punctuation (、。《》) or a full-width
	 * form (，！？).
	 */
	public static boolean isChinese(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| (c >= '\uFF01' && c <= '\uFF5E');
	}

	/**
	 * How long ago time (ms) was: 刚刚, N分钟前, N小时前 or N天前 within a month; older or future
	 * times are shown as a date through formatter.
	 */
	public static String compareTime(DateFormat formatter, long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff < 0 || diff >= 30 * DAY) {
			return formatter.format(new Date(time));
		} else if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return (diff / MINUTE) + "分钟前";
		} else if (diff < DAY) {
			return (diff / HOUR) + "小时前";
		}
		return (diff / DAY) + "天前";
	}

	public static void saveHotWord(Context context, ArrayList<String> words) {
		saveWords(context, KEY_HOT_WORD, words);
	}

	/**
	 * Adds the saved hot words to words.
	 */
	public static void getHotWord(Context context, ArrayList<String> words) {
		words.addAll(readWords(context, KEY_HOT_WORD));
	}

	public static void saveHistoryWord(Context context, ArrayList<String> words) {
		saveWords(context, KEY_HISTORY_WORD, words);
	}

	/**
	 * A new list, empty when nothing is saved.
	 */
	public static ArrayList<String> getHistoryWord(Context context) {
		return readWords(context, KEY_HISTORY_WORD);
	}

	private static void saveWords(Context context, String key, ArrayList<String> words) {
		JSONArray array = new JSONArray();
		if (words != null) {
			for (String word : words) {
				array.put(word);
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, array.toString()).commit();
	}

	private static ArrayList<String> readWords(Context context, String key) {
		ArrayList<String> words = new ArrayList<String>();
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					words.add(array.getString(i));
				}
			} catch (JSONException e) {
				AppLog.e("Tools", "readWords " + key + ": " + e);
			}
		}
		return words;
	}
}
