/*
 * Stand-in for the ad SDK's splash listener (com.qq.e.ads.splash.SplashADListener), which the app
 * implements; the SplashAD stand-in calls onNoAD.
 */
package com.qq.e.ads.splash;

public interface SplashADListener {

	void onADPresent();

	void onADDismissed();

	void onNoAD(int errorCode);
}
