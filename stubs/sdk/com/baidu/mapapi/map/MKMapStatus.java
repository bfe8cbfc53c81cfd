/*
 * Stand-in for the Baidu map SDK's map status (com.baidu.mapapi.map.MKMapStatus): the zoom level and
 * centre last set through the MapController stand-in.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKMapStatus {

	public float zoom;
	public GeoPoint center;
}
