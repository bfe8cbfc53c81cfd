package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Reader status-bar battery: the image set with setImageResource is the frame (battery_*), and
 * the charge level from setBattery is drawn inside it as a bar from the left.
 */
public class BatteryView extends ImageView {

	private float battery = 1f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BatteryView(Context context) {
		super(context);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Charge fraction 0..1; values outside are clamped. */
	public void setBattery(float fraction) {
		battery = Math.max(0f, Math.min(1f, fraction));
		invalidate();
	}

	public float getBattery() {
		return battery;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		// The frame's outline takes a sixth of the height on each side and its tip the right
		// tenth of the width.
		float inset = h / 6f;
		float left = getPaddingLeft() + inset;
		float top = getPaddingTop() + inset;
		float bottom = getPaddingTop() + h - inset;
		float full = w * 0.9f - 2 * inset;
		paint.setColor(battery < 0.2f ? Color.RED : Color.rgb(0x4c, 0xaf, 0x50));
		canvas.drawRect(left, top, left + full * battery, bottom, paint);
	}
}
