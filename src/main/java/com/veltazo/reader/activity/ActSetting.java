/*
 * Shows the reader's settings screen and keeps its switches, brightness bar and push-time dialog
 * in step with values stored through SettingItemsHelper. onCreate builds the views, loads saved
 * values into them through initData, and only then registers listeners, so loading writes nothing
 * back. After that, each switch change, bar drag or time-dialog confirmation writes through the
 * helper, updates dependent labels and enabled states, and often logs a StatService event. The
 * push switch also starts or stops PushManager. Update-check results reach showUpDateDialog
 * through a main-thread Handler, and its dialog can launch DownloadAPKActivity, whose OK result
 * closes this screen with result 67.
 */
package com.veltazo.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.ApkBean;
import com.veltazo.reader.bean.SettingItems;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.SettingItemsHelper;
import com.veltazo.reader.util.UpdateUtils;
import com.veltazo.reader.view.CustomDialog;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.MyDialog;
import com.veltazo.reader.view.Switch;
import com.veltazo.reader.view.TimePicker;
import com.pelretor.book.R;

import java.util.concurrent.Callable;

public class ActSetting extends ActivityFrame implements CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener,View.OnClickListener {
	/**
	 * Id passed to showDialog and matched in onCreateDialog; the activity creates the push-time
	 * dialog once for this id and reuses it on later showDialog calls.
	 */
	private static final int PUSH_TIME_SETTING = 1;
	private Switch speedModeSwitch;
	private Switch soundTurnOverSwitch;
	private Switch pushSwitch;
	private RelativeLayout shareLayout;  //设置界面的分享布局
	private RelativeLayout marketGoRL;   //设置界面的去市场评分
	private RelativeLayout push_time_status_rl;
	private RelativeLayout checkUpdateGuideRL;
	private RelativeLayout userAdviseRL;
	private RelativeLayout aboutRL; 

	private Switch  autoBrightnessSwitch;
	private SeekBar screenLightSeekBar;
	/**
	 * Mirrors the follow-system-brightness switch; it is set in initData and again in that
	 * switch's handler.
	 */
	boolean autoBrightness;
	
	private Switch readNoStatusSH;
	
	/**
	 * Set by showUpDateDialog so that the update-now button can read the url after the dialog
	 * closes.
	 */
	private ApkBean apkbean;
	private TextView updateContentTV;
	private TextView updateVerisonTV;
	private Button updateNowBTN;
	private Button updateLaterBTN;
	/**
	 * Built once in initView from the check_update layout, and its four child views are looked up
	 * there.
	 */
	private MyDialog dialog;  //检查更新的Dialog
	private TextView push_time_status;
	private TextView text_push_time;
	private Switch push_time_checkbox;
	private Switch push_sound_checkbox;
	private TextView text_push_sound;
	
	SettingItems settings;
	SettingItemsHelper settingsHelper;
	Button btnBack;
	
