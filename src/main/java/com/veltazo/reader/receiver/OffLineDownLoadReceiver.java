package com.veltazo.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.veltazo.reader.activity.ActCatalogList96;

/**
 * Registered at runtime against the given context, for DownloadService's broadcasts. When that
 * context is an ActCatalogList96, each broadcast refreshes its download state.
 */
public class OffLineDownLoadReceiver extends BroadcastReceiver {

	private Context mContext;
	private OffLineDownLoadReceiver receiver;
	public static final String action = "com.veltazo.reader.offlinedownload";

	public OffLineDownLoadReceiver(Context context) {
		mContext = context;
		receiver = this;
	}

	public void registerAction() {
		register(mContext, receiver);
	}

	/** Registers a receiver of DownloadService's broadcasts with the context (not exported from SDK 33 on). */
	public static void register(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(action)) {
			if (mContext instanceof ActCatalogList96) {
				((ActCatalogList96) mContext).notifyChangeDownLoad();
			}
		}
	}

}
