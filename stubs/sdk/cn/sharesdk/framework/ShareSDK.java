/*
 * Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK): it hands out the sign-in
 * platform stand-ins by name (QZone, SinaWeibo); others are not served.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

public class ShareSDK {

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		if (QZone.NAME.equals(name)) {
			return new QZone();
		}
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo();
		}
		return null;
	}
}
