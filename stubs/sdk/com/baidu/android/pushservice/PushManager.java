/*
 * Stand-in for the Baidu push service (com.baidu.android.pushservice.PushManager); no push server
 * is reached. startWork binds: it keeps this install's user and channel ids and broadcasts the bind
 * result to the app's own push receiver (a FrontiaPushMessageReceiver subclass, reached through
 * ACTION_RECEIVE in the app's manifest). stopWork unbinds the same way.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "bind";
	public static final String METHOD_UNBIND = "unbind";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	private static final String PREFS = "push_service_standin";

	private PushManager() {
	}

	/** loginType 0 logs in with the API key; the stand-in binds with any key. */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = prefs(context);
		String userId = id(sp, EXTRA_USER_ID);
		String channelId = id(sp, EXTRA_CHANNEL_ID);
		sp.edit().putBoolean("enabled", true).commit();
		Intent intent = result(context, METHOD_BIND);
		intent.putExtra(EXTRA_APP_ID, String.valueOf(apiKey.hashCode() & 0x7fffffff));
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_CHANNEL_ID, channelId);
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		prefs(context).edit().putBoolean("enabled", false).commit();
		context.sendBroadcast(result(context, METHOD_UNBIND));
	}

	public static boolean isPushEnabled(Context context) {
		return prefs(context).getBoolean("enabled", false);
	}

	private static Intent result(Context context, String method) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_METHOD, method);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		intent.putExtra(EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** An id made once for this install and kept. */
	private static String id(SharedPreferences sp, String key) {
		String id = sp.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(key, id).commit();
		}
		return id;
	}
}
