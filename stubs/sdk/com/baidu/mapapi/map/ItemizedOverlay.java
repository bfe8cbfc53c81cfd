/*
 * Stand-in for the Baidu map SDK's item overlay (com.baidu.mapapi.map.ItemizedOverlay): it holds
 * the items it is given; nothing is drawn and no tap reaches onTap.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {

	private final ArrayList<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
	}

	public ArrayList<T> getAllItem() {
		return items;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public T getItem(int index) {
		return items.get(index);
	}

	/** The item is held already; its new marker is read from it. */
	public void updateItem(T item) {
	}

	public void removeAll() {
		items.clear();
	}

	protected boolean onTap(int index) {
		return false;
	}
}
