/*
 * Places one marker per nearby person on a Baidu map, each drawn as a pin bitmap with that
 * person's book count printed on it. A tap swaps the tapped pin to the pressed image, reverts any
 * other selected pin and reports the person to the listener. Item index i always matches index i
 * of personList, and onTap and setAllUnSelected depend on that alignment. Calling addItems again
 * with isFirst false clears the old markers and detaches the overlay before rebuilding it.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.veltazo.reader.bean.PersonNearby;
import com.pelretor.book.R;

import java.util.List;

public class MyItemizedOverlay extends ItemizedOverlay<MyOverlayItem> {

	public interface OnTapListener {
		void onTapItem(PersonNearby person);
	}

	private MapView mv;
	private List<PersonNearby> personList;
	private OnTapListener listener;
	private Context context;

	public MyItemizedOverlay(Context context, Drawable defaultMarker, MapView mv) {
		super(defaultMarker, mv);
		this.mv = mv;
		this.context = context;
	}

	/**
	 * The list is stored before the emptiness check, so a null or empty list replaces personList
	 * but leaves the markers already on the map in place.
	 */
	public void addItems(List<PersonNearby> personList, boolean isFirst) {
		this.personList = personList;
		if (personList == null || personList.size() <= 0) {
			return;
		}
		// On a refresh, old items are removed and the overlay is taken off the map, so the loop
		// below rebuilds every marker from the new list.
		if (!isFirst) {
			if (getAllItem() != null && getAllItem().size() > 0) {
				removeAll();
			}
			if (mv.getOverlays() != null && mv.getOverlays().size() > 0) {
				mv.getOverlays().remove(this);
			}
		}

		for (int i = 0; i < personList.size(); i++) {
			PersonNearby person = personList.get(i);
			// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated,
			// e.g. latitude 39.915 becomes 39915000.
			final GeoPoint gp =
					new GeoPoint((int) (person.latitude * 1E6),
							(int) (person.longitude * 1E6));
			MyOverlayItem item = new MyOverlayItem(gp, "", "");
			item.setMarker(generateDrawable(R.drawable.icon_gcoding,
					person.book_num));
			if (getAllItem() != null) {
				addItem(item);
			}
		}
		// The contains check keeps the overlay from being added twice when the earlier removal was
		// skipped.
		if (mv.getOverlays() != null && !mv.getOverlays().contains(this)) {
			mv.getOverlays().add(this);
		}
		mv.refresh();
	}

	@Override
	protected boolean onTap(int i) {
		if (personList != null && personList.size() > 0 && listener != null) {
			PersonNearby person = personList.get(i);
			listener.onTapItem(person);
			for (int j = 0; j < personList.size(); j++) {
				MyOverlayItem item = (MyOverlayItem) getItem(j);
				if (j == i) {
					item.setMarker(generateDrawable(
							R.drawable.icon_gcoding_press, personList.get(j).book_num));
					item.setSelected(true);
					updateItem(item);
				} else {
					// Only items that are currently selected are redrawn, so unselected pins keep
					// their existing drawable.
					if (item.isSelected()) {
						item.setMarker(generateDrawable(R.drawable.icon_gcoding,
								personList.get(j).book_num));
						item.setSelected(false);
						updateItem(item);
					}				
				}
			}
			mv.refresh();
		}		
		return true;
	}

	public void setAllUnSelected() {
		if (personList != null && getAllItem() != null && getAllItem().size() > 0) {
			// The loop is bounded by both sizes, so a list shorter than the item set never goes
			// out of range.
			for (int i = 0; i < getAllItem().size() && i < personList.size(); i++) {
				MyOverlayItem item = (MyOverlayItem) getAllItem().get(i);
				if (item.isSelected()) {
					item.setMarker(generateDrawable(R.drawable.icon_gcoding, personList.get(i).book_num));
					item.setSelected(false);
					updateItem(item);
				}				
			}
			mv.refresh();
		}
	}

	public void setListener(OnTapListener listener) {
		this.listener = listener;
	}

	/**
	 * Decodes a fresh copy of the resource on each call and paints it onto a new ARGB_8888 bitmap
	 * of the same size. The count is then drawn in white bold text.
	 */
	public BitmapDrawable generateDrawable(int resId, long count) {
		Bitmap oldBm =
				BitmapFactory.decodeResource(context.getResources(),
						resId);

		Bitmap newBm =
				Bitmap.createBitmap(oldBm.getWidth(), oldBm.getHeight(),
						Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBm);
		Paint pgePaint = new Paint();
		pgePaint.setDither(true);
		pgePaint.setFilterBitmap(true);

		Rect src =
				new Rect(0, 0, oldBm.getWidth(), oldBm.getHeight());
		Rect dst =
				new Rect(0, 0, oldBm.getWidth(), oldBm.getHeight());
		canvas.drawBitmap(oldBm, src, dst, pgePaint);

		// draw str
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		textPaint.setColor(Color.WHITE);
		// Text size and x offset both come from the width. For a 60 px wide pin, the size is 20
		// and x is 30 - 10 = 20, and the baseline sits one pixel below the vertical middle.
		textPaint.setTextSize(oldBm.getWidth() / 3);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		canvas.drawText(String.valueOf(count),
				(oldBm.getWidth() / 2) - (oldBm.getWidth() / 6), (oldBm.getHeight() / 2) + 1, textPaint);
		return new BitmapDrawable(context.getResources(), newBm);
	}

}
