/*
 * Slides the three holders only by translation; their layout positions stay fixed. setOffset is
 * the one place offset changes: it moves the content, shifts the visible menu behind it and asks
 * for the redraw in which drawChild paints the fade and shadow. moveTo animates offset towards
 * state times the menu width, and settled reports an opening once. The two touch methods share the
 * down position, the tracking and dragging flags and one VelocityTracker. A horizontal move past
 * the touch slop becomes a drag, and on release settleAfterDrag picks a side and hands it to
 * moveTo.
 */
package com.veltazo.reader.slidingview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the content and is shown by sliding the content aside, either with a
 * swipe or through showMenu/showContent/toggle. The mode puts the menu on the left, on the right,
 * or a menu on each side (the second one set with setSecondaryMenu). While a menu is open the
 * visible strip of content (the behind offset wide) only closes it again.
 */
public class SlidingMenu extends FrameLayout {

	/**
	 * In RIGHT mode the primary menu holder is the one placed on the right and shown with a
	 * negative offset.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/** Swipes open the menu only from the edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Swipes open the menu from anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Swipes do nothing; only the menu calls move it. */
	public static final int TOUCHMODE_NONE = 2;

	/** Called when the menu starts to open. */
	public interface OnOpenListener {
		void onOpen();
	}

	/** Called when the menu has opened fully. */
	public interface OnOpenedListener {
		void onOpened();
	}

	/**
	 * Length of each moveTo animation, in milliseconds.
	 */
	private static final int ANIMATION_MS = 250;
	/**
	 * Width of the edge strip used by TOUCHMODE_MARGIN; at density 2 the 48 dp become 96 px.
	 */
	private static final int MARGIN_DP = 48;

	private final FrameLayout menuHolder;
	private final FrameLayout secondaryHolder;
	private final FrameLayout contentHolder;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	/**
	 * Width of the content strip left in view when a menu is open; a view 1080 px wide with 200
	 * here gives menus 880 px wide.
	 */
	private int behindOffset;
	/**
	 * 0 keeps a menu still, 1 moves it with the content's edge; at 0.33 an 880 px menu starts
	 * about 290 px away from its place.
	 */
	private float scrollScale = 0.33f;
	/**
	 * Strength of the black fade over the revealed menu: alpha 255 × degree × (1 − open fraction),
	 * so 84 at the first pixel, 42 half open and 0 fully open.
	 */
	private float fadeDegree = 0.33f;
	private Drawable shadow;
	private Drawable secondaryShadow;
	private int shadowWidth;
	private final Paint fadePaint = new Paint();

	private OnOpenListener openListener;
	private OnOpenedListener openedListener;

	/** Where the menu settles: 1 the left menu, -1 the right menu, 0 the content. */
	private int state;
	/** The state last reported as reached, so that each opening is reported once. */
	private int reportedState;
	/** How far the content is slid, in pixels; positive shows the left menu. */
	private float offset;
	/**
	 * The running moveTo animation, or null once settled or when a drag has taken over; onLayout
	 * and moveTo check it.
	 */
	private ValueAnimator animator;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int touchMargin;
	/**
	 * downX and startOffset are reset when a drag begins, so the content does not jump by the
	 * touch slop.
	 */
	private float downX, downY, startOffset;
	/**
	 * tracking: the down landed where a drag may start; dragging: a drag has begun.
	 */
	private boolean tracking, dragging;
	private VelocityTracker velocityTracker;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		menuHolder = new FrameLayout(context);
		secondaryHolder = new FrameLayout(context);
		contentHolder = new FrameLayout(context);
		// Children draw in the order added, so the content holder is drawn last and covers the
		// menus.
		addView(menuHolder);
		addView(secondaryHolder);
		addView(contentHolder);
		fadePaint.setColor(Color.BLACK);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		// The margin in pixels for the device's density.
		touchMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/**
	 * Replaces any earlier content; getContent only ever sees child 0.
	 */
	public void setContent(View view) {
		contentHolder.removeAllViews();
		contentHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return contentHolder.getChildCount() > 0 ? contentHolder.getChildAt(0) : null;
	}

