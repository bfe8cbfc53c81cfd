package com.veltazo.reader.fragmentbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.receiver.OffLineDownLoadReceiver;
import com.veltazo.reader.service.CheckNovelUpdateService;
import com.veltazo.reader.service.DownloadService;

/**
 * The shelf's link to the background services. It binds the update check service and, once that
 * is bound, asks the shelf for an update check; it starts and binds the download service (also
 * handing it to ProApplication for the other screens) and forwards the download broadcasts, so
 * the shelf can turn its download spinner on or off and refresh its "cached" marks when a download
 * stops. A shelf opened from an update notification (extras click_push and gid) is asked to open
 * that book. When the screen goes away the services are let go.
 */
public class FrameBookHelper {

	public interface CancleUpdateToExitCallback {
		void doRestoreSystemState();
	}

	public interface UpdateDataCallBack {
		void doUpdateData();
	}

	public interface DownLoadStateCallback {
		void changeDownLoadBtn(boolean isDownLoading);
	}

	public interface UpdateNotifyCallback {
		void doUpdateNotifyDownload();
	}

	public interface NotificationCallback {
		void notification(int gid);
	}

	private final Activity activity;
	private CheckNovelUpdateService updateService;
	private DownloadService downloadService;
	private CancleUpdateToExitCallback exitCallback;
	private UpdateDataCallBack updateData;
	private DownLoadStateCallback downLoadState;
	private UpdateNotifyCallback updateNotify;
	private boolean released;

	private final ServiceConnection updateConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!(service instanceof CheckNovelUpdateService.MyBinder)) {
				return;
			}
			updateService = ((CheckNovelUpdateService.MyBinder) service).getService();
			if (updateData != null) {
				updateData.doUpdateData();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			updateService = null;
		}
	};

	private final DownloadService.Connection downloadConnection = new DownloadService.Connection() {
		@Override
		protected void connected(DownloadService service) {
			downloadService = service;
			if (downLoadState != null) {
				downLoadState.changeDownLoadBtn(downloadService.isOffLineDowning());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadService service = getDownLoadService();
			if (downLoadState != null) {
				downLoadState.changeDownLoadBtn(service != null && service.isOffLineDowning());
			}
			Object state = intent.getSerializableExtra("state");
			if (updateNotify != null && state != AdpDownloadManager.DownloadState.WAITTING
					&& state != AdpDownloadManager.DownloadState.DOWNLOADING) {
				updateNotify.doUpdateNotifyDownload();
			}
		}
	};

	public FrameBookHelper(Activity activity) {
		this.activity = activity;
		activity.bindService(new Intent(activity, CheckNovelUpdateService.class), updateConnection,
				Context.BIND_AUTO_CREATE);
		downloadConnection.bind(activity);
		OffLineDownLoadReceiver.register(activity, downloadReceiver);
	}

	public CheckNovelUpdateService getUpdateService() {
		return updateService;
	}

	public DownloadService getDownLoadService() {
		return downloadService != null ? downloadService : ProApplication.getDownloadService();
	}

	public void setCancleUpdateExit(CancleUpdateToExitCallback callback) {
		exitCallback = callback;
	}

	public void setUpdateData(UpdateDataCallBack callback) {
		updateData = callback;
	}

	public void setDownLoadBtn(DownLoadStateCallback callback) {
		downLoadState = callback;
	}

	public void setUpdateNotify(UpdateNotifyCallback callback) {
		updateNotify = callback;
	}

	/**
	 * Opens the book of the update notification the screen was started from, once.
	 */
	public void setNotification(NotificationCallback callback) {
		Intent intent = activity.getIntent();
		if (callback != null && intent != null && intent.getBooleanExtra("click_push", false)) {
			int gid = intent.getIntExtra("gid", 0);
			intent.removeExtra("click_push");
			callback.notification(gid);
		}
	}

	/** A screen that is finishing lets the services go at once. */
	public void onPauseAction() {
		if (activity.isFinishing()) {
			release();
		}
	}

	/** The screen is gone: the services are let go and the display is handed back. */
	public void restoreState() {
		release();
		if (exitCallback != null) {
			exitCallback.doRestoreSystemState();
		}
	}

	private void release() {
		if (released) {
			return;
		}
		released = true;
		try {
			activity.unregisterReceiver(downloadReceiver);
			activity.unbindService(updateConnection);
			activity.unbindService(downloadConnection);
		} catch (IllegalArgumentException e) {
			// Already let go by the system.
		}
		updateService = null;
		downloadService = null;
	}
}
