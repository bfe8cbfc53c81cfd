package com.veltazo.reader.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the screens that are alive, so that leaving the app (the double back press on the shelf,
 * back on the APK download screen, a cancelled forced update) finishes every one of them, the
 * launcher screen included, rather than returning to whatever lies below.
 */
public class ATManager {

	private static final ArrayList<Activity> activities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every screen that is still alive.
	 */
	public static void exitClient(Context context) {
		ArrayList<Activity> alive;
		synchronized (ATManager.class) {
			alive = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity activity : alive) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
