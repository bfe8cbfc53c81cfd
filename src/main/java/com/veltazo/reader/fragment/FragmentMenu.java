/*
 * Builds the side menu of the reader: a header with the user's avatar and nickname, and six drawer
 * rows that each open a screen or an external app. getFrameView inflates the layout and wires
 * every row and the avatar to onClick, which highlights the tapped row and starts its target.
 * setOnActivityCreate creates the LoginUtils instance that all user-info code shares, and checks a
 * stored session on a background thread. An invalid session goes through mHandler and ends in a
 * logout. Login and logout callbacks refresh the header.
 */
package com.veltazo.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActGuessYourFavourite;
import com.veltazo.reader.activity.ActPersonNearby;
import com.veltazo.reader.activity.ActPersonNearbyBefore;
import com.veltazo.reader.activity.ActSetting;
import com.veltazo.reader.activity.ActUserCenter;
import com.veltazo.reader.activity.FeedbackActivity;
import com.veltazo.reader.activity.web.GameWebView;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.fragmentbase.FragmentViewBase;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.LoginUtils;
import com.pelretor.book.R;
import com.qq.e.ads.appwall.APPWall;

/**
 * Acts as the click listener for all menu rows and as the login and logout listener of its own
 * LoginUtils instance.
 */
public class FragmentMenu extends FragmentViewBase implements View.OnClickListener,LoginUtils.OnLoginSuccessListener,LoginUtils.OnLogoutListener{

	private ImageView iv_avatar;
	private TextView tv_nickname;
	private LinearLayout ll_favourite,ll_feedback,ll_game,ll_person_nearby,ll_setting,ll_zan;
	/**
	 * Only assigned in setOnActivityCreate, so onClick, the toasts and the started intents rely on
	 * that having run first.
	 */
	private Activity mActivity;
	
	private LoginUtils loginUtils;
	
	/**
	 * The "what" code that the session-check thread posts to mHandler when the server rejects the
	 * stored session.
	 */
	public static final int MSG_SESSION_WRONG = 11;

	public static FragmentMenu newInstance(){
		return new FragmentMenu();
	}

	@Override
	protected View getFrameView(LayoutInflater inflater) {
		// Each row is looked up here and must be a LinearLayout whose first two children are an
		// icon and a label, since setItemSelected and setItemUnSelected read children 0 and 1.
		View mainView = inflater.inflate(R.layout.fragment_menu, null);
		iv_avatar = (ImageView) mainView.findViewById(R.id.iv_avatar_menu);
		iv_avatar.setOnClickListener(this);
		
		tv_nickname = (TextView) mainView.findViewById(R.id.tv_nickname);
		
		ll_favourite = (LinearLayout) mainView.findViewById(R.id.ll_favourite);
		ll_feedback = (LinearLayout) mainView.findViewById(R.id.ll_feedback);
		ll_game = (LinearLayout) mainView.findViewById(R.id.ll_game);
		ll_person_nearby = (LinearLayout) mainView.findViewById(R.id.ll_person_nearby);
		ll_setting = (LinearLayout) mainView.findViewById(R.id.ll_setting);
		ll_zan = (LinearLayout) mainView.findViewById(R.id.ll_zan);
		
		ll_favourite.setOnClickListener(this);
		ll_feedback.setOnClickListener(this);
		ll_game.setOnClickListener(this);
		ll_person_nearby.setOnClickListener(this);
		ll_setting.setOnClickListener(this);
		ll_zan.setOnClickListener(this);
		
		return mainView;
	}
	
