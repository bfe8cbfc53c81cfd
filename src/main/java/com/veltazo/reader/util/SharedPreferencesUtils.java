/*
 * Every method works on the one SharedPreferences passed to the constructor, and each write uses
 * commit, which blocks until the value is stored.
 */
package com.veltazo.reader.util;

import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper. Absent keys read as 0, "" and false; every write is committed at once.
 */
public class SharedPreferencesUtils {

	private SharedPreferences sp;

	public SharedPreferencesUtils(SharedPreferences sp) {
		this.sp = sp;
	}

	public int getInt(String key) {
		// A stored 0 cannot be told apart from an absent key.
		return sp.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public String getString(String key) {
		return sp.getString(key, "");
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * Afterwards the key reads as its default again (0, "" or false).
	 */
	public void removeValue(String key) {
		sp.edit().remove(key).commit();
	}
}
