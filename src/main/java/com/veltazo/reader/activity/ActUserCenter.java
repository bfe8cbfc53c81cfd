/*
 * Shows the signed-in user's profile with an in-place nickname editor, a logout action, and two
 * tabs for the user's topics and comments. isEdit records whether the EditText replaces the
 * nickname label. The edit button toggles it, and confirming a changed name checks it locally and
 * then sends it to DataService.modifyNickname on a new thread. The reply comes back to mHandler as
 * one of the MSG_MODIFY_NICKNAME codes, which closes the progress dialog and then updates the
 * screen, logs out or shows a toast. Back, logout and the back icon first return the editor to
 * display mode.
 */
package com.veltazo.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.fragment.FragmentUserComment;
import com.veltazo.reader.fragment.FragmentUserTopic;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.TabPageIndicator;
import com.pelretor.book.R;

public class ActUserCenter extends ActivityFrame implements View.OnClickListener, LoginUtils.OnLogoutListener, View.OnFocusChangeListener {

	private LoginUtils loginUtils;
	private ImageView iv_back;
	private ImageView iv_user_avatar;
	private TextView tv_nickname;
	private Button bt_edit_nickname;
	private TextView tv_logout;
	private EditText et_nickname;
	private ProgressDialog pd;
	/**
	 * True while the EditText is shown in place of the label; every path that leaves edit mode
	 * sets it back to false.
	 */
	private boolean isEdit;
	/**
	 * The trimmed nickname last submitted. mHandler stores this value on success, so it must not
	 * change while a request runs.
	 */
	private String text;
	private LinearLayout ll_nickname;
	
	private ViewPager vp_content;
	private MyFragmentAdapter mAdapter;
	private String[] titles;
	private Fragment[] fragments;
	private TabPageIndicator indicator;
	
