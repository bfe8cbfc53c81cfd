package com.veltazo.reader.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {
	public static String mode = "";

	/**
	 * @param type
	 *            1-DRAWABLE,2-COLOR,3-STYLE
	 * @param resName
	 *            resource name without the mode prefix
	 */
	public static int getResourceId(Context context, int type, String resName) {
		int resID = 0;
		Resources res = context.getResources();
		if (mode == null || mode.length() == 0) {
			mode = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("mode", "light");
		}

		switch (type) {
		case 1:
			resID = res.getIdentifier(mode + resName, "drawable", context.getPackageName());
			break;
		case 2:
			resID = res.getIdentifier(mode + resName, "color", context.getPackageName());
			break;
		case 3:
			resID = res.getIdentifier(mode + resName, "style", context.getPackageName());
			break;
		}

		return resID;
	}
}
