/*
 * Holds exactly one page renderer inside a RelativeLayout, either a ReadView or a CurlView, picked
 * from the stored "page_mode" preference when constructed. Every page operation, such as content,
 * colors, background, navigation and clearing, is forwarded to whichever renderer
 * pageViewInterface currently points at. changePageMode swaps the attached child at runtime and
 * reuses any renderer instance created earlier.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.veltazo.reader.app.ProApplication;
import com.pelretor.book.R;

import java.util.List;

public class BasePageView extends RelativeLayout {
	private CurlView curlView;
	private ReadView readView;
	private SharedPreferences sp;
	/**
	 * The active renderer, which is the target of all forwarding methods; it is reassigned
	 * whenever the child view is replaced.
	 */
	private PageViewInterface pageViewInterface;

	public CurlView getCurlView() {
		return curlView;
	}

	public ReadView getReadView() {
		return readView;
	}

	public BasePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BasePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BasePageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setDrawingCacheEnabled(false);
		sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Mode 0 picks the ReadView and 1 the CurlView; any other stored value adds no child and
		// leaves pageViewInterface null.
		if (sp.getInt("page_mode", 0) == 0) {
			readView = new ReadView(getContext());
			addView(readView);
			pageViewInterface = readView;
		} else if (sp.getInt("page_mode", 0) == 1) {
			curlView = new CurlView(getContext());
			addView(curlView);
			pageViewInterface = curlView;
		}
	}

	public void refreshCurrentPage() {
		pageViewInterface.refreshCurrentPage();
	}

	public void showNext() {
		pageViewInterface.showNext();
	}

	public void showPrevious() {
		pageViewInterface.showPrevious();
	}

	public void setTextContent(List<String> contentText) {
		pageViewInterface.setTextContent(contentText);
	}

	public void setTextColor(int color) {
		pageViewInterface.setTextColor(color);
	}

	public void setBackground(int resourceId) {
		pageViewInterface.setBackground(resourceId);
	}

	public void setPageBackColor(int color) {
		pageViewInterface.setPageBackColor(color);
	}

	public void setContentType(boolean isImageChapter) {
		pageViewInterface.setContentType(isImageChapter);
	}

	public void clear() {
		pageViewInterface.clear();
	}

	/**
	 * Only modes 0 and 1 are handled, and other values change nothing.
	 */
	public void changePageMode(int page_mode) {
		if (page_mode == 0) {
			if (readView == null) {
				readView = new ReadView(getContext());
			}
			if (curlView != null) {
				try {
					// Errors from loading or starting the fade are printed and swallowed, so the
					// switch still completes.
					curlView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Clears whichever renderer was attached, so only the new one remains as a child.
			removeAllViews();
			addView(readView);
			pageViewInterface = readView;
		} else if (page_mode == 1) {
			if (curlView == null) {
				curlView = new CurlView(getContext());
			}
			// The outgoing read view fades only when ProApplication.isFullWindowRead is set.
			if (ProApplication.isFullWindowRead && readView != null) {
				try {
					readView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			removeAllViews();
			addView(curlView);
			pageViewInterface = curlView;
		}
	}
}
