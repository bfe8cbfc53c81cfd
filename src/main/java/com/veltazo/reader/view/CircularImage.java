/*
 * Wraps each super.onDraw in save, clip and restore, so the ImageView draws only inside a circle.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is clipped to the largest circle that fits the view.
 */
public class CircularImage extends ImageView {

	private final Path clipPath = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		clipPath.reset();
		// Centred in the view with a radius of half the smaller side: a 100x60 view gives radius
		// 30 at (50,30), leaving both sides blank.
		clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Without this restore, the clip would stay on the canvas for anything drawn after this
		// view.
		canvas.restoreToCount(save);
	}
}
