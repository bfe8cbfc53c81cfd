/*
 * Startup screen. It starts push, the update service, location and statistics, and installs a home
 * shortcut once. It then shows a splash ad in splash_container with this activity as the ad
 * listener. Moving on waits for two things: the ad being over (dismissed or no ad at all) and the
 * window having focus. next() is called on each of those events and on restart, so whichever
 * happens last triggers the move. With no stored books the user goes to the guide or find-books
 * screen, otherwise to ActFragmentContent. The Back and Home keys are consumed while this screen
 * shows.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.CheckNovelUpdateService;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.pelretor.book.R;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

public class ActLoading extends ActivityFrame implements SplashADListener{
	private boolean hasBound;
	private String apiKey;
	private BookDaoHelper mBookDaoHelper;
	private SharedPreferencesUtils spUtils;
	private boolean adshowover = false;
	private SplashAD splashAD;
    private ViewGroup container;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading);
        container = (ViewGroup) this.findViewById(R.id.splash_container);
        spUtils = new SharedPreferencesUtils(PreferenceManager.getDefaultSharedPreferences(this));
        hasBound = spUtils.getBoolean("hasBound");
        apiKey = spUtils.getString("apiKey");
        startPush();
        mBookDaoHelper = BookDaoHelper.getInstance(this);  
        ProApplication mApp = (ProApplication) ProApplication.getGlobalContext();
        mApp.setActivity(this);
        
        EasouUtil.initDensity(this);
        
        new InstallShotCutTask().execute();
        
        // Uses the same "settings_push" preference, default true, that gates startPush.
        boolean isStarPush = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_push", true);
		if(isStarPush) {
			CheckNovelUpdateService.startChkUpdService(ActLoading.this);
		}
		
        mBookDaoHelper.resetAllBadNid();
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1, false);
        // Starts the location client on first use; if it is already running, only a new fix is
        // requested, and any exception from that is just printed.
        if (!ProApplication.mLocationClient.isStarted()) {
        	ProApplication.mLocationClient.start();
		} else {
			try {
				ProApplication.mLocationClient.requestLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        splashAD = new SplashAD(this, container, "YOUR_SPLASH_APP_ID", "YOUR_SPLASH_POS_ID", this);
	}
	
	private void startPush() {
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_push", true)) return;
		// When no binding is recorded, push work always starts. When a binding exists, it starts
		// again only if the stored apiKey differs from the key used here.
		if (!hasBound) {
            PushManager.startWork(getApplicationContext(),
                    0,
                    "YOUR_PUSH_API_KEY");
        } else {
			if (!TextUtils.isEmpty(apiKey) && apiKey.equals("YOUR_PUSH_API_KEY")) {
				// already bound with this key
			} else {
				PushManager.startWork(getApplicationContext(),
						0,
						"YOUR_PUSH_API_KEY");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		// Coming back after the ad has ended retries navigation, since the focus and ad events may
		// already have fired while the screen was hidden.
		if(adshowover){
			next();
		}
		
	}
	private void next(){
		if(hasWindowFocus()&&adshowover){
		    // Zero stored books means the guide path. guide_shown is set before starting, so only
		    // the first such launch shows ActGuide and later ones open ActFindBooksWeb directly.
		    if (mBookDaoHelper.getBooksCount() == 0) {
				// the first launch shows the guide, which goes on to find-books
				Intent intent = new Intent(ActLoading.this, spUtils.getBoolean("guide_shown") ? ActFindBooksWeb.class : ActGuide.class);
				spUtils.putBoolean("guide_shown", true);
				Bundle bundle = new Bundle();
		        bundle.putBoolean("from_bookrack", false);
		        intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(ActLoading.this, ActFragmentContent.class);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Finishes in both branches, so the splash screen is not left on the back stack.
			finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			next();
		}
	}
	@Override
	public void onADDismissed() {
		// Sets adshowover before calling next(), because next() does nothing until both this flag
		// and window focus hold.
		adshowover = true;
		next();
	}
	@Override
	public void onADPresent() {
		
	}
	@Override
	public void onNoAD(int errorCode) {
		adshowover = true;
		next();
	}
	class InstallShotCutTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			//快捷图标
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActLoading.this);
			boolean create = sp.getBoolean("createshotcut", false);
			// The createshotcut flag makes the shortcut check run only once per install. It is
			// saved with commit, which is acceptable here because this runs on the task's
			// background thread.
			if(!create){
				EasouUtil.checkAndInstallShotCut(ActLoading.this);
				sp.edit().putBoolean("createshotcut", true).commit();
			}
			return null;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for Back and Home so these keys are consumed, and other keys get the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
