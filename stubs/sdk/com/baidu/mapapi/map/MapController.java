/*
 * Stand-in for the Baidu map SDK's controller (com.baidu.mapapi.map.MapController): it keeps the
 * zoom and centre in its MapView's status.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enable) {
	}

	public void setZoom(float level) {
		mapView.getMapStatus().zoom = level;
	}

	public void setCenter(GeoPoint point) {
		mapView.getMapStatus().center = point;
	}
}
