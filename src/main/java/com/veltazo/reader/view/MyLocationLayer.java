/*
 * Shows the user's own position on a Baidu map and forwards a tap on that marker to an optional
 * listener.
 */
package com.veltazo.reader.view;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;

public class MyLocationLayer extends MyLocationOverlay {

	public interface OnTapMyLocationListener {
		void onTapMyLocation();
	}

	private OnTapMyLocationListener listener;

	/**
	 * 更新位置图层构造函数
	 * 
	 */
	public MyLocationLayer(MapView mapView) {
		super(mapView);
	}

	@Override
	protected boolean dispatchTap() {
		if (listener != null) {
			listener.onTapMyLocation();
		}
		return true;
	}

	public void setOnTapMyLocationListener(OnTapMyLocationListener listener) {
		this.listener = listener;
	}

}
