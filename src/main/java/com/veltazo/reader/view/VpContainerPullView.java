/*
 * Hosts a pull-to-refresh list inside a compound LinearLayout and exposes its inner ListView, its
 * FrameLayout container and an optional LoadingPage. initView unwraps the refreshable ListView and
 * resets its background and padding. Callers set the pull mode, loading page and adapter later.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veltazo.reader.util.AppLog;
import com.pelretor.book.R;

public class VpContainerPullView extends LinearLayout {

	private Context mContext;
	private FrameLayout viewParent;
	LoadingPage loadingPage;
	PullToRefreshListView pullListView;
	ListView listView;
	String TAG = "VpContainerPullView";
	BaseAdapter baseAdapter;
	/**
	 * -1 means no mode has been chosen through setPullListMode.
	 */
	int pullMode = -1;

	public VpContainerPullView(Context context) {
		super(context);
		init(context);
	}
	
	public VpContainerPullView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		initView();
	}

	protected void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.act_main_vp_container_pull_listview, this);
		pullListView = (PullToRefreshListView) findViewById(R.id.pl_vp_container_pull_listview);
		listView = pullListView.getRefreshableView();
		listView.setBackgroundColor(getResources().getColor(R.color.whole_bg));
		listView.setPadding(0, 0, 0, 0);
		viewParent = (FrameLayout) findViewById(R.id.rl_vp_container_pull_listview);
	}
	
	public FrameLayout getViewParent() {
		return viewParent;
	}
	
	public void setPullListMode(int mode){
		// A mode of -1 is ignored and the list keeps its current mode, but that mode is still
		// logged.
		if(mode != -1){
			pullMode = mode;
			pullListView.setMode(pullMode);
		}
		AppLog.d(TAG, "mode: " + pullListView.getMode());
	}
	
	public void setLoadingPage(){
		
		// getLoadingPage returns null until this is called. Each call builds a new LoadingPage on
		// the same container.
		loadingPage = new LoadingPage(mContext, viewParent);
	}

	public void setListAdapter(BaseAdapter adapter){
		// A null adapter is ignored, so the adapter set before stays on the list and is still
		// returned by getListAdapter.
		if(adapter != null){
			baseAdapter = adapter;
			listView.setAdapter(baseAdapter);
		}
	}
	
	public LoadingPage getLoadingPage() {
		return loadingPage;
	}

	public BaseAdapter getListAdapter(){
		return baseAdapter;
	}
	
	public PullToRefreshListView getPullListView() {
		return pullListView;
	}
	
	public ListView getListView() {
		return listView;
	}
	
	
}