	public void setMenu(View view) {
		menuHolder.removeAllViews();
		menuHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, null));
	}

	public void setSecondaryMenu(View view) {
		secondaryHolder.removeAllViews();
		secondaryHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, null));
	}

	/**
	 * Any other value throws. The menu snaps shut with no animation and no listener call, and
	 * reportedState is reset so the next opening is reported; requestLayout lets onLayout place
	 * the holders for the new mode.
	 */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT or LEFT_RIGHT");
		}
		this.mode = mode;
		state = 0;
		reportedState = 0;
		setOffset(0);
		requestLayout();
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setTouchModeBehind(int touchMode) {
		touchModeBehind = touchMode;
	}

	/**
	 * Changes the menu width; the next onLayout snaps offset to state times the new width unless
	 * an animation or a drag is running.
	 */
	public void setBehindOffset(int px) {
		behindOffset = px;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindScrollScale(float scale) {
		scrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setShadowWidth(int px) {
		shadowWidth = px;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	/**
	 * state is the target, so this is true as soon as an opening starts, before the animation
	 * ends.
	 */
	public boolean isMenuShowing() {
		return state != 0;
	}

	public boolean isSecondaryMenuShowing() {
		return state == -1 && mode == LEFT_RIGHT;
	}

	/** Opens the menu (the left one, or the right one in RIGHT mode). */
	public void showMenu() {
		// In RIGHT mode the only menu opens to the negative side.
		moveTo(mode == RIGHT ? -1 : 1);
	}

	/** Opens the right-hand menu of the LEFT_RIGHT mode. */
	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT) {
			moveTo(-1);
		}
	}

	/** Closes the menu. */
	public void showContent() {
		moveTo(0);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/**
	 * 0 before the first layout, or when behindOffset is wider than the view.
	 */
	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	/**
	 * Side 1 (left) exists in LEFT and LEFT_RIGHT, side −1 (right) in RIGHT and LEFT_RIGHT.
	 */
	private boolean hasSide(int side) {
		if (side > 0) {
			return mode != RIGHT;
		}
		return mode != LEFT;
	}

	private void moveTo(int target) {
		// A side the mode lacks is ignored and the state is kept.
		if (target != 0 && !hasSide(target)) {
			return;
		}
		// onOpen fires for each new open target, including a switch from one side straight to the
		// other.
		if (target != 0 && target != state && openListener != null) {
			openListener.onOpen();
		}
		state = target;
		// The old animation must stop before a new one, or both would write offset; its cancel
		// flag keeps it from calling settled.
		if (animator != null) {
			animator.cancel();
		}
		// e.g. a target of −1 with an 880 px menu ends at −880.
		float end = target * menuWidth();
		// Before layout (width 0) the offset is simply set; onLayout moves it into place later.
		if (getWidth() == 0 || end == offset) {
			setOffset(end);
			settled();
			return;
		}
		// Starts from the current offset, so it carries on from wherever a drag or an earlier
		// animation left the content.
		animator = ValueAnimator.ofFloat(offset, end);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				// cancel() also calls onAnimationEnd; without this flag a replaced animation would
				// run settled, clearing the new animator and reporting the new target as opened
				// too early.
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					settled();
				}
			}
		});
		animator.start();
	}

	/**
	 * Also records a close (0), so closing and reopening the same side reports onOpened again.
	 */
	private void settled() {
		animator = null;
		if (state != 0 && state != reportedState && openedListener != null) {
			openedListener.onOpened();
		}
		reportedState = state;
	}

	private void setOffset(float value) {
		offset = value;
		int width = menuWidth();
		contentHolder.setTranslationX(offset);
		// Which holder is revealed by a positive offset (left) and which by a negative one (right)
		// depends on the mode.
		View left = mode == RIGHT ? null : menuHolder;
		View right = mode == RIGHT ? menuHolder : (mode == LEFT_RIGHT ? secondaryHolder : null);
		if (mode == LEFT) {
			secondaryHolder.setVisibility(View.INVISIBLE);
		}
		if (left != null) {
			left.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
			// e.g. width 880, offset 440, scale 0.33 gives −145 px; at offset 880 it is 0, so the
			// menu arrives just as it is fully open.
			left.setTranslationX(-(width - Math.max(0, offset)) * scrollScale);
		}
		if (right != null) {
			right.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
			// Mirror of the left case: offset −880 gives 0, offset 0 gives 880 × scale.
			right.setTranslationX((width + Math.min(0, offset)) * scrollScale);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for AT_MOST and EXACTLY and 0 for UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Both menus are measured to the menu width, the content to the whole width.
		int menuSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		menuHolder.measure(menuSpec, heightSpec);
		secondaryHolder.measure(menuSpec, heightSpec);
		contentHolder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = Math.max(0, width - behindOffset);
		// The holder that is not used for the current mode still gets a place.
		View right = mode == RIGHT ? menuHolder : secondaryHolder;
		View left = mode == RIGHT ? secondaryHolder : menuHolder;
		left.layout(0, 0, menuWidth, height);
		right.layout(width - menuWidth, 0, width, height);
		contentHolder.layout(0, 0, width, height);
		// Snaps to the settled position after a size or mode change, but leaves a running
		// animation or drag alone.
		if (animator == null && !dragging) {
			setOffset(state * menuWidth);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Runs just before the content is drawn, so fade and shadow land on top of the menus and
		// under the content.
		if (child == contentHolder && offset != 0) {
			int width = getWidth();
			int height = getHeight();
			int menuWidth = menuWidth();
			// The open fraction: offset 440 of an 880 px menu is 0.5.
			float open = menuWidth == 0 ? 1 : Math.min(1, Math.abs(offset) / menuWidth);
			fadePaint.setAlpha((int) (255 * fadeDegree * (1 - open)));
			Drawable edge;
			int edgeLeft;
			if (offset > 0) {
				canvas.drawRect(0, 0, offset, height, fadePaint);
				edge = shadow;
				// The shadow is put just outside the content's left edge, over the menu.
				edgeLeft = (int) offset - shadowWidth;
			} else {
				canvas.drawRect(width + offset, 0, width, height, fadePaint);
				edge = mode == RIGHT ? shadow : secondaryShadow;
				edgeLeft = (int) (width + offset);
			}
			if (edge != null && shadowWidth > 0) {
				edge.setBounds(edgeLeft, 0, edgeLeft + shadowWidth, height);
				edge.draw(canvas);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/** Whether a touch going down at x may start a drag, given the state and the touch modes. */
	private boolean canDragFrom(float x) {
		// While open, any touch on the content strip may drag. On the menu, the behind touch mode
		// decides: nothing, only within touchMargin of the content's edge, or anywhere. While
		// closed, the above mode decides, with margins only on sides the mode has.
		int width = getWidth();
		if (state != 0) {
			boolean onContent = offset > 0 ? x >= offset : x <= width + offset;
			if (onContent) {
				return true;
			}
			if (touchModeBehind == TOUCHMODE_NONE) {
				return false;
			}
			if (touchModeBehind == TOUCHMODE_MARGIN) {
				return offset > 0 ? x >= offset - touchMargin : x <= width + offset + touchMargin;
			}
			return true;
		}
		switch (touchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return (hasSide(1) && x <= touchMargin) || (hasSide(-1) && x >= width - touchMargin);
		default:
			return false;
		}
	}

	private boolean onVisibleContent(float x) {
		return state != 0 && (offset > 0 ? x >= offset : x <= getWidth() + offset);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true on the strip takes the gesture from the children, so a tap there
			// reaches onTouchEvent and closes.
			startTracking(ev);
			// While a menu is open, the strip of content left in view only closes it.
			return onVisibleContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			// Once a drag begins, later moves are taken from the children.
			return startDragIfMoved(ev);
		default:
			stopTracking();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			// false here means this view gets no more events of the gesture.
			return tracking;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			if (startDragIfMoved(ev)) {
				float value = startOffset + ev.getX() - downX;
				// The offset is kept between the sides present: in LEFT mode with an 880 px menu,
				// a move of +1000 gives 880 and any move left stops at 0.
				float max = hasSide(1) ? menuWidth() : 0;
				float min = hasSide(-1) ? -menuWidth() : 0;
				setOffset(Math.max(min, Math.min(max, value)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			trackVelocity(ev);
			if (dragging) {
				// Pixels per second, the unit of minFlingVelocity.
				velocityTracker.computeCurrentVelocity(1000);
				settleAfterDrag(velocityTracker.getXVelocity());
			} else if (onVisibleContent(ev.getX())) {
				showContent();
			}
			stopTracking();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// A cancelled drag settles by position alone.
				settleAfterDrag(0);
			}
			stopTracking();
			return true;
		default:
			return true;
		}
	}

	private void startTracking(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		startOffset = offset;
		dragging = false;
		// Decided once per gesture, from the down position and the state at that moment.
		tracking = canDragFrom(downX);
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		// A fresh tracker per gesture; the old one is recycled first.
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}
	}

	private boolean startDragIfMoved(MotionEvent ev) {
		if (!dragging && tracking) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// Only a move mostly sideways and past the slop starts a drag; a vertical scroll is
			// left to the children.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				dragging = true;
				// A drag grabs the content mid-animation; the animator is dropped without moveTo,
				// so state stays as it was until release.
				if (animator != null) {
					animator.cancel();
					animator = null;
				}
				startOffset = offset;
				downX = ev.getX();
				// Stops the parents from taking the rest of the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	private void stopTracking() {
		tracking = false;
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/** A fling decides by its direction; a slow release by whether the menu is half out. */
	private void settleAfterDrag(float velocity) {
		int target;
		// Fling examples: +1200 px/s with offset −300 gives side 1 and a product below 0, so it
		// closes; with offset 100 it opens the left menu.
		if (Math.abs(velocity) > minFlingVelocity) {
			int side = velocity > 0 ? 1 : -1;
			// A fling towards the open side opens it; one against an open menu closes it.
			target = offset * side >= 0 ? side : 0;
		} else if (Math.abs(offset) > menuWidth() / 2f) {
			target = offset > 0 ? 1 : -1;
		} else {
			target = 0;
		}
		// e.g. a fling left in LEFT mode from offset 0 picks −1, which has no menu, so it closes
		// instead.
		if (target != 0 && !hasSide(target)) {
			target = 0;
		}
		moveTo(target);
	}
}
