/*
 * Stand-in for the ad SDK's app wall (com.qq.e.ads.appwall.APPWall); no ad service is reached.
 * doShowAppWall shows nothing, and the app is given no listener to tell.
 */
package com.qq.e.ads.appwall;

import android.app.Activity;

public class APPWall {

	public APPWall(Activity activity, String appId, String posId) {
	}

	public void setScreenOrientation(int orientation) {
	}

	public void doShowAppWall() {
	}
}
