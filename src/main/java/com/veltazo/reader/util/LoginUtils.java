/*
 * Runs third-party login through ShareSDK and keeps the resulting session in default
 * SharedPreferences. A tap in the login dialog calls loginByThird, and its
 * MyPlatformActionListener copies nickname, avatar URL and social id from the platform's user data
 * into shared fields, then messages mHandler. mHandler calls DataService.snsLogin on a new thread
 * and handles the LOGIN_SUCCESS or LOGIN_ERROR message that comes back by saving the login and
 * notifying listeners. The progress dialog and isLogining span one attempt until success, error or
 * cancel. Logout clears the four preference keys that hasLogin and the getters read.
 */
package com.veltazo.reader.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.view.MyDialog;
import com.pelretor.book.R;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginUtils implements View.OnClickListener {
	/**
	 * Message codes for mHandler: THIRD_PLAT_LOGIN_SUCCESS marks the platform step as done, while
	 * LOGIN_SUCCESS and LOGIN_ERROR report the server step.
	 */
	private static final int LOGIN_ERROR = 10;
	private static final int LOGIN_SUCCESS = 20;
	private static final int THIRD_PLAT_LOGIN_SUCCESS = 40;

	// 分享的平台
	public static final int PLAT_QZONE = 1; // qq空间
	/**
	 * These values travel as msg.arg1 and User.type, and saveLogin stores them under LOGIN_TYPE.
	 */
	public static final int PLAT_SINA = 2; // 新浪微博

	// share SDK 平台名称
	public static final String SHARE_TYPE_QZONE = QZone.NAME; // qq空间
	public static final String SHARE_TYPE_SINA_WEIBO = SinaWeibo.NAME; // 新浪微博

	// The one place the login state is kept: every screen reads and writes it through this class.
	private static final String SOCIAL_UID = "_social_uid_third_plat";
	private static final String IMG_URL = "_img_url_third_plat";
	private static final String NICK_NAME = "_nick_name_third_plat";
	private static final String LOGIN_TYPE = "_login_type_third_plat";

	private SharedPreferences sp;
	private SharedPreferencesUtils spUtils;
	private Context context;

	private MyDialog loginDialog;
	private MyDialog logoutDialog;
	private Toast toast;
	private ProgressDialog pd;
	private OnLoginSuccessListener onLoginSuccessListener;
	private OnLoginErrorListener onLoginErrorListener;
	private OnLogoutListener onLogoutListener;

	// 表示是否在登录中
	private boolean isLogining;

	/**
	 * nickName, imgUrl and socialUid are written by MyPlatformActionListener.onComplete and read
	 * by the login thread that mHandler starts, so they hold only the latest attempt's profile.
	 */
	private String nickName;

	private String imgUrl;

	private String socialUid;

	public LoginUtils(Context context) {
		this.context = context;
		// Preferences come from the application context, but both dialogs are built at once with
		// the given context and their buttons are wired to onClick.
		sp = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		spUtils = new SharedPreferencesUtils(sp);
		initLoginDialog(context);
		initLogoutDialog(context);
		initProgressDialog();
	}

	public void setOnLoginSuccessListener(
			OnLoginSuccessListener onLoginSuccessListener) {
		this.onLoginSuccessListener = onLoginSuccessListener;
	}

	public void setOnLoginErrorListener(
			OnLoginErrorListener onLoginErrorListener) {
		this.onLoginErrorListener = onLoginErrorListener;
	}

	public void setOnLogoutListener(OnLogoutListener onLogoutListener) {
		this.onLogoutListener = onLogoutListener;
	}

	private void initLoginDialog(Context context) {
		loginDialog = new MyDialog(context, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, R.layout.dialog_login,
				R.style.update_dialog);

		TextView tv_login_sina_weibo = (TextView) loginDialog
				.findViewById(R.id.tv_login_sina_weibo);
		tv_login_sina_weibo.setOnClickListener(this);

		TextView tv_login_qq = (TextView) loginDialog
				.findViewById(R.id.tv_login_qq);
		tv_login_qq.setOnClickListener(this);

		TextView tv_cancel = (TextView) loginDialog
				.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
	}

	private void initLogoutDialog(Context context) {
		logoutDialog = new MyDialog(context, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, R.layout.dialog_logout,
				R.style.update_dialog);
		TextView tv_logout = (TextView) logoutDialog
				.findViewById(R.id.tv_logout);
		tv_logout.setOnClickListener(this);

		TextView tv_logout_cancel = (TextView) logoutDialog
				.findViewById(R.id.tv_cancel_logout);
		tv_logout_cancel.setOnClickListener(this);
	}

	private void initProgressDialog() {
		pd = new ProgressDialog(context);
		pd.setCancelable(true);
		pd.setMessage(context.getString(R.string.menu_logining));
	}

	/**
	 * 根据第三方登录
	 * 
	 * @param type
	 *            第三方的平台
	 * @param typeName
	 *            第三方的名字
	 */
	public void loginByThird(final int type, final String typeName) {

		// 无网络
		if (NetworkUtils.NETWORK_TYPE == -1) {
			Toast.makeText(context, R.string.net_error, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// share SDK 初始化
		ShareSDK.initSDK(context);

		Platform platform = ShareSDK.getPlatform(context, typeName);
		// 退出已经登录过的平台
		platform.removeAccount();
		platform.setPlatformActionListener(new MyPlatformActionListener(type));

		// isLogining stays true from here until cancel, a platform error, empty user data, or the
		// server reply.
		if (!pd.isShowing()) {
			pd.show();
		}
		isLogining = true;
		// 获取用户的基本信息
		platform.showUser(null);
	}

	/** 登陆的监听 */
	private Handler mHandler = new Handler() {

		// mHandler is created with no Looper argument, so it is bound to the thread that
		// constructs LoginUtils and that thread needs a Looper. Every dialog, toast and listener
		// call in this method runs there.
		public void handleMessage(android.os.Message msg) {		
			if (msg.what == LOGIN_ERROR) {
                isLogining = false;
				if (pd.isShowing()) {
					pd.dismiss();
				}
				showToastShort(R.string.login_fail);
				if (onLoginErrorListener != null) {
					onLoginErrorListener.onLoginError();
				}
			} else if (msg.what == LOGIN_SUCCESS) {
                isLogining = false;
				if (pd.isShowing()) {
					pd.dismiss();
				}
				User user = (User) msg.obj;
				if (user.type == PLAT_QZONE) { // qq登录平台
					showToastShort(R.string.qq_login_success);
				} else if (user.type == PLAT_SINA) { // 新浪登录平台
					showToastShort(R.string.sina_login_success);
				}

				// session_id is stored under SOCIAL_UID, so hasLogin turns true only if the server
				// sent a non-empty one.
				saveLogin(user.type, user.session_id, user.nickname, user.image_url);

				if (onLoginSuccessListener != null) {
					onLoginSuccessListener.onLoginSuccess();
				}
			} else if (msg.what == THIRD_PLAT_LOGIN_SUCCESS) {
				// 第三方登录平台
				final int type = msg.arg1;

				// 蓝牙的地址
				final String bluetoothAddress = DeviceHelper
						.getBluetoothAddress();

				// 登录操作
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Runs off the UI thread because it calls the server, and reads the
							// profile fields set by onComplete. A null user, success false, or any
							// exception all end as LOGIN_ERROR.
							User user = DataService.snsLogin(socialUid,
									nickName, imgUrl, type, 365,
									bluetoothAddress);

							Message tempMsg = null;
							if (user != null) {
								if (user.success) {
									// 保存类型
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
							mHandler.obtainMessage(LOGIN_ERROR)
									.sendToTarget();
						}
					}
				}).start();
			}
		};
	};

	public void initAvatar(final ImageView iv) {
		// Volley's ImageLoader normally calls onResponse first with a null bitmap when the image
		// is not cached, then again once it loads. The default avatar therefore shows until the
		// rounded one replaces it. An empty stored URL, an error or a null response leave the
		// default in place.
		if (!TextUtils.isEmpty(getUserAvatrUrl())) {
			ImageCacheManager.getInstance().getImageLoader()
					.get(getUserAvatrUrl(), new ImageLoader.ImageListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// 默认头像
							iv.setImageResource(R.drawable.user_defaut);
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							if (response != null) {
								Bitmap respBitmap = response.getBitmap();
								if (respBitmap != null) {
									// 设置圆角头像
									iv.setImageBitmap(ImageHelper
											.getRoundedCornerBitmap(
													respBitmap, 90));
								} else {
									// 默认头像
									iv.setImageResource(R.drawable.user_defaut);
								}
							} else {
								// 默认头像
								iv.setImageResource(R.drawable.user_defaut);
							}
						}
					});
		} else {
			iv.setImageResource(R.drawable.user_defaut);
		}
	}

	/**
	 * getString returns non-string values such as numbers in string form. Empty json, a missing
	 * key or unparsable text all give an empty string.
	 */
	public String getJsonValue(String key, String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				return jsonObject.getString(key);
			} catch (Exception e) {
			e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Only set, never read, inside this class; other screens query it here.
	 */
	public boolean isLogining() {
		return isLogining;
	}

	public void setLogining(boolean isLogining) {
		this.isLogining = isLogining;
	}

	/* 短时间的显示toast */
	protected void showToastShort(int resId) {

		// One Toast is reused so a new message replaces the one shown. Its duration is fixed by
		// whichever call first creates it, and later calls of either method only change the text.
		if (toast == null) {
			toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	/* 长时间的显示toast */
	protected void showToastLong(int resId) {

		if (toast == null) {
			toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	/**
	 * 第三方登录 回调监听
	 *
	 */
	public class MyPlatformActionListener implements PlatformActionListener {
		/**
		 * Set in loginByThird, it decides which JSON keys onComplete reads and which failure toast
		 * is shown.
		 */
		private int platformType;

		public MyPlatformActionListener(int platformType) {
			this.platformType = platformType;
		}

		/**
		 * 登录取消的处理
		 */
		@Override
		public void onCancel(Platform plat, int action) {
            isLogining = false;
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}

		/**
		 * 登录完成，回调数据的处理（用户信息）
		 */
		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			// 将 res 转为json字符串
			String info = new JsonUtils().fromHashMap(res);
			// 登录的用户信息
			nickName = null;
			imgUrl = null;
			socialUid = null;
			if (!TextUtils.isEmpty(info)) {
				if (platformType == PLAT_QZONE) { // qq登录平台
					nickName = getJsonValue("nickname", info);
					imgUrl = getJsonValue("figureurl_qq_2", info);
					// The QQ social id is cut from the avatar URL: split on / and take index 5, so
					// for a/b/c/d/e/f/g it is f.
					socialUid = imgUrl.split("/")[5];
				} else if (platformType == PLAT_SINA) { // 新浪登录平台
					nickName = getJsonValue("name", info);
					imgUrl = getJsonValue("avatar_hd", info);
					socialUid = getJsonValue("id", info);
				}
				Message msg = mHandler.obtainMessage();
				msg.what = THIRD_PLAT_LOGIN_SUCCESS;
				msg.arg1 = this.platformType;
				msg.sendToTarget();
			} else {
                // UI work is posted to mHandler so dismissing the dialog and showing the toast run
                // on its thread. Any type other than PLAT_QZONE gets the Sina failure text.
                isLogining = false;
				// 提示登录失败
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (pd.isShowing()) {
							pd.dismiss();
						}
						if (platformType == PLAT_QZONE) {
							showToastShort(R.string.qq_login_fail);
						} else {
							showToastShort(R.string.sina_login_fail);
						}
					}
				});
			}

		}

		/**
		 * 第三方平台登录失败
		 */
		@Override
		public void onError(Platform palt, int action, Throwable t) {
            isLogining = false;
			// The error text is captured before posting and is only logged, never shown to the
			// user.
			final String error = t.toString();

			// 提示登录失败
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (pd.isShowing()) {
						pd.dismiss();
					}
					if (platformType == PLAT_QZONE) {
						showToastShort(R.string.qq_login_fail);
					} else {
						showToastShort(R.string.sina_login_fail);
					}

				}
			});

			AppLog.e("json", "ShareSDKError = " + error);
		}

	}

	/* 是否是登录状态 */
	public boolean hasLogin() {
		// Only SOCIAL_UID is checked; the other keys do not affect this result.
		return !TextUtils.isEmpty(spUtils.getString(SOCIAL_UID));
	}

	/**
	 * 获取session的值
	 * 
	 * @return
	 */
	public String getSessionId() {
		return spUtils.getString(SOCIAL_UID);
	}

	/**
	 * 获取用户头像的url
	 * 
	 * @return
	 */
	public String getUserAvatrUrl() {
		return spUtils.getString(IMG_URL);
	}

	/**
	 * 获取用户的昵称
	 * 
	 * @return
	 */
	public String getNickname() {
		return spUtils.getString(NICK_NAME);
	}

	public void setNickname(String nickname) {
		spUtils.putString(NICK_NAME, nickname);
	}

	/** 保存登录状态（login_save.m 返回的 session_id、昵称、头像，平台 PLAT_QZONE/PLAT_SINA） */
	public void saveLogin(int type, String sessionId, String nickname, String imgUrl) {
		spUtils.putString(SOCIAL_UID, sessionId);
		spUtils.putString(NICK_NAME, nickname);
		spUtils.putString(IMG_URL, imgUrl);
		spUtils.putInt(LOGIN_TYPE, type);
	}

	/** 登录的平台：PLAT_QZONE、PLAT_SINA，未登录为 -1 */
	public int getLoginType() {
		// Gives -1 whenever SOCIAL_UID is empty, even if a LOGIN_TYPE value remains.
		return hasLogin() ? spUtils.getInt(LOGIN_TYPE) : -1;
	}

	public void showLoginDialog() {
		if (!loginDialog.isShowing()) {
			loginDialog.show();
		}
	}

	public void showLogoutDialog() {
		if (!logoutDialog.isShowing()) {
			logoutDialog.show();
		}
	}

	/**
	 * 退出登录
	 * 
	 * @param resId
	 *            回调的消息的资源ID
	 */
	public void logout(int resId) {
		// Removing all four keys makes hasLogin false and getLoginType -1. The logout dialog is
		// dismissed even when logout is called directly, and resId passes unchanged to the
		// listener.
		spUtils.removeValue(SOCIAL_UID);
		spUtils.removeValue(IMG_URL);
		spUtils.removeValue(NICK_NAME);
		spUtils.removeValue(LOGIN_TYPE);
		logoutDialog.dismiss();
		if (onLogoutListener != null) {
			onLogoutListener.onLogout(resId);
		}
	}

	@Override
	public void onClick(View v) {
		// Both dialogs share this listener, so the two cancel buttons need distinct ids. Each
		// branch records a StatService event first, and the login branches dismiss the dialog
		// before starting the platform login.
		switch (v.getId()) {
		case R.id.tv_logout:
			StatService.onEvent(context, "id_logout_dialogo_yes",
					context.getString(R.string.id_logout_dialogo_yes));

			logout(R.string.user_center_logout_success);
			break;
		case R.id.tv_login_sina_weibo:
			StatService.onEvent(context, "id_login_select_sina",
					context.getString(R.string.id_login_select_sina));

			loginDialog.dismiss();
			loginByThird(PLAT_SINA, SHARE_TYPE_SINA_WEIBO);
			break;
		case R.id.tv_login_qq:
			StatService.onEvent(context, "id_login_select_qq",
					context.getString(R.string.id_login_select_qq));

			loginDialog.dismiss();
			loginByThird(PLAT_QZONE, SHARE_TYPE_QZONE);
			break;
		case R.id.tv_cancel:
			StatService.onEvent(context, "id_login_select_cancel",
					context.getString(R.string.id_login_select_cancel));

			loginDialog.dismiss();
			break;
		case R.id.tv_cancel_logout:
			StatService.onEvent(context, "id_logout_dialogo_no",
					context.getString(R.string.id_logout_dialogo_no));

			logoutDialog.dismiss();
			break;
		}
	}

	public interface OnLoginSuccessListener {
		void onLoginSuccess();
	}

	public interface OnLoginErrorListener {
		void onLoginError();
	}

	public interface OnLogoutListener {
		void onLogout(int resId);
	}
}
