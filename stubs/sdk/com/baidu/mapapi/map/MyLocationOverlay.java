/*
 * Stand-in for the Baidu map SDK's own-position layer (com.baidu.mapapi.map.MyLocationOverlay): it
 * holds the location data and marker it is given; nothing is drawn and no tap reaches dispatchTap.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay extends Overlay {

	private LocationData data;
	private Drawable marker;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public LocationData getMyLocation() {
		return data;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	protected boolean dispatchTap() {
		return false;
	}
}
