package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch for the settings screen: a tap toggles it and reports through
 * CompoundButton.OnCheckedChangeListener. Drawn as a rounded track (green on, grey off) with a
 * white thumb at the right or left end; faded while disabled.
 */
public class Switch extends CompoundButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = h / 2f;
		paint.setAlpha(255);
		paint.setColor(isChecked() ? Color.rgb(0x4c, 0xaf, 0x50) : Color.rgb(0xbd, 0xbd, 0xbd));
		if (!isEnabled()) {
			paint.setAlpha(100);
		}
		track.set(0, 0, w, h);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(Color.WHITE);
		if (!isEnabled()) {
			paint.setAlpha(160);
		}
		float cx = isChecked() ? w - r : r;
		canvas.drawCircle(cx, r, r - h / 10f, paint);
	}
}
