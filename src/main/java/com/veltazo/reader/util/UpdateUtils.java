/*
 * Runs an app update check as soon as it is constructed, if the network is up. Two background
 * tasks query separate sources: one sends this package's identity and hashes, the other its
 * version name and code. Each task keeps a usable result in appInfo or apkbean, and the first to
 * finish posts one UPDATE_MIXTURE message five seconds later, so the handler can weigh both
 * results. The handler then hands the update off through sendBroadCast, offers to download the
 * assistant, shows an update dialog or notification, or (from settings) reports that the version
 * is current. The context must be an Activity, because dialogs, finishing and
 * startActivityForResult cast it.
 */
package com.veltazo.reader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.DownloadAPKActivity;
import com.veltazo.reader.bean.ApkBean;
import com.veltazo.reader.bean.AppUpdateInfo;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.service.DownAppService;
import com.veltazo.reader.tasks.BaseAsyncTask;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.MyDialog;
import com.pelretor.book.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {

	private MyDialog baiduDialog;
	private Context context;
	private NotificationManager manager;
	private ApkBean apkbean;
	private LoadingPage loadingUpdate;
	private Button update_normal;
	private Button update_saving;
	/**
	 * Milliseconds between the first task finishing and the UPDATE_MIXTURE message. A slower task
	 * that finishes after this has its result ignored.
	 */
	private final static int UPDATE_DELAY_TIME = 5000;

	/**
	 * Copied from a successful apkbean. A value of 1 makes cancelling the update dialog finish the
	 * activity and exit the app.
	 */
	private int forceUpdate = 0;
	/**
	 * Set just before the dialog is built. When true, updateDialog posts a notification and
	 * returns null.
	 */
	private boolean activityFinished = false;
	private boolean update_from_setting = false;
	/**
	 * Static, so it is shared by all instances. It is only overwritten by a usable result, so a
	 * value from an earlier check stays.
	 */
	public static AppUpdateInfo appInfo;

	/*** 两个升级的并发控制 */
	private boolean BaiduUpdateReturn = false;
	/**
	 * Each task sets its own flag and then checks the other's. The first to finish sees false and
	 * schedules the message; the second sees true and schedules nothing.
	 */
	private boolean EasouUpdateReturn = false;

	private android.os.Handler mHandler = new android.os.Handler() {
		public void handleMessage(Message msg2) {
			switch (msg2.what) {
			// Sent by the loading page's error action set in checkUpateNew.
			case 10:
				Toast.makeText(context, context.getResources().getString(R.string.setting_checkupdate_error),
						Toast.LENGTH_SHORT).show();
				break;
			case Constants.UPDATE_MIXTURE:
				if (update_from_setting) {
					if (loadingUpdate != null && loadingUpdate.isShown())
						loadingUpdate.onSuccessGone();
				}
				// Only automatic checks stamp version_time here. initLoadPage tests this time with
				// isLaterDay before checking again.
				if (!update_from_setting) {
					EasouUtil.setLongPreferences(context, "version_time", new Date().getTime());
				}
				
				// Branches are tried in order. An appInfo with a patch wins whatever apkbean
				// holds. A plain appInfo is used only when apkbean failed. Otherwise a successful
				// apkbean opens the dialog, e.g. a plain appInfo plus a successful apkbean reaches
				// the fourth branch.
				if (appInfo != null && appInfo.isSavingUpdate && apkbean != null && !TextUtils.isEmpty(apkbean.url)
						&& apkbean.success) {
					showSavingUpDateDialog(appInfo, true, true);
				} else if (appInfo != null && appInfo.isSavingUpdate && (apkbean == null || !apkbean.success)) {
					showSavingUpDateDialog(appInfo, true, false);
				} else if (appInfo != null && !appInfo.isSavingUpdate && !TextUtils.isEmpty(appInfo.mDownurl)
						&& (apkbean == null || !apkbean.success)) {
					showSavingUpDateDialog(appInfo, false, false);
				} else if (appInfo != null && !appInfo.isSavingUpdate && apkbean != null
						&& !TextUtils.isEmpty(apkbean.url) && apkbean.success) {
					openDialogOrDownLoadBackground(apkbean.force_update);
				} else if ((appInfo == null || !appInfo.isSavingUpdate) && apkbean != null
						&& !TextUtils.isEmpty(apkbean.url) && apkbean.success) {
					openDialogOrDownLoadBackground(apkbean.force_update);
				} else if (appInfo == null && apkbean == null && update_from_setting) {
					// The result string is followed by the version name and a closing parenthesis.
					Toast.makeText(context,
							context.getResources().getString(R.string.setting_checkupdate_result_isnew)
									+ AppHelper.getVersonName() + ")", Toast.LENGTH_SHORT).show();
				}

				break;
			}
		};

		
		
		private boolean isBaiduUpdateNormal(AppUpdateInfo info2) {
			boolean isHebing = false;
			if (info2 != null && info2.statuscode != null)
				if (Integer.valueOf(info2.statuscode) == 0
						&& !TextUtils.isEmpty(info2.mDownurl)) {
					isHebing = true;
				}

			return isHebing;
		}
	};

	public UpdateUtils(Context context) {
		this.context = context;
		initLoadPage();
	}

	public UpdateUtils(Context context, boolean from_setting) {
		this.update_from_setting = from_setting;
		this.context = context;
		initLoadPage();
	}

	/**
	 * Called from both constructors, so creating an instance starts the check. With NETWORK_TYPE
	 * at -1, only the net_error toast appears.
	 */
	private void initLoadPage() {
		NetworkUtils.initAPNType(context);
		if (NetworkUtils.NETWORK_TYPE == -1) {
			Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			return;
		}else{
			if (update_from_setting) {
				checkUpateNew();
			} else {
				// Defaults to 0 when no check has been stamped yet.
				long time = EasouUtil.getLongPreferences(context, "version_time", 0);
				AppLog.e("lq", "EasouUtil.isLaterDay(time):" + EasouUtil.isLaterDay(time));
				if (EasouUtil.isLaterDay(time)) {
					checkUpateNew2();
				}
			}
		}
		
		

	}

	private void checkUpateNew() {
		// Only checks from settings get a loading page. Its error action posts message 10.
		loadingUpdate = new LoadingPage(context);
		loadingUpdate.setLoadText(context.getResources().getString(R.string.setting_loading_update));
		loadingUpdate.setErrorAction(new Runnable() {

			@Override
			public void run() {
				mHandler.obtainMessage(10).sendToTarget();
			}
		});
		checkUpateNew2();
		
	}

	/**
	 * A null context counts as finished. Any other context is cast to Activity, so a non-Activity
	 * context throws ClassCastException.
	 */
	private boolean isActivityFinish(Context context) {
		if (context == null)
			return true;

		return ((Activity) context).isFinishing();
	}

	/**
	 * The arguments are not read. The outcome depends only on whether
	 * AppHelper.isBaiduAppInstalled reports the assistant.
	 */
	protected void showSavingUpDateDialog(AppUpdateInfo appInfo, boolean isSavingUpDate, boolean easouUdpate) {
		if (AppHelper.isBaiduAppInstalled(context)) sendBroadCast(); else openDialogDownLoadBaiduApp();
	}

	private void showDialog(Dialog d) {
		// Skips a null dialog (as updateDialog can return), a dialog already on screen, and a
		// finishing activity.
		if (d != null && !d.isShowing() && !isActivityFinish(context)) {
			d.show();
		}
	}

	// 弹出下载百度手机助手的对话框

	protected void openDialogDownLoadBaiduApp() {
		AlertDialog baidusearchDialog = new AlertDialog.Builder(context)//
				.setTitle(android.R.string.dialog_alert_title).setMessage("当前更新需要下载最新版本的百度手机助手")
				.setPositiveButton(context.getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								StatService.onEvent(context, "id_download_zhushou", "下载百度手机助手次数");
								// Starts the background download of the assistant through
								// DownAppService.
								openDialogOrDownLoadBackground();
							}
						})
				.setNegativeButton(context.getResources().getString(android.R.string.no),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								StatService.onEvent(context, "id_download_zhushou_canel", "下载百度手机助手提示框取消点击");
								// 点取消则会弹出结果对话框
								showDialog(baiduDialog);

							}
						}).create();
		if (!isActivityFinish(context)) {
			baidusearchDialog.show();
		}
	}

	/**
	 * Both tasks start together with no order between them; the return flags settle which one
	 * schedules the message.
	 */
	private void checkUpateNew2() {
		new BaiduUpdateTask().execute2();

		new CurodeSearchDownloader().execute2();
	
		
		
	}

	/**
	 * Hashes the whole installed package file, so it runs inside doInBackground. It returns a
	 * one-element array describing this package.
	 */
	private JSONArray prepareCheckUpdataInfo() throws PackageManager.NameNotFoundException, IOException,
			NoSuchAlgorithmException, JSONException {
		PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SIGNATURES);
		String path = packageinfo.applicationInfo.sourceDir;
		String md5 = MD5.getFileMD5String(new File(path));
		String signmd5 = MD5.creatSignInt(MD5.getMd5(packageinfo));

		JSONArray infos = new JSONArray();
		JSONObject jObj = new JSONObject();
		jObj.put("package", packageinfo.packageName);
		jObj.put("versioncode", packageinfo.versionCode);
		jObj.put("signmd5", signmd5);
		jObj.put("md5", md5.toLowerCase());
		infos.put(jObj);
		return infos;
	}

	private void checkUpdateEasou() {
		if (NetworkUtils.NETWORK_TYPE != -1) {
			new CurodeSearchDownloader().execute2();
		}
	}

	class BaiduUpdateTask extends BaseAsyncTask<Void, Void, AppUpdateInfo> {
		@Override
		protected AppUpdateInfo doInBackground(Void... params) {
			AppUpdateInfo apkinfo2 = null;
			try {
				// Any exception leaves null, which onPostExecute treats as no update.
				apkinfo2 = DataService.checkUpateNew(prepareCheckUpdataInfo().toString());
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return apkinfo2;
		}

		@Override
		protected void onPostExecute(AppUpdateInfo apkinfo2) {
			// A result is kept only with a download url. It becomes a patch update only when both
			// patch url and patch size are non-empty, e.g. a patch url with an empty size stays a
			// full update.
			if (apkinfo2 != null && !TextUtils.isEmpty(apkinfo2.mDownurl)) {
				if (!TextUtils.isEmpty(apkinfo2.mPatchDownUrl) && !TextUtils.isEmpty(apkinfo2.mPatchSize)) {
					apkinfo2.isSavingUpdate = true;
				}
				appInfo = apkinfo2;

			}
			BaiduUpdateReturn = true;
			if (!EasouUpdateReturn) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mHandler.obtainMessage(Constants.UPDATE_MIXTURE).sendToTarget();
						AppLog.e("lq", "baiduupdate");
					}

				},UPDATE_DELAY_TIME);
			}
			super.onPostExecute(apkinfo2);
		}

	};

	class CurodeSearchDownloader extends BaseAsyncTask<Void, Void, ApkBean> {

		@Override
		protected ApkBean doInBackground(Void... params) {
			try {
				// On an exception the method falls through and returns whatever apkbean already
				// holds.
				return DataService.checkUpdate(AppHelper.getVersonName(), AppHelper.getVersionCode());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return apkbean;
		}

		@Override
		protected void onPostExecute(ApkBean result) {
			// An unsuccessful or empty-url result leaves apkbean and forceUpdate as they were.
			if (result != null && !"".equals(result.url) && result.success) { // 如果有更新则为true;无更新则为false
				apkbean = result;
				forceUpdate = result.force_update;
			}
			EasouUpdateReturn = true;
			if (!BaiduUpdateReturn) {
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mHandler.obtainMessage(Constants.UPDATE_MIXTURE).sendToTarget();
						AppLog.e("lq", "easouupdate");
					}
				}, UPDATE_DELAY_TIME);
			}
			super.onPostExecute(result);
		}
	}

	private void openDialogOrDownLoadBackground(int force) {
		AppLog.e("lq", "force:" + force);
		activityFinished = isActivityFinish(context); // a screen already left shows no dialog: the notification offers it
		showDialog(updateDialog());
	}

	public Dialog updateDialog() {
		AlertDialog dialog = null;
		if (!activityFinished) {
			// Without content, url and success the builder is skipped and null is returned, which
			// showDialog ignores. The message puts each item on its own line: "a;b" becomes
			// "a;\nb".
			if (apkbean != null && apkbean.update_content != null && apkbean.url != null && apkbean.success) {
				EasouUtil.setLongPreferences(context, "version_time", new Date().getTime());
				dialog = new AlertDialog.Builder(context)
						//
						.setTitle(
								context.getResources().getString(R.string.mian_update_version_dialog_title)
										+ apkbean.version_num)
						.setIcon(R.drawable.icon)
						.setMessage(apkbean.update_content.replace(";", ";\n"))
						.setPositiveButton(
								context.getResources().getString(R.string.mian_update_version_dialog_positive),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// 百度统计推广位更新数据统计
										StatService.onEvent(context, "id_update", "全量更新");

										dialog.dismiss();
										Intent intent = new Intent(context, DownloadAPKActivity.class);
										// Uses the text after the last slash as the file name,
										// e.g. a url ending "/files/app.apk" gives "app.apk". With
										// no slash, lastIndexOf is -1 and the whole url is kept.
										intent.putExtra("apk_name", apkbean.url.substring(apkbean.url.lastIndexOf("/") + 1, apkbean.url.length()));// 存放在sdcard上的名字
										intent.putExtra("apk_url", apkbean.url);
										((Activity) context).startActivityForResult(intent, 0);
									}
								})
						.setNegativeButton(
								context.getResources().getString(R.string.mian_update_version_dialog_negative),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// cancel() fires the OnCancelListener below, so declining
										// a forced update exits the app.
										dialog.cancel();
										showDialog(baiduDialog);
									}
								}).create();
				// Touching outside does not cancel, but the back key still does, and it exits when
				// forceUpdate is 1.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (forceUpdate == 1) {
							cancle2ExitApp();
						}
					}
				});

			}
		} else {// 在通知栏显示新版本
			showUpdateNotification();
		}

		return dialog;
	}

	private void cancle2ExitApp() {
		((Activity) context).finish();
		ATManager.exitClient(context);
	}

	@SuppressWarnings("deprecation")
	private void showUpdateNotification() {

		// Reached only after apkbean has passed the checks in the handler. Id 1 makes a later
		// notification replace this one. Auto-cancel clears it when tapped.
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = new android.app.Notification();
		notification.tickerText = context.getResources().getString(R.string.main_notification_ticker)
				+ apkbean.version_num;
		notification.icon = R.drawable.icon;
		notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;

		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notify_update_content);
		notification.contentView.setTextViewText(R.id.textView1, apkbean.update_content);
		Intent i = new Intent(context, DownloadAPKActivity.class);
		i.putExtra("apk_name", apkbean.url.substring(apkbean.url.lastIndexOf("/") + 1, apkbean.url.length()));// 存放在sdcard上的名字
		i.putExtra("apk_url", apkbean.url);
		// Tapping opens DownloadAPKActivity with the same apk_name and apk_url extras as the
		// dialog's positive button.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;

		manager.notify(1, notification);
	}

	protected void startUpDateActivity() {
	}

	// 跳转到百度推广位下载界面
	@SuppressWarnings("unused")
	private void sendBroadCast() {
		// Starts an activity with this action rather than sending a broadcast. The download bundle
		// is attached only when appInfo exists.
		Intent intent = new Intent("com.baidu.appsearch.extinvoker.LAUNCH"); // 百度的外部接口
		intent.addFlags(32);
		intent.putExtra("backop", "0");
		intent.putExtra("func", "11");
		Bundle bundle = new Bundle();
		if (appInfo != null) {
			intent.putExtra("id", appInfo.mPackageName);
			bundle.putString("sname", appInfo.mSname);
			bundle.putString("packagename", appInfo.mPackageName);
			// mVercode, and below mPatchSize, must be numeric strings, or valueOf throws
			// NumberFormatException.
			bundle.putInt("versioncode", Integer.valueOf(appInfo.mVercode));
			bundle.putString("downurl", appInfo.mDownurl);
			bundle.putString("signmd5", appInfo.mSignMd5);
			bundle.putString("tj", appInfo.mSignMd5 + appInfo.mSname);
			bundle.putString("versionname", appInfo.mVername);
			bundle.putString("fparam", "lc");
			bundle.putString("iconurl", appInfo.mIconUrl);
			bundle.putString("updatetime", appInfo.mUpdateTime);
			bundle.putString("size", appInfo.mSize);
			bundle.putString("changelog", appInfo.mChangelog);
			// Patch keys are added only when present, so a full update carries neither.
			if (!TextUtils.isEmpty(appInfo.mPatchDownUrl)) {
				bundle.putString("patch_url", appInfo.mPatchDownUrl);
			}
			if (!TextUtils.isEmpty(appInfo.mPatchSize)) {
				bundle.putLong("patch_size", Long.valueOf(appInfo.mPatchSize));
			}

			intent.putExtra("extra_client_downloadinfo", bundle);
		}
		context.startActivity(intent);
	}

	private void openDialogOrDownLoadBackground() {

		// Needs the network type set by an earlier initAPNType. apk_name is the last path segment
		// of the same fixed url, and the content and version extras are left empty.
		if (NetworkUtils.NETWORK_TYPE != -1) {

			Toast.makeText(context, context.getResources().getString(R.string.baidu_zhushou_downloading),
					Toast.LENGTH_LONG).show();

			Intent intent = new Intent(context, DownAppService.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(
					"apk_name",
					"http://dl.ops.baidu.com/appsearch_AndroidPhone_1005895d.apk".substring(
							"http://dl.ops.baidu.com/appsearch_AndroidPhone_1005895d.apk".lastIndexOf("/") + 1,
							"http://dl.ops.baidu.com/appsearch_AndroidPhone_1005895d.apk".length()));// 存放在sdcard上的名字
			intent.putExtra("apk_url", "http://dl.ops.baidu.com/appsearch_AndroidPhone_1005895d.apk");
			intent.putExtra("frombaidu", true);
			intent.putExtra("update_content", "");
			intent.putExtra("version_num", "");
			context.startService(intent);
		}
	}
}
