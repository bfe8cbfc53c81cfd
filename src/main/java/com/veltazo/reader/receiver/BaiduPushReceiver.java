/*
 * Handles push-service callbacks. A successful bind registers the device with the app's server, a
 * successful unbind clears the stored bound flag, and a notification tap opens a screen chosen
 * from the notification's custom JSON. The bind path builds a JSON payload from the push ids and
 * device details and posts it on a new background thread. Only when registration succeeds does it
 * record hasBound and apiKey in the default shared preferences. The message callback only logs,
 * and the tag callbacks do nothing.
 */
package com.veltazo.reader.receiver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActRecommend;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.pelretor.book.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushReceiver extends FrontiaPushMessageReceiver {

	private static final String TAG = "BaiduPushReceiver";

	/**
	 * Written in onBind just before the registration thread starts, and read by that thread.
	 */
	private String jsonRequest;
	/**
	 * Created anew on each onBind call; the registration thread uses it to save the bound state.
	 */
	private SharedPreferencesUtils sp;

	/**
	 * 调用PushManager.startWrok后，sdk将对push server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
	 * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id。在追查问题时有用；
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId
				+ " channelId=" + channelId + " requestId=" + requestId;
		AppLog.d(TAG, responseString);

		sp = new SharedPreferencesUtils(PreferenceManager.getDefaultSharedPreferences(context));
		// 绑定成功，设置已绑定flag，可以有效的减少不必要的与服务器通信
		if (errorCode == 0) {
			jsonRequest = buildStr(appid, userId, channelId);
			// Registration makes a network request, so it runs off the receiver's thread; any
			// exception is printed and leaves hasBound unset.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						boolean isSuccess = DataService.registerUser(jsonRequest);
						if (isSuccess) {
							// hasBound and apiKey are written together, and only after the server
							// reports success.
							sp.putBoolean("hasBound", true);
							sp.putString("apiKey", "YOUR_PUSH_API_KEY");
							AppLog.d(TAG, "register success = " + isSuccess);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message, String customContentString) {
		String messageString = "透传消息 message=\"" + message + "\" customContentString=" + customContentString;
		AppLog.d(TAG, messageString);
	}

	/**
	 * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\"" + description + "\" customContent="
				+ customContentString;
		AppLog.d(TAG, notifyString);

		// Every branch below assigns an intent, so startActivity always gets one; ActRecommend is
		// the fallback for empty content, malformed JSON, no act_name or an unrecognised act_name.
		Intent intent = null;
		if (!TextUtils.isEmpty(customContentString)) {
			try {
				JSONObject jsonObject = new JSONObject(customContentString);

				// 百度推送点击次数统计
				if (!jsonObject.isNull("source")) {
					// source is trimmed and lower-cased before the comparison, so case and padding
					// do not matter; any other value, or no source at all, is counted under the
					// push-service click event.
					if (jsonObject.getString("source").trim().toLowerCase().equals("easou")) {
						StatService.onEvent(context, "id_push_es_click", context
								.getString(R.string.id_push_es_click));
					} else {
						StatService.onEvent(context, "id_push_bd_click", context
								.getString(R.string.id_push_bd_click));
					}
				} else {
					StatService.onEvent(context, "id_push_bd_click", context
							.getString(R.string.id_push_bd_click));
				}

				if (!jsonObject.isNull("act_name")) {
					String act_name = jsonObject.getString("act_name").trim();
					// act_name is trimmed and matched exactly; findbooks forwards a non-blank
					// page_name to the web screen as select_page_name.
					if (act_name.equals("findbooks")) {
						intent = new Intent(context, ActFindBooksWeb.class);
						if (!jsonObject.isNull("page_name")) {
							String pageString = jsonObject.getString("page_name").trim();
							if (!TextUtils.isEmpty(pageString)) {
								intent.putExtra("select_page_name", pageString);
							}
						}
					} else if (act_name.equals("market")) {
						// Opens the store details page for com.veltazo.reader through the market:
						// scheme.
						Uri uri = Uri.parse("market://details?id=com.veltazo.reader");
						// Opens the store listing for this app through the market scheme, so it
						// needs an installed app that handles that scheme.
						intent = new Intent(Intent.ACTION_VIEW, uri);
					} else {
						intent = new Intent(context, ActRecommend.class);
					}
				} else {
					intent = new Intent(context, ActRecommend.class);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed custom content still opens the fallback screen rather than nothing.
				intent = new Intent(context, ActRecommend.class);
				
			}
		} else {
			intent = new Intent(context, ActRecommend.class);
		}

		// A receiver context is not an activity, so starting one requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, such as the market URI without a store app, the
			// error is printed and nothing opens.
			e.printStackTrace();
		}
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
			String requestId) {

	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
			String requestId) {

	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {

	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
		AppLog.d(TAG, responseString);

		// 解绑定成功，设置未绑定flag，
		if (errorCode == 0) {
			// Only a successful unbind clears the flag; the stored apiKey is left as it is.
			new SharedPreferencesUtils(PreferenceManager.getDefaultSharedPreferences(context)).putBoolean(
					"hasBound", false);
		}
	}

	/**
	 * Builds the registration body from the three push ids, the device id, OS, version code, app
	 * key and device details. Each device field is sent as an empty string when unavailable;
	 * otherwise all spaces are removed, so a model reading "AB 12" is sent as "AB12".
	 */
	private String buildStr(String appid, String userId, String channelId) {
		JSONObject json = new JSONObject();
		try {
			json.put("appid", appid);
			json.put("user_id", userId);
			json.put("channel_id", channelId);
			json.put("udid", ProApplication.getUdid());
			json.put("os", "android");
			json.put("app_version", String.valueOf(ProApplication.versionCode));
			json.put("appkey", "YOUR_APP_KEY");
			String model = DeviceHelper.getPhoneModel();
			if (TextUtils.isEmpty(model)) {
				json.put("model", "");
			} else {
				json.put("model", model.replaceAll(" ", ""));
			}
			String imsi = DeviceHelper.getImsi();
			if (TextUtils.isEmpty(imsi)) {
				json.put("imsi", "");
			} else {
				json.put("imsi", imsi.replaceAll(" ", ""));
			}

			String imei = DeviceHelper.getImei();
			if (TextUtils.isEmpty(imei)) {
				json.put("imei", "");
			} else {
				json.put("imei", imei.replaceAll(" ", ""));
			}
			String mac = DeviceHelper.getMacAddress();
			if (TextUtils.isEmpty(mac)) {
				json.put("mac", "");
			} else {
				json.put("mac", mac.replaceAll(" ", ""));
			}
			String number = DeviceHelper.getPhoneNumber();
			if (TextUtils.isEmpty(number)) {
				json.put("number", "");
			} else {
				json.put("number", number.replaceAll(" ", ""));
			}

		} catch (JSONException e) {
			// A put failure is only printed, and the JSON built up to that point is still
			// returned.
			e.printStackTrace();
		}
		return json.toString();
	}
}
