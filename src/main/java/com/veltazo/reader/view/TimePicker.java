/*
 * Holds four wrapped counters, start and stop hour and minute, in one array indexed by the field
 * constants, each paired with a TextView in displays and a modulus in RANGE. Every change, from a
 * button, a setter or the initial zeroing in bind, goes through set, which wraps the value and
 * rewrites the display, so values and displays never disagree. The layout is inflated before the
 * bind calls because bind finds its views by id.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretor.book.R;

/**
 * Picker for the push time window: a start and a stop time, each an hour (0..23) and a minute
 * (0..59) with plus and minus buttons that wrap around (layout timepicker).
 */
public class TimePicker extends LinearLayout {

	private final int[] values = new int[4];
	private final TextView[] displays = new TextView[4];
	private static final int START_HOUR = 0, START_MIN = 1, STOP_HOUR = 2, STOP_MIN = 3;
	private static final int[] RANGE = { 24, 60, 24, 60 };

	public TimePicker(Context context) {
		super(context);
		init(context);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.timepicker, this);
		bind(START_HOUR, R.id.start_hour_display, R.id.start_hour_plus, R.id.start_hour_minus);
		bind(START_MIN, R.id.start_min_display, R.id.start_min_plus, R.id.start_min_minus);
		bind(STOP_HOUR, R.id.stop_hour_display, R.id.stop_hour_plus, R.id.stop_hour_minus);
		bind(STOP_MIN, R.id.stop_min_display, R.id.stop_min_plus, R.id.stop_min_minus);
	}

	/**
	 * field is final so the click listeners can capture it; the closing set(field, 0) shows 00
	 * from the start.
	 */
	private void bind(final int field, int display, int plus, int minus) {
		displays[field] = (TextView) findViewById(display);
		findViewById(plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				set(field, values[field] + 1);
			}
		});
		findViewById(minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				set(field, values[field] - 1);
			}
		});
		set(field, 0);
	}

	private void set(int field, int value) {
		int range = RANGE[field];
		// Wraps into 0..range-1 for negative input too: -1 in a 24 range gives (-1 + 24) % 24 =
		// 23, and 60 in a 60 range gives 0.
		values[field] = ((value % range) + range) % range;
		// Two digits, so 7 shows as 07.
		displays[field].setText(String.format("%02d", values[field]));
	}

	public void setCurrentStartHour(int hour) {
		set(START_HOUR, hour);
	}

	public void setCurrentStartMinute(int minute) {
		set(START_MIN, minute);
	}

	public void setCurrentStopHour(int hour) {
		set(STOP_HOUR, hour);
	}

	public void setCurrentStopMinute(int minute) {
		set(STOP_MIN, minute);
	}

	public int getCurrentStartHour() {
		return values[START_HOUR];
	}

	public int getCurrentStartMinute() {
		return values[START_MIN];
	}

	public int getCurrentStopHour() {
		return values[STOP_HOUR];
	}

	public int getCurrentStopMinute() {
		return values[STOP_MIN];
	}
}
