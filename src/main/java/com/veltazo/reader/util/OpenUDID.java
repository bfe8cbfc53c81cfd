package com.veltazo.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id that stays the same across launches: made once at random and kept in the app's
 * preferences. getCorpUDID gives each company name its own id derived from it.
 */
public class OpenUDID {

	private static final String PREFS_NAME = "openudid_prefs";

	private static final String PREF_KEY = "openudid";

	private static String sOpenUDID;

	public static synchronized void syncContext(Context context) {
		if (sOpenUDID != null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = sp.getString(PREF_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(PREF_KEY, id).commit();
		}
		sOpenUDID = id;
	}

	/**
	 * Null until syncContext has run.
	 */
	public static String getCorpUDID(String corpIdentifier) {
		if (sOpenUDID == null) {
			return null;
		}
		return MD5.encodeMD5String(corpIdentifier + "." + sOpenUDID);
	}
}
