/*
 * onMeasure gives every child the layout's own size, and onLayout puts child i at x = i * width,
 * so page i is in view when scrollX equals i * width. onInterceptTouchEvent takes the gesture from
 * the children once the finger moves past touch slop, or at once if a snap is still running.
 * onTouchEvent then drags the scroll and, on release, chooses a page for snapToScreen.
 * snapToScreen starts a Scroller animation, and computeScroll plays it one frame at a time.
 * curScreen is the state they share: the page chosen by the last snap.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager for the guide: each child fills the view and sits one width to the right of
 * the one before. A drag moves the pages; on release a fast fling goes one page on, otherwise
 * the page most in view is snapped to.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Measured in pixels per second, since onTouchEvent asks the tracker for velocity over 1000
	 * ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private int curScreen;
	private float lastX;
	private float downX;
	private boolean dragging;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurScreen() {
		return curScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// When the bounds change, the scroll is re-pinned to the current page at the new width,
		// e.g. page 2 at width 1080 gives scrollX 2160.
		if (changed) {
			scrollTo(curScreen * width, 0);
		}
	}

	/** Scrolls to page whichScreen, clamped to the pages there are. */
	public void snapToScreen(int whichScreen) {
		// With three children, 5 clamps to 2 and -1 to 0; with no children the min gives -1 and
		// the max lifts it to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = whichScreen * getWidth() - getScrollX();
		// The animation takes 2 ms per pixel, capped at 600 ms: dx 200 takes 400 ms, dx 540 takes
		// 600 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
		curScreen = whichScreen;
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A new touch during a running snap is taken at once, so the finger can catch the
			// moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The value is positive when the finger moves left, which scrolls the content toward
			// later pages.
			int dx = (int) (lastX - x);
			lastX = x;
			int max = (getChildCount() - 1) * getWidth();
			// The scroll is kept between the first and last page, e.g. 0..2160 for three pages at
			// width 1080.
			int target = Math.max(0, Math.min(max, getScrollX() + dx));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// A positive velocity means a rightward fling, which goes back one page from curScreen
			// and not from the dragged position.
			if (velocityX > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else if (getWidth() > 0) {
				// This rounds to the nearest page: scrollX 1700 at width 1080 gives (1700 + 540) /
				// 1080 = 2. The width check avoids dividing by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		// Returning true keeps the move and up events of this gesture coming here.
		return true;
	}
}
