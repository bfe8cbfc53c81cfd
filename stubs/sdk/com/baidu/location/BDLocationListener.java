/*
 * Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener), which the
 * app implements; the LocationClient stand-in calls it.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
