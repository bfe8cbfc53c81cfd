/*
 * Lets the user write a comment of at most 200 characters on the item named by the intent's gid,
 * and submit it under a login made through QZone or Sina Weibo via ShareSDK. LoginUtils holds the
 * login state. initUserInfo copies it into the sp* fields and initNameAndAvatar then redraws the
 * avatar, nickname, icons and checkboxes, so the two are called in that order after every change.
 * A platform login runs ShareSDK showUser, whose listener fills nickName, imgUrl and socialUid and
 * messages mHandler, which calls DataService.snsLogin inside a LoadingPage and saves the returned
 * session. Submitting sends the text with that session id; mHandler then either returns the
 * comment to the caller or drops the session.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.JsonUtils;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements OnClickListener so one onClick routes the back button, submit button, login-state
 * text and both platform icons.
 */
public class ActWriteComment extends ActivityFrame implements View.OnClickListener {

	private EditText et_content;
	private ImageView iv_social_qzone, iv_social_sina;
	private CheckBox cb_qzone, cb_sina;
	private Button bt_back, bt_submit;
	private TextView tv_num;
	private TextView tv_login_state;
	private NetworkImageView niv_avatar;
	private TextView tv_nickname, tv_comment;
	private LoginUtils loginUtils;
	/**
	 * Identity of the stored login, refreshed from LoginUtils by initUserInfo; spSocialUid holds
	 * the session id sent with each comment and returned to the caller.
	 */
	private String spNickName, spImgUrl, spSocialUid;
	/**
	 * Profile read from the platform in MyPlatformActionListener.onComplete, held only until the
	 * THIRD_PLAT_LOGIN_SUCCESS branch passes it to snsLogin.
	 */
	private String nickName, imgUrl, socialUid;
	/**
	 * ShareSDK name of the stored platform; handleFail uses it to pick which icon, checkbox and
	 * ShareSDK account to reset.
	 */
	private String loginType;
	/** 登录的方式，什么都没有登录（-1），QQ登录（1），新浪微博登录（2） */
	private int spLoginType = -1;
	/**
	 * Platform codes shared with LoginUtils, the login screen's plat_type extra and snsLogin;
	 * platformName maps them to ShareSDK names.
	 */
	private final static int PLAT_QZONE = 1;
	private final static int PLAT_SINA = 2;
	private final static int MAX_NUM_SIZE = 200;
	/**
	 * Message codes for mHandler; the unnamed code 0 carries the sendComment result.
	 */
	private final static int LOGIN_SUCCESS = 20;
	private final static int LOGIN_ERROR = 10;
	private static final int THIRD_PLAT_LOGIN_SUCCESS = 40;