	/**
	 * Fills the header from loginUtils: a null or empty nickname shows the not-logged-in string
	 * instead. The avatar image is left entirely to LoginUtils.initAvatar.
	 */
	private void initUserInfo(){
		if (!TextUtils.isEmpty(loginUtils.getNickname())) {
			tv_nickname.setText(loginUtils.getNickname());
		} else {
			tv_nickname.setText(R.string.not_login);
		}
		
		loginUtils.initAvatar(iv_avatar);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The header is refreshed on every resume, so changes made in other screens show up.
		// Clearing the highlight means a tapped row stays marked only while its target screen is
		// open.
		initUserInfo();
		setAllItemsUnSelected();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar_menu:
			loginOrEneterUserCenter();
			break;
		case R.id.ll_favourite:
			// Most rows log an analytics event, reset every row and mark the tapped one before
			// starting their screen. The setting row logs no event, and the game row does not
			// change the highlight.
			StatService.onEvent(mActivity, "id_nav_recommend", mActivity.getString(R.string.id_nav_recommend));
			setAllItemsUnSelected();
			setItemSelected(ll_favourite, R.drawable.drawer_like_choosen);
			startActivity(new Intent(mActivity, ActGuessYourFavourite.class));
			break;
		case R.id.ll_person_nearby:
			StatService.onEvent(mActivity, "id_nav_nearlist", mActivity.getString(R.string.id_nav_nearlist));
			setAllItemsUnSelected();
			setItemSelected(ll_person_nearby, R.drawable.drawer_near_choosen);
			Intent app = new Intent();
			String cpuInfo = DeviceHelper.getCpuInfo();
			Class<?> appClass = null;
			// The CPU description picks the nearby-people screen. For example, "ARMv7 Processor"
			// contains "ARM" and opens ActPersonNearby. A string without "ARM" or "arm" opens
			// ActPersonNearbyBefore.
			if (cpuInfo.contains("ARM") || cpuInfo.contains("arm")) {
				appClass = ActPersonNearby.class;
			} else {
				appClass = ActPersonNearbyBefore.class;
			}
			app.setClass(mActivity, appClass);
			startActivity(app);
			break;
		case R.id.ll_zan:
			StatService.onEvent(mActivity, "id_nav_praise", mActivity.getString(R.string.id_nav_praise));
			setAllItemsUnSelected();
			setItemSelected(ll_zan, R.drawable.drawer_up_choosen);
			Uri uri;
			try {
				// Opens the app-store page for this package. If no activity can handle the market
				// URI, startActivity throws, and the catch shows a toast instead.
				uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(mActivity.getApplicationContext(), R.string.menu_no_market, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_setting:
			setAllItemsUnSelected();
			setItemSelected(ll_setting, R.drawable.drawer_setting_choosen);
			startActivity(new Intent(mActivity, ActSetting.class));
			break;
		case R.id.ll_feedback:
			StatService.onEvent(mActivity, "id_nav_feedback", mActivity.getString(R.string.id_nav_feedback));
			setAllItemsUnSelected();
			setItemSelected(ll_feedback, R.drawable.drawer_feedback_choosen);
			startActivity(new Intent(mActivity, (FeedbackActivity.class)));
			break;
		case R.id.ll_game:
			// Shows the app wall and then also starts GameWebView, so one tap opens both.
			APPWall wall = new APPWall(mActivity, "YOUR_APP_ID", "YOUR_POSITION_ID");
			wall.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
			wall.doShowAppWall();
			startActivity(new Intent(mActivity, GameWebView.class));
			break;

		default:
			break;
		}
	}
	
	/**
	 * Resets all six rows to their normal icon and colours. Every highlight change in onClick
	 * starts here, so at most one row is marked.
	 */
	public void setAllItemsUnSelected() {
		setItemUnSelected(ll_favourite, R.drawable.drawer_like);
		setItemUnSelected(ll_feedback, R.drawable.drawer_feedback);
		setItemUnSelected(ll_game, R.drawable.drawer_game);
		setItemUnSelected(ll_person_nearby, R.drawable.drawer_near);
		setItemUnSelected(ll_setting, R.drawable.drawer_setting);
		setItemUnSelected(ll_zan, R.drawable.drawer_up);
	}
	
	/**
	 * Marks a row by swapping its icon to resId, setting the label to white and darkening the
	 * background. This casts children 0 and 1 and fails with ClassCastException if the row layout
	 * differs.
	 */
	public void setItemSelected(LinearLayout ll, int resId) {
		ImageView iv = (ImageView) ll.getChildAt(0);
		TextView tv = (TextView) ll.getChildAt(1);
		iv.setImageResource(resId);
		tv.setTextColor(Color.parseColor("#ffffff"));
		ll.setBackgroundColor(Color.parseColor("#211e1e"));
	}

	/**
	 * The counterpart of setItemSelected: it sets the normal icon with grey text on the lighter
	 * menu background.
	 */
	public void setItemUnSelected(LinearLayout ll, int resId) {
		ImageView iv = (ImageView) ll.getChildAt(0);
		TextView tv = (TextView) ll.getChildAt(1);
		iv.setImageResource(resId);
		tv.setTextColor(Color.parseColor("#adadad"));
		ll.setBackgroundColor(Color.parseColor("#322e2e"));
	}

	/**
	 * A logged-in user goes to the user center. Otherwise the login dialog is shown, and a
	 * successful login comes back through onLoginSuccess.
	 */
	private void loginOrEneterUserCenter() {
		if(loginUtils.hasLogin()){
			startActivity(new Intent(mActivity, ActUserCenter.class));
		}else{
			loginUtils.showLoginDialog();
		}
	}

	@Override
	public void onLoginSuccess() {
		initUserInfo();
	}

	@Override
	protected void setOnActivityCreate() {
		mActivity = getActivity();
		
		loginUtils = new LoginUtils(mActivity);
		loginUtils.setOnLoginSuccessListener(this);
		loginUtils.setOnLogoutListener(this);
		
		if(loginUtils.hasLogin()){
				// The network call runs off the UI thread. Any exception is only printed, so a
				// failed check leaves the user logged in.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
						boolean isValid = DataService.checkUserSessionId(loginUtils.getSessionId());
						if(!isValid){//session过期
							// Logout touches views, so it is posted to mHandler rather than done
							// on this thread.
							mHandler.obtainMessage(MSG_SESSION_WRONG).sendToTarget();
						}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_SESSION_WRONG){
					// Logs out with the session-error text as its message id. onLogout below shows
					// a given id as a long toast.
					loginUtils.logout(R.string.user_center_modify_nickname_session_error);
			}
		}
	};

	@Override
	public void onLogout(int resId) {
		// Resets the header to the logged-out state, then shows resId through the application
		// context.
		initUserInfo();
		
		Toast.makeText(mActivity.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
	}
}
