/*
 * LinearLayout base for custom views that keeps its context as an Activity and takes the layout
 * inflater from it, so subclasses can inflate layouts into themselves. Either constructor throws
 * ClassCastException if the context is not an Activity.
 */
package com.veltazo.reader.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class CustomBaseView extends LinearLayout {
	
	public LayoutInflater mInflater;
	public Activity mContext;

	public CustomBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (Activity) context;
		mInflater = mContext.getLayoutInflater();
	}

	public CustomBaseView(Context context) {
		super(context);
		mContext = (Activity) context;
		mInflater = mContext.getLayoutInflater();
	}
}
