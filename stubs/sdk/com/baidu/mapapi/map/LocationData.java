/*
 * Stand-in for the Baidu map SDK's location data (com.baidu.mapapi.map.LocationData), given to
 * MyLocationOverlay.
 */
package com.baidu.mapapi.map;

public class LocationData {

	public double latitude;
	public double longitude;
	/** Radius in metres. */
	public float accuracy;
}
