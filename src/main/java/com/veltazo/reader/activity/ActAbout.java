/*
 * Shows an about screen with the installed version and three buttons: one closes the screen and
 * two open fixed web pages in an external viewer. onCreate inflates the layout, then initView
 * finds the views and fills the version label. initListener must run after initView, because it
 * registers this activity as the click listener on the button fields that initView fills. onClick
 * dispatches on the clicked view's id and hands each page address to startBroswer.
 */
package com.veltazo.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelretor.book.R;

import java.util.HashMap;

public class ActAbout extends ActivityFrame implements View.OnClickListener {

	private Button btn_goback;
	private Button btn_service_agreement;
	private Button btn_complaints_guide;
	private TextView tvVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initView();
		initListener();
		Intent intent = getIntent();
		int pushId = intent.getIntExtra("pushId", -1);
		if (pushId >= 0) {
			String uDIdFileName = intent.getStringExtra("uDIdFileName");
			HashMap<String, String> event_paralist = new HashMap<String, String>();
			event_paralist.put("fileid", pushId + "_" + uDIdFileName);
		}
	}

	
	
	private void initView() {
		tvVersion = (TextView) findViewById(R.id.about_version);
		// The label is the localized prefix string joined directly to getVersion's result, with no
		// separator added here.
		tvVersion.setText(getResources().getString(R.string.about_version_is)
				+ getVersion());
		btn_service_agreement = (Button) findViewById(R.id.btn_service_agreement);
		btn_complaints_guide = (Button) findViewById(R.id.btn_complaints_guide);
		btn_goback = (Button) findViewById(R.id.btn_left_about);
		initMode();
	}

	private void initListener() {
		btn_goback.setOnClickListener(this);
		btn_service_agreement.setOnClickListener(this);
		btn_complaints_guide.setOnClickListener(this);
	}

	private void initMode() {
	}

	@Override
	public String getVersion() {
		// The value "1.0.0" is returned only when the package lookup throws NameNotFoundException.
		// Otherwise the result is the installed versionName; flag 0 asks for no extra package
		// details.
		String version = "1.0.0";
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMode();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键关闭
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity finishes, and the event is still passed on to super, so the
			// superclass's own key handling also runs.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		String url = "";
		switch (v.getId()) {
		case R.id.btn_left_about:
			finish();
			break;
		case R.id.btn_service_agreement:
			url = "http://book.reader.example/ta/app/agreement.html";
			startBroswer(url);
			break;
		case R.id.btn_complaints_guide:
			url = "http://z.reader.example/announce.m?seq=guard&esid=4CuaHGknHo1&wver=c";
			
			startBroswer(url);
			
			
			break;
			

		}
	}

	/**
	 * Wraps the address in an ACTION_VIEW intent. If no installed activity can handle it, the
	 * exception is caught and printed, so the tap has no visible effect.
	 */
	private void startBroswer(String url) {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			i.setData(content_url);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
