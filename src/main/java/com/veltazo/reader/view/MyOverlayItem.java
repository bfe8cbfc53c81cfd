package com.veltazo.reader.view;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A nearby person's marker on the map, which remembers whether it is the selected one.
 */
public class MyOverlayItem extends OverlayItem {

	private boolean selected;

	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
