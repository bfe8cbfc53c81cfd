/*
 * Hosts a two-page ViewPager, whose page titles come from pageTitles, under a title bar with a
 * find button and a menu button. onAttach requires the activity to implement FragmentCallback and
 * registers this fragment with it. getFrameView then inflates the layout, fires a one-time
 * statistics WebView load and wires the adapter and indicator. setOnActivityCreate builds one pull
 * container per title and attaches listeners, so it must run after getFrameView. The adapter's
 * instantiateItem calls initView, which creates a FrameBookView for page 0 and a FrameTopicView
 * for page 1 on first use and reuses them afterwards. Lifecycle calls are forwarded to those two
 * views, and page selection switches the sliding menu's touch mode.
 */
package com.veltazo.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.activity.FragmentActivityCallback;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.adapter.RemoveAdapterHelper;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.fragmentbase.FragmentViewBase;
import com.veltazo.reader.fragmentbase.FrameBookHelper;
import com.veltazo.reader.slidingview.SlidingMenu;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.view.TabPageIndicator;
import com.veltazo.reader.view.VpContainerPullView;
import com.pelretor.book.R;

public class FragmentContent extends FragmentViewBase implements
		ViewPager.OnPageChangeListener, FragmentActivityCallback {

	public static final String ACTION_REFRESH_TOPIC_DATA = "com.easou.reader.refresh_topic_data";
	public static final String ACTION_UPDATE_TOPIC_DATA = "com.easou.reader.update_topic_data";

	/**
	 * Set through onFrameDataCallback and handed to the page-0 view in initView. It may still be
	 * null the first time initView runs.
	 */
	FrameBookHelper frameData;

	/**
	 * Assigned in onAttach from the host activity. It receives the pager, the menu helper and the
	 * page-0 view.
	 */
	FragmentCallback frameCallback;

	final int pullMode = 1;

	public final static int showRemindIndex = 1;

	

	// Indicator
	TabPageIndicator indicator;
	private TextView title_find_btn;
	private TextView title_set_btn;
	String TAG = "FragmentContent";
	MainAdapter adapter;
	public ViewPager viewPager;


	/**
	 * Its length sets the page count, the number of containers and the tab titles.
	 */
	protected String[] pageTitles = { "我的书架", "书友圈" };
	SparseIntArray currentPageArray;
	/**
	 * Built once in initData and keyed by page position. instantiateItem hands back the same
	 * container each time a page comes back.
	 */
	SparseArray<VpContainerPullView> containerViewArray;
	public FrameTopicView frameTopicView;


	public interface FragmentCallback {
		void getFrameBookRankView(FrameBookView frameBookRankView);

		void getMenuHelper(RemoveAdapterHelper menuHelper);

		void getViewPager(ViewPager pager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected View getFrameView(LayoutInflater inflater) {
		// Inflated with a null root, so the layout's root parameters are not applied against a
		// parent.
		mFrameView = inflater.inflate(R.layout.sliding_content_frame_sample,
				null);

		// Must follow the inflate, because easouDataCount looks up the WebView inside mFrameView.
		easouDataCount();
		title_set_btn = (TextView) mFrameView.findViewById(R.id.title_set_btn);
		title_set_btn.setBackgroundResource(R.drawable.btn_title_bar_menu);
		title_find_btn = (TextView) mFrameView
				.findViewById(R.id.title_find_btn);

		indicator = (TabPageIndicator) mFrameView
				.findViewById(R.id.es_frame_indicator);

		adapter = new MainAdapter();

		viewPager = (ViewPager) mFrameView.findViewById(R.id.esvp_frame_content);

		viewPager.setAdapter(adapter);

		indicator.setViewPager(viewPager);
		if (frameCallback != null) {
			frameCallback.getViewPager(viewPager);
		}

		return mFrameView;
	}

	// Loads the statistics page once per process in the hidden WebView
	private void easouDataCount() {
		// The flag is set before the load, so a missing WebView or a thrown exception still counts
		// as done and nothing retries the load.
		if (!Constants.IS_EASOU_COUNT) {
			Constants.IS_EASOU_COUNT = true;

			WebView webView = (WebView) mFrameView.findViewById(R.id.webView);
			if (webView == null) {
				AppLog.e("lq", "webview == null");
			} else {
				try {
					// LOAD_CACHE_ELSE_NETWORK serves a cached copy, even an expired one, before
					// going to the network.
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					webView.loadUrl(DataUtil
							.genWebUrl(getActivity(),
									"http://stats.example/statistic.jsp"));
					// The client only logs page and resource events and then defers to the default
					// behaviour.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageStarted(WebView view, String url,
								Bitmap favicon) {
							AppLog.e("lq", "onPageStarted:" + url);
							super.onPageStarted(view, url, favicon);
						}

						@Override
						public void onLoadResource(WebView view, String url) {
							AppLog.e("lq", "onLoadResource:" + url);
							super.onLoadResource(view, url);
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							AppLog.e("lq", "onPageFinished:" + url);
							super.onPageFinished(view, url);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Runs on every instantiateItem, so a page that was destroyed and recreated calls
	 * onResumeAction again. For page 0 it also re-sends the menu helper and view to the callback.
	 */
	protected void initView(int position, VpContainerPullView view) {
		switch (position) {
		case 0:
			if (frameRankView == null) {
				frameRankView = new FrameBookView(getActivity(), view);
			} 
			frameRankView.onResumeAction();
			frameRankView.setFrameData(frameData);
			if (frameCallback != null) {
				frameCallback.getMenuHelper(frameRankView.getRemoverHelper());
				frameCallback.getFrameBookRankView(frameRankView);
			}
			break;
		case 1:
			// The topic container shows its loading state each time the page is instantiated,
			// before the topic view resumes.
			view.setLoadingPage();
			if (frameTopicView == null) {
				frameTopicView = new FrameTopicView(getActivity(), view);

			} 
			frameTopicView.setIndicator(indicator);
			frameTopicView.onResumeAction();
			break;

		default:

			break;
		}

	}

	private FrameBookView frameRankView;
	@Override
	protected void setOnActivityCreate() {
		// initListener dereferences the title buttons and indicator found in getFrameView, so that
		// must have run first.
		initData();
		initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		int currentItem = viewPager.getCurrentItem();
		AppLog.d(TAG, "onResume currentItem:"+currentItem);
		if (frameRankView != null) {
			frameRankView.onResumeAction();
		} 
		if (frameTopicView != null) {
			frameTopicView.onResumeAction();
		}
	}

	private void initData() {
		// With no titles the arrays stay null, and instantiateItem returns null for every
		// position.
		if (pageTitles != null && pageTitles.length > 0) {
			currentPageArray = new SparseIntArray(pageTitles.length);
			containerViewArray = new SparseArray<VpContainerPullView>(
					pageTitles.length);
			for (int i = 0, len = pageTitles.length; i < len; i++) {
				final VpContainerPullView containerView = new VpContainerPullView(
						getActivity());
				containerView.setPullListMode(pullMode);
				containerViewArray.put(i, containerView);
				currentPageArray.put(i, 1);
			}
		}
		// The adapter was attached in getFrameView before these containers existed. Notifying it
		// lets pages that were instantiated earlier, and got null, be instantiated again with
		// their containers.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (indicator != null) {
			indicator.notifyDataSetChanged();
		}

	}

	protected class MainAdapter extends PagerAdapter {
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			if (pageTitles != null && pageTitles.length > 0) {
				// The modulo wraps the position. With two titles, position 3 maps to index 1.
				title = pageTitles[position % pageTitles.length];
			}
			return title;
		}

		@Override
		public int getCount() {
			return pageTitles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the container view itself as the page key, so identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final VpContainerPullView view;
			// Returns null until initData has filled the array.
			if (containerViewArray == null
					|| containerViewArray.get(position) == null)
				return null;
			view = containerViewArray.get(position);

			AppLog.d(TAG, "instantiateItem position:" + position);
			initView(position, view);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The view is only detached from the pager. It stays in containerViewArray for reuse.
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}
	}

	protected void loadContentData(VpContainerPullView containerView,
			final int position) {
		AppLog.d(TAG, "loadContentData  position: " + position);

		

	}


	protected void initListener() {

		title_find_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ActFindBooksWeb.class);
				Bundle bundle = new Bundle();
				// from_bookrack is false for this entry point.
				bundle.putBoolean("from_bookrack", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		title_set_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFragment();
				// Logs the navigation button click as a StatService event after toggling the menu.
				StatService.onEvent(getActivity(), "id_nav_button",
						"导航按钮点击");
			}
		});

		// Page changes reach onPageSelected through the indicator, not through a listener set on
		// the pager directly.
		indicator.setOnPageChangeListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		AppLog.d(TAG, "onPause currentItem:"+viewPager.getCurrentItem());
		// The book view is paused only when page 0 is showing, and the topic view is not paused
		// here.
		if (viewPager.getCurrentItem()==0&&frameRankView !=null) {
			frameRankView.onPauseAction();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		AppLog.d(TAG, "onDestroy currentItem:"+viewPager.getCurrentItem());
		// Both page views are torn down before the base class destroys the view hierarchy.
		if (frameRankView!=null) {
			frameRankView.onDestoryAction();
		}
		if (frameTopicView!=null) {
			frameTopicView.onDestoryAction();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {


	}

	@Override
	public void onPageSelected(int position) {
		// Touch field TOUCHMODE_NONE is used only for the second page; every other position gets
		// TOUCHMODE_FULLSCREEN.
		switch (position) {
		case 0:
			setTouchField(SlidingMenu.TOUCHMODE_FULLSCREEN);
			break;
		case 1:
			setTouchField(SlidingMenu.TOUCHMODE_NONE);
			break;
		default:
			setTouchField(SlidingMenu.TOUCHMODE_FULLSCREEN);
			break;
		}
	}

	/**
	 * Makes the whole screen a touch area for the view behind the menu.
	 */
	public void setTouchBehind() {
		setTouchFieldBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void onActivityResultCallback() {
		AppLog.d(TAG, "onCallback: ");
		// Reloads the topic page through getData when the activity reports a result.
		if (frameTopicView != null) {
			frameTopicView.getData(null, true);
		}

	}

	@Override
	public void onFrameDataCallback(FrameBookHelper frameData) {
		// Only stored here. An already built page-0 view gets this value on the next initView
		// call.
		this.frameData = frameData;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentCallback) {
			// The callback cast succeeds for any FragmentCallback, but the next cast also requires
			// the activity to be an ActFragmentContent or it throws ClassCastException.
			frameCallback = (FragmentCallback) activity;
			((ActFragmentContent) activity).setFrameCallback(this);
		} else {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
	}
}
