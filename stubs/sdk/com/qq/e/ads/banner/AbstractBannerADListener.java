/*
 * Stand-in for the ad SDK's banner listener (com.qq.e.ads.banner.AbstractBannerADListener), which
 * the app subclasses; the BannerView stand-in calls onNoAD.
 */
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {

	public abstract void onNoAD(int errorCode);

	public abstract void onADReceiv();
}