	/**
	 * Result codes posted by the nickname thread; each server reply maps to exactly one of these
	 * in editNickName.
	 */
	public static final int MSG_MODIFY_NICKNAME_SUCCESS = 1;
	public static final int MSG_MODIFY_NICKNAME_FAIL = 2;
	public static final int MSG_MODIFY_NICKNAME_EXCEPTION = 3;
	public static final int MSG_MODIFY_NICKNAME_CHARACTER_ERROR = 8;
	public static final int MSG_MODIFY_NICKNAME_SAME = 4;
	public static final int MSG_MODIFY_NICKNAME_ILEAGAL = 5;
	public static final int MSG_MODIFY_NICKNAME_SESSION_OUT_OF_DATE = 6;
	public static final int MSG_MODIFY_NICKNAME_SESSION_WRONG = 7;


	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply first closes the progress dialog, including a reply that arrives after
			// the user cancelled it.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			switch (msg.what) {
			case MSG_MODIFY_NICKNAME_SUCCESS:
				// Saves the new name through loginUtils, shows it as read back from loginUtils,
				// and returns the editor to display mode.
				loginUtils.setNickname(text);
				tv_nickname.setText(loginUtils.getNickname());
				tv_nickname.setVisibility(View.VISIBLE);
				et_nickname.setVisibility(View.GONE);
				et_nickname.clearFocus();
				bt_edit_nickname.setBackgroundResource(R.drawable.btn_edit_nickname);
				setLinearLayoutWrapContent();
				isEdit = false;
				showToastLong(R.string.user_center_modify_nickname_success);
				break;
			case MSG_MODIFY_NICKNAME_FAIL:
				showToastLong(R.string.user_center_modify_nickname_fail);
				break;
			case MSG_MODIFY_NICKNAME_SAME:
				showToastLong(R.string.user_center_modify_nickname_same_);
				break;
			case MSG_MODIFY_NICKNAME_ILEAGAL:
				showToastLong(R.string.user_center_modify_nickname_ileagal);
				break;
			case MSG_MODIFY_NICKNAME_SESSION_OUT_OF_DATE:
				// Both session errors log the user out with the same message and close this
				// screen.
				loginUtils.logout(R.string.user_center_modify_nickname_session_error);
				et_nickname.clearFocus();
				ActUserCenter.this.finish();
				break;
			case MSG_MODIFY_NICKNAME_SESSION_WRONG:
				loginUtils.logout(R.string.user_center_modify_nickname_session_error);
				et_nickname.clearFocus();
				ActUserCenter.this.finish();
				break;
			case MSG_MODIFY_NICKNAME_CHARACTER_ERROR:
				showToastLong(R.string.user_center_modify_nickname_charcater_error);
				break;
			case MSG_MODIFY_NICKNAME_EXCEPTION:
				showToastLong(R.string.user_center_modify_nickname_exception);
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_center);
		loginUtils = new LoginUtils(this);
		loginUtils.setOnLogoutListener(this);
		// titles and fragments are indexed by the same tab position, so they must keep the same
		// order and length.
		titles = new String[]{getString(R.string.user_center_my_topic),getString(R.string.user_center_my_comment)};
		fragments = new Fragment[]{FragmentUserTopic.newInstance(),FragmentUserComment.newInstance()};
		initView();
		initUserInfo();
	}

	private void initView() {

		pd = new ProgressDialog(this);
		pd.setCancelable(true);
		pd.setMessage(getString(R.string.user_center_modifying_nickname));

		ll_nickname = (LinearLayout) findViewById(R.id.ll_nickname);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_user_avatar = (ImageView) findViewById(R.id.iv_user_avatar);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		tv_logout = (TextView) findViewById(R.id.tv_logout);
		bt_edit_nickname = (Button) findViewById(R.id.bt_edit_nickname);
		vp_content = (ViewPager)findViewById(R.id.vp_content);
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager());
		// A limit of 2 keeps both tabs' pages alive while switching between them.
		vp_content.setOffscreenPageLimit(2);
		vp_content.setAdapter(mAdapter);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(vp_content);
		

		iv_back.setOnClickListener(this);
		bt_edit_nickname.setOnClickListener(this);
		tv_logout.setOnClickListener(this);
		et_nickname.setOnFocusChangeListener(this);

	}

	private void initUserInfo() {
		// Without a nickname the label shows not_login, and the editor keeps its layout text.
		if (!TextUtils.isEmpty(loginUtils.getNickname())) {
			tv_nickname.setText(loginUtils.getNickname());
			et_nickname.setText(loginUtils.getNickname());
		} else {
			tv_nickname.setText(R.string.not_login);
		}

		loginUtils.initAvatar(iv_user_avatar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Leaves edit mode without saving before closing; the logout branch does the same
			// before its dialog.
			setEditNicknameMode();
			this.finish();
			break;
		case R.id.tv_logout:
			setEditNicknameMode();
			StatService.onEvent(ActUserCenter.this, "id_logout_click", getString(R.string.id_logout_click));
			loginUtils.showLogoutDialog();
			break;
		case R.id.bt_edit_nickname:
			editNickName();

			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back cancels the edit and stays on the screen, so only a second press
		// leaves.
		if (isEdit) {
			tv_nickname.setVisibility(View.VISIBLE);
			et_nickname.setVisibility(View.GONE);
			bt_edit_nickname.setBackgroundResource(R.drawable.btn_edit_nickname);
			setLinearLayoutWrapContent();
			isEdit = !isEdit;
			et_nickname.clearFocus();
		} else {
			super.onBackPressed();
		}

	}

	private void editNickName() {
		// The first press enters edit mode and copies the label text into the editor; the next
		// press submits.
		if (!isEdit) {
			StatService.onEvent(ActUserCenter.this, "id_nickname_edit", getString(R.string.id_nickname_edit));
			tv_nickname.setVisibility(View.GONE);
			et_nickname.setVisibility(View.VISIBLE);
			et_nickname.setText(tv_nickname.getText().toString());
			et_nickname.requestFocus();
			bt_edit_nickname.setBackgroundResource(R.drawable.btn_edit_nickname_ok);
			setLinearLayoutMatchParent();
			isEdit = !isEdit;
		} else {
			StatService.onEvent(ActUserCenter.this, "id_nickname_confirm", getString(R.string.id_nickname_confirm));
			tv_nickname.setVisibility(View.GONE);
			et_nickname.setVisibility(View.VISIBLE);
			text = et_nickname.getText().toString().trim();
			// An unchanged name, compared after trimming, just closes the editor with a toast and
			// sends nothing. This check runs before the network check.
			if (text.equals(loginUtils.getNickname())) {
				tv_nickname.setVisibility(View.VISIBLE);
				et_nickname.setVisibility(View.GONE);
				et_nickname.clearFocus();
				bt_edit_nickname.setBackgroundResource(R.drawable.btn_edit_nickname);
				isEdit = !isEdit;
				showToastLong(R.string.user_center_modify_nickname_same);
				setLinearLayoutWrapContent();
			} else {
				// Refreshes NetworkUtils.NETWORK_TYPE so that the -1 no-connection check uses the
				// current state; when offline the editor stays open.
				NetworkUtils.initAPNType(this);
				if (NetworkUtils.NETWORK_TYPE == -1) {
					showToastShort(R.string.net_error);
					return;
				}
				// Empty names and names over 20 characters are refused locally and the editor
				// stays open. A 21-character name shows user_center_long.
				if(TextUtils.isEmpty(text)) {
					showToastLong(R.string.user_center_empty);
				}else if(text.length() > 20) {
					showToastLong(R.string.user_center_long);
				}else {
					if (!pd.isShowing()) {
						pd.show();
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The returned string is matched exactly. success, 2020, 2022,
								// 1002, 1003 and 2024 each have their own code, any other string
								// gives MSG_MODIFY_NICKNAME_FAIL, and any thrown exception gives
								// MSG_MODIFY_NICKNAME_EXCEPTION.
								final String errorcode = DataService
										.modifyNickname(loginUtils.getSessionId(),text);
							
								if (errorcode.equals("success")) {
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_SUCCESS)
											.sendToTarget();
								} else if(errorcode.equals("2020")){
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_SAME)
											.sendToTarget();
								} else if(errorcode.equals("2022")){
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_ILEAGAL)
											.sendToTarget();
								}else if(errorcode.equals("1002")){
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_SESSION_OUT_OF_DATE)
											.sendToTarget();
								}else if(errorcode.equals("1003")){
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_SESSION_WRONG)
											.sendToTarget();
								}else if(errorcode.equals("2024")){
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_CHARACTER_ERROR)
											.sendToTarget();
								} else {
									mHandler.obtainMessage(
											MSG_MODIFY_NICKNAME_FAIL)
											.sendToTarget();
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.obtainMessage(
										MSG_MODIFY_NICKNAME_EXCEPTION)
										.sendToTarget();
							}
						}
					}).start();
				}

			}
		}
	}

	/**
	 * Widens the nickname row to full width for the editor by changing its existing layout params.
	 */
	public void setLinearLayoutMatchParent() {
		ll_nickname.getLayoutParams().width = LayoutParams.MATCH_PARENT;
	}

	public void setLinearLayoutWrapContent() {
		ll_nickname.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Despite its name, this returns to display mode when editing and does nothing otherwise; the
	 * edit is not saved.
	 */
	public void setEditNicknameMode() {
		if (isEdit) {
			tv_nickname.setVisibility(View.VISIBLE);
			et_nickname.setVisibility(View.GONE);
			bt_edit_nickname.setBackgroundResource(R.drawable.btn_edit_nickname);
			setLinearLayoutWrapContent();
			isEdit = !isEdit;
			et_nickname.clearFocus();
		}
	}
	
	@Override
	public void onLogout(int resId) {
		showToastLong(resId);
		this.finish();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Gaining focus forces the keyboard open; losing focus hides it and keeps the window's
		// soft input hidden.
		if (view == et_nickname) {
			if (hasFocus) {
				dealSoftKeyboard(et_nickname, true);
			} else {
				hideInputMethod(et_nickname);
			}
		}
	}

	/**
	 * 为输入框弹出软键盘
	 * 
	 * @param view
	 * @param show
	 */
	public void dealSoftKeyboard(EditText view, boolean show) {
		// With show false nothing happens; hiding is done through hideInputMethod.
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} 
	}

	/**
	 * 隐藏输入法
	 * 
	 * @param view
	 */
	public void hideInputMethod(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Runs even for a null view and sets the window's soft input state to always hidden.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	/**
	 * Serves the prebuilt fragments and titles by position. getCount follows fragments, so titles
	 * needs at least as many entries.
	 */
	class MyFragmentAdapter extends FragmentStatePagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return titles[position];
		}

		@Override
		public Fragment getItem(int position) {

			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

	}

}
