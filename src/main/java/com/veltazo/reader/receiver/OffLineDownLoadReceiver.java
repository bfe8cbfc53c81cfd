package com.veltazo.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.veltazo.reader.activity.ActCatalogList96;

/**
 * Registered at runtime against the given context. Only a matching broadcast delivered to an
 * ActCatalogList96 context refreshes its download state.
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
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		mContext.registerReceiver(receiver, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(action)) {
			// Broadcasts received under any other context are ignored.
			if (context instanceof ActCatalogList96) {
				((ActCatalogList96) mContext).notifyChangeDownLoad();
			}
		}
	}

}
