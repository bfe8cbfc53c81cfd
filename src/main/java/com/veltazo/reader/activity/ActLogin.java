/*
 * Signs the user in through a third-party social account and returns the result to the calling
 * screen. A button click picks QZone or Sina Weibo, ShareSDK fetches that account's profile, and
 * UserInfoListener stores nickname, avatar URL and social id in fields before messaging mHandler.
 * mHandler then runs DataService.snsLogin with those fields inside a LoadingPage, and the outcome
 * comes back to mHandler as LOGIN_SUCCESS or LOGIN_ERROR. On success the user's details go into
 * the activity result and the screen closes.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.veltazo.reader.bean.User;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.JsonUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ActLogin extends ActivityFrame implements View.OnClickListener {

	private Button bt_qzone, bt_sina,btn_left_title;

	private String nickName;
	private String socialUid;
	private String imgUrl;

	/**
	 * Message codes for mHandler: THIRD_PLAT_LOGIN_SUCCESS means the profile has been fetched, and
	 * LOGIN_SUCCESS or LOGIN_ERROR mean the server login has finished.
	 */
	private static final int LOGIN_ERROR = 10;
	private static final int LOGIN_SUCCESS = 20;
	private static final int THIRD_PLAT_LOGIN_SUCCESS = 40;
	
	
	/**
	 * Platform ids sent as arg1 and to snsLogin, then copied into User.type; 1 is QZone and 2 is
	 * Sina Weibo.
	 */
	private static final int PLAT_QZONE = 1;
	private static final int PLAT_SINA = 2;


	private static final String SHARE_TYPE_QZONE = QZone.NAME;
	private static final String SHARE_TYPE_SINA_WEIBO = SinaWeibo.NAME;

	/**
	 * Created with no Looper argument during field setup, so it is bound to the thread that builds
	 * the activity, and handleMessage runs there whichever thread sends the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LOGIN_ERROR) {
				showToastShort(R.string.login_fail);
			} else if (msg.what == LOGIN_SUCCESS) {
				User user = (User) msg.obj;
				// A type other than the two platform ids shows no toast, but the user is still
				// returned.
				if(user.type == PLAT_QZONE) {
					showToastShort(R.string.qq_login_success);
				} else if (user.type == PLAT_SINA) {
					showToastShort(R.string.sina_login_success);
				}
				jumpBack(user);
			} else if(msg.what == THIRD_PLAT_LOGIN_SUCCESS) {
				final int type = msg.arg1;
				final String bluetoothAddress = DeviceHelper.getBluetoothAddress();
				new LoadingPage(ActLogin.this).loading(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							// Reads the fields that UserInfoListener.onComplete fills before it
							// sends THIRD_PLAT_LOGIN_SUCCESS.
							final User user = DataService.snsLogin(socialUid, nickName, imgUrl, type,365,bluetoothAddress);
							Message tempMsg;
							if (user != null) {
								if (user.success) {
									// Stamps the user with the platform id from arg1, so the
									// success branch can pick its toast and jumpBack can return
									// it.
									user.type = type;
									tempMsg = mHandler.obtainMessage(
											LOGIN_SUCCESS, user);
								} else {
									tempMsg = mHandler.obtainMessage(LOGIN_ERROR);
								}
							} else {
								tempMsg = mHandler.obtainMessage(LOGIN_ERROR);
							}
							tempMsg.sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.obtainMessage(LOGIN_ERROR).sendToTarget();
						}
						return null;
					}
				});
			}

		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		setContentView(R.layout.login_new);
		initView();

	}

	private void initView() {
		bt_qzone = (Button) findViewById(R.id.bt_qzone);
		bt_sina = (Button) findViewById(R.id.bt_sina);
		btn_left_title = (Button) findViewById(R.id.btn_left_title);
		
		
		bt_qzone.setOnClickListener(this);
		bt_sina.setOnClickListener(this);
		btn_left_title.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left_title:
			finish();
			break;
		case R.id.bt_qzone:
			loginByShareSDK(PLAT_QZONE);
			break;
		case R.id.bt_sina:
			loginByShareSDK(PLAT_SINA);
			break;
		default:
			break;
		}
	}
	
	
	
	private void loginByShareSDK(int plat) {
		// Uses the value last stored in NetworkUtils.NETWORK_TYPE; -1 is treated as no connection,
		// and then nothing is requested.
		if (NetworkUtils.NETWORK_TYPE == -1) {
			showToastShort(R.string.net_error);
		} else {
			String type = null;
			
			if (plat == PLAT_QZONE) {
				type = SHARE_TYPE_QZONE;
			} else if (plat == PLAT_SINA) {
				type = SHARE_TYPE_SINA_WEIBO;
			}

			ShareSDK.initSDK(this);
			Platform platform = ShareSDK.getPlatform(this, type);
			// The listener keeps the local platform id, so its callbacks know which JSON keys to
			// read.
			platform.setPlatformActionListener(new UserInfoListener(plat));
			// Passing null asks for the profile of the account being authorised; the answer
			// arrives in UserInfoListener.
			platform.showUser(null);
		}
	}

	private class UserInfoListener implements PlatformActionListener {

		private int platformType;

		public UserInfoListener(int platformType) {
			this.platformType = platformType;
		}

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			// The profile map is turned into a JSON string and then read back key by key through
			// getJsonValue, which gives null for a missing key.
			String info = new JsonUtils().fromHashMap(res);
			if (!TextUtils.isEmpty(info)) {
				if (platformType == PLAT_QZONE) {
					nickName = getJsonValue("nickname", info);
					imgUrl = getJsonValue("figureurl_qq_2", info);
					socialUid = imgUrl.split("/")[5];
				} else if (platformType == PLAT_SINA) {
					nickName = getJsonValue("name", info);
					imgUrl = getJsonValue("avatar_hd", info);
					socialUid = getJsonValue("id", info);
				}

				// Routed through mHandler so that the server login starts on the handler's thread
				// and not inside this callback.
				Message msg = mHandler.obtainMessage();
				msg.what = THIRD_PLAT_LOGIN_SUCCESS;
				msg.arg1 = platformType;
				msg.sendToTarget();
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						showToastShort(R.string.login_fail);
					}
				});
			}
		}
		
		
		
		@Override
		public void onError(Platform plat, int action, Throwable t) {
			// A failure shows the generic login-failure toast on the handler's thread and logs the
			// error text.
			final String error = t.toString();
			mHandler.post(new Runnable() {
				public void run() {
					showToastShort(R.string.login_fail);
				}
			});
			AppLog.e("json", "ShareSDKError = " + error);
		}

		@Override
		public void onCancel(Platform plat, int action) {

		}

	}

	/**
	 * Returns the string for key, or null when json is empty or unparsable or lacks the key,
	 * because the thrown exception is caught here.
	 */
	public String getJsonValue(String key, String json) {
		String result = null;
		JSONObject jsonObject;
		if (!TextUtils.isEmpty(json)) {
			try {
				jsonObject = new JSONObject(json);
				result = jsonObject.getString(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Hands the login to the caller with result code 100; the social_uid extra carries the user's
	 * session_id, not the platform uid.
	 */
	public void jumpBack(User user) {
		Intent data = new Intent();
		data.putExtra("plat_type", user.type);
		data.putExtra("nick_name", user.nickname);
		data.putExtra("img_url", user.image_url);
		data.putExtra("social_uid", user.session_id);
		setResult(100, data);
		finish();
	}

}
