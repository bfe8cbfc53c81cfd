/*
 * Resolves a themed resource id. It prefixes resName with the cached mode and looks the name up in
 * this package; mode is read once from the "config" preferences, with "light" as the default.
 */
package com.veltazo.reader.util;

import android.content.Context;
import android.content.res.Resources;

import com.veltazo.reader.constants.Constants;

public class ResourceUtil {
	public static String mode = "";

	/**
	 * @param type
	 *            1-DRAWABLE,2-COLOR,3-STYLE
	 * @param resName
	 *            resource name without the mode prefix
	 */
	public static int getResourceId(Context context, int type, String resName) {
		// Stays 0 for an unknown type. getIdentifier also returns 0 when no resource has the name,
		// e.g. mode "light" with "_bg" looks up "light_bg".
		int resID = 0;
		Resources res = context.getResources();
		if (mode == null || mode.length() == 0) {
			mode = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("mode", "light");
		}

		switch (type) {
		case Constants.DRAWABLE:
			resID = res.getIdentifier(mode + resName, "drawable", context.getPackageName());
			break;
		case Constants.COLOR:
			resID = res.getIdentifier(mode + resName, "color", context.getPackageName());
			break;
		case Constants.STYLE:
			resID = res.getIdentifier(mode + resName, "style", context.getPackageName());
			break;
		}

		return resID;
	}
}
