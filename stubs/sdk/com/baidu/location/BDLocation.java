/*
 * Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation): a position made from
 * the system property reader.location ("lat,lng"), or a failure when it is not set.
 */
package com.baidu.location;

public class BDLocation {

	/** A network fix, one of the success codes the app checks. */
	public static final int TYPE_NETWORK = 161;
	/** No fix: not one of the success codes. */
	public static final int TYPE_FAILED = 62;

	private final double latitude;
	private final double longitude;
	private final int locType;

	BDLocation(double latitude, double longitude, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
	}

	/** Reads "lat,lng"; a missing or unreadable setting gives a failed location at 0,0. */
	static BDLocation fromSetting(String setting) {
		if (setting != null) {
			String[] parts = setting.split(",");
			if (parts.length == 2) {
				try {
					return new BDLocation(Double.parseDouble(parts[0].trim()),
							Double.parseDouble(parts[1].trim()), TYPE_NETWORK);
				} catch (NumberFormatException e) {
					// reported as a failure below
				}
			}
		}
		return new BDLocation(0, 0, TYPE_FAILED);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The setting names no address. */
	public String getAddrStr() {
		return null;
	}

	public int getLocType() {
		return locType;
	}
}