	/**
	 * Copied unchanged into the result bundle for ActViewComment; gid also selects the item
	 * commented on, and 0 blocks submitting.
	 */
	private int type;
	private int gid;
	private int from;
	private static final String SHARE_TYPE_QZONE = QZone.NAME;
	private static final String SHARE_TYPE_SINA_WEIBO = SinaWeibo.NAME;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		setContentView(R.layout.write_comment_new);
		// The login state (session, nickname, avatar, platform) is the one LoginUtils keeps.
		loginUtils = new LoginUtils(this);
		// initView must come before initUserInfo and initNameAndAvatar, which change the views it
		// looks up, and loginUtils must already exist because initView's icon setup reads the
		// login type.
		initIntent();
		// 控件的初始化
		initView();
		// 账户信息的初始化
		initUserInfo();
		// 账户信息的显示
		initNameAndAvatar();

	}

	private void initIntent() {
		Bundle bundle = getIntent().getExtras();
		// Missing extras default to type 1, gid 0 and from 0; gid 0 later makes submitComment
		// refuse with comment_reload.
		type = bundle.getInt("type", 1);
		gid = bundle.getInt("gid");
		from = bundle.getInt("from", 0);
	}

	/** 控件的初始化 */
	private void initView() {
		cb_qzone = (CheckBox) findViewById(R.id.cb_qzone);
		cb_sina = (CheckBox) findViewById(R.id.cb_sina);
		iv_social_qzone = (ImageView) findViewById(R.id.iv_social_qzone);
		iv_social_sina = (ImageView) findViewById(R.id.iv_social_sina);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_back = (Button) findViewById(R.id.bt_back);
		tv_login_state = (TextView) findViewById(R.id.tv_login_state);
		niv_avatar = (NetworkImageView) findViewById(R.id.niv_avatar);
		niv_avatar.setDefaultImageResId(R.drawable.user_1);
		niv_avatar.setErrorImageResId(R.drawable.user_1);
		tv_num = (TextView) findViewById(R.id.tv_num);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		et_content = (EditText) findViewById(R.id.et_content);

		// 通过SharedPreference初始化Qzone和Sina的图标
		initImageView(SHARE_TYPE_QZONE);
		initImageView(SHARE_TYPE_SINA_WEIBO);
		// 注册监听器
		iv_social_qzone.setOnClickListener(this);
		iv_social_sina.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		tv_login_state.setOnClickListener(this);
		et_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The setText below re-enters this callback with exactly 200 characters, so that
				// pass sets the counter to 0. Example: pasting up to 205 characters keeps the
				// first 200, puts the cursor at 200 and shows num_more followed by 200.
				String edit = et_content.getText().toString();
				// 获取字符长度
				if (edit.length() <= MAX_NUM_SIZE) {
					tv_num.setText(MAX_NUM_SIZE - edit.length() + "");
				} else {
					et_content.setText(edit.substring(0, MAX_NUM_SIZE));
					// 设置切割后的光标位置。
					et_content.setSelection(edit.substring(0, MAX_NUM_SIZE).length());
					// 提示超过了最大长度
					String str = getResources().getString(R.string.num_more);
					showToastShort(str+edit.substring(0, MAX_NUM_SIZE).length());
				}
			}
		});
	}

	/** 通过SharedPreference初始化Qzone和Sina的图标 */
	private void initImageView(String type) {
		// A platform counts as bound when the login was made through it.
		if (type.equals(platformName(loginUtils.getLoginType()))) {
			changeImageView(type);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back:
			this.finish();
			break;
		// 登出或者创建账户
		case R.id.tv_login_state:
			loginOrlogout();
			break;
		// 切换或者登录QQ账户
		case R.id.iv_social_qzone:
			getUserInfo(SHARE_TYPE_QZONE, PLAT_QZONE);
			break;
		// 切换或者登录sina账户
		case R.id.iv_social_sina:
			getUserInfo(SHARE_TYPE_SINA_WEIBO, PLAT_SINA);
			break;
		case R.id.bt_submit:
			submitComment();

			break;

		}
	}

	/** 创建账户和登出账户的方法 */
	private void loginOrlogout() {
		// The login screen's answer is handled in onActivityResult, which checks only resultCode
		// 100, not request code 110.
		if (spLoginType == -1) {
			Intent intent = new Intent(this, ActLogin.class);
			startActivityForResult(intent, 110);
		} else {
			// The whole login is dropped (the same one the menu shows), and initUserInfo then
			// reads -1.
			loginUtils.logout(R.string.login_out);
			// Both ShareSDK accounts are cleared, not just the active one, so the next platform
			// login starts without a stored authorization.
			removeAccount(SHARE_TYPE_QZONE);
			removeAccount(SHARE_TYPE_SINA_WEIBO);
			initUserInfo();
			initNameAndAvatar();
		}
	}

	/** 提交评论 */
	private void submitComment() {
		// Checks run in order: empty, fewer than 3 characters after trimming, gid 0, no network,
		// not logged in. Example: "  ab " trims to "ab", length 2, and shows edit_again.
		String content = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			// 评论输入为空
			showToastShort(R.string.input_content);
		} else if (content.length() < 3) {
			// 最少的评论数为3
			showToastShort(R.string.edit_again);
		} else if(gid==0){
			showToastShort(R.string.comment_reload);
		} else {
			// 判断网络
			if (NetworkUtils.NETWORK_TYPE == -1) {
				showToastShort(R.string.net_error);
			} else {
				// 更新一下用户的用户信息
				initUserInfo();
				// spLoginType was just reread from LoginUtils, so this sees the current stored
				// login rather than the state when the screen opened.
				if (spLoginType == -1) {
					Intent intent = new Intent(this, ActLogin.class);
					startActivityForResult(intent, 110);
				} else {
					LoadingPage loading = new LoadingPage(this);
					loading.loading(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// The text is read again inside the LoadingPage callable; the boolean
							// result goes to mHandler as code 0, where success finishes the screen
							// and failure calls handleFail.
							boolean result = DataService.sendComment(spSocialUid, et_content.getText().toString()
									.trim(), gid);
							mHandler.obtainMessage(0, result).sendToTarget();
							return null;
						}
					});
				}

			}

		}
	}

	/** 登录界面回传的结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 100 with data is handled; the profile is stored only when plat_type is 1
		// or 2, while the refresh below runs for any value.
		if (resultCode == 100 && data != null) {
			int plat_Type = data.getIntExtra("plat_type", -1);
			String nick_name = data.getStringExtra("nick_name");
			String img_url = data.getStringExtra("img_url");
			String social_uid = data.getStringExtra("social_uid");
			if (plat_Type == PLAT_QZONE) {
				changeImageView(SHARE_TYPE_QZONE);
				loginUtils.saveLogin(plat_Type, social_uid, nick_name, img_url);
			} else if (plat_Type == PLAT_SINA) {
				changeImageView(SHARE_TYPE_SINA_WEIBO);
				loginUtils.saveLogin(plat_Type, social_uid, nick_name, img_url);
			}
			initUserInfo();
			initNameAndAvatar();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 初始化用户数据 */
	private void initUserInfo() {
		// The platform is -1 unless LoginUtils holds a session.
		spLoginType = loginUtils.getLoginType();
		// Only codes 1 and 2 update the fields; for -1 the sp* fields and loginType keep their
		// previous values and initNameAndAvatar shows the logged-out views. Showing one checkbox
		// hides the other platform's.
		if (spLoginType == PLAT_QZONE) {
			loginType = SHARE_TYPE_QZONE;
			spSocialUid = loginUtils.getSessionId();
			spNickName = loginUtils.getNickname();
			spImgUrl = loginUtils.getUserAvatrUrl();
			cb_sina.setVisibility(View.GONE);
			cb_qzone.setVisibility(View.VISIBLE);
		} else if (spLoginType == PLAT_SINA) {
			loginType = SHARE_TYPE_SINA_WEIBO;
			spSocialUid = loginUtils.getSessionId();
			spNickName = loginUtils.getNickname();
			spImgUrl = loginUtils.getUserAvatrUrl();
			cb_qzone.setVisibility(View.GONE);
			cb_sina.setVisibility(View.VISIBLE);
		}
	}

	/** 初始化昵称和头像的显示 */
	public void initNameAndAvatar() {
		// The logged-out branch also resets both icons to unbound and hides both checkboxes,
		// undoing changeImageView.
		if (spLoginType == PLAT_SINA||spLoginType == PLAT_QZONE) {
			tv_comment.setVisibility(View.GONE);
			tv_nickname.setVisibility(View.VISIBLE);
			niv_avatar.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(spNickName)) {
				tv_nickname.setText(spNickName);
			}
			if (!TextUtils.isEmpty(spImgUrl)) {
				niv_avatar.setImageUrl(spImgUrl, ImageCacheManager.getInstance().getImageLoader());
			}
			tv_login_state.setText(R.string.login_out);
		} else {
			tv_comment.setVisibility(View.VISIBLE);
			tv_nickname.setVisibility(View.GONE);
			niv_avatar.setVisibility(View.GONE);
			cb_qzone.setVisibility(View.GONE);
			cb_sina.setVisibility(View.GONE);
			tv_login_state.setText(R.string.login);
			iv_social_qzone.setImageResource(R.drawable.unbound_socialqqzone);
			iv_social_sina.setImageResource(R.drawable.unbound_socialsinaweibo);
		}

	}

	/**
	 * 第三方平台获取账户信息
	 * 
	 * @param type
	 *            (第三方API的字段)
	 * @param platfType
	 *            (自定义)
	 */
	public void getUserInfo(String type, int platfType) {
		// The platform already logged in needs no new login and no network.
		if (loginUtils.getLoginType() == platfType) {
			// 更新一下数据
			initUserInfo();
			// 更新UI
			initNameAndAvatar();
		} else {
			// 判断网络
			if (NetworkUtils.NETWORK_TYPE == -1) {
				showToastShort(R.string.net_error);
			} else {
				// 登录第三方账户
				ShareSDK.initSDK(this);
				// removeAccount drops any stored authorization first, so showUser(null), which
				// asks for the current user's own profile, goes through login again; the answer
				// arrives in MyPlatformActionListener.
				Platform pf = ShareSDK.getPlatform(this, type);
				pf.removeAccount();
				pf.setPlatformActionListener(new MyPlatformActionListener(type, platfType));
				pf.showUser(null);
			}

		}
	}

	/**
	 * 从第三方账号登录获取基本信息的监听器
	 */
	public class MyPlatformActionListener implements PlatformActionListener {
		//平台的名称，和界面最后返回的标识字段。
		private String type;
		private int platformType;

		public MyPlatformActionListener(String type, int platformType) {
			this.type = type;
			this.platformType = platformType;
		}

		/**
		 * Cancelling leaves the screen and fields as they were, with no message.
		 */
		public void onCancel(Platform plat, int action) {
		}

		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			String info = new JsonUtils().fromHashMap(res);
			nickName = null;
			imgUrl = null;
			socialUid = null;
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
				// arg1 carries the platform code, which becomes both the type passed to snsLogin
				// and the stored login type.
				Message msg = mHandler.obtainMessage();
				msg.what = THIRD_PLAT_LOGIN_SUCCESS;
				msg.arg1 = platformType;
				msg.sendToTarget();
			} else {
				// Toasts go through mHandler.post so they run on the handler's thread rather than
				// the thread that called onComplete.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showToastShort(R.string.login_fail);
					}
				});

			}
		}

		public void onError(Platform platform, int action, Throwable t) {
			final String error = t.toString();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showToastShort(R.string.login_fail);
				}
			});
			// Only the error's text is kept; the screen stays logged out as before.
			AppLog.e("json", "ShareSDKError = " + error);

		}
	}

	/**
	 * Returns "" for empty input, an absent key or a parse failure. JSONObject.getString coerces
	 * non-string values, so a numeric id comes back as its decimal text.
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

	@Override
	protected void onDestroy() {
		// Pairs with the initSDK call in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	/** 将已绑定平台的图标点亮 */
	public void changeImageView(String type) {
		// Names other than the two platforms leave both icons unchanged.
		if (type.equals(SHARE_TYPE_QZONE)) {
			iv_social_qzone.setImageResource(R.drawable.light_acconutqqzone);
		} else if (type.equals(SHARE_TYPE_SINA_WEIBO)) {
			iv_social_sina.setImageResource(R.drawable.light_accountsinaweibo);
		}
	}

	/** The ShareSDK name of platform 1 or 2, null for none. */
	private static String platformName(int platform) {
		return platform == PLAT_QZONE ? SHARE_TYPE_QZONE : platform == PLAT_SINA ? SHARE_TYPE_SINA_WEIBO : null;
	}

	/** 关闭账户的方法 */
	public void removeAccount(String platformName) {
		ShareSDK.initSDK(this);
		Platform pf = ShareSDK.getPlatform(this, platformName);
		pf.removeAccount();
	}

	/**
	 * A failed send treats the active session as invalid: it is dropped, so the next submit goes
	 * to the login screen.
	 */
	protected void handleFail() {
		// spLoginType is cleared before logout so loginOrlogout offers the login screen at once,
		// without waiting for initUserInfo.
		spLoginType = -1;
		loginUtils.logout(R.string.login_out);
		if (loginType.equals(SHARE_TYPE_QZONE)) {
			showToastLong(R.string.send_comment_fail_qq);
			iv_social_qzone.setImageResource(R.drawable.unbound_socialqqzone);
			cb_qzone.setVisibility(View.GONE);
			removeAccount(SHARE_TYPE_QZONE);
		} else if (loginType.equals(SHARE_TYPE_SINA_WEIBO)) {
			showToastLong(R.string.send_comment_fail_sina_weibo);
			iv_social_sina.setImageResource(R.drawable.unbound_socialsinaweibo);
			cb_sina.setVisibility(View.GONE);
			removeAccount(SHARE_TYPE_SINA_WEIBO);
		}
		tv_comment.setVisibility(View.VISIBLE);
		tv_login_state.setText(R.string.login);
		tv_nickname.setVisibility(View.GONE);
		niv_avatar.setVisibility(View.GONE);
	}

	/**
	 * Created while the activity is constructed on the main thread, so the results from the
	 * LoadingPage callables update views on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Boolean success = (Boolean) msg.obj;
				// A missing or false result counts as failure and drops the session.
				if (success != null && success) {
					showToastShort(R.string.send_comment_success);
					Intent intent = new Intent(ActWriteComment.this, ActViewComment.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", type);
					bundle.putInt("gid", gid);
					bundle.putInt("from", from);
					bundle.putString("commentContent", et_content.getText().toString().trim());
					bundle.putString("nickname", spNickName);
					bundle.putString("imgurl", spImgUrl);
					bundle.putString("uid", spSocialUid);
					intent.putExtras(bundle);
					// The result carries the comment text, the item keys and the identity used to
					// send it back to whoever started this screen for a result.
					setResult(RESULT_OK, intent);
					finish();
				} else {
					handleFail();
				}
			} else if (msg.what == LOGIN_ERROR) {
				showToastShort(R.string.login_fail);
			} else if (msg.what == LOGIN_SUCCESS) {
				User user = (User) msg.obj;
				if (user.type == PLAT_QZONE) {
					showToastShort(R.string.qq_login_success);
					changeImageView(SHARE_TYPE_QZONE);
				} else if (user.type == PLAT_SINA) {
					showToastShort(R.string.sina_login_success);
					changeImageView(SHARE_TYPE_SINA_WEIBO);
				}
				// The returned session_id is what submitComment later sends as spSocialUid. The
				// stored type, 1 or 2, matches PLAT_QZONE and PLAT_SINA.
				loginUtils.saveLogin(user.type, user.session_id, user.nickname, user.image_url);
				initUserInfo();
				initNameAndAvatar();
			} else if (msg.what == THIRD_PLAT_LOGIN_SUCCESS) {
				final int type = msg.arg1;
				// 获取蓝牙地址
				final String bluetoothAddress = DeviceHelper.getBluetoothAddress();

				LoadingPage loading = new LoadingPage(ActWriteComment.this);
				loading.loading(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							// A null user, success false or any exception all end as LOGIN_ERROR,
							// which only shows login_fail and keeps the previous login.
							User user = DataService.snsLogin(socialUid, nickName, imgUrl, type, 365, bluetoothAddress);
							Message msg = null;
							if (user != null) {
								if (user.success) {
									// The platform code is copied onto the user so the
									// LOGIN_SUCCESS branch knows which keys to fill and which
									// login type to store.
									user.type = type;
									msg = mHandler.obtainMessage(LOGIN_SUCCESS, user);
								} else {
									msg = mHandler.obtainMessage(LOGIN_ERROR);
								}

							} else {
								msg = mHandler.obtainMessage(LOGIN_ERROR);
							}
							msg.sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.obtainMessage(LOGIN_ERROR).sendToTarget();
						}
						return null;
					}
				});
			}
		}
	};

}
