/*
 * Adds list-specific behaviour to the pull-to-refresh base for AbsListView subclasses. The list is
 * wrapped in a FrameLayout so an empty view can sit on top of it. Scroll callbacks are caught here
 * to detect when the last item comes into view, then forwarded to an optional outside listener.
 * The readiness checks tell the base when pulling down or up may start. A short tap on a list with
 * no rows can trigger a refresh through OnRefreshNoDataListener.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView>
		extends PullToRefreshBase<T> implements AbsListView.OnScrollListener {

	/**
	 * Holds the first visible position at which the last-item callback last fired, so it fires
	 * only once per position.
	 */
	private int lastSavedFirstVisibleItem = -1;
	private PullToRefreshBase.OnLastItemVisibleListener onLastItemVisibleListener;
	private AbsListView.OnScrollListener onScrollListener;
	private OnRefreshNoDataListener onRefreshNoDataListener;

	private FrameLayout refreshableViewHolder;

	private ImageView mTopImageView;

	private Context context;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		this.context = context;
		// The list's own scroll listener is always this object, so callers register through
		// setOnScrollListener here, which only stores the listener for forwarding.
		refreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, int mode) {
		super(context, mode);
		this.context = context;
		refreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		refreshableView.setOnScrollListener(this);
	}

	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (onLastItemVisibleListener != null && visibleItemCount > 0) {

			// Example: with 20 rows, first visible 15 and 5 visible, 15 + 5 == 20 fires once.
			// Later scroll events with the same first position do not fire again.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& firstVisibleItem != lastSavedFirstVisibleItem) {
				lastSavedFirstVisibleItem = firstVisibleItem;
				onLastItemVisibleListener.onLastItemVisible();
			}
		}

		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState) {

		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/** 记录回顶部图片 */
	public void setBackToTopView(ImageView imageView) {
		setmTopImageView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (refreshableView instanceof ListView) {
					((ListView) refreshableView).setSelection(0);
				} else if (refreshableView instanceof GridView) {
					((GridView) refreshableView).setSelection(0);
				}
			}
		});
	}

	public final void setEmptyView(View newEmptyView) {

		if (null != newEmptyView) {
			// A view can have only one parent, so the empty view is detached from its old parent
			// before it is added over the list.
			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (null != newEmptyViewParent
					&& newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}

			refreshableViewHolder.addView(newEmptyView,
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
		}

		if (refreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) refreshableView)
					.setEmptyViewInternal(newEmptyView);
		} else {
			refreshableView.setEmptyView(newEmptyView);
		}
	}

	public final void setEmptyView(int emptyId) {

		int childcount = getRefreshableView().getChildCount();

		// The layout is inflated only when the list currently shows no child views. Otherwise the
		// call does nothing.
		if (childcount == 0) {
			View newEmptyView = LayoutInflater.from(context).inflate(emptyId,
					null);
			setEmptyView(newEmptyView);
		}
	}

	public final void setEmptyView(int emptyViewId, String msg) {

		int childCount = getRefreshableView().getChildCount();

		if (childCount == 0) {
			View newEmptyView = LayoutInflater.from(context).inflate(
					emptyViewId, null);

			TextUtils.isEmpty(msg);
			setEmptyView(newEmptyView);
		}
	}

	public final void setOnLastItemVisibleListener(
			PullToRefreshBase.OnLastItemVisibleListener listener) {
		onLastItemVisibleListener = listener;
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		onScrollListener = listener;
	}

	/**
	 * The holder gets zero height and weight 1, so in a vertical LinearLayout it fills whatever
	 * space the header and footer leave.
	 */
	protected void addRefreshableView(Context context, T refreshableView) {
		refreshableViewHolder = new FrameLayout(context);
		refreshableViewHolder.addView(refreshableView,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		addView(refreshableViewHolder, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}

	private boolean isFirstItemVisible() {
		// An empty list counts as being at the top, so pulling down is allowed when there is no
		// data.
		if (refreshableView.getCount() == 0) {
			return true;

		} else {

			if (refreshableView.getFirstVisiblePosition() == 0) {

				final View firstVisibleChild =
						refreshableView.getChildAt(0);

				if (firstVisibleChild != null) {
					// The list is at the top only when position 0 is visible and its view is not
					// scrolled above the list's top edge.
					return firstVisibleChild.getTop() >= refreshableView
							.getTop();
				}
			}
		}

		return false;
	}

	private boolean isLastItemVisible() {
		final int count = refreshableView.getCount();
		final int lastVisiblePosition =
				refreshableView.getLastVisiblePosition();

		// An empty list never counts as being at the bottom, so pulling up is not allowed without
		// data.
		if (count == 0) {
			return false;

		} else {

			if (lastVisiblePosition == count - 1) {
				// Converts the adapter position to a child index, e.g. last 19 and first 15 gives
				// child 4. The list is at the bottom only if that child's bottom matches the
				// list's bottom exactly.
				final int childIndex =
						lastVisiblePosition
								- refreshableView
										.getFirstVisiblePosition();
				final View lastVisibleChild =
						refreshableView.getChildAt(childIndex);

				if (lastVisibleChild != null) {
					return lastVisibleChild.getBottom() == refreshableView
							.getBottom();
				}
			}
		}

		return false;
	}

	public abstract ContextMenu.ContextMenuInfo getContextMenuInfo();

	public void setmTopImageView(ImageView mTopImageView) {
		this.mTopImageView = mTopImageView;
	}

	public ImageView getmTopImageView() {
		return mTopImageView;
	}

	private float x1;
	private float x2;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1 = event.getX();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			x2 = event.getX();

			// A press and release less than 6 px apart horizontally counts as a tap. Only a tap on
			// a list with no child views shows the header and asks the listener to refresh.
			if (Math.abs(x1 - x2) < 6) {
				int childcount =
						refreshableView.getChildCount();
				if (childcount == 0 && onRefreshNoDataListener != null) {
					showHeadView();
					onRefreshNoDataListener.onRefresh();
				}
			}
		}

		// Interception is always left to the base class, so a tap here never consumes the event
		// itself.
		return super.onInterceptTouchEvent(event);
	}

	/** 列表无数据时点击触发刷新 */
	public interface OnRefreshNoDataListener {
		public abstract void onRefresh();
	}

	public final void setOnRefreshNoDataListener(
			OnRefreshNoDataListener onRefreshListener) {
		onRefreshNoDataListener = onRefreshListener;
	}

}
