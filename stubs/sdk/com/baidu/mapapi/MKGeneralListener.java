/*
 * Stand-in for the Baidu map SDK's engine listener (com.baidu.mapapi.MKGeneralListener), which the
 * app implements; the BMapManager stand-in calls it.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