	/**
	 * Message codes for handler: DATAERROR shows a failure toast, and DATAOK carries an ApkBean,
	 * possibly null, in msg.obj.
	 */
	final int DATAERROR = 10;
	final int DATAOK = 11;
	/**
	 * Created with the activity on the main thread; the update check posts to it from its Callable
	 * so that loadingUpdate.onError runs on the UI thread.
	 */
	private Handler h = new Handler();
	public String TAG = "ActSetting";
	/**
	 * Receives update-check outcomes on the main thread; returning false lets Handler's own
	 * handleMessage run afterwards, which does nothing by default.
	 */
	Handler handler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
				case DATAOK:
					// The update check has finished, show the result.
					ApkBean bean = (ApkBean) msg.obj;
					showUpDateDialog(bean);
					break;
				case DATAERROR:
					Toast.makeText(ActSetting.this, getResources().getString(R.string.setting_checkupdate_error), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			return false;
		}
		});
	private TimePicker timePicker;
	private View timedialog;
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.act_setting);
		// initView ends by calling initData, which checks the switches before initListener
		// attaches listeners, so showing saved values triggers no handler, write or event.
		initView();
		initListener();
	}



	/**
	 * 初始化视图
	 */	
	protected void initView() {
		push_time_status_rl = (RelativeLayout) findViewById(R.id.push_time_status_rl);
		checkUpdateGuideRL =(RelativeLayout) findViewById(R.id.check_update_rl);
		shareLayout = (RelativeLayout) findViewById(R.id.act_setings_share_layout);
		marketGoRL = (RelativeLayout) findViewById(R.id.market_go_rl);
		userAdviseRL = (RelativeLayout) findViewById(R.id.advise_rl);
		aboutRL = (RelativeLayout) findViewById(R.id.about_rl);
		text_push_time = (TextView) findViewById(R.id.text_push_time);
		push_time_status = (TextView) findViewById(R.id.push_time_status);
		pushSwitch = (Switch) findViewById(R.id.push_message_checkbox);
		push_time_checkbox = (Switch) findViewById(R.id.push_time_checkbox);
		speedModeSwitch = (Switch) findViewById(R.id.speed_mode_checkbox);
		autoBrightnessSwitch = (Switch) findViewById(R.id.auto_brightness_checkbox);
		soundTurnOverSwitch = (Switch)findViewById(R.id.sound_turnover_checkbox);
		readNoStatusSH = (Switch) findViewById(R.id.read_no_status_checkbox);
		screenLightSeekBar = (SeekBar) findViewById(R.id.screen_light_control_seekbar);
		// Bar positions 0 to 235 map to brightness 20 to 255, because every place that applies a
		// position adds 20; the lowest position gives 20, not 0, and progress 100 gives 120.
		screenLightSeekBar.setMax(235);
		push_sound_checkbox = (Switch) findViewById(R.id.push_sound_checkbox);
		text_push_sound = (TextView) findViewById(R.id.text_push_sound);
		
		dialog = new MyDialog(this, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, R.layout.check_update,R.style.update_dialog);
		updateContentTV = (TextView) dialog.findViewById(R.id.update_content_tv);
		updateVerisonTV = (TextView) dialog.findViewById(R.id.update_version_tv);
		updateNowBTN = (Button) dialog.findViewById(R.id.update_now_bt);
		updateLaterBTN = (Button) dialog.findViewById(R.id.update_later_bt);
		
		// Inflated once and reused as the push-time dialog's content, so the picker keeps its
		// state between openings; onCreateDialog's dismiss listener resets it.
		timedialog = LayoutInflater.from(this).inflate(R.layout.setting_push_time_sub, null);
		timePicker = (TimePicker) timedialog.findViewById(R.id.timepicker);
		
		btnBack = (Button) findViewById(R.id.btn_left_setting);
		
		initData();
	}


	/**
	 * Reads the stored SettingItems once into settings and pushes each value into its control;
	 * later handlers write through settingsHelper but read from this same settings object.
	 */
	private void initData() {
		updateContentTV.setText("");
		settingsHelper = SettingItemsHelper.getSettingHelper(this);
		settings = settingsHelper.getValues();
		
		boolean isStartPush = settings.isPush; // 是否开启推送
		boolean isStartPushTime = settings.isSetPushTime; //是否设置推送时段
		boolean isNotificationSound = settings.isSoundOpen; //是否声音推送
		
		pushSwitch.setChecked(isStartPush);
		// Timed push and push sound can be changed only while push itself is on.
		if(isStartPush){ //开启推送和分时段推送和声音推送都可用
			push_time_checkbox.setEnabled(true);
			push_sound_checkbox.setEnabled(true);
		}else{
			push_time_checkbox.setEnabled(false);
			push_sound_checkbox.setEnabled(false);
		}
		
		push_time_checkbox.setChecked(isStartPushTime);
		// With timed push off, the status row is disabled and shows the off text instead of a time
		// range.
		if(isStartPushTime){
			push_time_status_rl.setEnabled(true);
			initPushTime();
			setPushTime2Show();
			setTextEnableColor(true, text_push_time,push_time_status);
		}else{
			push_time_status_rl.setEnabled(false);
			push_time_status.setText(getResources().getString(R.string.setting_push_time_status_off));
			setTextEnableColor(false, text_push_time, push_time_status);
		}
		
		push_sound_checkbox.setChecked(isNotificationSound);
		if(isNotificationSound){
			text_push_sound.setText(getResources().getString(R.string.setting_push_sound_on));
			setTextEnableColor(true, text_push_sound, null);
		}else{
			text_push_sound.setText(getResources().getString(R.string.setting_push_sond_off));
			setTextEnableColor(false, text_push_sound, null);
		}
		
		speedModeSwitch.setChecked(settings.isSpeed);
		boolean isSoundTurnOver = settings.isVolumeTurnover;
		soundTurnOverSwitch.setChecked(isSoundTurnOver);
		
		boolean isAutoBrightness = settings.isFollowSystemBrightness;
		autoBrightnessSwitch.setChecked(isAutoBrightness);
		if(isAutoBrightness){
			autoBrightness = true;
		}else{
			autoBrightness = false;
		}
		// A stored value of 0 or more is a bar position and is used as it is; a negative one falls
		// back to the inherited mSystemBrightness minus the 20 offset, floored at 0, so a system
		// value of 15 puts the bar at 0 and 120 puts it at 100.
		int screenbright = settings.appBrightness;
		if(screenbright>=0){
			screenLightSeekBar.setProgress(screenbright);
		}else{
			if (mSystemBrightness >=20) {
				screenLightSeekBar.setProgress(mSystemBrightness-20);
			}else{
				screenLightSeekBar.setProgress(0);
			}
		}
		
		readNoStatusSH.setChecked(settings.isFullWindowRead);
	}
	
	/**
	 * Colours one or two labels as enabled or disabled; either argument may be null and is then
	 * skipped, as the push-sound calls do with textAfter.
	 */
	protected void setTextEnableColor(boolean isEnable, TextView text,TextView textAfter){
		if(isEnable){
			if (text != null){
				text.setTextColor(getResources().getColor(R.color.content_text_color));
			}
			if(textAfter != null){
				textAfter.setTextColor(getResources().getColor(R.color.content_text_color));
			}
		
		}else{
			if(text != null){
				text.setTextColor(getResources().getColor(R.color.time_text_color));
			}
			if(textAfter != null){
				textAfter.setTextColor(getResources().getColor(R.color.time_text_color));
			}
			
		}
		
	}
	/**
	 * Loads the stored start and stop times into the picker, so the dialog opens on the saved
	 * range.
	 */
	private void initPushTime() {
		timePicker.setCurrentStartHour(settings.pushTimeStartH);
		timePicker.setCurrentStartMinute(settings.pushTimeStartMin);
		timePicker.setCurrentStopHour(settings.pushTimeStopH);
		timePicker.setCurrentStopMinute(settings.pushTimeStopMin);
	}
	/**
	 * Builds the status text as the prefix string followed by the start and stop times, padding
	 * minutes below 10 with a leading zero but not hours; start 8 and 5 with stop 22 and 30 gives
	 * "8:05-22:30" after the prefix.
	 */
	private void setPushTime2Show() {
		if(settings.pushTimeStartMin>=10){
			if(settings.pushTimeStopMin>=10){
				push_time_status.setText(getResources().getString(R.string.setting_push_time_status_result) +
						settings.pushTimeStartH +":"+settings.pushTimeStartMin+
						"-"+ settings.pushTimeStopH +":"+settings.pushTimeStopMin);
			}else{
				push_time_status.setText(getResources().getString(R.string.setting_push_time_status_result) +
						settings.pushTimeStartH +":"+settings.pushTimeStartMin+
						"-"+ settings.pushTimeStopH +":0"+settings.pushTimeStopMin);
			}
		}else{
			if(settings.pushTimeStopMin>=10){
				push_time_status.setText(getResources().getString(R.string.setting_push_time_status_result) +
						settings.pushTimeStartH +":0"+settings.pushTimeStartMin+
						"-"+ settings.pushTimeStopH +":"+settings.pushTimeStopMin);
			}else{
				push_time_status.setText(getResources().getString(R.string.setting_push_time_status_result) +
						settings.pushTimeStartH +":0"+settings.pushTimeStartMin+
						"-"+ settings.pushTimeStopH +":0"+settings.pushTimeStopMin);
			}
		}
	}



	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		// The two update buttons belong to the dialog built in initView, so initView must run
		// first.
		checkUpdateGuideRL.setOnClickListener(this);
		userAdviseRL.setOnClickListener(this);
		aboutRL.setOnClickListener(this);
		updateNowBTN.setOnClickListener(this);
		updateLaterBTN.setOnClickListener(this);
		push_time_status_rl.setOnClickListener(this);
		pushSwitch.setOnCheckedChangeListener(this);
		push_time_checkbox.setOnCheckedChangeListener(this);
		speedModeSwitch.setOnCheckedChangeListener(this);
		soundTurnOverSwitch.setOnCheckedChangeListener(this);
		autoBrightnessSwitch.setOnCheckedChangeListener(this);
		screenLightSeekBar.setOnSeekBarChangeListener(this);
		btnBack.setOnClickListener(this);
		push_sound_checkbox.setOnCheckedChangeListener(this);
		marketGoRL.setOnClickListener(this);
		readNoStatusSH.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View paramView) {
		Intent intent = new Intent();
		// While the share panel is visible, any click only hides it; the clicked row is not acted
		// on until a later click.
		if(shareLayout.getVisibility() == View.VISIBLE){
			shareLayout.setVisibility(View.GONE);
		}else{
			switch (paramView.getId()) {
				case R.id.about_rl:
					intent.setClass(this, ActAbout.class);
					startActivity(intent);
					break;
				case R.id.btn_left_setting:
					this.finish();
					break;
				
				case R.id.push_time_status_rl:
					// Managed dialog: onCreateDialog builds it the first time this id is shown.
					showDialog(PUSH_TIME_SETTING);
					
					break;
				case R.id.advise_rl:
					intent.setClass(this, FeedbackActivity.class);
					startActivity(intent);
					StatService.onEvent(this, "id_feedback_click", getResources().getString(R.string.statservice_event_id_feedback));
					break;
				case R.id.market_go_rl:
					try {
						// Asks any app that handles market URIs to open this package; if none is
						// installed, startActivity throws and the toast appears instead. The
						// praise event is logged in both cases.
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
						goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(goMarket);
						
					} catch (Exception e) {
						Toast.makeText(this, "未找到本地应用市场！", Toast.LENGTH_SHORT).show();
					}
					StatService.onEvent(this, "id_praise", "");
					break;
				case R.id.check_update_rl:
					ininUpdateNew();
					break;
				case R.id.update_later_bt:
					dialog.cancel();
					break;
				case R.id.update_now_bt:
					dialog.dismiss();
					intent.setClass(this,DownloadAPKActivity.class);
					// The file name is the url text after the last slash, so a url ending in
					// "/dl/reader.apk" gives "reader.apk"; apkbean is set only once a dialog has
					// been shown with a non-empty url.
					intent.putExtra("apk_name", apkbean.url.substring(apkbean.url.lastIndexOf("/") + 1,apkbean.url.length()));
					intent.putExtra("apk_url", apkbean.url);
					// Started for a result so that onActivityResult can close this screen when the
					// download activity reports RESULT_OK.
					startActivityForResult(intent,0);
					break;
				default:
					break;
			}
		}
	}
	private void ininUpdateNew(){
		// The settings row checks for updates through UpdateUtils; the instance is not kept.
		new UpdateUtils(this, true);
	}
	
	/**
	 * Runs DataService.checkUpdate inside a LoadingPage Callable with the app's version name and
	 * code. An IllegalStateException also posts loadingUpdate.onError to the main thread through
	 * h. In either case DATAOK is then sent with the result, which is null after any exception and
	 * so leads to the up-to-date toast.
	 */
	private void onClickCheckUpdate(){
		final LoadingPage loadingUpdate = new LoadingPage(this);
		loadingUpdate.setLoadText(getResources().getString(R.string.setting_loading_update));
		loadingUpdate.setErrorAction(new Runnable() {
			public void run() {
				handler.obtainMessage(DATAERROR).sendToTarget();
			}
		});

		loadingUpdate.loading(new Callable<Void>() {
			public Void call() throws Exception {
				ApkBean result = null;
				try {
					result = DataService.checkUpdate(getVersion(),
							getVersionCode());
				} catch (Exception e) {
					if (e instanceof IllegalStateException) {
						h.post(new Runnable() {
							@Override
							public void run() {
								loadingUpdate.onError();
							}
						});
					}
					e.printStackTrace();
				}
				handler.obtainMessage(DATAOK, result).sendToTarget();
				return null;
			}
		});

	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PUSH_TIME_SETTING:
			
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setContentView(timedialog)
				.setNegativeButton(
						"",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						"",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								int startHour = timePicker.getCurrentStartHour();
								int startMin = timePicker.getCurrentStartMinute();
								
								int stopHour = timePicker.getCurrentStopHour();
								int stopMin = timePicker.getCurrentStopMinute();
								
								// Each time is stored as its own int, and setPushTime2Show
								// rebuilds the label once all four are written.
								settingsHelper.putInt(settingsHelper.pushTimeStartH, startHour);
								settingsHelper.putInt(settingsHelper.pushTimeStartMin, startMin);
								settingsHelper.putInt(settingsHelper.pushTimeStopH, stopHour);
								settingsHelper.putInt(settingsHelper.pushTimeStopMin, stopMin);
								setPushTime2Show();
							}
						});
			dialog = customBuilder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					timePicker.setCurrentStartHour(settings.pushTimeStartH);
					timePicker.setCurrentStartMinute(settings.pushTimeStartMin);
					timePicker.setCurrentStopHour(settings.pushTimeStopH);
					timePicker.setCurrentStopMinute(settings.pushTimeStopMin);
					
				}
			});
			break;

		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Does nothing once the activity is finishing. A null result, empty url or unsuccessful result
	 * counts as no update and shows a toast with the current version and a closing parenthesis.
	 * Otherwise the bean is kept for the update-now button, and every ";" in the content gets a
	 * line break after it, so "a;b" shows on two lines.
	 */
	private void showUpDateDialog(ApkBean result){
		if(dialog!=null && !this.isFinishing()){
			if(result==null || TextUtils.isEmpty(result.url) || !result.success){
				Toast.makeText(this, getResources().getString(R.string.setting_checkupdate_result_isnew)+ getVersion()+")", Toast.LENGTH_SHORT).show();
			}else{
				apkbean = result;
				updateVerisonTV.setText(getResources().getString(R.string.setting_checkupdate_result_is)+apkbean.version_num+getResources().getString(R.string.setting_checkupdate_result_comform));
				String cont = apkbean.update_content.replace(";", ";\n");
				updateContentTV.setText(cont);
				dialog.show();
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the update dialog when leaving the screen, so it is not left open on a paused
		// activity.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so RESULT_OK for any request code sets result 67 and
		// finishes; the only activity started for a result here is DownloadAPKActivity.
		switch (resultCode) {
		case Activity.RESULT_OK:
			setResult(67);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.push_time_checkbox: // 设置是可推送的时间段
			setPushTime(isChecked,true); 
			break;
		case R.id.push_sound_checkbox: //设置推送的声音
			setPushSound(isChecked,true);
			break;
		case R.id.push_message_checkbox:
			if(isChecked){ //开启消息推送 ，分时段和声音都可用
				// openBaiduPush does nothing if PushManager already reports push as enabled.
				openBaiduPush();
				settingsHelper.putBoolean(settingsHelper.openPush, true);
				
				push_time_checkbox.setEnabled(true);
				// Turning push on also switches on timed push and push sound. The explicit calls
				// below cover a box that was already checked, whose handler does not run.
				boolean timeWasChecked = push_time_checkbox.isChecked();
				push_time_checkbox.setChecked(true);
				
				push_sound_checkbox.setEnabled(true);
				boolean soundWasChecked = push_sound_checkbox.isChecked();
				push_sound_checkbox.setChecked(true);
				
				if(timeWasChecked) setPushTime(isChecked,true);
				if(soundWasChecked) setPushSound(isChecked,true);
				
				StatService.onEvent(this, "id_push_setting_on", "推送开关设置_on");
				
			}else{//关闭消息推送 ，分时段和声音都不可用
				closeBaiduPush();
				
				push_time_checkbox.setEnabled(false);
				// Unchecking fires the handlers of boxes that were checked; the calls below, with
				// false as the second argument, then reset label, stored flag and colour whatever
				// the boxes held before.
				push_time_checkbox.setChecked(false);
				push_sound_checkbox.setEnabled(false);
				push_sound_checkbox.setChecked(false);
				
				setPushTime(isChecked,false);
				setPushSound(isChecked,false);
				settingsHelper.putBoolean(settingsHelper.openPush, false);
				
				StatService.onEvent(this, "id_push_setting_off", "推送开关设置_off");
				
			}
		   break;
		case R.id.speed_mode_checkbox:
			if (isChecked) {
				settingsHelper.putBoolean(settingsHelper.speedMode, true);
				// Kept in step with the stored preference as a static flag on ProApplication.
				ProApplication.isSpeedMode = true;
				StatService.onEvent(this, "id_acc_setting_on", "设置加速_on");
			} else {
				settingsHelper.putBoolean(settingsHelper.speedMode, false);
				ProApplication.isSpeedMode = false;
				StatService.onEvent(this, "id_acc_setting_off", "设置加速_off");
			}
			break;
		case R.id.sound_turnover_checkbox:
			if(isChecked){
				settingsHelper.putBoolean(settingsHelper.volumeTurnover, true);
				StatService.onEvent(this, "id_vol_setting_on", "设置音量键翻页开关_on");
			}else{
				settingsHelper.putBoolean(settingsHelper.volumeTurnover, false);
				StatService.onEvent(this, "id_vol_setting_off", "设置音量键翻页开关_off");
			}
			break;
			
		case R.id.read_no_status_checkbox: // 设置无状态栏阅读
			if(isChecked){
				settingsHelper.putBoolean(settingsHelper.fullWindowRead, true);
				ProApplication.isFullWindowRead = true;
			}else{
				settingsHelper.putBoolean(settingsHelper.fullWindowRead, false);
				ProApplication.isFullWindowRead = false;
			}
			break;
			
		case R.id.auto_brightness_checkbox:
			if(isChecked){
				autoBrightness = true;
				settingsHelper.putBoolean(settingsHelper.followSystemBrightness, true);
				// restoreBrightness, setReaderDisplayBrightness, setScreenBrightness and
				// mSystemBrightness are inherited, not declared in this class.
				restoreBrightness();
				StatService.onEvent(this, "id_read_bright_on", "跟随系统亮度设置_on");
			}else{
				autoBrightness = false;
				setReaderDisplayBrightness();
				settingsHelper.putBoolean(settingsHelper.followSystemBrightness, false);
				// Reapplies the app brightness the same way initData sets the bar: a stored
				// position p gives brightness p + 20, no stored value gives the system value, and
				// a system value under 20 gives bar 0 and brightness 20. A stored 50, for example,
				// sets the bar to 50 and the brightness to 70.
				int screenbright = settings.appBrightness;
				if(screenbright>=0){
					screenLightSeekBar.setProgress(screenbright);
					setScreenBrightness(this, screenbright+20);
				}else{
					if (mSystemBrightness >=20) {
						screenLightSeekBar.setProgress(mSystemBrightness-20);
						setScreenBrightness(this, mSystemBrightness);
					}else{
						screenLightSeekBar.setProgress(0);
						setScreenBrightness(this, 20);
					}
				}
				StatService.onEvent(this, "id_read_bright_off", "跟随系统亮度设置_off");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Calls stopWork only while PushManager reports push as enabled, so a second call does
	 * nothing.
	 */
	public void closeBaiduPush() {

		if (PushManager.isPushEnabled(getApplicationContext())) {

			PushManager.stopWork(getApplicationContext());

		}

	}
	/**
	 * Starts push work with an API key only when PushManager reports push as not enabled.
	 */
	public void openBaiduPush() {

		if (!PushManager.isPushEnabled(getApplicationContext())) {

			PushManager.startWork(getApplicationContext(),

					0, "YOUR_PUSH_API_KEY");

		}

	}
	
	/**
	 * With isStartPush true, the stored sound flag and the label follow isChecked; with false, the
	 * flag is stored as false and the label shows off, whatever isChecked is.
	 */
	private void setPushSound(boolean isChecked,boolean isStartPush){
		if(isStartPush){
			if(isChecked){
				settingsHelper.putBoolean(settingsHelper.openPushSound, true);
				text_push_sound.setText(getResources().getString(R.string.setting_push_sound_on));
				setTextEnableColor(true, text_push_sound, null);
			}else{
				settingsHelper.putBoolean(settingsHelper.openPushSound, false);
				text_push_sound.setText(getResources().getString(R.string.setting_push_sond_off));
				setTextEnableColor(false, text_push_sound, null);
			}
		}else{
			settingsHelper.putBoolean(settingsHelper.openPushSound, isStartPush);
			text_push_sound.setText(getResources().getString(R.string.setting_push_sond_off));
			setTextEnableColor(false, text_push_sound, null);
		}
	}
	
	/**
	 * Follows the same split as setPushSound for timed push. With push on, checking enables the
	 * status row, loads the saved range into the picker and shows it; unchecking, or push off,
	 * stores false, disables the row and shows the off text. Each path logs a StatService event.
	 */
	private void setPushTime(boolean isChecked,boolean isStartPush){
		if(isStartPush){ //开启消息推送
			if(isChecked){ //设置分时段推送
				settingsHelper.putBoolean(settingsHelper.setPushTime, true);
				push_time_status_rl.setEnabled(true);
				initPushTime();
				setPushTime2Show();
				setTextEnableColor(true, text_push_time,push_time_status);
				StatService.onEvent(this, "id_push_time_on", "分时段推送开关_on");
				
			}else{ //设置全天推送
				settingsHelper.putBoolean(settingsHelper.setPushTime, false);
				push_time_status_rl.setEnabled(false);
				push_time_status.setText(getResources().getString(R.string.setting_push_time_status_off));
				setTextEnableColor(false, text_push_time, push_time_status);
				StatService.onEvent(this, "id_push_time_off", "分时段推送开关_off");
			}
			
		}else{ //禁止消息推送
			settingsHelper.putBoolean(settingsHelper.setPushTime, isStartPush);
			push_time_status_rl.setEnabled(false);
			push_time_status.setText(getResources().getString(R.string.setting_push_time_status_off));
			setTextEnableColor(false, text_push_time, push_time_status);
			StatService.onEvent(this, "id_push_time_off", "分时段推送开关_off");
		}
	}

	
	
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		
		// Only drags by the user apply brightness; setProgress calls from code, as in initData,
		// arrive with fromUser false and change nothing.
		if(fromUser)
		{
			autoBrightnessSwitch.setChecked(false);
			seekBar.setProgress(progress); // the switch's handler moved the bar back to the stored value
			// Adds the 20 offset, so progress 0 gives brightness 20 and 235 gives 255.
			int p = seekBar.getProgress()+20;
	        setScreenBrightness(ActSetting.this, p);

		}
	
    }

	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	
    }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saved once per drag, when the finger lifts; the stored value is the bar position without
		// the 20 offset, which initData reads back directly as progress.
		settingsHelper.putInt(settingsHelper.appBrightness, seekBar.getProgress());
	}
	
}
