/*
 * Stand-in for the Baidu mobile statistics SDK (com.baidu.mobstat.StatService): the app's events
 * are taken and nothing is recorded or sent.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	private StatService() {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
			boolean wifiOnly) {
	}
}
