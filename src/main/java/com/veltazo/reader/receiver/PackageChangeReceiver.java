/*
 * Reacts to package-added broadcasts. When the installed package is the one checked here, it
 * launches that app through an explicit action. The launch passes this app's package name and
 * fixed control values, plus a bundle describing the pending update when UpdateUtils holds update
 * info.
 */
package com.veltazo.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.veltazo.reader.bean.AppUpdateInfo;
import com.veltazo.reader.util.UpdateUtils;

public class PackageChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Package-added data has the form package:<name>, so dropping the first 8 characters
			// leaves the bare package name.
			String packageName = intent.getDataString().substring(8);
			if (packageName.equals("com.baidu.appsearch")) {
				// 安装
				AppUpdateInfo appUpdateInfo = UpdateUtils.appInfo;

				Intent baiduintent = new Intent("com.baidu.appsearch.extinvoker.LAUNCH");
				// Asks the system to include packages still in the stopped state, as a freshly
				// installed app is; NEW_TASK is needed to start an activity from a receiver
				// context.
				baiduintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				baiduintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				baiduintent.putExtra("id", context.getPackageName());
				baiduintent.putExtra("backop", "0");
				baiduintent.putExtra("func", "11");

				Bundle clientbundle = new Bundle();
				// With no update info, the launch still happens, just without the download bundle.
				if (null != appUpdateInfo) {
					clientbundle.putString("sname", appUpdateInfo.mSname);
					clientbundle.putString("packagename", appUpdateInfo.mPackageName);
					// mVercode is parsed as an integer here, and mPatchSize as a long below; a
					// non-numeric value throws NumberFormatException out of onReceive before the
					// launch.
					clientbundle.putInt("versioncode", Integer.valueOf(appUpdateInfo.mVercode));
					clientbundle.putString("downurl", appUpdateInfo.mDownurl);
					clientbundle.putString("signmd5", appUpdateInfo.mSignMd5);
					clientbundle.putString("tj", appUpdateInfo.mSignMd5 + appUpdateInfo.mSname);
					clientbundle.putString("versionname", appUpdateInfo.mVername);
					clientbundle.putString("fparam", "lc");
					clientbundle.putString("iconurl", appUpdateInfo.mIconUrl);
					clientbundle.putString("updatetime", appUpdateInfo.mUpdateTime);
					clientbundle.putString("size", appUpdateInfo.mSize);

					// 增量下载数据处理
					if (!TextUtils.isEmpty(appUpdateInfo.mPatchDownUrl)) {
						clientbundle.putString("patch_url", appUpdateInfo.mPatchDownUrl);
					}

					if (!TextUtils.isEmpty(appUpdateInfo.mPatchSize)) {
						clientbundle.putLong("patch_size", Long.valueOf(appUpdateInfo.mPatchSize));
					}
					baiduintent.putExtra("extra_client_downloadinfo", clientbundle);
				}

				context.startActivity(baiduintent);
			}
		}
	}
}
