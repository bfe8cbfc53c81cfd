/*
 * Stand-in for the ad SDK's banner sizes (com.qq.e.ads.banner.ADSize).
 */
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
