/*
 * Keeps a scrolling strip of tabs in step with a ViewPager. Binding a pager makes this view its
 * page-change listener and builds one TabView per adapter page inside tabLayout, so a tab's child
 * index equals its page index. A tab tap (through setCurrentItem) and a swipe (through
 * onPageSelected) both end in selectTab, which recolours every tab and scrolls the chosen one
 * toward the middle. setViewPager must come before setCurrentItem or notifyDataSetChanged.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one per page of the bound ViewPager, titled by PagerAdapter.getPageTitle. Tapping
 * a tab shows its page; the selected tab is coloured and underlined. setRemindShow puts a red
 * dot on a tab (new content there). Page changes are passed on to the listener given in
 * setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private static final int SELECTED_COLOR = Color.rgb(0xe8, 0x55, 0x4e);
	private static final int NORMAL_COLOR = Color.rgb(0x66, 0x66, 0x66);

	private final LinearLayout tabLayout;
	/**
	 * Reminder flags by tab index, kept apart from the views so they survive removeAllViews; an
	 * index never set reads as false.
	 */
	private final SparseBooleanArray reminds = new SparseBooleanArray();
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Tabs share the width equally when they fit, and scroll when they do not.
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager returns early, so the tabs are not rebuilt and the listener is
		// not reset.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// Clears the old pager's listener so it no longer drives these tabs.
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		// Selected directly as well, since the pager reports no page selection when the item is
		// already current.
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the tabs from the adapter; reminders stay with their tab index. */
	@Override
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			TabView tab = new TabView(getContext(), i);
			// A null title becomes empty text, which TabView.onDraw measures when placing the dot.
			tab.setText(title == null ? "" : title);
			tab.remind = reminds.get(i);
			// Width 0 with weight 1 gives every tab an equal share of the row.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// The new tabs start unselected, so the pager's current page is marked again.
		selectTab(viewPager.getCurrentItem());
		requestLayout();
	}

	/** Shows or hides the red dot on tab index. */
	public void setRemindShow(int index, boolean show) {
		// Stored even when no such tab exists yet; notifyDataSetChanged applies it when the tab is
		// built.
		reminds.put(index, show);
		if (index >= 0 && index < tabLayout.getChildCount()) {
			TabView tab = (TabView) tabLayout.getChildAt(index);
			tab.remind = show;
			tab.invalidate();
		}
	}

	private void selectTab(int item) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TabView tab = (TabView) tabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			tab.setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
			if (selected) {
				// Centres the tab in the strip: a tab at left 400 and width 100 in a 300-wide
				// strip scrolls to 400 - (300 - 100) / 2 = 300, leaving it at 100..200 of the
				// visible 300.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	/** One tab: its title, an underline while selected and the red dot while reminded. */
	private class TabView extends TextView {
		final int index;
		boolean remind;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density = getResources().getDisplayMetrics().density;

		TabView(Context context, int index) {
			super(context);
			this.index = index;
			setGravity(Gravity.CENTER);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			int pad = (int) (12 * density);
			setPadding(pad, pad / 2, pad, pad / 2);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(TabView.this.index);
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (isSelected()) {
				paint.setColor(SELECTED_COLOR);
				canvas.drawRect(0, getHeight() - 3 * density, getWidth(), getHeight(), paint);
			}
			if (remind) {
				paint.setColor(Color.RED);
				// The text is centred, so its right edge is half of width plus text width: 200
				// wide with 80 of text gives 140; the dot sits 5dp past that and 4dp below the
				// text top, with radius 4dp.
				float textRight = (getWidth() + getPaint().measureText(getText().toString())) / 2;
				Paint.FontMetrics fm = getPaint().getFontMetrics();
				// Top of the centred text block, whose height is descent - ascent (ascent is
				// negative): 100 high with ascent -30 and descent 10 gives (100 - 40) / 2 = 30.
				float textTop = (getHeight() - (fm.descent - fm.ascent)) / 2;
				canvas.drawCircle(textRight + 5 * density, textTop + 4 * density, 4 * density, paint);
			}
		}
	}
}
